/*
 * Dialog preference that, on close, also passes whether the positive button was chosen to its
 * change listener as the new value.
 */
package ru.cynevio.majordroid;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class OptionDialogPreference extends DialogPreference {
	public OptionDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		this.callChangeListener(positiveResult);
	}

}
