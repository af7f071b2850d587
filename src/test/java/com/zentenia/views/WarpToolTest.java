package com.zentenia.views;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WarpToolTest {

	/** 77 landmarks: the 16 outline points moved by (left, top), the other 61 at the first one. */
	private static int[] landmarks(int left, int top, int[] outline) {
		// Two ints per point, x then y.
		int[] points = new int[2 * WarpTool.N_POINTS];
		for (int i = 0; i < points.length; i += 2) {
			// Indices below 32 hold the 16 outline points. Every later point repeats point 0.
			points[i] = left + outline[i < 32 ? i : 0];
			points[i + 1] = top + outline[i < 32 ? i + 1 : 1];
		}
		return points;
	}

	/** Swaps the faces of a black picture with a red rectangle at face1 and a blue one at face2. */
	private static Bitmap swap(int width, int height, int[] face1, int[] face2, int w, int h, int[] outline1, int[] outline2) {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLACK);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		new Canvas(picture).drawRect(face1[0], face1[1], face1[0] + w, face1[1] + h, paint);
		paint.setColor(Color.BLUE);
		new Canvas(picture).drawRect(face2[0], face2[1], face2[0] + w, face2[1] + h, paint);

		WarpTool tool = new WarpTool(RuntimeEnvironment.getApplication());
		tool.setBM(picture, landmarks(face1[0], face1[1], outline1), landmarks(face2[0], face2[1], outline2));
		tool.recalcAndDraw(picture);
		return tool.getWarpBitmap();
	}

	private static void assertColor(int expected, int actual) {
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 40 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
	}

	@Test
	public void maskFadesOnlyNearTheWholeOutline() {
		// A 300 x 300 square whose points 14, 15 and 0 are its top left, top right and bottom right
		// corners; the middle is 150 px from every side.
		int[] outline = { 300, 300, 250, 300, 200, 300, 150, 300, 100, 300, 50, 300, 0, 300, 0, 250,
				0, 200, 0, 150, 0, 100, 0, 75, 0, 50, 0, 25, 0, 0, 300, 0 };
		Bitmap swapped = swap(700, 320, new int[] { 10, 10 }, new int[] { 390, 10 }, 300, 300, outline, outline);

		// The middle of face 2, 150 px from every edge, shows face 1 at full strength. Fading
		// happens only near the outline.
		assertColor(Color.RED, swapped.getPixel(390 + 150, 10 + 150));
		assertColor(Color.BLUE, swapped.getPixel(10 + 150, 10 + 150));
	}

	@Test
	public void maskIsTurnedAndCutToTheOtherFacesTilt() {
		// The same 400 x 200 rectangle; from point 7 to point 15 face 1 runs left to right (0
		// degrees) and face 2 bottom to top (-90 degrees), so face 1 is turned upright: 200 x 400.
		int[] level = { 400, 150, 400, 200, 300, 200, 200, 200, 100, 200, 0, 200, 0, 150, 0, 100,
				0, 50, 0, 0, 100, 0, 200, 0, 300, 0, 350, 0, 400, 0, 400, 100 };
		int[] upright = { 250, 0, 400, 0, 400, 100, 400, 200, 300, 200, 250, 200, 225, 200, 200, 200,
				100, 200, 0, 200, 0, 100, 0, 0, 50, 0, 100, 0, 150, 0, 200, 0 };
		Bitmap swapped = swap(1000, 500, new int[] { 50, 150 }, new int[] { 550, 150 }, 400, 200, level, upright);

		// Face 1 is turned to 200 x 400 and centred on face 2, where it covers x 100..300 of face
		// 2.
		assertColor(Color.RED, swapped.getPixel(550 + 200, 150 + 100));
		// x 50 of face 2 lies outside the turned face, so it keeps face 2's blue.
		assertColor(Color.BLUE, swapped.getPixel(550 + 50, 150 + 100));
	}
}
