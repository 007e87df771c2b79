/*
 * Builds a BareDependency from JSON shaped like {"version": ..., "library": {"name": ...}}, taking
 * the name from the nested library object.
 */
package com.belraro.common.concepts.bare.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.belraro.common.concepts.bare.BareDependency;

import java.lang.reflect.Type;

public class BareDependencyDeserializer extends AbstractDeserializer implements JsonDeserializer<BareDependency> {

	@Override
	public BareDependency deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {

		JsonObject obj = json.getAsJsonObject();

		String version = getAsString(obj, "version");
		JsonObject lib = getAsJsonObject(obj, "library");
		// If library is missing or null, lib is null and name comes back null instead of throwing.
		String name = getAsString(lib, "name");

		// The third constructor argument is always null here.
		return new BareDependency(name, version, null);
	}

}
