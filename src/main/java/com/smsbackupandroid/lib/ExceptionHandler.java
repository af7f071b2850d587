package com.smsbackupandroid.lib;

import android.util.Log;

/**
 * Reports a caught throwable under the name of the place where it happened.
 */
public class ExceptionHandler {

	public ExceptionHandler(Throwable error, String name) {
		// Logs at error level with the stack trace, using the name as the log tag.
		Log.e(name, "Handled exception", error);
	}
}
