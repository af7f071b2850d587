/*
 * Swaps two faces within one photo. setBM crops each face from an untouched copy of the photo,
 * using the outline traced by its landmarks, and turns each crop to the other face's tilt. It then
 * feathers and trims each crop's edge and records the other face's box position and size. draw
 * pastes each crop over the other face on a fresh copy of the photo and writes the result into
 * bitmapSave, which getWarpBitmap returns. recalcAndDraw swaps in new working and output bitmaps
 * and reruns draw, and draw paints nothing until setBM has built both masks.
 */
package com.zentenia.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;

import com.zentenia.polygon.Point;
import com.zentenia.polygon.Polygon;

/*
Call order:
1. setBM
2. recalcAndDraw
3. draw
*/
public class WarpTool {
	
	private static final int WIDTH = 100;
	private static final int HEIGHT = 100;
	private static final int GRID = 100;
	/**
	 * (100 + 1) × (100 + 1) = 10201 grid vertices; mOrig holds an x and a y for each, so 20402
	 * floats.
	 */
	private static final int COUNT = (WIDTH + 1) * (HEIGHT + 1);

	private final float[] mOrig = new float[COUNT * 2];
	/**
	 * Working bitmap: every draw replaces it with a fresh copy of unchangedBitmap and paints both
	 * masks onto it.
	 */
	private Bitmap bitmap;
	/**
	 * Output bitmap: draw copies the finished working bitmap onto it, and getWarpBitmap returns
	 * it.
	 */
	private Bitmap bitmapSave;

	private Paint pointPaint;
	private Paint paint;
	private Paint blackPaint;

	private Paint redPaint;
	private Paint greenPaint;
	private Paint clearPaint;
	
	/**
	 * Size of each landmark array; generatePoints always allocates this many slots but fills only
	 * as many as its int array holds pairs.
	 */
	static final int N_POINTS = 77;

	public PointF maskPoints1[] = new PointF[N_POINTS];
	public PointF maskPoints2[] = new PointF[N_POINTS];

	RectF rectBlack = new RectF();

	/**
	 * Copy of the photo taken in setBM; both face crops and every draw start from it, so masks
	 * pasted earlier never pile up.
	 */
	private Bitmap unchangedBitmap;

	/**
	 * Setup of mask BM
	 */
	private Bitmap maskFaceBmp1;
	private Bitmap maskFaceBmp2;

	/**
	 * Placement of mask 1: scale to face 2's box size and offset to face 2's top-left; set at the
	 * end of setBM and read in draw.
	 */
	private float maskSX1 = 1f;
	private float maskSY1 = 1f;
	private float maskDX1 = 0;
	private float maskDY1 = 0;

	/**
	 * Placement of mask 2, onto face 1's box.
	 */
	private float maskSX2 = 1f;
	private float maskSY2 = 1f;
	private float maskDX2 = 0;
	private float maskDY2 = 0;

	private RectF faceBounds1 = new RectF();
	private RectF faceBounds2 = new RectF();

	/**
	 * Face outlines relative to their own box: 16 landmarks plus two inserted points, rotated
	 * toward the other face's tilt.
	 */
	private Point[] pointsBoundaries1;
	private Point[] pointsBoundaries2;
	
	public Bitmap getWarpBitmap() {
		return bitmapSave;
	}

	public WarpTool(Context context) {
		basicInit();
	}

	/**
	 * Gives the landmark arrays zero points so they are non-null before setBM replaces them.
	 */
	private void basicInit() {
		for(int i = 0; i < N_POINTS; i++) {
			maskPoints1[i] = new PointF(0, 0);
			maskPoints2[i] = new PointF(0, 0);
		}
        redPaint = new Paint();
        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.STROKE);

        greenPaint = new Paint();
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setTextSize(12);

