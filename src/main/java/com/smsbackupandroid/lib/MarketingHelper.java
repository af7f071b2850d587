package com.smsbackupandroid.lib;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Marketing rules that depend on how long the app has been installed.
 */
public class MarketingHelper {
	private static final int TRIAL_DAYS = 3;
	/**
	 * 86,400,000 ms; because this is a long, TRIAL_DAYS * DAY_MILLIS is computed in long
	 * arithmetic.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * True during the first TRIAL_DAYS days after the app was first installed; false after
	 * that, or when the install time cannot be read.
	 */
	public static boolean isTrialPeriod(Context context) {
		try {
			long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
			// With three trial days the limit is 259,200,000 ms after firstInstallTime.
			return System.currentTimeMillis() - installed < TRIAL_DAYS * DAY_MILLIS;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
