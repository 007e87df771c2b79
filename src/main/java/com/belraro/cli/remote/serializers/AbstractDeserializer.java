/*
 * Base helpers for Gson deserializers that read one named member and treat an absent member and a
 * JSON null the same way, returning null or the given default.
 */
package com.belraro.cli.remote.serializers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belraro.common.concepts.Language;

import java.util.UUID;

public class AbstractDeserializer {

	protected JsonObject getAsJsonObject(JsonObject obj, String what) {
		JsonElement json = obj.get(what);
		return isNull(json) ? null : json.getAsJsonObject();
	}

	protected Language getAsLanguage(JsonObject obj, String what) {
		JsonElement json = obj.get(what);
		// Language.valueOf throws IllegalArgumentException for a name that matches no constant.
		return isNull(json) ? null : Language.valueOf(json.getAsString());

	}

	protected UUID getAsUUID(JsonObject obj, String what) {
		JsonElement json = obj.get(what);
		// Malformed text makes UUID.fromString throw.
		return isNull(json) ? null : UUID.fromString(json.getAsString());
	}

	protected String getAsString(JsonObject obj, String what) {
		JsonElement json = obj.get(what);
		return isNull(json) ? null : json.getAsString();
	}

	/**
	 * For example, getAsBoolean(obj, "x", true) on {"x": null} or on {} gives true.
	 */
	protected boolean getAsBoolean(JsonObject obj, String what, boolean defval) {
		JsonElement json = obj.get(what);
		return isNull(json) ? defval : json.getAsBoolean();
	}

	private boolean isNull(JsonElement json) {
		return json == null || json.isJsonNull();
	}

}
