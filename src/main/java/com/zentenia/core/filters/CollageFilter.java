package com.zentenia.core.filters;

import com.zentenia.core.Filter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Lays pictures out in tiles of an exportWidth x exportHeight collage. Colours are 0..255 per
 * channel; lengths are export pixels.
 */
public class CollageFilter extends Filter {
	public static final String TYPE = "collage";

	/**
	 * ImageProcessing reads backgroundTransparency, rounding, borderWidth and the colours.
	 * roundedOutside, roundedInside, exportWidth and exportHeight are only written to JSON, and
	 * the render size comes from ImageProcessing's width and height.
	 */
	public boolean backgroundTransparency;
	public boolean roundedOutside;
	public boolean roundedInside;
	public float rounding;
	public int borderWidth;
	public int borderColorR;
	public int borderColorG;
	public int borderColorB;
	public int backgroundColorR;
	public int backgroundColorG;
	public int backgroundColorB;
	public int exportWidth;
	public int exportHeight;

	/**
	 * Tiles are turned into JSON as they are added, and toJSON hands out this same array every
	 * time.
	 */
	private final JSONArray tiles = new JSONArray();

	/**
	 * Adds a tile: its rect, the picture's scale from its own pixels, its offset from the rect's
	 * centre, its angle in degrees, its mirror flags, and contrast, lightness and saturation from -1
	 * to 1, where 0 leaves the colours as they are. An empty picturePath leaves the tile empty.
	 */
	public void addTile(float left, float top, float right, float bottom, float zoom, float offsetX, float offsetY,
			int angle, boolean mirrorHorizontally, boolean mirrorVertically, float contrast, float lightness,
			float saturation, String picturePath) {
		// Keys must match what ImageProcessing.drawCollage reads; the floats are read back with
		// getDouble.
		Map<String, Object> tile = new HashMap<String, Object>();
		tile.put("left", left);
		tile.put("top", top);
		tile.put("right", right);
		tile.put("bottom", bottom);
		tile.put("zoom", zoom);
		tile.put("offsetX", offsetX);
		tile.put("offsetY", offsetY);
		tile.put("angle", angle);
		tile.put("mirrorHorizontally", mirrorHorizontally);
		tile.put("mirrorVertically", mirrorVertically);
		tile.put("contrast", contrast);
		tile.put("lightness", lightness);
		tile.put("saturation", saturation);
		// An empty string, not null, marks a tile with no picture.
		tile.put("picture", picturePath);
		tiles.put(new JSONObject(tile));
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		// put returns the same object, so the chain builds a single JSON object.
		return new JSONObject()
				.put("type", TYPE)
				.put("backgroundTransparency", backgroundTransparency)
				.put("roundedOutside", roundedOutside)
				.put("roundedInside", roundedInside)
				.put("rounding", rounding)
				.put("borderWidth", borderWidth)
				.put("borderColorR", borderColorR)
				.put("borderColorG", borderColorG)
				.put("borderColorB", borderColorB)
				.put("backgroundColorR", backgroundColorR)
				.put("backgroundColorG", backgroundColorG)
				.put("backgroundColorB", backgroundColorB)
				.put("exportWidth", exportWidth)
				.put("exportHeight", exportHeight)
				.put("tiles", tiles);
	}
}
