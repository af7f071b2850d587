package com.zentenia.views.collage;

import android.graphics.Bitmap;

/**
 * The picture shown in a tile.
 */
public class TilePicture {
	/** Scale of the picture's pixels that covers the tile's on-screen rect, centred. */
	public float preZoom = 1f;
	/** The file the shown bitmap was decoded into; the export reads it. */
	public String picturePath;

	/**
	 * Package-private, so only classes in this package can assign the shown bitmap.
	 */
	Bitmap data;

	/**
	 * The shown bitmap; null until one is assigned.
	 */
	public Bitmap getData() {
		return data;
	}
}
