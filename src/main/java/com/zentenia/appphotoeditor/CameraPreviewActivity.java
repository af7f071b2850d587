/*
 * Start screen that sends the user to the system picture picker and, once a picture comes back,
 * opens FacialFeatureActivity with it as a one-element URI array. BaseActivity takes the content
 * view from getRootLayout and opens the analytics session with getFlurryKey.
 */
package com.zentenia.appphotoeditor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.photoeditorapps.swapface.R;
import com.zentenia.ui.BaseActivity;

/**
 * Start screen. The phone camera is not rebuilt: one button opens the picture picker, and the
 * picked picture opens the face-swap screen.
 */
public class CameraPreviewActivity extends BaseActivity {
	/**
	 * Request code that ties the picker result back to this screen in onActivityResult.
	 */
	private final static int SELECT_PHOTO = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		findViewById(R.id.pickPhoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(ImagePicker.getPickImageIntent(CameraPreviewActivity.this), SELECT_PHOTO);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		// Null when the picker was cancelled or returned no intent, so backing out of the picker
		// starts nothing.
		Uri picked = ImagePicker.getUriFromResult(this, resultCode, returnedIntent);
		if (requestCode == SELECT_PHOTO && picked != null) {
			Intent intent = new Intent(this, FacialFeatureActivity.class);
			intent.putExtra(FacialFeatureActivity.INTENT_PARAM_URIS, new Uri[] { picked });
			startActivity(intent);
		}
	}

	@Override
	protected int getRootLayout() {
		return R.layout.activity_camera_preview;
	}

	@Override
	protected String getFlurryKey() {
		return getString(R.string.flurryApiKey);
	}

	@Override
	protected boolean isFullVersion() {
		return false;
	}
}
