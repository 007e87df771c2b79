/*
 * Loads an npm JSON manifest into a Gson object and applies version advice to it in two passes
 * over the same advice set. The first pass only gathers name-to-new-version pairs for applicable
 * changes and hands them to preloadPackages. The second pass edits the in-memory JSON and records
 * each resulting Change. Subclasses decide where the dependency entries live, how a current
 * version is read, how an entry is rewritten and which writer persists the contents. Nothing is
 * written to disk here: contents is parsed once in the constructor and then mutated in place by
 * later calls.
 */
package com.belraro.cli.autofix.versions.npm;

import com.google.gson.JsonObject;
import com.belraro.cli.autofix.versions.VersionsFixer.Change;
import com.belraro.cli.autofix.versions.VersionsFixer.ChangeMaker;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;
import com.belraro.common.concepts.bare.reports.BareStabilitySingleReport;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.servers.dependency.javascript.npm.NpmConfig;
import com.belraro.servers.dependency.javascript.npm.NpmFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class NpmDependencyFile {

	protected static final Logger log = LoggerFactory.getLogger(NpmDependencyFile.class);

	protected final NpmFinder finder;
	/**
	 * Shared mutable state: getDependencies reads sections of this object and updateDependency
	 * edits them in place, and the subclasses hand this same object to their writers, so the
	 * writers see those edits.
	 */
	protected JsonObject contents;
	protected File file;

	public NpmDependencyFile(NpmConfig config, NpmFinder finder, File file) throws FileNotFoundException, IOException {
		this.file = file;
		this.finder = finder;
		// load runs inside the superclass constructor, before any subclass field is set; subclass
		// constructors can read contents only after super returns.
		load();
	}

	/**
	 * Wraps one advice in a one-element nodejs report and returns the first Change this call adds,
	 * or null when the advice was not applicable or its package is absent.
	 */
	public Change applyChange(BareStabilityAdvice update, ChangeMaker changeMaker, boolean override) throws IOException {
		List<Change> changes = new ArrayList<>();
		applyChanges(new BareStabilitySingleReport(Language.nodejs,
				Collections.singleton(update)), changes, changeMaker, override);
		return !changes.isEmpty() ? changes.get(0) : null;
	}

	public void applyChanges(BareStabilitySingleReport report,
			List<Change> changes,
			ChangeMaker changeMaker,
			boolean override) throws IOException {
		// The starting size lets the log count only the changes added by this call when the caller
		// passes a list that already holds entries.
		int current = changes.size();
		log.info("Applying changes {} to file {}", changeMaker, this);
		Set<BareStabilityAdvice> infos = report.versions;
		// The collecting pass must come first: the lock subclass loads package data through the
		// finder in preloadPackages, and its entry builder queries that finder during the editing
		// pass.
		prepareChanges(infos, changes, changeMaker, override);
		finalizeChanges(infos, changes, changeMaker, override);
		log.info("Applied {} changes {} to file {}", changes.size() - current,
				changeMaker,
				this);
	}

	private void finalizeChanges(Set<BareStabilityAdvice> infos,
			List<Change> changes,
			ChangeMaker changeMaker,
			boolean override) {
		log.debug("Applying changes {}", changes);
		for (BareStabilityAdvice info : infos) {
			// A null map selects the editing branch of updateDependency, which rewrites entries
			// and records changes.
			updateDependency(info, changes, changeMaker, override, null);
		}
	}

	private void prepareChanges(Set<BareStabilityAdvice> infos,
			List<Change> changes,
			ChangeMaker changeMaker,
			boolean override) {
		Map<String, String> packagesToLoad = new HashMap<>();
		for (BareStabilityAdvice info : infos) {
			// A non-null map selects the collecting branch, so this pass neither edits the JSON
			// nor adds to changes.
			updateDependency(info, changes, changeMaker, override, packagesToLoad);
		}
		preloadPackages(packagesToLoad);
	}

	protected void load() throws FileNotFoundException, IOException {
		try (Reader reader = new BufferedReader(new FileReader(file))) {
			contents = GsonFunctions.gson.fromJson(reader, JsonObject.class);
		} catch (IOException e) {
			log.warn("Unexpected! Unable to read " + file + " file", e);
			throw new IOException("Unexpected! Unable to read " + file + " file");
		}
	}

	protected void updateDependency(BareStabilityAdvice info,
			List<Change> changes,
			ChangeMaker changeMaker,
			boolean override,
			Map<String, String> packagesToLoad) {
		// When the section is absent, a fresh empty object comes back, so every presence check
		// fails and nothing is edited.
		JsonObject dependencies = getDependencies();
		if (isPropertyToChangePresent(info, dependencies)) {
			String currentVersion = extractVersion(info, dependencies);
			Change change = changeMaker.create(info, file, Language.nodejs);
			// For example, if dependencies holds "lodash": "4.17.15", that string is passed to
			// isApplicable; when it is accepted, the editing pass rewrites the entry and records
			// the change, while the collecting pass maps lodash to change.newVersion instead.
			if (change.isApplicable(currentVersion)) {
				if (packagesToLoad == null) {
					updateDependency(change, dependencies);
					Change.addWithDedup(changes, change);
				} else {
					packagesToLoad.put(change.name, change.newVersion);
				}
			}
		}
	}

	protected abstract void preloadPackages(Map<String, String> packagesToLoad);
	protected abstract void addDependency(Change change, JsonObject dependencies);
	protected abstract void updateDependency(Change change, JsonObject dependencies);
	protected abstract String extractVersion(BareStabilityAdvice info, JsonObject contents);
	protected abstract NpmVersionWriter getWriter();

	protected JsonObject getPropertyOrDefault(JsonObject jsonObject, String propName, JsonObject theDefault) {
		// Gson returns null for an absent property and fails with a ClassCastException when the
		// property exists but is not an object.
		JsonObject res = jsonObject.getAsJsonObject(propName);
		if (res != null) {
			return res;
		}
		return theDefault;
	}

	protected JsonObject getDependencies() {
		return getPropertyOrDefault(contents, "dependencies", new JsonObject());
	}

	protected boolean isPropertyToChangePresent(BareStabilityAdvice info, JsonObject contents) {
		// This is a direct key lookup; the lock subclass overrides it because its keys can carry a
		// path prefix.
		return contents.get(info.name) != null;
	}

	@Override
	public String toString() {
		// Used in log messages; getParent yields null for a bare relative file name, which then
		// prints as "null".
		return file.getName() + " at " + file.getParent();
	}

}
