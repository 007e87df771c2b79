/*
 * Turns one licensing JSON entry into a BareLicensingEntry. Scalar fields come from the inherited
 * null-tolerant getters, and the collections are parsed by the shared GsonFunctions.gson using the
 * generic set types held in the static fields.
 */
package com.belraro.common.concepts.bare.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.belraro.common.concepts.bare.reports.BareLicenseV2;
import com.belraro.common.concepts.bare.reports.BareLicenseViolation;
import com.belraro.common.concepts.bare.reports.BareLicensingEntry;
import com.belraro.common.functions.GsonFunctions;

import java.lang.reflect.Type;
import java.util.Set;
import java.util.UUID;

public class BareLicensingEntryDeserializer extends AbstractDeserializer
		implements JsonDeserializer<BareLicensingEntry> {

	/**
	 * An anonymous TypeToken subclass keeps the element type, so Gson builds a Set<String> rather
	 * than a raw set; the three fields below work the same way.
	 */
	private static final Type SET_OF_STRINGS = new TypeToken<Set<String>>() {
	}.getType();
	private static final Type SET_OF_VIOLATIONS = new TypeToken<Set<BareLicenseViolation>>() {
	}.getType();
	private static final Type SET_OF_LICENSES = new TypeToken<Set<BareLicenseV2>>() {
	}.getType();

	private static final Type SET_OF_EXCLUSIONS = new TypeToken<Set<UUID>>() {
	}.getType();

	@Override
	public BareLicensingEntry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {

		JsonObject obj = json.getAsJsonObject();

		// Gson.fromJson returns null for a null element, so a missing warnings or violations
		// member leaves that set null rather than empty.
		Set<String> warnings = GsonFunctions.gson.fromJson(obj.get("warnings"), SET_OF_STRINGS);
		Set<BareLicenseViolation> violations = GsonFunctions.gson.fromJson(obj.get("violations"), SET_OF_VIOLATIONS);

		String version = getAsString(obj, "version");
		// The name sits inside the nested library object; if library is missing, the name is null.
		String name = getAsString(getAsJsonObject(obj, "library"), "name");

		Set<BareLicenseV2> licenses = GsonFunctions.gson.fromJson(obj.get("licenses"), SET_OF_LICENSES);
		// Each exclusion is read as a UUID string; a missing exclusions member is passed on as
		// null, not as the empty set that the five-argument constructor would use.
		Set<UUID> exclusion = GsonFunctions.gson.fromJson(obj.get("exclusions"), SET_OF_EXCLUSIONS);

		return new BareLicensingEntry(name, version, warnings, violations, licenses, exclusion);
	}

}
