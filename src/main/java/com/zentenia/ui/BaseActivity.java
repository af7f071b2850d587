package com.zentenia.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

/**
 * Base of the app's screens: shows the layout for the current orientation and keeps an
 * analytics session open while the screen is started.
 */
public abstract class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Chosen once per creation; a rotation that recreates the activity chooses again.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			setContentView(getLandscapeLayout());
		else
			setContentView(getPortraitLayout());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Opened on every start and closed in onStop, so each visible stretch is one session.
		FlurryAgent.onStartSession(this, getFlurryKey());
	}

	@Override
	protected void onStop() {
		// Ended before super.onStop, mirroring the order in onStart.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	/**
	 * Both orientations default to getRootLayout; override one to give that orientation its own
	 * layout.
	 */
	protected int getPortraitLayout() {
		return getRootLayout();
	}

	protected int getLandscapeLayout() {
		return getRootLayout();
	}

	protected abstract int getRootLayout();

	protected abstract String getFlurryKey();

	protected abstract boolean isFullVersion();
}
