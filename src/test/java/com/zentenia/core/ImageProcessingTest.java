/*
 * Renders CollageFilter exports through ImageProcessing the way a saved preset would be run. The
 * filter is wrapped in a one-filter Preset, turned into JSON by Presets, and passed with the
 * export size and a callback that records start, saved path or error. The call gets an empty list
 * of input pictures, since each tile names its own picture file. The process helper idles the main
 * looper until the callback reports, or until 60 seconds pass.
 */
package com.zentenia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.zentenia.core.filters.CollageFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessingTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Records only start, success and failure; the other callbacks do nothing.
	 */
	private static class Outcome implements ProcessingCallback {
		boolean started;
		String savedTo;
		Throwable error;

		public void onStart() { started = true; }
		public void onSuccess(String path) { savedTo = path; }
		public void onFail(Throwable err) { error = err; }
		public void onBitmapCreated(Bitmap btm) {}
		public void onBitmapCreated(Image2 img) {}
		public void onBitmapCreatedOpenCV() {}
		public void onCancelled() {}
	}

	/** Green background, export width x 100, tiles added by the caller. */
	private static CollageFilter collage(int width) {
		CollageFilter filter = new CollageFilter();
		// A green channel of 255 makes green the background wherever no tile draws.
		filter.backgroundColorG = 255;
		filter.exportWidth = width;
		filter.exportHeight = 100;
		return filter;
	}

	private Outcome process(CollageFilter filter, String outputPath) throws InterruptedException {
		Preset preset = new Preset();
		preset.setFilters(new Filter[] { filter });
		String json = new Presets(null, new Preset[] { preset }, null).convertToJSON();
		Outcome outcome = new Outcome();
		new ImageProcessing(RuntimeEnvironment.getApplication(), json, filter.exportWidth, filter.exportHeight, outcome)
				.processPictureAsync(Collections.<String>emptyList(), outputPath);
		// onStart must have been called before processPictureAsync returns.
		assertTrue(outcome.started);
		long end = System.currentTimeMillis() + 60_000;
		// On timeout the loop ends without failing, so the caller sees a null savedTo and error.
		while (outcome.savedTo == null && outcome.error == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return outcome;
	}

	/** 100 x 100 JPEG: red left half, blue right half. */
	private File halves() throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		// Blue covers x 50 to 100, the right half, with red left in the other half.
		new Canvas(bitmap).drawRect(50, 0, 100, 100, blue);
		File file = folder.newFile("halves.jpg");
		try (OutputStream os = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
		}
		return file;
	}

	private static void assertColor(int expected, int actual) {
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 40 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
	}

	@Test
	public void mirroringAndOffsetsMoveThePicture() throws Exception {
		String picture = halves().getPath();
		CollageFilter filter = collage(200);
		// The first tile sets the flag after the offsets and the second shifts by 50; the checks
		// below show the first tile mirrored (blue left, red right) and the second moved 50 px
		// right, leaving background green in its left half.
		filter.addTile(0, 0, 100, 100, 1, 0, 0, 0, true, false, 0, 0, 0, picture);
		filter.addTile(100, 0, 200, 100, 1, 50, 0, 0, false, false, 0, 0, 0, picture);
		String output = new File(folder.getRoot(), "out/collage.jpg").getPath();

		assertEquals(output, process(filter, output).savedTo);
		Bitmap rendered = BitmapFactory.decodeFile(output);
		assertColor(Color.BLUE, rendered.getPixel(25, 50));
		assertColor(Color.RED, rendered.getPixel(75, 50));
		assertColor(Color.GREEN, rendered.getPixel(125, 50));
		assertColor(Color.RED, rendered.getPixel(175, 50));
	}

	@Test
	public void unreadableTilePictureFails() throws Exception {
		CollageFilter filter = collage(100);
		// An empty file cannot be decoded, so onFail must get an IOException, onSuccess must never
		// be called, and no output file may be created.
		filter.addTile(0, 0, 100, 100, 1, 0, 0, 0, false, false, 0, 0, 0, folder.newFile("empty.jpg").getPath());
		File output = new File(folder.getRoot(), "collage.jpg");

		Outcome outcome = process(filter, output.getPath());
		assertTrue(outcome.error instanceof IOException);
		assertNull(outcome.savedTo);
		assertFalse(output.exists());
	}
}
