/*
 * Lets the user fill a collage layout with photos, render it to one image, and then run native
 * face-landmark detection and a warp on that image. onCreate wires the views and resolves the
 * incoming URIs into originalFileNames. showCollage builds the layout and loads each tile through
 * ImageLoadTask, whose callback onBitmapReady attaches the bitmap; tile paths persist in the
 * "tiles" preferences, keyed by tile id. Tapping a tile opens the picker, and onActivityResult
 * loads the chosen picture into currentTile. The next button turns the collage into a JSON preset
 * for ImageProcessing; its onSuccess starts ProcessingTask, which warps the saved image and opens
 * ChooseProcessingActivity or shows an error toast.
 */
package com.zentenia.appphotoeditor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.photoeditorapps.swapface.R;
import com.smsbackupandroid.lib.ExceptionHandler;
import com.smsbackupandroid.lib.MarketingHelper;
import com.smsbackupandroid.lib.SettingsHelper;
import com.zentenia.core.Filter;
import com.zentenia.core.Image2;
import com.zentenia.core.ImageProcessing;
import com.zentenia.core.Preset;
import com.zentenia.core.Presets;
import com.zentenia.core.ProcessingCallback;
import com.zentenia.core.Utils;
import com.zentenia.core.filters.CollageFilter;
import com.zentenia.ui.BaseActivity;
import com.zentenia.views.WarpTool;
import com.zentenia.views.collage.ClassicLayoutTile;
import com.zentenia.views.collage.CollageView;
import com.zentenia.views.collage.DipticClassicLayout;
import com.zentenia.views.collage.ImageLoadTask;
import com.zentenia.views.collage.TileBitmapData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FacialFeatureActivity extends BaseActivity implements CollageView.DipticCallbacks, ImageLoadTask.OnCompleteListener {
	private static final int CALCULATION_ERROR = 258;
	private static final int CALCULATION_SUCCESSFUL = 257;
	private final static int SELECT_PHOTO = 1;

	public static final String INTENT_PARAM_URIS = "uris";

	/**
	 * Progress bar shown by lockScreen and hidden by unlockScreen.
	 */
	private ProgressBar bar;

	private AdView adView;
	
	private ImageView back;
	private ImageView next;
	
	/**
	 * Preview thumbnail built on the first window focus and sized to the collage view; any earlier
	 * bitmap is recycled before it is replaced.
	 */
	public Bitmap mBitmap;
	/**
	 * Created at the end of initViews and used from ProcessingTask's background thread to warp the
	 * rendered collage.
	 */
	private WarpTool warpTool;
	/**
	 * Raw landmark result from the native call; it is set to null when there is no result or when
	 * writing the output file fails, so that onPostExecute reports a failure.
	 */
	private int[] points;
    /**
     * First and second halves of points, filled in doInBackground.
     */
    private int[] points1;
    private int[] points2;
	
    private CollageView collageView;
    /**
     * Tile that receives picked images; it is chosen in showCollage and changed in onTileTap.
     */
    private ClassicLayoutTile currentTile;      
	
    private ImageView toolCollage1;
    private ImageView toolCollage2;
    private ImageView toolCollage3;
    
    /**
     * Source file paths resolved from the incoming URIs. Index 0 feeds the preview and the default
     * tile content, and the whole list goes to ImageProcessing.
     */
    private ArrayList<String> originalFileNames = new ArrayList<String>();
    
	/**
	 * Makes onWindowFocusChanged build the preview only once.
	 */
	private boolean firstStart = true;
	
	private boolean framing = false;		

    static {
        // Loads the native library behind FindFaceLandmarks. A load Error is only printed, so the
        // activity still starts, but the native call would then throw.
        try {
        	System.loadLibrary("native_sample");
		} catch (Error e) {
			e.printStackTrace();
		}
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        initViews();
        initData(getIntent());
    }    

    /**
     * Progress dialog created in the processing onStart callback and dismissed by
     * ProcessingTask.onPostExecute or by onFail; it is null when no dialog is shown.
     */
    private ProgressDialog pd = null;
    
	/**
	 * Runs landmark detection and warping off the UI thread on the collage file saved by
	 * ImageProcessing, then moves on to the next screen or shows a failure toast.
	 */
	public class ProcessingTask extends AsyncTask<Void, Integer, Void> {
        private String imgPath;
        /**
         * Fixed when the task is constructed, so the file written in doInBackground and the URI
         * passed on in onPostExecute are the same path.
         */
        private String outputPath = Utils.getFullFileName(getApplicationContext().getString(R.string.photoFolder), "jpg");
        /**
         * Negative error code reported by the native call, or 0 when there is none.
         */
        private int calcResult = 0;

        public ProcessingTask(String pathToFile) {
            this.imgPath = pathToFile;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
        	Log.d("libprocessing", "FindFaceLandmarks for path: " + imgPath);
        	points = FindFaceLandmarks(imgPath);
        	// No result at all is shown as a failure by onPostExecute.
        	if (points == null) return null;
            
        	// The landmark array is split into two halves that are handed together to the warp
        	// tool; the middle entry between them is skipped, so a 309-value result gives 154 each.
        	points1 = new int[(points.length / 2)];
            points2 = new int [(points.length / 2)];
            
            for (int i = 0; i < points.length / 2; i++){
            	points1[i] = points[i];
            }
            
            int i1 = 0;
            for (int i = (points.length / 2)+1; i < points.length; i++){                
            	points2[i1] = points[i];
                i1 ++;
            }

            // The native side signals an error by repeating a code from -5 to -1 in the first two
            // entries. For example, [-3, -3, ...] sets calcResult to -3 and skips the warp.
            if ((points[0] == points[1]) && (points[0] < 0) && (points[0] >= -5)){
                calcResult = points[0];
            }

            if (calcResult != 0){
            	Log.d("libprocessing", "calc 1");            	            
            }
            else{
                if (points == null){
                	Log.d("libprocessing", "calc 2");
                }
                else{
                    Log.d("libprocessing", "calc 3");
                    // The full-size source is decoded again here and handed to warpTool together
                    // with both landmark halves.
                    Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
                    
                    warpTool.setBM(bitmap, points1, points2);
                    Log.d("libprocessing", "calc 4");
                      

                    Log.d("libprocessing", "outputPath = " + outputPath);
                    OutputStream os;

                    try {                            
                            Log.d("libprocessing", "calc 5");
                            // recalcAndDraw must run before getWarpBitmap is read. The result is
                            // written at full JPEG quality, and the stream is closed even if
                            // compressing throws.
                            warpTool.recalcAndDraw(bitmap);
                            os = new FileOutputStream(outputPath);
                            try {
                                warpTool.getWarpBitmap().compress(Bitmap.CompressFormat.JPEG, 100, os);  
                                os.flush();
                            } finally {
                                os.close();
                            }

                            // Releases the warp tool's bitmaps and the decoded source once the
                            // file is written; this step is skipped when writing throws.
                            warpTool.disposeBitmaps();
                        
                            if ((bitmap != null) && !bitmap.isRecycled()) {
        						bitmap.recycle();
        					}
                            
                            Log.d("libprocessing", "calc 6");

                    } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            // no result file: onPostExecute shows the failure
                            points = null;
                    } catch (IOException e) {
                            e.printStackTrace();
                            points = null;
                    }
                }
            }
                    
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
        	// pd may be null or already dismissed; the exception is swallowed so the result is
        	// still reported.
        	try{
        		pd.dismiss();
        		pd = null;
        	}catch(Exception e){}

            // A native error code and a null points array show the same error toast; only a
            // successful write continues.
            if (calcResult != 0){    
            	Toast.makeText(FacialFeatureActivity.this.self(),
        			FacialFeatureActivity.this.getString(R.string.stasm_error_finding), Toast.LENGTH_LONG).show();
            }
            else{
                if (points == null){
                	Toast.makeText(FacialFeatureActivity.this.self(),
            			FacialFeatureActivity.this.getString(R.string.stasm_error_finding), Toast.LENGTH_LONG).show();
                }
                else{                	
       				// Passes the warped file as a one-element Uri array under INTENT_PARAM_URIS,
       				// with start_from_camera set, and then closes this activity.
       				Intent photoIntent = new Intent(self(), ChooseProcessingActivity.class);
       				List<Uri> uriList = new ArrayList<Uri>();
       				uriList.add(Uri.parse(outputPath));
       				photoIntent.putExtra(INTENT_PARAM_URIS, uriList.toArray(new Uri[1]));	
       				photoIntent.putExtra("start_from_camera", true);			
       				startActivity(photoIntent);
       				
       				finish();
                }
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Copies a raw resource into a private file in 4096-byte chunks. On an I/O error it logs,
     * shows a toast and deletes the partial file, so that the next start copies it again.
     */
    private void putDataFileInLocalDir(int fileId, File outFile) {
		
		// try-with-resources closes both streams, including after a failed copy.
		try (InputStream inputStream = getResources().openRawResource(fileId);
			FileOutputStream fileOutputStream = new FileOutputStream(outFile)) {

			byte[] buffer = new byte[4096];
			
			int ln = 0;
			
			// read returns the number of bytes it filled, so only ln bytes of each chunk are
			// written; a 10000-byte resource is copied as 4096, 4096 and 1808 bytes.
			while ( (ln = inputStream.read(buffer)) != -1) {
				fileOutputStream.write(buffer, 0, ln);
			}
			
		} catch (IOException e) {
			
			outFile.delete();
			Log.e("processing", "Error on putDataFileInLocalDir: " + e.toString());
			Toast.makeText(this, "Error on read/write face-detection files!", Toast.LENGTH_LONG).show();
		}
	}    

    /**
     * Reloads the URIs and rebuilds the collage before the base class sees the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	// data changed:
    	initData(intent);
    	
    	super.onNewIntent(intent);
    }	

    /**
     * Binds views and listeners. It must run before initData, because showCollage and the tile
     * loads use collageView.
     */
    private void initViews(){
    	back = findViewById(R.id.activity_document_touch_back);
    	next = findViewById(R.id.activity_document_touch_next);
    	
		bar = findViewById(R.id.activity_document_touch_bar);  
		
		collageView = findViewById(R.id.collageView);

		toolCollage1 = findViewById(R.id.toolCollage1);
		toolCollage2 = findViewById(R.id.toolCollage2);
		toolCollage3 = findViewById(R.id.toolCollage3);
		

		// Each tool button highlights itself, dims the other two and rebuilds the collage with
		// setContent false, so the tiles reload from their saved paths.
		toolCollage1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			toolCollage1.setImageResource(R.drawable.collage_1_on);
			toolCollage2.setImageResource(R.drawable.collage_2_off);
			toolCollage3.setImageResource(R.drawable.collage_3_off);

			// Buttons one to three map to layouts 0, 2 and 3.
			showCollage(0, false);
			}
		});

		toolCollage2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			toolCollage1.setImageResource(R.drawable.collage_1_off);
			toolCollage2.setImageResource(R.drawable.collage_2_on);
			toolCollage3.setImageResource(R.drawable.collage_3_off);

			showCollage(2, false);
			}
		});

		toolCollage3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			toolCollage1.setImageResource(R.drawable.collage_1_off);
			toolCollage2.setImageResource(R.drawable.collage_2_off);
			toolCollage3.setImageResource(R.drawable.collage_3_on);

			showCollage(3, false);
			}
		});

		// default highlights version:
		toolCollage1.setImageResource(R.drawable.collage_1_on);
		toolCollage2.setImageResource(R.drawable.collage_2_off);
		toolCollage3.setImageResource(R.drawable.collage_3_off);

    	
    	adView = findViewById(R.id.adView);
    		// The ad is requested only when IsAdsHidden is false; otherwise the view keeps the
    		// visibility set by the layout.
    		if (!IsAdsHidden()){
    			adView.setVisibility(View.VISIBLE);
    			AdRequest adRequest = new AdRequest.Builder().build();
    			adView.loadAd(adRequest);
    		}
    		
    	// Back returns to CameraPreviewActivity and finishes this activity, the same as
    	// onBackPressed.
    	back.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {  				
    			final Intent intent = new Intent(self(), CameraPreviewActivity.class);
    			startActivity(intent);
    			finish();
    		}
    	});
    	
    	next.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			
    			// Hides the progress bar and starts the collage render; progress is then shown by
    			// the dialog created in the processing onStart callback.
    			unlockScreen();
				startProcessing();  				
    		}
    	});
    	
    	warpTool = new WarpTool(self());
    }
    
	/**
	 * Builds a CollageFilter that reproduces the on-screen collage at export size. Border and
	 * background colours are split into RGB channels, tile bounds are scaled from fractions to
	 * pixels, and each tile's zoom and offsets are rescaled from view pixels to export pixels.
	 */
	private Filter addFilter(){
		
		CollageFilter filter = new CollageFilter();
	    
		// 1. Transparent or not-transparent background
		filter.backgroundTransparency = true;

		// 2. Borders effect
		filter.roundedOutside = collageView.getBorderEffects().isRoundedOutside();
		filter.roundedInside = collageView.getBorderEffects().isRoundedInside();
		filter.rounding = collageView.getBorderEffects().getRoundingDegree();

		// 3. Borders width, keep it 0 for now
		filter.borderWidth = 0; 

		// 4. Border color
		filter.borderColorR = Color.red(collageView.getBorderColor());
		filter.borderColorG = Color.green(collageView.getBorderColor());
		filter.borderColorB = Color.blue(collageView.getBorderColor());

		// 5. Background color that might show thru transparent spots
		filter.backgroundColorR = Color.red(collageView.getBackgroundColor());
		filter.backgroundColorG = Color.green(collageView.getBackgroundColor());
		filter.backgroundColorB = Color.blue(collageView.getBackgroundColor());

		// 6. Final dimensions for the collage bitmap
		int workResolution = 1200;
		
		// Uses the same 1200 base and ratios as startProcessing, so the filter and the processor
		// agree; a horizontal ratio of 1.0 and a vertical ratio of 0.75 give 1200 by 900.
		int exportWidth = (int)(workResolution * collageView.getHRatio());
		int exportHeight = (int)(workResolution * collageView.getVRatio());
		filter.exportWidth = exportWidth;
		filter.exportHeight = exportHeight;
		
		
		//  Now, add all tiles
		for(int i=0; i < collageView.getLayout().getTiles().size(); i++) { 
			ClassicLayoutTile t = collageView.getLayout().getTiles().get(i); 
			
			// Bounds are fractions of the collage, so a left edge of 0.5 at an export width of
			// 1200 lands at pixel 600.
			float tileLeft = t.getBounds().left * exportWidth;
			float tileTop = t.getBounds().top * exportHeight;
			float tileRight = t.getBounds().right * exportWidth;
			float tileBottom = t.getBounds().bottom * exportHeight;
			
			// The scale factor is export width over view width times ratio. With a 600-pixel view
			// and a ratio of 1.0 the factor is 2, so a zoom of 1.5 becomes 3.0 times preZoom and a
			// 10-pixel offset becomes 20.
			float tileZoom = t.getPicture().preZoom * t.getZoom() * exportWidth/(collageView.getWidth() * collageView.getHRatio());
			float tileOffsetX = t.getXOffset() * exportWidth/ (collageView.getWidth() * collageView.getHRatio());
			float tileOffsetY = t.getYOffset() * exportHeight / (collageView.getHeight() * collageView.getVRatio());
			int tileAngle = t.getAngle();
			
			// Tiles without loaded picture data get an empty path.
			filter.addTile(tileLeft, tileTop, tileRight, tileBottom,
					tileZoom, tileOffsetX, tileOffsetY, tileAngle, 
					t.mirroredHorizontally(), t.mirroredVertically(),
					t.manipulator.getEffectsParams().getContrast(),
					t.manipulator.getEffectsParams().getLightness(),
					t.manipulator.getEffectsParams().getSaturation(),
					(t.getPicture().getData() != null) ? t.getPicture().picturePath : "");
		  				  	
		}	
		return filter;
	}

	/**
	 * Gives anonymous listeners and inner classes the activity as a Context.
	 */
	private Context self(){
		return this;
	}
    
    /**
     * Resolves every incoming URI to a file path. A media-store query is used where it returns a
     * row; otherwise the URI path is used as is. The extra must be present, or the loop has
     * nothing to iterate.
     */
    private void initData(Intent intent){
    	// Cleared first, so a new intent replaces the list instead of extending it.
    	originalFileNames.clear();    	
    	
		Parcelable scannedUris[] = intent.getParcelableArrayExtra(INTENT_PARAM_URIS);		
        
  		String[] proj = { MediaStore.Images.Media.DATA };
        
		for (Parcelable p : scannedUris){
			Cursor cursor = managedQuery((Uri)p, proj, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				
				originalFileNames.add(cursor.getString(column_index));
			}
			else{
				originalFileNames.add(((Uri)p).getPath());
			}
		}
		
		// Detection data files live in the private "stasmdata" directory. If any one of the three
		// is missing, all three are copied again from the raw resources.
		File cascadeDir = getDir("stasmdata", Context.MODE_PRIVATE);

		 File f_frontalface = new File(cascadeDir, "haarcascade_frontalface_alt2.xml");
	     File f_lefteye = new File(cascadeDir, "haarcascade_mcs_lefteye.xml");
	     File f_righteye = new File(cascadeDir, "haarcascade_mcs_righteye.xml");

	     if (!f_frontalface.exists() || !f_lefteye.exists() || !f_righteye.exists())
	     {
	    	 putDataFileInLocalDir(R.raw.haarcascade_frontalface_alt2, f_frontalface);
	    	 putDataFileInLocalDir(R.raw.haarcascade_mcs_lefteye, f_lefteye);
	    	 putDataFileInLocalDir(R.raw.haarcascade_mcs_righteye, f_righteye);
	     }     
	        
        // Layout 0 with setContent true clears the saved tile paths and fills the tiles from the
        // first source image.
        showCollage(0, true); 
    }
    
    @Override
    protected String getFlurryKey(){
    	return getString(R.string.flurryApiKey);
    }
    
    /**
     * Builds layout collageNumber, attaches it to collageView with this activity as the callbacks
     * handler, picks currentTile and starts the background loads. With setContent true, the paths
     * of tiles 0 to 2 are cleared, and every tile except currentTile (or the only tile) gets the
     * first source image. With false, each tile reloads the path saved under its id, and tiles
     * without one stay empty. IO and JSON errors are only printed.
     */
    private void showCollage (int collageNumber, boolean setContent){
    	try {

	    	DipticClassicLayout dipticLayout = new DipticClassicLayout(collageNumber, getAssets());
		     
			collageView.setRatioIdx(3);
			collageView.setCallbacksHandler(this);
			collageView.setLayout(dipticLayout);
			collageView.sizeChanged(); 
	        collageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			collageView.setCurrentMode(0);
			
			// pick the tile that is active by default
			List<ClassicLayoutTile> tilesList = dipticLayout.getTiles();
			// With several tiles, the first is current unless its id is 0, in which case the
			// second is; ids [0, 1] make tile 1 current and give tile 0 the source image.
			if (tilesList.size() == 1)
				currentTile = tilesList.get(0);
			else{
				int id = tilesList.get(0).getId();
				if (id != 0)
					currentTile = tilesList.get(0);
				else
					currentTile = tilesList.get(1);
			}
			// Empty strings mark cleared paths and are skipped by the reload branch below.
			if (setContent){
				setPathForTile(0, "");
				setPathForTile(1, "");
				setPathForTile(2, "");
			}
			 
			// gonna load content into other tiles
			for(int i=0; i < dipticLayout.getTiles().size(); i++) {
				ClassicLayoutTile t = dipticLayout.getTiles().get(i);
				
				if (setContent){					
					if ((t != currentTile) || (tilesList.size() == 1)){
						// Each tile's cached copy is named by its id inside the cache's
						// collageDir, for example collageDir/1.jpg.
						File collageDir = new File(getCacheDir().toString() + "/" + "collageDir"); 
						if(!collageDir.exists()) 
							collageDir.mkdirs();     	
						
						String imageFilePath = collageDir.toString() + "/" + t.getId() + ".jpg";
						
			    		String imagePath = originalFileNames.get(0);

			    		getImage(t, imagePath, imageFilePath, false);
					}				
				}
				else{
					File collageDir = new File(getCacheDir().toString() + "/" + "collageDir"); 
					if(!collageDir.exists()) 
						collageDir.mkdirs();
					
					String imageFilePath = collageDir.toString() + "/" + t.getId() + ".jpg";
					
					String imagePath = getPathForTile(t.getId());
					
					if ((imagePath != null) && !imagePath.equals("")){
			    		getImage(t, imagePath, imageFilePath, false);						
					}
				}
			}
			// Highlights the chosen tile; onTileTap later moves the highlight.
			currentTile.setActive(true);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Returns the path stored under the key "tile" plus id in the private "tiles" preferences, or
     * null if none was ever saved.
     */
    private String getPathForTile(int tileId){
		SharedPreferences sPref = getSharedPreferences("tiles", MODE_PRIVATE);
		String path = sPref.getString("tile" + tileId, null);
		Log.d("tiles", "getPathForTile " + tileId + " " + path);
		return path;
    }
    
    private void setPathForTile(int tileId, String path){
		Log.d("tiles", "setPathForTile " + tileId + " " + path);
		SharedPreferences sPref = getSharedPreferences("tiles", MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putString("tile" + tileId, path);
		// commit writes synchronously, so getImage has the path stored before its load task
		// starts.
		ed.commit(); 
    }
    
	/**
	 * Saves imagePath under the tile's id so that a layout switch can reload it, then decodes it
	 * in the background, passing the larger collage-view side as the size. onBitmapReady or
	 * onBitmapLoadError receives the outcome.
	 */
	public void getImage(final ClassicLayoutTile tileToLoad, String imagePath, String imageFileName, boolean tmp) 
	{
		// remember the source path and decode the picture into the tile in background
		
		setPathForTile(tileToLoad.getId(), imagePath);
		
		ImageLoadTask imageLoadTask = new ImageLoadTask();

		imageLoadTask.setTaskData(tileToLoad, Math.max(collageView.getWidth(), collageView.getHeight()), imagePath, imageFileName, tmp, getContentResolver());

		imageLoadTask.setOnCompleteListener(FacialFeatureActivity.this);
		imageLoadTask.execute();		
	}  
    
	@Override
	public void onWindowFocusChanged (boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		
		// Views are laid out by the first focus, so the preview can use collageView's real size;
		// the flag makes later focus changes do nothing.
		if (firstStart){
			// view is available, so we can painlessly get its width and height here:
			createAndConfigurePreview(originalFileNames.get(0));
			
			firstStart = false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		// The cache directory for tile copies is created on every result, even when nothing is
		// picked.
		File collageDir = new File(getCacheDir().toString() + "/" + "collageDir"); 
		if(!collageDir.exists()) 
			collageDir.mkdirs();    	

		switch (requestCode) {
			case SELECT_PHOTO: {
				if (RESULT_OK == resultCode) {	

					Uri selectedImage = ImagePicker.getUriFromResult(this, resultCode, returnedIntent);
					
					String filePath = null;
					
		    		if (selectedImage != null)
		    		{
						String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME };

						Cursor cursor = getContentResolver().query(selectedImage, filePathColumn,null, null,null);
						if (cursor != null)
						{
							if (cursor.getCount()>0){
								cursor.moveToFirst();
								
								// Content URIs are kept as the URI string, but only when the
								// DISPLAY_NAME column exists; other URIs take the DATA column
								// path. A null path ends handling with nothing loaded.
								int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
								
								// in case of gallery only
								if (selectedImage.toString().startsWith("content://"))
								{
									// in case of google gallery Image only
									if(cursor.getColumnIndex(filePathColumn[1]) != -1)
										filePath = selectedImage.toString();
								}	
								else
									filePath = cursor.getString(columnIndex);

								cursor.close();
								
								// validate file path
								if (filePath == null) break;
							}
							else{
								cursor.close();
								break;
							}
						}
						else{
							// Without a cursor, the URI string itself is used as the path.
							if (selectedImage != null && selectedImage.toString().length() > 0){					
								filePath = selectedImage.toString();
							}
						}
		    		}

					if (filePath != null) {

						// The extension comes from the last dot of a plain path, so /pics/a.png
						// gives .png; content URIs and paths with no dot after the first character
						// keep .jpg.
						String strExt = ".jpg";
						if (!filePath.startsWith("content://"))
						{
							int pos = filePath.lastIndexOf('.');
							if (pos > 0)
								strExt = filePath.substring(pos);
						}

						// The copy is named after the current tile id, for example
						// collageDir/2.png for tile 2.
						String imageFilePath = collageDir.toString() + "/" + currentTile.getId() + strExt;

						getImage(filePath, imageFilePath, false);    	                   
					}
				}
				break;
			}
		}
	}	
	
	@Override
	public void onBackPressed() {
		Intent mainIntent = new Intent(this, CameraPreviewActivity.class);
		startActivity(mainIntent);	
		finish();
	} 
	
	// Preview image processing:
	private void createAndConfigurePreview(String originalFileName){
		// Replaces mBitmap with a thumbnail of the given file, using the display size where the
		// view reports zero. Any failure is printed, logged as an analytics event and passed to
		// ExceptionHandler.
		try{
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
			}
			
			int realWidth = collageView.getWidth();
			int realHeight = collageView.getHeight();
			
			mBitmap = Utils.getThumbnailFromPath(originalFileName, 
					(realWidth > 0) ? realWidth : getProcImageViewWidth(), 
					(realHeight > 0) ? realHeight : getProcImageViewHeight());
			
		} catch (Exception e) {
			e.printStackTrace();
			FlurryAgent.logEvent("CreateAndConfigurePreviewError");
			new ExceptionHandler(e, "CreateAndConfigurePreviewError");
		}
	}
	
	private void lockScreen(){
		bar.setVisibility(View.VISIBLE);
	}
	
	private void unlockScreen(){
		bar.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected int getRootLayout(){
		return R.layout.activity_collage;
	}
	
	@Override
	protected int getPortraitLayout(){
		return R.layout.activity_collage;
	}
	
	@Override
	protected int getLandscapeLayout(){
		return R.layout.activity_collage;		
	}

	/**
	 * Moves the highlight to the tapped tile, comparing ids to detect a repeated tap, and redraws.
	 * A picked image returns through onActivityResult under SELECT_PHOTO and lands in the new
	 * currentTile.
	 */
	@Override
	public void onTileTap(ClassicLayoutTile tile) {
		boolean sameTile = false; // whether user taps on the same tile
				
		if (currentTile != null) {
			currentTile.setActive(false);
			sameTile = tile.getId() == currentTile.getId();
		}
		
		currentTile = tile;
		tile.setActive(true); 
		// picker is opened when the tile has no bitmap yet or is tapped again
		
		if (tile.getPicture() == null || tile.getPicture().getData() == null || sameTile) {	        
			Intent photoPickerIntent = ImagePicker.getPickImageIntent(self());
			startActivityForResult(photoPickerIntent, SELECT_PHOTO);        
		} 
		collageView.invalidate();
	}

	/**
	 * Required by DipticCallbacks; it does nothing here, and neither does loadTilesContent.
	 */
	@Override
	public void notifyTileActivity() {
	}

	@Override
	public void loadTilesContent() {
	}
	/**
	 * Same as the public getImage, but it always targets currentTile; onActivityResult uses it for
	 * picked images.
	 */
	private void getImage(final String imagePath, String imageFileName, boolean tmp) {
		setPathForTile(currentTile.getId(), imagePath);
		
		ImageLoadTask imageLoadTask = new ImageLoadTask();

		imageLoadTask.setTaskData(currentTile, Math.max(collageView.getWidth(), collageView.getHeight()), imagePath, imageFileName, tmp, getContentResolver());

    	imageLoadTask.setOnCompleteListener(FacialFeatureActivity.this);
    	imageLoadTask.execute();
	}

	@Override
	public void onBitmapReady(ClassicLayoutTile tileToLoad, TileBitmapData data) {		

		// Attaches the decoded data, passing the larger collage-view side, then redraws so the
		// tile shows it.
		tileToLoad.assignBitmap(data, true, Math.max(collageView.getWidth(), collageView.getHeight()));	
		Log.d("collage", "tile.id = " + tileToLoad.getId());		  
		tileToLoad.mirrorHorizontally();
		tileToLoad.mirrorHorizontally();	
		collageView.invalidate();
	}

	@Override
	public void onBitmapLoadError(String pictureName, boolean insufficientMemory, String errorMessage) {
		Toast.makeText(this, "Unable to load picture from " + pictureName + ": " + errorMessage, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Ads stay hidden if the resource flag disables them, the package is a full version, the
	 * remove_ads setting is on, or a trial period is running.
	 */
	public boolean IsAdsHidden() {
    	return !getResources().getBoolean(R.bool.show_ads) ||
    			isFullVersion() ||
    			SettingsHelper.getBoolean(this, "remove_ads", false) ||
    			MarketingHelper.isTrialPeriod(this);
	}
	
	@Override
	protected boolean isFullVersion() {
		// Any package name containing "full" counts as the full version.
		return getPackageName().contains("full");
	}
	
	

    /**
     * Getting display height
     */
    public int getProcImageViewHeight()
    {
    	// Fallback size for the preview when collageView has not been measured yet.
    	return getWindowManager().getDefaultDisplay().getHeight();
    }
    
    /**
     * Getting display width
     */
    public int getProcImageViewWidth()
    {
    	return getWindowManager().getDefaultDisplay().getWidth();
    }
    
    /**
     * Wraps the collage filter in a single Preset and serializes it through Presets; the JSON is
     * logged and handed to ImageProcessing.
     */
    private String createJSONPreset() {
		ArrayList<Preset> PresetArray = new ArrayList<Preset>();
		
		Filter filterCollage = addFilter();
		if (filterCollage != null){		
			ArrayList<Filter> FilterArray = new ArrayList<Filter>();
			FilterArray.add(filterCollage);
			
			Filter[] filters = new Filter[FilterArray.size()];
			FilterArray.toArray(filters);
			
			Preset preset = new Preset();
			preset.setFilters(filters);
			PresetArray.add(preset);
		}
		
		Preset[] presets = new Preset[PresetArray.size()];
		PresetArray.toArray(presets);
		
		Presets effectsPreset = new Presets(null, presets, null);
        String presetsJson = effectsPreset.convertToJSON();
        Log.d("processing", presetsJson);
        return presetsJson;
	}	 
    
    /**
     * Method that start's picture processing
     */
    private void startProcessing(){
    	// Output size matches the filter's export size, 1200 times each ratio; ratios of 1.0 and
    	// 1.5 give 1200 by 1800.
    	int nWidth = 1200, nHeight = 1200;
    	
    	nWidth = (int)(nWidth * collageView.getHRatio());
    	nHeight = (int)(nHeight * collageView.getVRatio());
    	
    	// The callbacks keep the screen on from onStart until success or failure. onSuccess hands
    	// the saved path to ProcessingTask, which dismisses the dialog later, while onFail
    	// dismisses it at once.
    	ImageProcessing iProcessor = new ImageProcessing(getApplicationContext(), 
    			createJSONPreset(), nWidth, nHeight, new ProcessingCallback() {
				
				@Override
				public void onSuccess(String savedTo) {
					try {							
	                	FacialFeatureActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} catch (Throwable e) {
						e.printStackTrace();
					}

					// analytics:
					FlurryAgent.endTimedEvent("ProcessHDPhoto");				        
					Utils.reportFlurryEvent("SaveHDResult", "OK");
					Log.d("processing", "SaveHDResult OK");
					
					// finish processing:
					ProcessingTask proc = new ProcessingTask(savedTo);
					
					proc.execute();
				}
				
				@Override
				public void onFail(Throwable err) {					
					try {							
	                	FacialFeatureActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} catch (Throwable e) {
						e.printStackTrace();
					}	
					
					// analytics:
					FlurryAgent.endTimedEvent("ProcessHDPhoto");

					// The dialog from onStart is closed and the failure shown.
					try{
						pd.dismiss();
						pd = null;
					}catch(Exception e){}
					Toast.makeText(self(), "Error on collage processing!", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onBitmapCreated(Bitmap btm) {}

				@Override
				public void onBitmapCreated(Image2 img) {}

				@Override
				public void onBitmapCreatedOpenCV() {}

				@Override
				public void onCancelled() {}
				
				@Override
				public void onStart() {
					try {							
	                	FacialFeatureActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} catch (Throwable e) {
						e.printStackTrace();
					}

					// analytics:
					FlurryAgent.onEvent("ProcessHDPhoto");
		        
					// The dialog is created only once; ProcessingTask dismisses it and clears the
					// field after the landmark pass, or onFail does when the collage fails.
					if (pd == null) 
						pd = ProgressDialog.show(self(), null, self().getString(R.string.processing));
				}
			});

    	// All source paths are rendered into the fixed collage.jpg path, and the savedTo value
    	// given to onSuccess is then passed to ProcessingTask.
    	iProcessor.processPictureAsync(originalFileNames, getTempProcessedFileName().get(0));	
    }
   
    /**
     * Single-entry list holding the fixed collage output path inside the photo folder.
     */
    public List<String> getTempProcessedFileName(){
		List<String> temp = new ArrayList<String>();
		temp.add(Utils.getFolderPath(getApplicationContext().getString(R.string.photoFolder)) + "/" + "collage.jpg");
		
		return temp;
    }
	
    /**
     * Native landmark search on an image file. It returns the coordinate array that ProcessingTask
     * splits, an error-code pair, or null.
     */
    public native int[] FindFaceLandmarks(String imgPath); 
}
