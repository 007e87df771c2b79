/*
 * Turns the object under a lockfile's "dependencies" key into NpmDependency entries, one per
 * nested object. deserialize walks that object's entries; for each object value it records the
 * start line, lets scanForVersion consume the whole object, then records the line where it closed.
 */
package com.belraro.metadata.manifests.nodejs.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.belraro.metadata.manifests.nodejs.npm.NpmDependency;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/***
 * A custom deserializer for the "dependencies" entry of a package-lock.json: each nested object
 * becomes a dependency, named after its key, with its top-level "version" and the lines it spans.
 *
 */
public class PackageLockJsonDeserializer extends StdDeserializer<List<NpmDependency>> {

  public PackageLockJsonDeserializer() {
    this(null);
  }

  protected PackageLockJsonDeserializer(Class<?> vc) {
    super(vc);
  }

  @Override
  public List<NpmDependency> deserialize(JsonParser parser, DeserializationContext ctxt)
      throws IOException {

    List<NpmDependency> deps = new ArrayList<>();
    // Runs until the END_OBJECT that closes the dependencies map; entries whose value is not an
    // object are passed over.
    while (!JsonToken.END_OBJECT.equals(parser.nextToken())) {
      if (JsonToken.START_OBJECT.equals(parser.currentToken())) {
        String name = parser.getCurrentName();
        int startLineNum = parser.getCurrentLocation().getLineNr();
        String version = scanForVersion(parser);
        int endLineNum = parser.getCurrentLocation().getLineNr();
        deps.add(new NpmDependency(name, version, startLineNum, endLineNum));
      }
    }
    return deps;
  }

  private String scanForVersion(JsonParser parser) throws IOException {
    String version = "";
    int depth = 0;
    // depth counts nested objects entered, so only the entry's own END_OBJECT, met at depth 0,
    // ends the loop. A "version" inside a nested object is ignored, and an entry without one gives
    // "".
    while (!JsonToken.END_OBJECT.equals(parser.nextToken()) || depth > 0) {
      if ("version".equalsIgnoreCase(parser.getCurrentName()) && depth == 0) {
        version = parser.getValueAsString();
      }
      if (JsonToken.END_OBJECT.equals(parser.getCurrentToken())) {
        depth--;
      }
      if (JsonToken.START_OBJECT.equals(parser.getCurrentToken())) {
        depth++;
      }
    }
    return version;
  }
}
