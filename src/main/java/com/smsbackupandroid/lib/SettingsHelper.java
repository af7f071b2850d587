package com.smsbackupandroid.lib;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's settings from the default SharedPreferences.
 */
public class SettingsHelper {

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		// Returns defaultValue when the key was never stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
	}
}
