package com.zentenia.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The filters applied, in order, in one pass over the picture.
 */
public class Preset {
	/**
	 * Empty by default, so toJSON gives {"filters":[]} before setFilters is called.
	 */
	private Filter[] filters = new Filter[0];

	public void setFilters(Filter[] filters) {
		// The array is kept, not copied, so later changes to it show up in toJSON.
		this.filters = filters;
	}

	JSONObject toJSON() throws JSONException {
		JSONArray list = new JSONArray();
		for (Filter filter : filters) {
			list.put(filter.toJSON());
		}
		return new JSONObject().put("filters", list);
	}
}
