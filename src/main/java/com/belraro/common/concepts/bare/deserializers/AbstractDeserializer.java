/*
 * Reads optional members from Gson JsonObjects for the deserializers that extend it. Each getter
 * first calls extract, then isNull, so a null parent object, a missing member and a JSON null all
 * give null, or the caller's default for booleans, before any conversion runs.
 */
package com.belraro.common.concepts.bare.deserializers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belraro.common.concepts.Language;

import java.util.UUID;

public class AbstractDeserializer {

	protected JsonObject getAsJsonObject(JsonObject obj, String what) {
		JsonElement json = extract(obj, what);
		return isNull(json) ? null : json.getAsJsonObject();
	}

	protected Language getAsLanguage(JsonObject obj, String what) {
		JsonElement json = extract(obj, what);
		// Language.valueOf needs the exact constant name; any other text throws
		// IllegalArgumentException.
		return isNull(json) ? null : Language.valueOf(json.getAsString());
	}

	protected UUID getAsUUID(JsonObject obj, String what) {
		JsonElement json = extract(obj, what);
		return isNull(json) ? null : UUID.fromString(json.getAsString());
	}

	protected String getAsString(JsonObject obj, String what) {
		JsonElement json = extract(obj, what);
		return isNull(json) ? null : json.getAsString();
	}

	/**
	 * Only a missing or null member yields defval; a present member is always converted by Gson.
	 */
	protected boolean getAsBoolean(JsonObject obj, String what, boolean defval) {
		JsonElement json = extract(obj, what);
		return isNull(json) ? defval : json.getAsBoolean();
	}

	private boolean isNull(JsonElement json) {
		return json == null || json.isJsonNull();
	}

	/**
	 * A null obj gives null instead of throwing, so calls can chain:
	 * getAsString(getAsJsonObject(o, "library"), "name") is null when library is absent.
	 */
	private JsonElement extract(JsonObject obj, String what) {
		return obj == null ? null : obj.get(what);
	}

}
