/*
 * Builds the list of tiles that CollageView places and draws, one per entry of the asset's tiles
 * array, in file order.
 */
package com.zentenia.views.collage;

import android.content.res.AssetManager;
import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A collage layout read from assets/collages/&lt;number&gt;.json:
 * {"tiles":[{"id":..,"left":..,"top":..,"right":..,"bottom":..}]}, bounds as fractions of the collage.
 */
public class DipticClassicLayout {
	private final List<ClassicLayoutTile> tiles = new ArrayList<ClassicLayoutTile>();

	public DipticClassicLayout(int collageNumber, AssetManager assets) throws IOException, JSONException {
		// The whole asset is collected as bytes before decoding as UTF-8, so a multi-byte
		// character split across two 4096-byte reads still decodes correctly.
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		InputStream in = assets.open("collages/" + collageNumber + ".json");
		try {
			byte[] buffer = new byte[4096];
			int ln;
			while ((ln = in.read(buffer)) != -1) {
				text.write(buffer, 0, ln);
			}
		} finally {
			in.close();
		}

		JSONArray list = new JSONObject(text.toString("UTF-8")).getJSONArray("tiles");
		for (int i = 0; i < list.length(); i++) {
			JSONObject tile = list.getJSONObject(i);
			// A missing id or bound throws JSONException, so a bad asset fails the whole
			// constructor.
			tiles.add(new ClassicLayoutTile(tile.getInt("id"), new RectF((float) tile.getDouble("left"),
					(float) tile.getDouble("top"), (float) tile.getDouble("right"), (float) tile.getDouble("bottom"))));
		}
	}

	/**
	 * Returns the live list; its order decides paint order and which tile wins a tap in
	 * CollageView.
	 */
	public List<ClassicLayoutTile> getTiles() {
		return tiles;
	}
}
