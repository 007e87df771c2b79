/*
 * Wraps a Poetry pyproject.toml as a ManifestFile, parsing it once in the constructor with
 * PoetryTomlParser. On failure it logs, keeps an empty list and reports isValid false. It can also
 * look up a dependency by name and version. A private constructor behind withDependencies builds a
 * valid manifest that has no file, from a list that was already parsed.
 */
package com.belraro.metadata.manifests.python;

import com.belraro.metadata.manifests.DependencyLocation;
import com.belraro.metadata.manifests.ManifestFile;
import com.belraro.metadata.manifests.ManifestParseException;
import com.belraro.metadata.manifests.python.parsers.PoetryTomlParser;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoetryManifest implements ManifestFile {

	private static final Logger LOGGER = LoggerFactory.getLogger(PoetryManifest.class);
	private final File manifestFile;
	private List<PythonDependency> dependencies;
	private boolean isValid;

	public PoetryManifest(File manifestFile) {
		this.manifestFile = manifestFile;
		var parser = new PoetryTomlParser(ManifestFile.createFileSource(manifestFile));
		try {
			dependencies = parser.parse();
			isValid = true;
		} catch (ManifestParseException e) {
			LOGGER.debug("Unable to create PoetryManifest, failed to parse"+manifestFile, e);
			this.dependencies = Collections.emptyList();
			isValid = false;
		}
	}

	@Override
	public DependencyLocation findDependency(String name, String version) {
		return getDependencies().stream()
					.filter(dep -> name.equals(dep.getName()) 
							&& 
							(version.equals(ManifestFile.asNpeSafeString(dep.getVersion()).trim()) 
									|| 
							("==" + version).equals(ManifestFile.asNpeSafeString(dep.getVersion()).trim().replaceAll("\\s", ""))))
					.findFirst()
					.orElse(null);
	}

	@Override
	public List<DependencyLocation> getDependencies() {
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

	private PoetryManifest(File manifestFile, List<PythonDependency> dependencies, boolean isValid) {
		this.manifestFile = manifestFile;
		this.dependencies = dependencies;
		this.isValid = isValid;
	}

	/**
	 * Builds a manifest from the given dependencies with a null file and isValid true, so getFile
	 * returns null for it.
	 */
	public static ManifestFile withDependencies(List<PythonDependency> deps) {
		return new PoetryManifest(null, deps, true);
	}
	
}
