/*
 * Handles package-lock.json, whose layout depends on lockfileVersion. At version 3, entries sit
 * under "packages" and are keyed as "node_modules/<name>"; at any other version, they sit under
 * "dependencies" and are keyed by the bare name. Each entry is an object holding at least
 * "version". Replacement entries are built from finder data, which preloadPackages requests in one
 * batch during the collecting pass.
 */
package com.belraro.cli.autofix.versions.npm;

import com.google.gson.JsonObject;
import com.belraro.cli.Configuration;
import com.belraro.cli.autofix.versions.VersionsFixer.Change;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.servers.dependency.javascript.npm.NpmFinder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

class NpmDependencyFilePackageLock extends NpmDependencyFile {
	
	/**
	 * Set once after the superclass has parsed the file; a missing field counts as 1, and only the
	 * value 3 selects the packages layout, so version 2 uses the dependencies section.
	 */
	private final int lockVersion;

	public NpmDependencyFilePackageLock(Configuration config, NpmFinder finder, File file)
			throws FileNotFoundException, IOException {
		super(config, finder, file);
		if (contents.has("lockfileVersion")) {
			lockVersion = contents.get("lockfileVersion").getAsInt();
		} else {
			lockVersion = 1;
		}
		log.debug("Detected lock file version: {}", lockVersion);
	}

	@Override
	protected JsonObject getDependencies() {
		// For example, at version 3 the advice for "lodash" is looked up as
		// packages["node_modules/lodash"].
		if (lockVersion == 3) {
			return getPropertyOrDefault(contents, "packages", new JsonObject());
		}
		return getPropertyOrDefault(contents, "dependencies", new JsonObject());
	}

	@Override
	protected boolean isPropertyToChangePresent(BareStabilityAdvice info, JsonObject dependencies) {
		return getDependencyByName(dependencies, info.name) != null;
	}

	@Override
	protected void preloadPackages(Map<String, String> packagesToLoad) {
		// An empty map skips the finder; a failed load is only logged, so applyChanges still goes
		// on to the editing pass.
		if (!packagesToLoad.isEmpty()) {
			try {
				log.info("- preloading packages info for file {}", this);
				finder.loadProperties(packagesToLoad);
			} catch (IOException e) {
				log.warn("Unexpected - failed to load properties for packages " + packagesToLoad, e);
			}
		}
	}

	@Override
	protected String extractVersion(BareStabilityAdvice info, JsonObject contents) {
		JsonObject depe = getDependencyByName(getDependencies(), info.name);
		// Returns null when the entry is missing or holds no version.
		return depe != null ? GsonFunctions.asString(depe.get("version")) : null;
	}

	@Override
	protected void addDependency(Change change, JsonObject dependencies) {
		dependencies.add(computeDependencyName(change.name), createNewDependency(change));
	}

	@Override
	protected void updateDependency(Change change, JsonObject dependencies) {
		dependencies.remove(change.name);
		dependencies.add(computeDependencyName(change.name), createNewDependency(change));
	}

	protected JsonObject createNewDependency(Change change) {
		JsonObject jsonDependency = new JsonObject();
		jsonDependency.addProperty("version", change.newVersion);
		jsonDependency.addProperty("resolved", finder.getResolved(change.name, change.newVersion));
		jsonDependency.addProperty("integrity", finder.getIntegrity(change.name, change.newVersion));
		NpmFinder.Package[] requires = finder.getRequires(change.name, change.newVersion);
		if (requires != null) {
			JsonObject jsonRequires = new JsonObject();
			for (NpmFinder.Package req : requires) {
				jsonRequires.addProperty(req.name, req.version);
			}
			if (lockVersion == 3) {
				jsonDependency.add("dependencies", jsonRequires);
			} else {
				jsonDependency.add("requires", jsonRequires);
			}
		}
		return jsonDependency;
	}

	@Override
	protected NpmVersionWriterPackageLock getWriter() {
		// The writer receives the shared contents object and the finder.
		return new NpmVersionWriterPackageLock(file, contents, finder);
	}

	private JsonObject getDependencyByName(JsonObject dependencies, String name) {
		String iden = computeDependencyName(name);
		// Gson returns null when no entry exists under the computed key.
		return dependencies.getAsJsonObject(iden);
	}

	// lock file version 3 keys its entries by their path under node_modules
	private String computeDependencyName(String name) {
		String iden;
		if (lockVersion == 3) {
			iden = "node_modules/" + name;
		} else {
			iden = name;
		}
		return iden;
	}
}
