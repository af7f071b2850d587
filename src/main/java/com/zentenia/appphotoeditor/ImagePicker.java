package com.zentenia.appphotoeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks the system for a picture and reads the answer.
 */
public class ImagePicker {

	public static Intent getPickImageIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		return intent;
	}

	/**
	 * The picked picture's URI, or null when nothing was picked.
	 */
	public static Uri getUriFromResult(Context context, int resultCode, Intent returnedIntent) {
		if (resultCode != Activity.RESULT_OK || returnedIntent == null)
			return null;
		// Can still be null when the answering app returned no data URI.
		return returnedIntent.getData();
	}
}
