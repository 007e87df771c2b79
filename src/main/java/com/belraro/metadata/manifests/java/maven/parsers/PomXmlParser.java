/*
 * Reads a pom.xml through Jackson's XmlMapper into PomXml. Mapping and IO failures, as well as a
 * pom with no usable coordinates, are turned into ManifestParseException.
 */
package com.belraro.metadata.manifests.java.maven.parsers;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.belraro.metadata.base.FileSource;
import com.belraro.metadata.manifests.ManifestParseException;
import com.belraro.metadata.manifests.java.JavaDependency;
import com.belraro.metadata.manifests.java.maven.PomXml;

import java.io.IOException;

public class PomXmlParser {

    public PomXml parse(FileSource pomFile) throws ManifestParseException {
        ObjectMapper mapper = new XmlMapper();

        // JsonMappingException is a subclass of IOException, so its catch has to come before the
        // IOException one to get its own message.
        try {
            PomXml pom = mapper.readValue(pomFile.getInputStream(), PomXml.class);

            if (isInvalid(pom)) {
                throw new ManifestParseException("Unable to parse invalid pom.xml");
            }

            return pom;
        } catch (JsonMappingException e) {
            throw new ManifestParseException("Problem mapping pom.xml" + pomFile, e);
        } catch (IOException e) {
            throw new ManifestParseException("IO problem while dealing with file " + pomFile, e);
        }
    }

    private boolean isInvalid(PomXml pom) {
        final JavaDependency root = pom.getRoot();
        // True only when artifactId is null and both groupId and version hold the "--" unset
        // marker, as for a pom with no groupId, artifactId, version or parent.
        return root.getArtifactId() == null &&
                "--".equals(root.getGroupId()) &&
                "--".equals(root.getVersion());
    }
}
