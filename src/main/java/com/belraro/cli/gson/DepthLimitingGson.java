/*
 * Serializes objects to pretty-printed JSON through one Gson instance, built once per wrapper,
 * with a DepthLimitingTypeAdapterFactory registered using the given maxDepth.
 */
package com.belraro.cli.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Wrapper for a gson instance
 */
public class DepthLimitingGson {

	private final Gson gson;

	public DepthLimitingGson(int maxDepth) {
		gson = new GsonBuilder().registerTypeAdapterFactory(new DepthLimitingTypeAdapterFactory(maxDepth))
				.setPrettyPrinting().create();
	}

	public String toJson(Object obj) {
		return gson.toJson(obj);
	}

}