        //eraser
        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setDither(true);
        clearPaint.setFilterBitmap(true);
        clearPaint.setStyle(Paint.Style.STROKE);
        clearPaint.setStrokeJoin(Paint.Join.ROUND);
        clearPaint.setStrokeCap(Paint.Cap.ROUND);
        clearPaint.setStrokeWidth(10f);
        // CLEAR mode with a 10 px round stroke erases pixels along a path to transparent; setBM
        // strokes each face outline with it.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	/**
	 * Reads bitmap's size, so setBM calls it only after copying the photo; creating paint here is
	 * also what lets draw's null check pass.
	 */
	private void init() {
		pointPaint = new Paint();
		pointPaint.setStrokeWidth(1f);
		pointPaint.setColor(Color.BLACK);
		pointPaint.setStrokeCap(Paint.Cap.ROUND);
		pointPaint.setStrokeJoin(Paint.Join.ROUND);

		paint = new Paint();
		paint.setColor(Color.TRANSPARENT);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
		blackPaint.setStyle(Paint.Style.FILL);

		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		int index = 0;

		// Fills mOrig row by row with evenly spaced vertices spanning the bitmap, at index y*101 +
		// x; a 500 px wide bitmap puts column 1 at x = 5 and column 100 at x = 500.
		for(int y = 0; y <= HEIGHT; y++) {
			float fy = h * y / HEIGHT;
			for (int x = 0; x <= WIDTH; x++) {
				float fx = w * x / WIDTH;
				setXY(mOrig, index++, fx, fy);
			}
		}
	}

