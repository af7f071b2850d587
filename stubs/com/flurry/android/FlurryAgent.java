/*
 * Stand-in for the Flurry analytics SDK, which no public registry serves. It sends nothing:
 * each call only writes a log line, so the app's analytics calls run as written.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		// Only logs; Flurry itself sends sessions to its servers.
		Log.d(TAG, "start session " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "end session");
	}

	public static void logEvent(String event) {
		Log.d(TAG, "event " + event);
	}

	public static void logEvent(String event, Map<String, String> parameters) {
		Log.d(TAG, "event " + event + " " + parameters);
	}

	public static void onEvent(String event) {
		Log.d(TAG, "timed event " + event);
	}

	public static void endTimedEvent(String event) {
		Log.d(TAG, "end timed event " + event);
	}
}
