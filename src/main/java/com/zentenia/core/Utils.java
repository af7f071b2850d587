package com.zentenia.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Environment;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class Utils {

	/**
	 * The folder of that name under the public Pictures directory, made if missing.
	 */
	public static String getFolderPath(String name) {
		// Needs writable external storage. mkdirs returns false, unchecked, both when the folder
		// exists and when it cannot be made.
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	/**
	 * A new file name, made from the current time, in the named picture folder.
	 */
	public static String getFullFileName(String folder, String ext) {
		// Millisecond stamp; Locale.US keeps the digits ASCII whatever the device language. Two
		// calls within the same millisecond get the same name.
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		return getFolderPath(folder) + "/" + stamp + "." + ext;
	}

	public static Bitmap getThumbnailFromPath(String path, int width, int height) throws IOException {
		// decodeToFit closes the stream.
		return decodeToFit(new FileInputStream(path), width, height);
	}

	/**
	 * Decodes the picture in the stream, which is closed here, scaled down to fit width x height.
	 * Null when the stream holds no picture.
	 */
	public static Bitmap decodeToFit(InputStream in, int width, int height) throws IOException {
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
		if (bitmap == null)
			return null;

		// Fits both sides. Example: 4000x3000 into 1000x1000 gives min(0.25, 0.333) = 0.25, so the
		// result is 1000x750.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		// Never scales up; a picture that already fits is returned as decoded.
		if (scale >= 1)
			return bitmap;
		// Math.max keeps each side at least 1 pixel for very thin pictures.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		// The full-size decode is freed at once, since only the scaled copy is returned.
		bitmap.recycle();
		return scaled;
	}

	/**
	 * Places a picture in a tile: centred in the rect and moved by the offsets, rotated by the
	 * angle in degrees, scaled, and mirrored as flagged.
	 */
	public static Matrix placement(int pictureWidth, int pictureHeight, RectF rect, float scale, float offsetX,
			float offsetY, float angle, boolean mirrorHorizontally, boolean mirrorVertically) {
		Matrix matrix = new Matrix();
		// Each post step applies after the previous one, so scaling, mirroring and rotation happen
		// about the picture's centre before it is moved onto the rect.
		matrix.postTranslate(-pictureWidth / 2f, -pictureHeight / 2f);
		// A negative scale on an axis mirrors the picture along that axis.
		matrix.postScale(mirrorHorizontally ? -scale : scale, mirrorVertically ? -scale : scale);
		matrix.postRotate(angle);
		matrix.postTranslate(rect.centerX() + offsetX, rect.centerY() + offsetY);
		return matrix;
	}

	public static void reportFlurryEvent(String event, String result) {
		// Logged with a single "result" parameter.
		FlurryAgent.logEvent(event, Collections.singletonMap("result", result));
	}
}