	private static void setXY(float array[], int index, float x, float y) {
		array[index * 2 + 0] = x;
		array[index * 2 + 1] = y;
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void recalcAndDraw(Bitmap newBitmap) {

		// Recycles the previous working and output bitmaps before they are replaced.
		disposeBitmaps();

		bitmap = newBitmap.copy(Bitmap.Config.ARGB_8888, true);
		bitmap.setHasAlpha(true);
		// bitmapSave must be mutable because draw paints onto it through a Canvas.
		bitmapSave = newBitmap.copy(Bitmap.Config.ARGB_8888, true);
		bitmapSave.setHasAlpha(true);

		// This canvas has no bitmap; draw writes its result to bitmapSave through a canvas of its
		// own.
		Canvas canvas = new Canvas();
		draw(canvas);
	}

	public void disposeBitmaps() {
		if ((bitmap != null) && (!bitmap.isRecycled())) {
			bitmap.recycle();
		}

		if ((bitmapSave != null) && (!bitmapSave.isRecycled())) {
			bitmapSave.recycle();
		}
	}

	public void draw(Canvas canvas) {
		// Skips drawing until setBM has built both masks and init has created paint, and also once
		// the working bitmap is recycled.
		if ((bitmap == null) || (maskFaceBmp1 == null) || (maskFaceBmp2 == null) || (bitmap.isRecycled()) || (paint == null)) {
			return;
		}

		Canvas canvasSave = new Canvas(bitmapSave);

		//region create matrix
		Matrix matrix1 = new Matrix();
		// Translating by offset/scale and then scaling sends a point p to p*scale + offset. With
		// scale 2 and offset 100, the mask's left edge 0 goes to (0 + 50) * 2 = 100, so the mask's
		// top-left lands on the other face's top-left.
		matrix1.postTranslate(maskDX1 * (1f / maskSX1), maskDY1 * (1f / maskSY1));
		matrix1.postScale(maskSX1, maskSY1);

		Matrix matrix2 = new Matrix();
		matrix2.postTranslate(maskDX2 * (1f / maskSX2), maskDY2 * (1f / maskSY2));
		matrix2.postScale(maskSX2, maskSY2);
		//endregion

		bitmap = unchangedBitmap.copy(Bitmap.Config.ARGB_8888, true);
		bitmap.setHasAlpha(true);

		Canvas tempCanvas = new Canvas(bitmap);
		// Face 1's crop is painted over face 2 and face 2's crop over face 1; the feathered,
		// transparent edges let the photo show through at the seam.
		tempCanvas.drawBitmap(maskFaceBmp1, matrix1, null);
		tempCanvas.drawBitmap(maskFaceBmp2, matrix2, null);
		canvasSave.drawBitmap(bitmap, 0, 0, null);
	}

	/**
	 * Only recycles the bitmaps; unchangedBitmap and the masks remain, and draw returns early
	 * while bitmap is recycled.
	 */
	public void clearBitmap() {

		disposeBitmaps();
	}

	/**
	 * Reads the int array as x0, y0, x1, y1 and so on; slots past points.length/2 stay null, and
	 * more than 77 pairs throws an index exception.
	 */
	private PointF[] generatePoints(int points[]) {
        PointF[] result = new PointF[N_POINTS];
        for(int i = 0; i < points.length / 2; i++) {
            result[i] = new PointF();
            result[i].x = points[i*2];
            result[i].y = points[i*2+1];
        }
		return result;
	}

	private RectF searchBoundsPhoto(PointF[] points) {
		// Starts inverted, so the first point sets all four edges; it scans points.length/2
		// entries, which for the 77-slot arrays from generatePoints is the first 38.
		RectF res = new RectF(9999, 9999, -9999, -9999);

		for(int i = 0; i < points.length / 2; i++) {
			if(res.left > points[i].x) res.left = points[i].x;
			if(res.top > points[i].y) res.top = points[i].y;
			if(res.right < points[i].x) res.right = points[i].x;
			if(res.bottom < points[i].y) res.bottom = points[i].y;
		}

		return res;
	}

	/**
	 * Distance from testPoint to segment A–B. u is the projection onto the line as a fraction of
	 * the segment, clamped to 0..1 to keep the nearest point on the segment. For A(0,0), B(10,0)
	 * and test (15,3), u = 1.5 becomes 1, the nearest point is (10,0), and the distance is √34 ≈
	 * 5.83.
	 */
	private double distanceFromPoint(Point testPoint, Point edgePointA, Point edgePointB) {
		double edgeX = edgePointB.x - edgePointA.x;
		double edgeY = edgePointB.y - edgePointA.y;
		double k = edgeX * edgeX + edgeY * edgeY;
		double u = ((testPoint.x - edgePointA.x) * edgeX + (testPoint.y - edgePointA.y) * edgeY) / k;
		if (u > 1) u = 1;
		else if (u < 0) u = 0;
		double x = edgePointA.x + u * edgeX;
		double y = edgePointA.y + u * edgeY;
		double dx = x - testPoint.x;
		double dy = y - testPoint.y;
		return Math.sqrt(dx * dx + dy * dy);
	}

	// Minimum distance to the edges formed by the boundary points
	private double distanceFromPoint(Point testPoint, Point[] edgePoints) {
		double min = 99999;
		// The points form a closed outline: edges 0-1 through to the last point, plus last-0
		// below, which closes the loop.
		for (int i = 1; i < edgePoints.length; i++) {
			min = Math.min(distanceFromPoint(testPoint, edgePoints[i], edgePoints[i - 1]), min);
		}
		min = Math.min(distanceFromPoint(testPoint, edgePoints[edgePoints.length - 1], edgePoints[0]), min);
		return min;
	}

	/**
	 * Takes x one third of the way from source[0] toward source[15] but y two thirds of the way;
	 * (0,0) and (30,60) give (10,40).
	 */
	private Point calcPoint1(Point[] source) {
		Point p1 = source[0];
		Point p2 = source[15];
		return new Point((2f * p1.x + p2.x) / 3f, (p1.y + 2f * p2.y) / 3f);
	}

	/**
	 * Same weighting, between source[12] and source[13].
	 */
	private Point calcPoint2(Point[] source) {
		Point p1 = source[12];
		Point p2 = source[13];
		return new Point((2f * p1.x + p2.x) / 3f, (p1.y + 2f * p2.y) / 3f);
	}

	/**
	 * Index 16 on the 16-point outline appends the first point. calcPoint2 then reads indices 12
	 * and 13, which are still the original landmarks, and its point goes between them, giving 18
	 * points.
	 */
	private Point[] improveBoundaries(Point[] source) {
		Point p16 = calcPoint1(source);
		Point[] res1 = insertPoint(source, p16, 16);
		Point p13 = calcPoint2(res1);
		return insertPoint(res1, p13, 13);
	}

	private double getAngle(Point source1, Point source2) {
		// The direction from source1 to source2, -180..180 degrees; 0 when the points coincide.
		if (source1.x == source2.x && source1.y == source2.y)
			return 0;
		return Math.toDegrees(Math.atan2(source2.y - source1.y, source2.x - source1.x));
	}

	/**
	 * Keeps the first 16 landmarks, shifted so the face box's top-left becomes the origin; the
	 * source needs at least 16 filled entries.
	 */
	private Point[] createBoundaries(PointF source[], float resLeft, float resTop) {
		Point[] cpyFacePoints = new Point[16];
		for (int i = 0; i < cpyFacePoints.length; i++) {
			cpyFacePoints[i] = new Point(source[i].x - resLeft, source[i].y - resTop);
		}
		return cpyFacePoints;
	}

	private Point[] rotatePoints(Point[] source, float angle, RectF bounds) {
		Matrix matrix = new Matrix();
		// Pivots on the box centre in box-relative coordinates, the same pivot setBM uses to turn
		// the crop, so the outline stays on the turned pixels.
		matrix.setRotate(angle, bounds.width() / 2, bounds.height() / 2);
		float[] xy = new float[2];
		Point[] res = new Point[source.length];
		for (int i = 0; i < source.length; i++) {
			xy[0] = source[i].x;
			xy[1] = source[i].y;
			matrix.mapPoints(xy);
			res[i] = new Point(xy[0], xy[1]);
		}
		return res;
	}

	/**
	 * Returns an array one longer: earlier elements keep their index, newPoint takes indexInsert,
	 * and later ones shift up one; indexInsert equal to source.length appends.
	 */
	private Point[] insertPoint(Point[] source, Point newPoint, int indexInsert) {
		Point[] resultPoint = new Point[source.length + 1];

		int i;
		for (i = 0; i < indexInsert; i++) {
			resultPoint[i] = source[i];
		}
		resultPoint[indexInsert] = newPoint;
		for (i = indexInsert; i < source.length; i++) {
			resultPoint[i + 1] = source[i];
		}

		return resultPoint;
	}

	/**
	 * Smooths the outline: a line to the first midpoint, a quadratic curve through each vertex to
	 * the next midpoint, then a line to the last vertex before closing; needs at least one point.
	 */
	private Path createPath(Point[] points) {
		Path path = new Path();
		Point p = null;

		for (int i = 0; i < points.length; i++) {
			Point point = points[i];
			if (i == 0) {
				path.moveTo(point.x, point.y);
			} else {
				final float midX = (p.x + point.x) / 2;
				final float midY = (p.y + point.y) / 2;

				if (i == 1) {
					path.lineTo(midX, midY);
				} else {
					path.quadTo(p.x, p.y, midX, midY);
				}
			}
			p = point;
		}
		path.lineTo(p.x, p.y);
		path.close();

		return path;
	}

	private Polygon createPolygon(Point[] points) {
		Polygon.Builder builder = Polygon.Builder();
		for (int i = 0; i < points.length; i++) {
			builder = builder.addVertex(points[i]);
		}
		return builder.build();
	}

	/**
	 * Pixels outside the outline become fully transparent. Inside, with d the distance to the
	 * outline, dist = 1 − d/100 and alpha = 255 − 255·dist, so opacity grows until d reaches 100.
	 * For example, d = 25 gives dist 0.75 and alpha 63.
	 */
	private void cutMask(Bitmap bmpMask, Polygon polygonMask, Point[] borders) {
		for (int x = 0; x < bmpMask.getWidth(); x++) {
			for (int y = 0; y < bmpMask.getHeight(); y++) {
				Point testPoint = new Point(x, y);
				boolean contains = polygonMask.contains(testPoint);
				int color = bmpMask.getPixel(x, y);
				if (!contains) {
					bmpMask.setPixel(x, y, Color.TRANSPARENT);
				} else {
					double dist = 1 - distanceFromPoint(new Point(x, y), borders) / 100;
					if (dist > 0) {
						bmpMask.setPixel(x, y, Color.argb((int) (255 - 255 * dist), Color.red(color), Color.green(color), Color.blue(color)));
					} else {
						bmpMask.setPixel(x, y, Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
					}
				}
			}
		}
	}

	// Call before recalc
	public void setBM(Bitmap bm, int[] landmarks1, int[] landmarks2) {
		// bitmap gives init the grid size; unchangedBitmap is the source for both crops and for
		// every draw.
		bitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
		bitmap.setHasAlpha(true);
		unchangedBitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
		unchangedBitmap.setHasAlpha(true);
		init();
		maskPoints1 = generatePoints(landmarks1);
		maskPoints2 = generatePoints(landmarks2);
		faceBounds1 = searchBoundsPhoto(maskPoints1);
		faceBounds2 = searchBoundsPhoto(maskPoints2);
		pointsBoundaries1 = createBoundaries(maskPoints1, faceBounds1.left, faceBounds1.top);
		pointsBoundaries2 = createBoundaries(maskPoints2, faceBounds2.left, faceBounds2.top);
		// Measured on the 16-point outlines, before insertion shifts indices: each face's
		// direction from landmark 7 to landmark 15.
		double angle = calcAngle(pointsBoundaries1, pointsBoundaries2);
		pointsBoundaries1 = improveBoundaries(pointsBoundaries1);
		pointsBoundaries2 = improveBoundaries(pointsBoundaries2);
		// Each outline turns with its face below, so that the cut follows the turned face.
		pointsBoundaries1 = rotatePoints(pointsBoundaries1, (float) -angle, faceBounds1);
		pointsBoundaries2 = rotatePoints(pointsBoundaries2, (float) angle, faceBounds2);
		// First Bitmap
		Matrix matrix1 = new Matrix();
		matrix1.postTranslate(-faceBounds1.left, -faceBounds1.top);
		// Moves face 1's box to the origin and turns the photo by −angle about the box centre,
		// giving face 1 face 2's tilt; the crop is the box size truncated to whole pixels.
		matrix1.postRotate((float) -angle, faceBounds1.width() / 2, faceBounds1.height() / 2);
		maskFaceBmp1 = Bitmap.createBitmap((int) faceBounds1.width(), (int) faceBounds1.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas1 = new Canvas(maskFaceBmp1);
		canvas1.drawBitmap(unchangedBitmap, matrix1, null);
		Path path = createPath(pointsBoundaries1);
		Polygon polygon1 = createPolygon(pointsBoundaries1);
		cutMask(maskFaceBmp1, polygon1, pointsBoundaries1);

		// After cutMask feathers the crop, the eraser clears a 10 px band centred on the smoothed
		// outline.
		canvas1.drawPath(path, clearPaint);

		// Second Bitmap
		Matrix matrix2 = new Matrix();
		matrix2.postTranslate(-faceBounds2.left, - faceBounds2.top);
		// Face 2 turns by +angle, the opposite way, to take face 1's tilt.
		matrix2.postRotate((float) angle, faceBounds2.width() / 2, faceBounds2.height() / 2);
		maskFaceBmp2 = Bitmap.createBitmap((int) faceBounds2.width(), (int) faceBounds2.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas2 = new Canvas(maskFaceBmp2);
		canvas2.drawBitmap(unchangedBitmap, matrix2, null);
		path = createPath(pointsBoundaries2);
		Polygon polygon2 = createPolygon(pointsBoundaries2);
		cutMask(maskFaceBmp2, polygon2, pointsBoundaries2);
		canvas2.drawPath(path, clearPaint);

		//------------- Final Setup ----------

		// Mask bitmap 1
		maskSX1 = faceBounds2.width() / maskFaceBmp1.getWidth();
		// Stretches crop 1 to face 2's box; a 200 px crop and a 150 px box give 0.75.
		maskSY1 = faceBounds2.height() / maskFaceBmp1.getHeight();
		maskDX1 = faceBounds2.left;
		maskDY1 = faceBounds2.top;

		// Mask bitmap 2
		maskSX2 = faceBounds1.width() / maskFaceBmp2.getWidth();
		maskSY2 = faceBounds1.height() / maskFaceBmp2.getHeight();
		maskDX2 = faceBounds1.left;
		maskDY2 = faceBounds1.top;
	}

	/**
	 * Difference of the two tilts in degrees; 10 and −5 give 15.
	 */
	private double calcAngle(Point[] source1, Point[] source2) {
		double angle1 = getAngle(source1[7], source1[15]);
		double angle2 = getAngle(source2[7], source2[15]);

		return angle1 - angle2;
	}
}
