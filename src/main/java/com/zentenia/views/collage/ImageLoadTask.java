package com.zentenia.views.collage;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.zentenia.core.Utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decodes a tile's picture in the background, writes the decoded copy to the tile's cache file
 * as JPEG, and hands it to the listener on the main thread.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, TileBitmapData> {

	public interface OnCompleteListener {
		void onBitmapReady(ClassicLayoutTile tile, TileBitmapData data);

		void onBitmapLoadError(String pictureName, boolean insufficientMemory, String errorMessage);
	}

	private ClassicLayoutTile tile;
	private int maxSize;
	private String imagePath;
	private String imageFileName;
	private ContentResolver contentResolver;
	private OnCompleteListener listener;
	private boolean outOfMemory;
	private String errorMessage;

	/**
	 * imagePath is a file path or a URI with a scheme (content://, file://); the picture is decoded
	 * to fit maxSize on its larger side, or the screen's larger side when maxSize is 0, and written
	 * to imageFileName. This loader makes no use of tmp.
	 */
	public void setTaskData(ClassicLayoutTile tile, int maxSize, String imagePath, String imageFileName, boolean tmp,
			ContentResolver contentResolver) {
		this.tile = tile;
		this.maxSize = maxSize;
		this.imagePath = imagePath;
		this.imageFileName = imageFileName;
		this.contentResolver = contentResolver;
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected TileBitmapData doInBackground(Void... params) {
		try {
			int size = maxSize;
			// 0 or below means the screen's larger side; for example, 1080x1920 gives 1920.
			if (size <= 0) {
				DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
				size = Math.max(screen.widthPixels, screen.heightPixels);
			}

			// A plain path parses with no scheme and opens as a file. Anything with a scheme goes
			// through the ContentResolver.
			Uri uri = Uri.parse(imagePath);
			InputStream in = (uri.getScheme() == null) ? new FileInputStream(imagePath) : contentResolver.openInputStream(uri);
			// Fits within size x size, so the larger side is at most size. This call also closes
			// the stream.
			Bitmap bitmap = Utils.decodeToFit(in, size, size);
			if (bitmap == null)
				throw new IOException("not a picture");

			// The cache file holds the scaled decode, so the path in TileBitmapData points to it,
			// not to the source.
			OutputStream os = new FileOutputStream(imageFileName);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
			} finally {
				os.close();
			}
			return new TileBitmapData(bitmap, imageFileName);
		} catch (IOException e) {
			// A null result marks failure, which onPostExecute then reports on the main thread.
			errorMessage = e.getMessage();
		} catch (OutOfMemoryError e) {
			// Flagged separately so the listener can tell low memory from an unreadable file.
			outOfMemory = true;
			errorMessage = e.getMessage();
		}
		return null;
	}

	@Override
	protected void onPostExecute(TileBitmapData data) {
		// Runs on the main thread. The listener must be set before execute.
		if (data != null)
			listener.onBitmapReady(tile, data);
		else
			listener.onBitmapLoadError(imagePath, outOfMemory, errorMessage);
	}
}
