package com.zentenia.views.collage;

import android.graphics.RectF;

/**
 * One tile of a collage layout: its bounds as fractions of the collage, its picture and how the
 * picture is placed in it. This app does not zoom, move, rotate or flip pictures vertically in
 * their tiles, so those stay at their neutral values.
 */
public class ClassicLayoutTile {
	private final int id;
	private final RectF bounds;
	private final RectF screenRect = new RectF();
	private final TilePicture picture = new TilePicture();
	private boolean active;
	private boolean mirroredHorizontally;

	public final Manipulator manipulator = new Manipulator();

	public ClassicLayoutTile(int id, RectF bounds) {
		this.id = id;
		// bounds are kept as given, not copied, as fractions 0..1 of the collage.
		this.bounds = bounds;
	}

	public int getId() {
		return id;
	}

	public RectF getBounds() {
		return bounds;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public TilePicture getPicture() {
		return picture;
	}

	public float getZoom() {
		return 1f;
	}

	/** Horizontal offset of the picture from the tile's centre, in on-screen pixels. */
	public float getXOffset() {
		return 0;
	}

	/** Vertical offset of the picture from the tile's centre, in on-screen pixels. */
	public float getYOffset() {
		return 0;
	}

	/** Rotation of the picture in degrees. */
	public int getAngle() {
		return 0;
	}

	public boolean mirroredHorizontally() {
		return mirroredHorizontally;
	}

	public boolean mirroredVertically() {
		return false;
	}

	public void mirrorHorizontally() {
		mirroredHorizontally = !mirroredHorizontally;
	}

	/**
	 * Shows the decoded picture in this tile. With resetPlacement, the mirroring starts over.
	 * maxSize is not used: ImageLoadTask has already decoded the bitmap to fit it.
	 */
	public void assignBitmap(TileBitmapData data, boolean resetPlacement, int maxSize) {
		// preZoom is recomputed because it depends on the picture's size.
		picture.data = data.bitmap;
		picture.picturePath = data.path;
		if (resetPlacement)
			mirroredHorizontally = false;
		updatePreZoom();
	}

	RectF getScreenRect() {
		return screenRect;
	}

	/**
	 * Set by CollageView.sizeChanged, in screen pixels.
	 */
	void setScreenRect(float left, float top, float right, float bottom) {
		screenRect.set(left, top, right, bottom);
		updatePreZoom();
	}

	private void updatePreZoom() {
		// Skipped until there is both a picture and a non-empty screen rect; until then preZoom
		// keeps its last value.
		if (picture.data != null && !screenRect.isEmpty())
			picture.preZoom = Math.max(screenRect.width() / picture.data.getWidth(),
					screenRect.height() / picture.data.getHeight());
	}

	public static class Manipulator {
		private final EffectsParams effectsParams = new EffectsParams();

		public EffectsParams getEffectsParams() {
			return effectsParams;
		}
	}

	/**
	 * Colour effects of a tile, each from -1 to 1, where 0 leaves the colours unchanged. This app
	 * applies none.
	 */
	public static class EffectsParams {

		public float getContrast() {
			return 0;
		}

		public float getLightness() {
			return 0;
		}

		public float getSaturation() {
			return 0;
		}
	}
}
