package com.zentenia.appphotoeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric on the photo named by -Dphoto: the launcher picks it, the
 * face-swap screen opens, and a screenshot of that screen is saved under target/.
 * Run: mvn -q test -Dtest=StartApp -Dphoto=example/two-faces.jpg
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// A relative path resolves against the working directory. Without -Dphoto, the example
		// file is used.
		File photo = new File(System.getProperty("photo", "example/two-faces.jpg")).getAbsoluteFile();
		FacialFeatureActivity screen = AppFlow.openFromLauncher(Uri.fromFile(photo));

		View root = screen.getWindow().getDecorView();
		// Draws the whole window at its laid-out size. The target folder must already exist, which
		// a Maven build provides.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File out = new File("target/face-swap-screen.png").getAbsoluteFile();
		try (OutputStream os = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Screenshot of the face-swap screen: " + out);
	}
}
