/*
 * Posts notifications straight to MyNotificationListener and reads Robolectric's text-to-speech
 * shadow to see which texts it speaks under the enable and handsfree settings. A test that expects
 * silence checks that no engine was created at all.
 */
package ru.cynevio.majordroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyNotificationListenerTest {

    private Application app;
    private MyNotificationListener listener;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A new listener per test; settings are written after it is created, so the listener must
        // read them when a notification arrives.
        listener = Robolectric.buildService(MyNotificationListener.class).create().get();
    }

    private void post(String pack, String text) {
        Notification notification = new Notification.Builder(app, "majordroidServiceChannel")
                .setContentTitle("MajorDroid").setContentText(text).build();
        // Wraps the notification with pack as the package, id 1, and this process's uid and user;
        // the listener decides by package and text.
        listener.onNotificationPosted(new StatusBarNotification(pack, pack, 1, null, Process.myUid(), 0, notification,
                Process.myUserHandle(), null, 0));
    }

    /** The texts spoken so far, after the engine reports that it is ready. */
    private static List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Throws a NullPointerException if the listener never created an engine, so tests that
        // expect silence check for null instead.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getSpokenTextList();
    }

    private void settings(String enable, String handsfree) {
        NetworkServiceTest.settings(PreferenceManager.getDefaultSharedPreferences(app),
                "tts_notification_enable", enable, "tts_notification_handsfree", handsfree);
    }

    @Test
    public void ownNotificationsAreSpokenButNotStatusTexts() {
        settings("on", "off");
        // The app's own status texts (GPS fixes, the starting message and the blocked message) are
        // not spoken, nor are other apps' notifications; only the remaining own text is.
        post("ru.cynevio.majordroid", "GPS (12:00): 1;2");
        post("ru.cynevio.majordroid", "Starting GPS tracking...");
        post("ru.cynevio.majordroid", "GPS tracking blocked.");
        post("com.example.other", "Mail received");
        post("ru.cynevio.majordroid", "Front door opened");
        assertEquals(Arrays.asList("Front door opened"), spoken());
    }

    @Test
    public void nothingIsSpokenWhenOff() {
        settings("off", "off");
        post("ru.cynevio.majordroid", "Front door opened");
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void handsfreeSpeaksOnlyWithAHeadset() {
        settings("on", "on");
        post("ru.cynevio.majordroid", "Front door opened");
        // With handsfree on and no headset, the text is dropped and no engine is created.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        shadowOf(app.getSystemService(AudioManager.class)).setOutputDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        post("ru.cynevio.majordroid", "Window open");
        // Only the new text is spoken; the one posted without a headset was not kept.
        assertEquals(Arrays.asList("Window open"), spoken());
    }
}
