/*
 * Handles package.json, where the dependencies section maps each package name directly to a
 * version string that is read and replaced as is. No preloading is needed, and the writer receives
 * the same contents object that the edits mutated.
 */
package com.belraro.cli.autofix.versions.npm;

import com.google.gson.JsonObject;
import com.belraro.cli.Configuration;
import com.belraro.cli.autofix.versions.VersionsFixer.Change;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;
import com.belraro.common.concepts.bare.reports.BareStabilitySingleReport;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.servers.dependency.javascript.npm.NpmFinder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

class NpmDependencyFilePackageJson extends NpmDependencyFile {

	public NpmDependencyFilePackageJson(Configuration config, NpmFinder finder, File file,
			BareStabilitySingleReport report)
			throws FileNotFoundException, IOException {
		super(config, finder, file);
	}

	@Override
	protected String extractVersion(BareStabilityAdvice info, JsonObject contents) {
		// Reads through the base getDependencies rather than the passed object, so the version is
		// always taken from the top-level dependencies section.
		return GsonFunctions.asString(super.getDependencies().get(info.name));
	}

	@Override
	protected void addDependency(Change change, JsonObject dependencies) {
		dependencies.addProperty(change.name, change.newVersion);
	}

	@Override
	protected void updateDependency(Change change, JsonObject dependencies) {
		// Removing before adding puts the rewritten entry at the end of Gson's insertion-ordered
		// key set instead of leaving it at its old position.
		dependencies.remove(change.name);
		dependencies.addProperty(change.name, change.newVersion);
	}

	@Override
	protected NpmVersionWriter getWriter() {
		return new NpmVersionWriterPackageJson(file, contents);
	}

	@Override
	protected void preloadPackages(Map<String, String> packagesToLoad) {
		// Nothing is fetched here, so the collecting pass only decides applicability for this
		// file.
		log.debug("No preload necessary in package.json");
	}
	
}
