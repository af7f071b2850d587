/*
 * Screen that shows, in its result image view, the first picture URI of the array it was started
 * with.
 */
package com.zentenia.appphotoeditor;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.photoeditorapps.swapface.R;
import com.zentenia.ui.BaseActivity;

/**
 * Shows the picture of the first URI it is given under FacialFeatureActivity.INTENT_PARAM_URIS.
 */
public class ChooseProcessingActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The starting intent must carry a non-empty URI array under this key; only element 0 is
		// shown.
		Uri picture = (Uri) getIntent().getParcelableArrayExtra(FacialFeatureActivity.INTENT_PARAM_URIS)[0];
		((ImageView) findViewById(R.id.resultImage)).setImageURI(picture);
	}

	@Override
	protected int getRootLayout() {
		return R.layout.activity_choose_processing;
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
