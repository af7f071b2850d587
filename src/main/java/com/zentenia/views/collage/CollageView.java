/*
 * Draws a collage layout inside a square view and turns taps into onTileTap calls. sizeChanged
 * maps each tile's fractional bounds onto a centred area sized by the chosen ratio and stores the
 * result in the tile, which also updates its preZoom. onDraw and onTouchEvent then read those
 * screen rects, painting tiles in layout order and outlining active tiles afterwards.
 */
package com.zentenia.views.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zentenia.core.Utils;

/**
 * A square view, as large as its space allows, that shows a collage layout centred in it, at the aspect ratio picked by
 * setRatioIdx, and reports taps on its tiles.
 */
public class CollageView extends View {

	public interface DipticCallbacks {
		void onTileTap(ClassicLayoutTile tile);

		void notifyTileActivity();

		void loadTilesContent();
	}

	/**
	 * Rounding of the tiles' corners; this app leaves it off.
	 */
	public static class BorderEffects {

		public boolean isRoundedOutside() {
			return false;
		}

		public boolean isRoundedInside() {
			return false;
		}

		public float getRoundingDegree() {
			return 0;
		}
	}

	/** (horizontal, vertical) share of the view used by the collage: 1:1, 4:3, 3:4, 3:2, 2:3. */
	private static final float[][] RATIOS = { { 1f, 1f }, { 1f, 3f / 4 }, { 3f / 4, 1f }, { 1f, 2f / 3 }, { 2f / 3, 1f } };

	private final BorderEffects borderEffects = new BorderEffects();
	private final int borderColor = Color.WHITE;
	private final int backgroundColor = Color.DKGRAY;
	private final Paint emptyPaint = new Paint();
	private final Paint picturePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint activePaint = new Paint();

	private int ratioIdx;
	private int currentMode;
	private DipticClassicLayout layout;
	private DipticCallbacks callbacks;

	public CollageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		emptyPaint.setColor(Color.LTGRAY);
		activePaint.setColor(Color.rgb(255, 193, 7));
		activePaint.setStyle(Paint.Style.STROKE);
		activePaint.setStrokeWidth(4);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The side is the given width, shrunk to the height when the height is bounded: a width of
		// 1080 with at most 900 high gives 900 x 900.
		int size = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
			size = Math.min(size, MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		sizeChanged();
	}

	/**
	 * Places the tiles on screen for the view's current size.
	 */
	public void sizeChanged() {
		if (layout != null) {
			// Example: ratio index 1 on a 900-pixel view gives a 900 x 675 area with top 112.5,
			// and a tile with bounds 0..0.5 across and 0..1 down lands at 0, 112.5, 450, 787.5.
			float width = getWidth() * getHRatio();
			float height = getHeight() * getVRatio();
			float left = (getWidth() - width) / 2;
			float top = (getHeight() - height) / 2;
			for (ClassicLayoutTile tile : layout.getTiles()) {
				RectF b = tile.getBounds();
				tile.setScreenRect(left + b.left * width, top + b.top * height, left + b.right * width, top + b.bottom * height);
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(backgroundColor);
		if (layout == null)
			return;

		for (ClassicLayoutTile tile : layout.getTiles()) {
			RectF rect = tile.getScreenRect();
			Bitmap picture = tile.getPicture().getData();
			if (picture == null) {
				canvas.drawRect(rect, emptyPaint);
			} else {
				canvas.save();
				canvas.clipRect(rect);
				// preZoom scales the picture so it covers the tile, and the clip trims whatever
				// spills past the tile's rect.
				canvas.drawBitmap(picture, Utils.placement(picture.getWidth(), picture.getHeight(), rect,
						tile.getPicture().preZoom * tile.getZoom(), tile.getXOffset(), tile.getYOffset(), tile.getAngle(),
						tile.mirroredHorizontally(), tile.mirroredVertically()), picturePaint);
				canvas.restore();
			}
		}
		// Outlines are drawn in a second loop so that no neighbouring tile's picture is painted
		// over an active tile's stroke.
		for (ClassicLayoutTile tile : layout.getTiles()) {
			if (tile.isActive())
				canvas.drawRect(tile.getScreenRect(), activePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touch-down is handled here; other actions, or a view without a layout or callbacks,
		// fall back to View's own handling.
		if (event.getAction() != MotionEvent.ACTION_DOWN || layout == null || callbacks == null)
			return super.onTouchEvent(event);

		for (ClassicLayoutTile tile : layout.getTiles()) {
			// The first tile in layout order whose rect holds the point gets the tap; returning
			// false when no tile is hit leaves the touch unconsumed.
			if (tile.getScreenRect().contains(event.getX(), event.getY())) {
				callbacks.onTileTap(tile);
				return true;
			}
		}
		return false;
	}

	public BorderEffects getBorderEffects() {
		return borderEffects;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public float getHRatio() {
		return RATIOS[ratioIdx][0];
	}

	public float getVRatio() {
		return RATIOS[ratioIdx][1];
	}

	public DipticClassicLayout getLayout() {
		return layout;
	}

	/**
	 * Indexes RATIOS, so valid values are 0 to 4; tiles keep their old screen rects until
	 * sizeChanged runs again.
	 */
	public void setRatioIdx(int ratioIdx) {
		this.ratioIdx = ratioIdx;
	}

	public void setCallbacksHandler(DipticCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * The new layout's tiles get screen rects only on the next sizeChanged call.
	 */
	public void setLayout(DipticClassicLayout layout) {
		this.layout = layout;
	}

	public void setCurrentMode(int currentMode) {
		this.currentMode = currentMode;
	}
}
