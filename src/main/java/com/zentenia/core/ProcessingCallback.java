package com.zentenia.core;

import android.graphics.Bitmap;

/**
 * Hears how a run of ImageProcessing goes. All calls come on the main thread.
 */
public interface ProcessingCallback {
	void onStart();

	/**
	 * savedTo is the outputPath given to processPictureAsync.
	 */
	void onSuccess(String savedTo);

	/**
	 * err can be an OutOfMemoryError as well as an exception.
	 */
	void onFail(Throwable err);

	void onBitmapCreated(Bitmap btm);

	void onBitmapCreated(Image2 img);

	void onBitmapCreatedOpenCV();

	void onCancelled();
}
