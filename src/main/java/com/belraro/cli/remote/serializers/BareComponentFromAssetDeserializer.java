/*
 * Gson deserializer that builds a BareComponent from an asset object's language, name, version and
 * two sha1 members.
 */
package com.belraro.cli.remote.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.belraro.common.concepts.bare.BareComponent;

import java.lang.reflect.Type;
import java.util.Collections;

public class BareComponentFromAssetDeserializer extends AbstractDeserializer
		implements JsonDeserializer<BareComponent> {

	@Override
	public BareComponent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {

		// A null element yields null instead of failing in getAsJsonObject.
		if (json == null)
			return null;

		JsonObject obj = json.getAsJsonObject();
		// The last four constructor arguments are fixed values, not read from the JSON.
		return new BareComponent(getAsLanguage(obj, "language"), getAsString(obj, "name"), getAsString(obj, "version"),
				extractSha1s(obj), "", Collections.emptySet(), false, 0);

	}

	/**
	 * Always returns two entries, sha1A then sha1B, and either of them may be null.
	 */
	private String[] extractSha1s(JsonObject obj) {
		String sha1A = getAsString(obj, "sha1A");
		String sha1B = getAsString(obj, "sha1B");
		return new String[] { sha1A, sha1B };
	}

}
