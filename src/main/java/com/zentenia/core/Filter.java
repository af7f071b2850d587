package com.zentenia.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a preset. Its JSON, with the filter's "type", is what ImageProcessing reads.
 */
public abstract class Filter {

	/**
	 * Must include "type", because ImageProcessing picks the drawing code by that key.
	 */
	public abstract JSONObject toJSON() throws JSONException;
}
