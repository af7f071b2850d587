package com.zentenia.views.collage;

import android.graphics.Bitmap;

/**
 * A decoded tile picture and the path of the file it was written to.
 */
public class TileBitmapData {
	/**
	 * Both fields are set once here; neither is checked for null.
	 */
	public final Bitmap bitmap;
	public final String path;

	public TileBitmapData(Bitmap bitmap, String path) {
		this.bitmap = bitmap;
		this.path = path;
	}
}
