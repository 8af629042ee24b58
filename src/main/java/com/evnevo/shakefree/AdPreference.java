/*
 * Supplies the view for a preference entry that shows one of two layouts, chosen by the stored
 * boolean under "proVersionKey". It shows the ads layout when that flag is false or unset, and the
 * ad-free layout when it is true. The flag is read each time the view is created, so a change
 * appears on the next rebuild.
 */
package com.evnevo.shakefree;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AdPreference extends Preference {
	Context cnt;

	public AdPreference(Context context) {
		super(context, null);
		cnt = context;
	}

	public AdPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		cnt = context;
	}

	protected View onCreateView(ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(cnt);
		boolean isPro = prefs.getBoolean("proVersionKey", false);
		View v;
		if (!isPro) {
			v = inflater.inflate(R.layout.ads, null);
		} else {
			v = inflater.inflate(R.layout.adsfree, null);
		}

		return v;
	}

}
