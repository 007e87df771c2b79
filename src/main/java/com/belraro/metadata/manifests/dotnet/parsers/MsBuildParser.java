/*
 * Reads an MSBuild file's input stream into an MsBuild object using Jackson's XmlMapper, and
 * reports every failure as a ManifestParseException.
 */
package com.belraro.metadata.manifests.dotnet.parsers;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.belraro.metadata.base.FileSource;
import com.belraro.metadata.manifests.ManifestParseException;
import com.belraro.metadata.manifests.dotnet.MsBuild;

import java.io.IOException;

public class MsBuildParser {

	private ObjectMapper mapper = new XmlMapper();

	public MsBuild parse(FileSource msBuildFile) throws ManifestParseException {
		try {
			return mapper.readValue(msBuildFile.getInputStream(), MsBuild.class);
		} catch (JsonParseException e) {
			throw new ManifestParseException("Unable to parse malformed MSbuild file " + msBuildFile, e);
		} catch (IOException e) {
			throw new ManifestParseException(
					"Unexpected IO problem encountered while dealing with file " + msBuildFile, e);
		}
	}

}
