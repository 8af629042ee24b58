package com.evnevo.shakefree;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A plain dialog preference that preference XML can name; the about entry and the shake test use it.
 */
public class DialogPreference extends android.preference.DialogPreference {

	public DialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
