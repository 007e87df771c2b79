/*
 * Gson deserializer that takes the version from the outer object and the name from its nested
 * library object.
 */
package com.belraro.cli.remote.serializers;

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

		// library must be present and non-null, since getAsString dereferences lib.
		JsonObject lib = getAsJsonObject(obj, "library");
		String name = getAsString(lib, "name");

		// The third constructor argument is always null here.
		return new BareDependency(name, version, null);
	}

}
