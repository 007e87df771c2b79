/*
 * Wraps a requirements.txt file as a ManifestFile by parsing it once in the constructor with
 * RequirementsTxtParser. A parse failure is logged at debug level and leaves an empty dependency
 * list with isValid false. Callers therefore check isValid rather than catching exceptions.
 */
package com.belraro.metadata.manifests.python;

import com.belraro.metadata.manifests.DependencyLocation;
import com.belraro.metadata.manifests.ManifestFile;
import com.belraro.metadata.manifests.ManifestParseException;
import com.belraro.metadata.manifests.python.parsers.RequirementsTxtParser;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipManifest implements ManifestFile {

	private static final Logger LOGGER = LoggerFactory.getLogger(PipManifest.class);
	private File manifestFile;
	private List<PythonDependency> dependencies;
	private boolean isValid;

	/**
	 * Parsing happens eagerly here; the getters only read the stored result.
	 */
	public PipManifest(File pipManifest) {
		manifestFile = pipManifest;
		
		RequirementsTxtParser parser = new RequirementsTxtParser();
		try {
			dependencies = parser.parse(ManifestFile.createFileSource( pipManifest));
			isValid = true;
		} catch (ManifestParseException e) {
			LOGGER.debug("Unable to create PipManifest, failed to parse"+pipManifest, e);
			this.dependencies = Collections.emptyList();
			isValid = false;
		}
	}

	@Override
	public List<DependencyLocation> getDependencies() {
		// Collects into a new list on each call, so callers that change the returned list do not
		// touch the stored dependencies.
		return dependencies.stream().collect(Collectors.toList());
	}

	@Override
	public File getFile() {
		return manifestFile;
	}

	@Override
	public boolean isValid() {
		return isValid;
	}
	
	/**
	 * Parses a fixed path and prints its dependencies to standard output.
	 */
	public static void main(String[] args) {
		PipManifest man = new PipManifest(new File("/home/user/projects/example-app/requirements.txt"));
		System.out.println(man.getDependencies());
	}

	
}
