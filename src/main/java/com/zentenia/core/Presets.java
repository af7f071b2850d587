package com.zentenia.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named list of presets, handed to ImageProcessing as JSON.
 */
public class Presets {
	private final String name;
	private final Preset[] presets;
	private final String description;

	public Presets(String name, Preset[] presets, String description) {
		this.name = name;
		this.presets = presets;
		this.description = description;
	}

	/**
	 * {"name":..,"description":..,"presets":[{"filters":[..]}]}; a null name or description is left out.
	 */
	public String convertToJSON() {
		try {
			JSONArray list = new JSONArray();
			for (Preset preset : presets) {
				list.put(preset.toJSON());
			}
			// JSONObject.put with a null value removes the key, which is how a null name or
			// description gets left out.
			return new JSONObject().put("name", name).put("description", description).put("presets", list).toString();
		} catch (JSONException e) {
			// Wraps the checked exception, raised for values JSON cannot hold, such as a NaN or
			// infinite float.
			throw new IllegalArgumentException("Preset values cannot be written as JSON", e);
		}
	}
}
