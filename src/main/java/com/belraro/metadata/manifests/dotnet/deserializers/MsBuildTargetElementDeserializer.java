/*
 * Builds an MsBuild target element by scanning every token to the end of input for fields named
 * ItemGroup, matched case-insensitively, and gathers the PackageReference dependencies of each
 * group into one set. After each ItemGroup field it advances to the next START_OBJECT and then
 * hands the parser to MsBuildDependenciesDeserializer.parseDependenciesFromItemGroup, which reads
 * up to that object's END_OBJECT.
 */
package com.belraro.metadata.manifests.dotnet.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.belraro.metadata.manifests.dotnet.DotnetDependency;
import com.belraro.metadata.manifests.dotnet.MsBuild;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class MsBuildTargetElementDeserializer extends StdDeserializer<MsBuild.MsBuildTargetElement> {

	protected MsBuildTargetElementDeserializer() {
		this(null);
	}

	protected MsBuildTargetElementDeserializer(Class<?> vc) {
		super(vc);
	}

	@Override
	public MsBuild.MsBuildTargetElement deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
		Set<DotnetDependency> dependencies = new HashSet<>();
		while (parser.nextToken() != null) {
			if (JsonToken.FIELD_NAME.equals(parser.currentToken()) && "ItemGroup".equalsIgnoreCase(parser.getCurrentName())) {
				skipToNextStartObject(parser);
				dependencies.addAll(MsBuildDependenciesDeserializer.parseDependenciesFromItemGroup(parser));
			}
		}
		return new MsBuild.MsBuildTargetElement(dependencies);
	}

	private void skipToNextStartObject(JsonParser p) throws IOException {
		// Leaves the parser on the START_OBJECT, which parseDependenciesFromItemGroup then steps
		// past with its first nextToken call.
		while (!p.nextToken().equals(JsonToken.START_OBJECT))
			; // do nothing but consume
	}

}
