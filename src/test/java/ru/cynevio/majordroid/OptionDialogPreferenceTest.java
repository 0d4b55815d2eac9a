/*
 * Builds OptionDialogPreference from an empty attribute set and checks that closing its dialog
 * passes the button choice to the change listener.
 */
package ru.cynevio.majordroid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OptionDialogPreferenceTest {

    @Test
    public void dialogAnswerGoesToTheChangeListener() {
        OptionDialogPreference preference = new OptionDialogPreference(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        List<Object> answers = new ArrayList<>();
        // add returns true, which becomes the listener's return value, so every change is
        // accepted.
        preference.setOnPreferenceChangeListener((changed, value) -> answers.add(value));
        preference.onDialogClosed(true);
        preference.onDialogClosed(false);
        // A positive close gives true and a negative one gives false, in call order.
        assertEquals(Arrays.asList(true, false), answers);
    }
}
