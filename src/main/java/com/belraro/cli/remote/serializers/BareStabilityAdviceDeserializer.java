/*
 * Gson deserializer for stability advice. It reads name and version from either input form and
 * keeps each latest version only when its availability flag allows it.
 */
package com.belraro.cli.remote.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;

import java.lang.reflect.Type;

public class BareStabilityAdviceDeserializer extends AbstractDeserializer
		implements JsonDeserializer<BareStabilityAdvice> {

	@Override
	public BareStabilityAdvice deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {

		JsonObject obj = json.getAsJsonObject();
		
		// accepts both the old format ("dependency" as name:version) and the new one (separate "name" and "version")
		
		// old style
		String dependency = getAsString(obj, "dependency");              
		String name;
		String version;
		if (dependency != null) {
			// Splitting at the last colon keeps earlier colons in the name: "org.foo:bar:1.2.3"
			// gives name "org.foo:bar" and version "1.2.3". A value with no colon makes
			// substring(0, -1) throw.
			int colonIndex = dependency.lastIndexOf(':');
			name = dependency.substring(0, colonIndex);
			version = dependency.substring(colonIndex + 1);
		} else {
           // new style
		   name = getAsString(obj, "name");
		   version = getAsString(obj, "version");
		}
		
		
		// Absent flags default to true, so a latest value is read unless its flag is explicitly
		// false.
		boolean hasPatch = getAsBoolean(obj, "newPatchVersionAvailable", true);
		boolean hasMinor = getAsBoolean(obj, "newMinorVersionAvailable", true);
		boolean hasMajor = getAsBoolean(obj, "newMajorVersionAvailable", true);

		// For example, newMinorVersionAvailable set to false gives a null latestMinor even if that
		// member is present.
		String latestPatch = hasPatch ? getAsString(obj, "latestPatch") : null;
		String latestMinor = hasMinor ? getAsString(obj, "latestMinor") : null;
		String latestMajor = hasMajor ? getAsString(obj, "latestMajor") : null;

		return new BareStabilityAdvice(name, version, latestPatch, latestMinor, latestMajor);
	}

}
