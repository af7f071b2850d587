/*
 * Turns a presets JSON string into one width x height ARGB bitmap and saves it as a JPEG.
 * processPictureAsync reports onStart at once, runs render and writeJpeg on a background
 * AsyncTask, and gives the outcome to the callback on the main thread. render walks every preset's
 * filters in order, accepts only collage filters, and has drawCollage paint each one onto the same
 * canvas, so later filters and tiles cover earlier ones.
 */
package com.zentenia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.zentenia.core.filters.CollageFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Renders the presets given as JSON into a width x height JPEG, in the background.
 */
public class ImageProcessing {
	private final String presetsJson;
	private final int width;
	private final int height;
	private final ProcessingCallback callback;

	public ImageProcessing(Context context, String presetsJson, int width, int height, ProcessingCallback callback) {
		this.presetsJson = presetsJson;
		this.width = width;
		this.height = height;
		this.callback = callback;
	}

	/**
	 * Calls onStart now, then renders and writes outputPath in the background and reports
	 * onSuccess(outputPath) or onFail(error) on the main thread. The collage tiles name their own
	 * pictures, so inputFiles are not read.
	 */
	public void processPictureAsync(List<String> inputFiles, final String outputPath) {
		callback.onStart();

		// The task's result is the failure itself: null means the JPEG was written, and anything
		// else goes to onFail.
		new AsyncTask<Void, Void, Throwable>() {
			@Override
			protected Throwable doInBackground(Void... params) {
				try {
					Bitmap result = render();
					writeJpeg(result, outputPath);
					result.recycle();
					return null;
				} catch (Exception | OutOfMemoryError e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Throwable error) {
				if (error == null)
					callback.onSuccess(outputPath);
				else
					callback.onFail(error);
			}
		}.execute();
	}

	private Bitmap render() throws JSONException, IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		JSONArray presets = new JSONObject(presetsJson).getJSONArray("presets");
		for (int i = 0; i < presets.length(); i++) {
			JSONArray filters = presets.getJSONObject(i).getJSONArray("filters");
			for (int j = 0; j < filters.length(); j++) {
				JSONObject filter = filters.getJSONObject(j);
				// Any filter type other than collage throws, so the whole run fails through onFail
				// rather than skipping that step.
				if (!CollageFilter.TYPE.equals(filter.getString("type")))
					throw new JSONException("Unknown filter " + filter.getString("type"));
				drawCollage(canvas, filter);
			}
		}
		return bitmap;
	}

	private void drawCollage(Canvas canvas, JSONObject filter) throws JSONException, IOException {
		// With backgroundTransparency set, no colour is painted, and pixels outside the tiles stay
		// as earlier filters left them.
		if (!filter.getBoolean("backgroundTransparency"))
			canvas.drawColor(Color.rgb(filter.getInt("backgroundColorR"), filter.getInt("backgroundColorG"),
					filter.getInt("backgroundColorB")));

		float rounding = (float) filter.getDouble("rounding");
		Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(filter.getInt("borderWidth"));
		border.setColor(Color.rgb(filter.getInt("borderColorR"), filter.getInt("borderColorG"), filter.getInt("borderColorB")));

		JSONArray tiles = filter.getJSONArray("tiles");
		for (int i = 0; i < tiles.length(); i++) {
			JSONObject tile = tiles.getJSONObject(i);
			RectF rect = new RectF((float) tile.getDouble("left"), (float) tile.getDouble("top"),
					(float) tile.getDouble("right"), (float) tile.getDouble("bottom"));
			String picturePath = tile.getString("picture");

			// An empty picture path leaves the tile blank, but its border is still drawn below.
			if (!picturePath.isEmpty()) {
				Bitmap picture = BitmapFactory.decodeFile(picturePath);
				if (picture == null)
					throw new IOException("Unable to read tile picture " + picturePath);

				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
				paint.setColorFilter(new ColorMatrixColorFilter(colorEffects((float) tile.getDouble("contrast"),
						(float) tile.getDouble("lightness"), (float) tile.getDouble("saturation"))));

				// The clip uses the same rounding as the border, and save/restore keeps it from
				// narrowing the drawing of later tiles and borders.
				Path clip = new Path();
				clip.addRoundRect(rect, rounding, rounding, Path.Direction.CW);
				canvas.save();
				canvas.clipPath(clip);
				canvas.drawBitmap(picture, Utils.placement(picture.getWidth(), picture.getHeight(), rect,
						(float) tile.getDouble("zoom"), (float) tile.getDouble("offsetX"), (float) tile.getDouble("offsetY"),
						tile.getInt("angle"), tile.getBoolean("mirrorHorizontally"), tile.getBoolean("mirrorVertically")), paint);
				canvas.restore();
				picture.recycle();
			}

			// Borders are drawn after each tile's picture, so the stroke sits on top of it; a zero
			// width skips them.
			if (border.getStrokeWidth() > 0)
				canvas.drawRoundRect(rect, rounding, rounding, border);
		}
	}

	/**
	 * Saturation scales the colours away from grey, contrast away from mid-grey, and lightness
	 * adds up to one full channel.
	 */
	private static ColorMatrix colorEffects(float contrast, float lightness, float saturation) {
		ColorMatrix matrix = new ColorMatrix();
		// postConcat below applies the contrast and lightness matrix after this saturation step.
		matrix.setSaturation(1 + saturation);
		float scale = 1 + contrast;
		// For contrast 0.5 and lightness 0.1, scale is 1.5 and shift is 128 * (1 - 1.5) + 25.5 =
		// -38.5, so a channel of 128 becomes 192 - 38.5 = 153.5; with lightness 0, 128 stays 128.
		float shift = 128 * (1 - scale) + 255 * lightness;
		matrix.postConcat(new ColorMatrix(new float[] {
				scale, 0, 0, 0, shift,
				0, scale, 0, 0, shift,
				0, 0, scale, 0, shift,
				0, 0, 0, 1, 0 }));
		return matrix;
	}

	private static void writeJpeg(Bitmap bitmap, String outputPath) throws IOException {
		// getAbsoluteFile gives a bare file name a parent folder, and the folders are made before
		// the stream opens.
		new File(outputPath).getAbsoluteFile().getParentFile().mkdirs();
		OutputStream os = new FileOutputStream(outputPath);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
		} finally {
			os.close();
		}
	}
}
