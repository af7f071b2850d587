package com.zentenia.appphotoeditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.photoeditorapps.swapface.R;
import com.zentenia.views.collage.ClassicLayoutTile;
import com.zentenia.views.collage.CollageView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/** Steps a user takes, shared by the tests and StartApp. */
final class AppFlow {

	/** Runs the main looper until the condition holds; background tasks run on their own threads. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Gives up after two minutes, so a condition that never holds fails the test instead of
		// hanging it.
		long end = System.currentTimeMillis() + 120_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Idling runs callbacks posted to the main thread, such as the results of background
			// work, before the condition is checked again; the sleep gives those threads time to
			// finish.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Writes a JPEG of one colour. */
	static File photo(File file, int color, int width, int height) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		// The result of mkdirs is not checked; if the folder cannot be made, the stream below
		// throws.
		file.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
		}
		return file;
	}

	/** Starts the launcher, picks the photo there and opens the face-swap screen that this starts. */
	static FacialFeatureActivity openFromLauncher(Uri photo) throws InterruptedException {
		CameraPreviewActivity launcher = Robolectric.setupActivity(CameraPreviewActivity.class);
		launcher.findViewById(R.id.pickPhoto).performClick();
		ShadowActivity shadow = shadowOf(launcher);
		// The launcher's picker intent is answered with the photo as result data, as a real picker
		// would.
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

		// The launcher starts the face-swap screen only after that result arrives. The screen is
		// returned only once tile 0 has its bitmap.
		FacialFeatureActivity screen = Robolectric.buildActivity(FacialFeatureActivity.class,
				shadow.getNextStartedActivity()).setup().get();
		waitUntil(() -> tile(screen, 0).getPicture().getData() != null);
		return screen;
	}

	/** The tile of that id in the layout shown now. */
	static ClassicLayoutTile tile(Activity screen, int id) {
		for (ClassicLayoutTile tile : ((CollageView) screen.findViewById(R.id.collageView)).getLayout().getTiles()) {
			if (tile.getId() == id)
				return tile;
		}
		// An unknown id fails the test rather than returning null.
		throw new AssertionError("no tile " + id);
	}
}
