/*
 * Drives the face-swap screen under Robolectric the way a user would: it opens the screen from the
 * launcher with a generated one-colour JPEG, taps tiles of the collage, answers the content
 * picker, switches layouts and presses Next. Helpers turn fractions of the collage into touch
 * points and pixel positions, and they compare colours with a tolerance because JPEG is lossy.
 * Decoding, export and face processing finish off the main thread, so each test waits with
 * AppFlow.waitUntil, which idles the main looper between checks. The tests then check tile state,
 * files in the cache and public Pictures folders, started intents, the ad view, dialogs and
 * toasts.
 */
package com.zentenia.appphotoeditor;

import static com.zentenia.appphotoeditor.AppFlow.tile;
import static com.zentenia.appphotoeditor.AppFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.photoeditorapps.swapface.R;
import com.zentenia.views.collage.ClassicLayoutTile;
import com.zentenia.views.collage.CollageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class FacialFeatureActivityTest {
	/**
	 * TemporaryFolder gives each test a fresh root that is deleted afterwards, so red.jpg and
	 * blue.jpg are written anew for every test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The red photo is landscape (400 x 300) and the blue one is portrait (300 x 400), so the two
	 * tiles get sources of different shape.
	 */
	private File red() throws Exception {
		return AppFlow.photo(new File(folder.getRoot(), "red.jpg"), Color.RED, 400, 300);
	}

	private File blue() throws Exception {
		return AppFlow.photo(new File(folder.getRoot(), "blue.jpg"), Color.BLUE, 300, 400);
	}

	/**
	 * Reads the resource id that the tool button's drawable was made from, which lets a test tell
	 * a layout button's on art from its off art.
	 */
	private static int toolArt(Activity screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Taps the collage at fractions of its width and height. */
	private static void tap(Activity screen, float x, float y) {
		CollageView view = screen.findViewById(R.id.collageView);
		// Only ACTION_DOWN is sent; the tests that tap rely on the collage acting on the down
		// alone. For example, x = 0.75 on a 1000 px wide view touches at 750, inside the right
		// tile of layout 2.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() * x, view.getHeight() * y, 0));
	}

	/** Answers the picker that the screen opened with the given URI. */
	private static void pick(Activity screen, Uri picked) {
		ShadowActivity shadow = shadowOf(screen);
		// getNextStartedActivityForResult takes the request off the queue, so each pick answers
		// one request, and it fails the test if the screen opened nothing or opened something
		// other than a GET_CONTENT picker.
		Intent picker = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// Delivers RESULT_OK with the URI as data, the shape of answer the system picker gives.
		shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
	}

	private static int pixel(Bitmap bitmap, float x, float y) {
		// Casting truncates, so 0.25 of a 1200 px width is column 300; a fraction of 1 would fall
		// one past the last pixel, which is why callers use at most 0.99.
		return bitmap.getPixel((int) (bitmap.getWidth() * x), (int) (bitmap.getHeight() * y));
	}

	private static boolean near(int expected, int actual) {
		// Each colour channel must lie within 40 of the expected value; alpha is not compared.
		return Math.abs(Color.red(expected) - Color.red(actual)) < 40 && Math.abs(Color.green(expected) - Color.green(actual)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
	}

	/** Red photo left, blue right in layout 2, then Next; returns the screen once it has moved on. */
	private FacialFeatureActivity swapRedAndBlue() throws Exception {
		FacialFeatureActivity screen = AppFlow.openFromLauncher(Uri.fromFile(red()));
		// Layout 2 reloads the remembered red picture into tile 0, and the wait below must see it
		// before the right half is tapped.
		screen.findViewById(R.id.toolCollage2).performClick();
		waitUntil(() -> tile(screen, 0).getPicture().getData() != null);
		// Tapping the empty right tile makes it active and opens the picker that pick() answers
		// with the blue photo.
		tap(screen, 0.75f, 0.5f);
		pick(screen, Uri.fromFile(blue()));
		waitUntil(() -> tile(screen, 1).getPicture().getData() != null);

		screen.findViewById(R.id.activity_document_touch_next).performClick();
		// The progress dialog must already be showing when performClick returns, before any
		// background work is waited on.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The window must keep the screen on while processing runs.
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// Finishing is the sign that processing ended and the result screen was started.
		waitUntil(() -> screen.isFinishing());
		return screen;
	}

	@Test
	public void launcherPickOpensTheScreenWithThePhoto() throws Exception {
		FacialFeatureActivity screen = AppFlow.openFromLauncher(Uri.fromFile(red()));

		// At start-up the screen must have placed its cascade files in the private "stasmdata"
		// directory; two of them are checked here.
		File cascades = screen.getDir("stasmdata", 0);
		assertTrue(new File(cascades, "haarcascade_frontalface_alt2.xml").exists());
		assertTrue(new File(cascades, "haarcascade_mcs_righteye.xml").exists());
		ClassicLayoutTile tile = tile(screen, 0);
		assertTrue(tile.isActive());
		// The picked photo is written to the cache as collageDir/0.jpg, and the tile keeps that
		// path for the export.
		assertEquals(new File(screen.getCacheDir(), "collageDir/0.jpg").getPath(), tile.getPicture().picturePath);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.adView).getVisibility());

		CollageView view = screen.findViewById(R.id.collageView);
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		assertTrue(near(Color.RED, pixel(drawn, 0.5f, 0.5f)));
		// Near the top edge the drawn view shows its own background colour, so the single tile
		// does not cover that band.
		assertEquals(view.getBackgroundColor(), pixel(drawn, 0.5f, 0.1f));
	}

	@Test
	public void backImageAndBackKeyOpenTheLauncher() throws Exception {
		FacialFeatureActivity screen = AppFlow.openFromLauncher(Uri.fromFile(red()));
		screen.findViewById(R.id.activity_document_touch_back).performClick();
		assertEquals(CameraPreviewActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());

		FacialFeatureActivity other = AppFlow.openFromLauncher(Uri.fromFile(red()));
		// The back key is sent as a down and up pair, and it must have the same effect as the back
		// image.
		other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(CameraPreviewActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
		assertTrue(other.isFinishing());
	}

	@Test
	public void adIsHiddenBySettingOrTrialPeriod() throws Exception {
		// This intent carries the URI array directly, without going through the launcher.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacialFeatureActivity.class)
				.putExtra(FacialFeatureActivity.INTENT_PARAM_URIS, new Uri[] { Uri.fromFile(red()) });

		// commit() writes the setting before the activity is built, so onCreate reads the new
		// value.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("remove_ads", true).commit();
		Activity removed = Robolectric.buildActivity(FacialFeatureActivity.class, intent).setup().get();
		assertEquals(View.GONE, removed.findViewById(R.id.adView).getVisibility());

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("remove_ads", false).commit();
		// Setting the first install time to now puts the app in its trial period, and that alone
		// must hide the ad even with remove_ads false.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).firstInstallTime = System.currentTimeMillis();
		Activity trial = Robolectric.buildActivity(FacialFeatureActivity.class, intent).setup().get();
		assertEquals(View.GONE, trial.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void toolButtonsSwitchLayoutsAndReloadRememberedPictures() throws Exception {
		FacialFeatureActivity screen = AppFlow.openFromLauncher(Uri.fromFile(red()));

		screen.findViewById(R.id.toolCollage2).performClick();
		assertEquals(R.drawable.collage_1_off, toolArt(screen, R.id.toolCollage1));
		assertEquals(R.drawable.collage_2_on, toolArt(screen, R.id.toolCollage2));
		waitUntil(() -> tile(screen, 0).getPicture().getData() != null);
		// Switching to layout 2 moves the active mark to the new, empty tile 1.
		assertFalse(tile(screen, 0).isActive());
		assertTrue(tile(screen, 1).isActive());
		assertNull(tile(screen, 1).getPicture().getData());

		screen.findViewById(R.id.toolCollage3).performClick();
		assertEquals(R.drawable.collage_3_on, toolArt(screen, R.id.toolCollage3));
		// In layout 3, tile 1 stays active and empty while tile 2 starts inactive.
		assertTrue(tile(screen, 1).isActive());
		assertNull(tile(screen, 1).getPicture().getData());
		assertFalse(tile(screen, 2).isActive());

		screen.findViewById(R.id.toolCollage1).performClick();
		assertEquals(R.drawable.collage_1_on, toolArt(screen, R.id.toolCollage1));
		// Going back to layout 1 leaves a single tile, which again gets its picture.
		assertEquals(1, ((CollageView) screen.findViewById(R.id.collageView)).getLayout().getTiles().size());
		waitUntil(() -> tile(screen, 0).getPicture().getData() != null);
	}

	@Test
	public void pickedContentFillsTheActiveTile() throws Exception {
		FacialFeatureActivity screen = AppFlow.openFromLauncher(Uri.fromFile(red()));
		screen.findViewById(R.id.toolCollage2).performClick();
		waitUntil(() -> tile(screen, 0).getPicture().getData() != null);

		Uri content = Uri.parse("content://com.android.providers.downloads.documents/document/7");
		// The content URI is served by the shadow resolver from the blue file's bytes, so the
		// screen must read it through the ContentResolver.
		shadowOf(screen.getContentResolver()).registerInputStream(content, new FileInputStream(blue()));
		tap(screen, 0.75f, 0.5f);
		pick(screen, content);
		waitUntil(() -> tile(screen, 1).getPicture().getData() != null);

		ClassicLayoutTile right = tile(screen, 1);
		// The picked content is copied to collageDir/1.jpg for tile 1.
		assertEquals(new File(screen.getCacheDir(), "collageDir/1.jpg").getPath(), right.getPicture().picturePath);
		assertTrue(new File(right.getPicture().picturePath).exists());
		CollageView view = screen.findViewById(R.id.collageView);
		Bitmap data = right.getPicture().getData();
		// The right tile is half the view wide and two thirds of it high, and preZoom takes the
		// larger scale so the picture covers both. A 720 x 900 view gives 360/300 = 1.2 and
		// 600/400 = 1.5, so preZoom is 1.5.
		float expected = Math.max(view.getWidth() / 2f / data.getWidth(), view.getHeight() * 2f / 3 / data.getHeight());
		assertEquals(expected, right.getPicture().preZoom, 1e-4);

		// The head of the started-for-result queue is recorded so the check below can show that
		// tapping a tile that already has a picture opens no new picker.
		ShadowActivity.IntentForResult lastStarted = shadowOf(screen).peekNextStartedActivityForResult();
		tap(screen, 0.25f, 0.5f);
		assertSame(lastStarted, shadowOf(screen).peekNextStartedActivityForResult());
		assertTrue(tile(screen, 0).isActive());
		assertFalse(right.isActive());
	}

	@Test
	public void pickedFileThatIsNoPictureShowsTheLoadError() throws Exception {
		FacialFeatureActivity screen = AppFlow.openFromLauncher(Uri.fromFile(red()));
		File text = folder.newFile("notes.txt");
		try (FileWriter writer = new FileWriter(text)) {
			writer.write("no picture here");
		}

		tap(screen, 0.5f, 0.5f);
		// A plain path with no scheme is picked, and the screen must report it unreadable because
		// the file holds text.
		pick(screen, Uri.parse(text.getPath()));
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// Only the toast's start is fixed: the message, then the picked path.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to load picture from " + text.getPath()));
	}

	@Test
	public void nextRendersTheCollageOfBothTiles() throws Exception {
		swapRedAndBlue();

		// Next saves the collage to Pictures/SwapFace/collage.jpg at 1200 x 800, with red in the
		// left half and blue in the right.
		File collage = new File(new File(android.os.Environment.getExternalStoragePublicDirectory(
				android.os.Environment.DIRECTORY_PICTURES), "SwapFace"), "collage.jpg");
		Bitmap rendered = BitmapFactory.decodeFile(collage.getPath());
		assertEquals(1200, rendered.getWidth());
		assertEquals(800, rendered.getHeight());
		assertTrue(near(Color.RED, pixel(rendered, 0.25f, 0.5f)));
		assertTrue(near(Color.BLUE, pixel(rendered, 0.75f, 0.5f)));
	}

	@Test
	public void nextSwapsTheFacesIntoANewPicture() throws Exception {
		FacialFeatureActivity screen = swapRedAndBlue();
		Intent shown = shadowOf(screen).getNextStartedActivity();
		assertEquals(ChooseProcessingActivity.class.getName(), shown.getComponent().getClassName());
		String result = ((Uri) shown.getParcelableArrayExtra(FacialFeatureActivity.INTENT_PARAM_URIS)[0]).getPath();
		assertNotEquals("collage.jpg", new File(result).getName());
		// The result gets its own file name but sits in the same folder as the screen's first temp
		// name, which is that folder's collage.jpg.
		assertEquals(screen.getTempProcessedFileName().get(0), new File(new File(result).getParent(), "collage.jpg").getPath());

		Bitmap swapped = BitmapFactory.decodeFile(result);
		// The middles of the two halves have traded colours, while the far corners keep their own,
		// so only the face areas are replaced.
		assertTrue(near(Color.BLUE, pixel(swapped, 0.25f, 0.5f)));
		assertTrue(near(Color.RED, pixel(swapped, 0.75f, 0.5f)));
		assertTrue(near(Color.RED, pixel(swapped, 0.01f, 0.01f)));
		assertTrue(near(Color.BLUE, pixel(swapped, 0.99f, 0.99f)));
		Activity resultScreen = Robolectric.buildActivity(ChooseProcessingActivity.class, shown).setup().get();
		assertNotNull(((ImageView) resultScreen.findViewById(R.id.resultImage)).getDrawable());

		// The 5 ms pause separates the two runs in time; the second result must get a path of its
		// own, and the first file must still exist afterwards.
		Thread.sleep(5);
		// Clearing the queue lets the peek below see only what the second Next starts.
		shadowOf(screen).clearNextStartedActivities();
		screen.findViewById(R.id.activity_document_touch_next).performClick();
		waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		String second = ((Uri) shadowOf(screen).getNextStartedActivity().getParcelableArrayExtra(FacialFeatureActivity.INTENT_PARAM_URIS)[0]).getPath();
		assertNotEquals(result, second);
		assertTrue(new File(result).exists() && new File(second).exists());
	}

	@Test
	public void landmarkErrorShowsTheToastAndNoResult() throws Exception {
		FacialFeatureActivity screen = AppFlow.openFromLauncher(Uri.fromFile(red()));
		// An empty file named collage.jpg is given to ProcessingTask, built with screen.new
		// because it is an inner class, and no landmarks can come from it.
		File noJpeg = folder.newFile("collage.jpg");

		shadowOf(screen).clearNextStartedActivities();
		screen.new ProcessingTask(noJpeg.getPath()).execute();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(screen.getString(R.string.stasm_error_finding), ShadowToast.getTextOfLatestToast());
		// On a landmark error no activity is started and the screen stays open.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void failedWritesCloseTheDialogAndShowNoResult() throws Exception {
		FacialFeatureActivity screen = AppFlow.openFromLauncher(Uri.fromFile(red()));
		File photoFolder = new File(screen.getTempProcessedFileName().get(0)).getParentFile();
		for (File file : photoFolder.listFiles())
			file.delete();
		// The photo folder is swapped for a plain file of the same name, so writing the collage
		// into it must fail.
		assertTrue(photoFolder.delete() && photoFolder.createNewFile());
		shadowOf(screen).clearNextStartedActivities();

		screen.findViewById(R.id.activity_document_touch_next).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// On a failed write the progress dialog must be closed once the toast is shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The red photo has one flat colour and no face, so processing it must end in the landmark
		// error toast.
		screen.new ProcessingTask(red().getPath()).execute();
		waitUntil(() -> screen.getString(R.string.stasm_error_finding).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
	}
}
