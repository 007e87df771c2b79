/*
 * Jackson deserializer for the parent element of a pom. It collects groupId, artifactId and
 * version string values, matched case-insensitively, until the first END_OBJECT token. It returns
 * them with the start and end line numbers as a JavaDependency.
 */
package com.belraro.metadata.manifests.java.maven.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.belraro.metadata.manifests.java.JavaDependency;

import java.io.IOException;

public class PomXmlParentDeserializer extends StdDeserializer<JavaDependency> {

    protected PomXmlParentDeserializer() {
        this(null);
    }

    protected PomXmlParentDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public JavaDependency deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        // Read before advancing, so the start line is where the parser stands on entry.
        int startLine = p.getCurrentLocation().getLineNr();

        String artifactId = null;
        String groupId = null;
        String version = null;

        JsonToken token = p.nextToken();
        while (!JsonToken.END_OBJECT.equals(token)) {
            if (JsonToken.VALUE_STRING.equals(p.currentToken())) {
                if ("groupId".equalsIgnoreCase(p.getCurrentName())) {
                    groupId = p.getValueAsString();
                }
                if ("artifactId".equalsIgnoreCase(p.getCurrentName())) {
                    artifactId = p.getValueAsString();
                }
                if ("version".equalsIgnoreCase(p.getCurrentName())) {
                    version = p.getValueAsString();
                }
            }
            token = p.nextToken();
        }

        int endLine = p.getCurrentLocation().getLineNr();

        // Missing fields stay null here; unlike dependency entries, version gets no "--" default.
        // PomXml uses these values to fill the root's groupId and version when the pom omits them.
        return new JavaDependency(groupId, artifactId, version, startLine, endLine);
    }
}
