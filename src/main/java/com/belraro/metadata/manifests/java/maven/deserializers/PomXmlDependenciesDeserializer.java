/*
 * Jackson deserializer for the dependencies element that PomXml binds to it. Each dependency entry
 * becomes a JavaDependency with the line numbers the parser reports around it. The outer loop
 * scans the tokens of the dependencies object for a field named dependency, matched
 * case-insensitively. The inner loop then reads that one dependency object up to its END_OBJECT.
 */
package com.belraro.metadata.manifests.java.maven.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.belraro.metadata.manifests.java.JavaDependency;
import com.belraro.metadata.manifests.java.maven.PomXml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PomXmlDependenciesDeserializer extends StdDeserializer<List<JavaDependency>> {

    protected PomXmlDependenciesDeserializer() {
        this(null);
    }

    protected PomXmlDependenciesDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public List<JavaDependency> deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
        List<JavaDependency> dependencies = new ArrayList<>();

        JsonToken token = parser.nextToken();
        while (!JsonToken.END_OBJECT.equals(token)) {
            if (JsonToken.FIELD_NAME.equals(parser.currentToken())
                    && "dependency".equalsIgnoreCase(parser.getCurrentName())) {
                // Taken at the field name, before the dependency object is entered, so the range
                // starts at the entry's opening.
                int startLine = parser.getCurrentLocation().getLineNr();

                // Skip the list and go to the next object
                skipToNextStartObject(parser);

                String artifactId = null;
                String groupId = null;
                String version = null;

                token = parser.nextToken();
                while (!JsonToken.END_OBJECT.equals(token)) {
                    // Skipping nested objects, such as an exclusions block, keeps their END_OBJECT
                    // from ending the inner loop early. It also keeps their groupId or artifactId
                    // strings out of this dependency.
                    if (JsonToken.START_OBJECT.equals(parser.currentToken())) {
                        parser.skipChildren();
                    }
                    if (JsonToken.VALUE_STRING.equals(parser.currentToken())) {
                        if ("groupId".equalsIgnoreCase(parser.getCurrentName())) {
                            groupId = parser.getValueAsString();
                        }
                        if ("artifactId".equalsIgnoreCase(parser.getCurrentName())) {
                            artifactId = parser.getValueAsString();
                        }
                        if ("version".equalsIgnoreCase(parser.getCurrentName())) {
                            version = parser.getValueAsString();
                        }
                    }
                    token = parser.nextToken();
                }

                int endLine = parser.getCurrentLocation().getLineNr();

                // groupId and artifactId stay null when absent, while a missing version becomes
                // "--". For example, groupId g and artifactId a with no version yield
                // JavaDependency(g, a, "--", start, end).
                dependencies.add(new JavaDependency(groupId, artifactId, PomXml.parseNull(version,
                        PomXml.UNSET_VALUE), startLine, endLine));
            }
            token = parser.nextToken();
        }
        return dependencies;
    }

    private void skipToNextStartObject(JsonParser p) throws IOException {
        while (!p.nextToken().equals(JsonToken.START_OBJECT)) {
        }
    }
}
