/*
 * Builds a BareStabilityAdvice from JSON that gives the library either as one "name:version"
 * string or as separate name and version members. A latest patch, minor or major version is kept
 * only when its availability flag is missing or true. Exclusions are parsed as a set of UUIDs by
 * the shared Gson.
 */
package com.belraro.common.concepts.bare.deserializers;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;
import com.belraro.common.functions.GsonFunctions;

import java.lang.reflect.Type;
import java.util.Set;
import java.util.UUID;

public class BareStabilityAdviceDeserializer extends AbstractDeserializer
		implements JsonDeserializer<BareStabilityAdvice> {

	private static final Type SET_OF_UUIDS = new TypeToken<Set<UUID>>() {
	}.getType();

	@Override
	public BareStabilityAdvice deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {

		JsonObject obj = json.getAsJsonObject();

		String name, version;

		// The combined form wins: when dependency is present, any separate name and version
		// members are ignored.
		String dependency = getAsString(obj, "dependency");
		if (dependency != null) {
			// Splitting at the last colon keeps colons inside the name, e.g. "org.x:lib:1.2.3"
			// gives name "org.x:lib" and version "1.2.3".
			int colonIndex = dependency.lastIndexOf(':');
			name = dependency.substring(0, colonIndex);
			version = dependency.substring(colonIndex + 1);
		} else {
			name = getAsString(obj, "name");
			version = getAsString(obj, "version");
		}

		// The default is true, so a missing flag still reads the latest value; only an explicit
		// false forces it to null even when the value is present.
		boolean hasPatch = getAsBoolean(obj, "newPatchVersionAvailable", true);
		boolean hasMinor = getAsBoolean(obj, "newMinorVersionAvailable", true);
		boolean hasMajor = getAsBoolean(obj, "newMajorVersionAvailable", true);

		String latestPatch = hasPatch ? getAsString(obj, "latestPatch"): null;
		String latestMinor = hasMinor ? getAsString(obj, "latestMinor"): null;
		String latestMajor = hasMajor ? getAsString(obj, "latestMajor"): null;

		JsonElement array = obj.get("exclusions");
		// A missing exclusions member makes fromJson return null, so exclusions may be null.
		Set<UUID> exclusions = GsonFunctions.gson.fromJson(array, SET_OF_UUIDS);

		return new BareStabilityAdvice(name, version, latestPatch, latestMinor, latestMajor, exclusions);
	}

}
