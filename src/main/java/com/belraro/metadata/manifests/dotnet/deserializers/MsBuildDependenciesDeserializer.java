/*
 * Reads PackageReference entries out of an MSBuild document, which Jackson's XML format delivers
 * as a token stream. Each entry becomes a DotnetDependency with its name from Include, its version
 * from Version and the lines it was read across. deserialize first walks the current object as an
 * item group. Only when that yields nothing does it scan every remaining token for
 * PackageReference fields. The target element deserializer also calls
 * parseDependenciesFromItemGroup, and both paths use parseDependencyFromPackageReference, which
 * reads up to the END_OBJECT of one reference.
 */
package com.belraro.metadata.manifests.dotnet.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.belraro.metadata.manifests.dotnet.DotnetDependency;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class MsBuildDependenciesDeserializer extends StdDeserializer<Set<DotnetDependency>> {

	/**
	 * Instance-level set that every deserialize call adds to and returns, so entries from earlier
	 * calls on the same instance stay in it.
	 */
	Set<DotnetDependency> dependencies = new HashSet<>();

	protected MsBuildDependenciesDeserializer() {
		this(null);
	}

	protected MsBuildDependenciesDeserializer(Class<?> vc) {
		super(vc);
	}

	@Override
	@SuppressWarnings("deprecation")
	public Set<DotnetDependency> deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
		Set<DotnetDependency> results = parseDependenciesFromItemGroup(parser);
		dependencies.addAll(results);

		// When the item group yields nothing, every remaining token is scanned until nextToken
		// returns null, and PackageReference fields are taken at any nesting depth.
		if (results.isEmpty()) {
			dependencies.addAll(parseAnyDependenciesLeft(parser));
		}
		return dependencies;
	}

	private Set<DotnetDependency> parseAnyDependenciesLeft(JsonParser parser) throws IOException {
		Set<DotnetDependency> dependencies = new HashSet<>();
		while (parser.nextToken() != null) {
			if (JsonToken.FIELD_NAME.equals(parser.currentToken())) {
				if ("PackageReference".equalsIgnoreCase(parser.getCurrentName())) {
					dependencies.add(parseDependencyFromPackageReference(parser));
				}
			}
		}
		return dependencies;
	}

	static Set<DotnetDependency> parseDependenciesFromItemGroup(JsonParser parser) throws IOException {
		Set<DotnetDependency> dependencies = new HashSet<>();
		// Each PackageReference consumes its own END_OBJECT and other items are skipped whole, so
		// the END_OBJECT seen here closes the ItemGroup.
		while (!JsonToken.END_OBJECT.equals(parser.nextToken())) {
			if (JsonToken.FIELD_NAME.equals(parser.currentToken())) {
				if ("PackageReference".equalsIgnoreCase(parser.getCurrentName())) {
					dependencies.add(parseDependencyFromPackageReference(parser));
				} else {
					parser.nextToken();
					parser.skipChildren();
				}
			}
		}
		return dependencies;
	}

	private static DotnetDependency parseDependencyFromPackageReference(JsonParser parser) throws IOException {
		// Line numbers are taken from the parser location at the start of the reference and after
		// its END_OBJECT has been read, so startLine to endLine spans the element.
		int startLine = parser.getCurrentLocation().getLineNr();
		String name = null;
		String version = null;
		while (!JsonToken.END_OBJECT.equals(parser.nextToken())) {
			// Nested objects not named PackageReference are skipped whole, so their string fields
			// are not taken as Include or Version.
			if (JsonToken.START_OBJECT.equals(parser.currentToken()))
				if (!"PackageReference".equalsIgnoreCase(parser.getCurrentName())) {
					parser.skipChildren();
				}
			// Include and Version are matched case-insensitively, and either one stays null in the
			// result when the element lacks it.
			if (JsonToken.VALUE_STRING.equals(parser.getCurrentToken())) {
				if ("Include".equalsIgnoreCase(parser.getCurrentName())) {
					name = parser.getValueAsString();
				}
				if ("Version".equalsIgnoreCase(parser.getCurrentName())) {
					version = parser.getValueAsString();
				}
			}
		}
		int endLine = parser.getCurrentLocation().getLineNr();
		return new DotnetDependency(name, version, startLine, endLine);
	}

}
