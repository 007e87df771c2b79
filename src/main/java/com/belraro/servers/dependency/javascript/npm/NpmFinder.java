/*
 * Finds the resolved URL, integrity hash and direct requirements of a set of npm packages by
 * having npm build a lockfile for them. loadProperties writes a package.json that lists the
 * requested packages into a fresh temporary folder. It then runs the configured npm binary with
 * "install --force" there, parses the lockfile named by the config, and deletes the folder.
 * Results go into a concurrent map keyed by the lowercased, trimmed name joined to the version.
 * The three getters only read that map, so they return null until loadProperties has stored an
 * entry for that exact name and version.
 */
package com.belraro.servers.dependency.javascript.npm;

import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.functions.FileFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileSystemUtils;

public class NpmFinder {

	/**
	 * Shared empty array returned when a lockfile entry has no requirements object, so callers of
	 * getRequires get an empty array rather than null for a known package.
	 */
	private static final Package[] NO_REQUIRES = new Package[0];

	private static final Logger log = LoggerFactory.getLogger(NpmFinder.class);

	private final OS os = new OS();
	private final Shell shell;

	private NpmConfig config;

	/**
	 * Filled by the two loaders and never cleared here, so entries from earlier loadProperties
	 * calls stay available alongside new ones.
	 */
	private Map<String, NodeLockPackage> shasMap;

	private NpmFinder(Shell shell, NpmConfig config) {
		this.shell = shell;
		this.config = config;
		this.shasMap = new ConcurrentHashMap<>();
	}

	public static NpmFinder create(NpmConfig config) {
		return new NpmFinder(new Shell(), config);
	}

	/**
	 * Each call gets its own temporary folder, and the finally block deletes it even when npm
	 * fails or the lockfile cannot be read.
	 */
	public void loadProperties(Map<String, String> packages) throws IOException {
		File folder = mktmp();
		try {
			doLoadProperties(packages, folder);
		} finally {
			FileSystemUtils.deleteRecursively(folder);
		}
	}

	/**
	 * Returns null for a package that was never loaded, but the empty NO_REQUIRES array for a
	 * loaded package that has no requirements.
	 */
	public Package[] getRequires(String name, String version) {
		NodeLockPackage pkg = getNodeLockPackage(name, version);
		return pkg == null ? null : pkg.requires;
	}

	public String getResolved(String name, String version) {
		NodeLockPackage pkg = getNodeLockPackage(name, version);
		return pkg == null ? null : pkg.resolved;
	}

	public String getIntegrity(String name, String version) {
		NodeLockPackage pkg = getNodeLockPackage(name, version);
		return pkg == null ? null : pkg.integrity;
	}

	private NodeLockPackage getNodeLockPackage(String name, String version) {
		return shasMap.get(asKey(name, version));
	}

	/**
	 * An empty request map returns with only a warning, so npm is never run and nothing is stored.
	 */
	private void doLoadProperties(Map<String, String> packages, File folder) throws IOException {
		if (packages.isEmpty()) {
			log.warn("Asked to generate package SHAs but no packages were requested (?)");
			return;
		}

		log.debug("Generating sample lockfile in folder {} for packages {}... ", folder, packages);
		BareResult res = generateLockfile(folder, packages);
		// A failing npm run is turned into an IOException carrying the result's error text, and
		// nothing is stored from this call.
		if (res == null || !res.success()) {
			throw new IOException("Unable to extract hashes " + res.errorText());
		}

		log.debug("Storing shas... ", folder);
		storePackagesProperties(packages, folder);
	}

	/**
	 * The "dependencies" section takes precedence over "packages". If the lockfile has neither
	 * section, the method returns without storing anything, and a missing lockfile surfaces as the
	 * IOException thrown by FileReader.
	 */
	private void storePackagesProperties(Map<String, String> packages, File folder) throws IOException {

		File npmLockfile = new File(folder, config.npmLockFile());

		JsonObject contents;

		try (Reader reader = new BufferedReader(new FileReader(npmLockfile))) {
			contents = GsonFunctions.gson.fromJson(reader, JsonObject.class);
		}

		JsonObject dependenciesSection = GsonFunctions.asJsonObject(contents.get("dependencies"));
		if (dependenciesSection != null) {
			log.debug("Loading info from dependencies section: {}", dependenciesSection);
			loadFromDependencies(packages, dependenciesSection);
			return;
		}

		JsonObject packagesSection = GsonFunctions.asJsonObject(contents.get("packages"));
		if (packagesSection != null) {
			log.debug("Loading info from packages section: {}", packagesSection);
			loadFromPackages(packages, packagesSection);
			return;
		}

	}

	/**
	 * In this layout, entries are keyed by install path, so "lodash" is looked up as
	 * "node_modules/lodash". The stored version is the installed one from the lockfile, not the
	 * requested one: a request for "^4.17.0" that installed "4.17.21" is found only with
	 * "4.17.21". Requested names absent from the section are skipped silently.
	 */
	private void loadFromPackages(Map<String, String> packages, JsonObject section) {
		for (String name : packages.keySet()) {
			JsonObject entry = GsonFunctions.asJsonObject(section.get("node_modules/" + name));
			if (entry == null) {
				continue;
			}
			String version = GsonFunctions.asString(entry.get("version"));

			String integrity = GsonFunctions.gson.fromJson(entry.get("integrity"), String.class);
			String resolved = GsonFunctions.gson.fromJson(entry.get("resolved"), String.class);

			Package[] requires = extractRequires(entry, "dependencies");
			shasMap.put(asKey(name, version), new NodeLockPackage(name, version, resolved, integrity, requires));
			log.debug("- loaded shas for {}:{}={}", name, version, integrity);
		}
	}

	/**
	 * Same as loadFromPackages, except that entries are keyed by bare name and requirements are
	 * read from "requires" instead of "dependencies".
	 */
	private void loadFromDependencies(Map<String, String> packages, JsonObject section) {
		for (String name : packages.keySet()) {
			JsonObject entry = GsonFunctions.asJsonObject(section.get(name));
			if (entry == null) {
				continue;
			}
			String version = GsonFunctions.asString(entry.get("version"));

			String integrity = GsonFunctions.gson.fromJson(entry.get("integrity"), String.class);
			String resolved = GsonFunctions.gson.fromJson(entry.get("resolved"), String.class);

			Package[] requires = extractRequires(entry, "requires");
			shasMap.put(asKey(name, version), new NodeLockPackage(name, version, resolved, integrity, requires));
			log.debug("- loaded shas for {}:{}={}", name, version, integrity);
		}
	}

	/**
	 * Each property of the requirements object becomes one Package in the object's key order. For
	 * example, {"a":"^1.0.0"} gives [a=^1.0.0]; the version is the declared range as written.
	 */
	private Package[] extractRequires(JsonObject entry, String key) {
		JsonObject requiresJson = GsonFunctions.asJsonObject(entry.get(key));
		if (requiresJson == null) {
			return NO_REQUIRES;
		}

		Set<String> keySet = requiresJson.keySet();

		Package[] requires = new Package[keySet.size()];

		int i = 0;
		for (String reqName : keySet) {
			String reqVersion = GsonFunctions.asString(requiresJson.get(reqName));
			requires[i] = new Package(reqName, reqVersion);
			i++;
		}
		return requires;
	}

	/**
	 * There is no separator between the parts: name " Lodash" with version "4.17.15 " gives
	 * "lodash4.17.15", and a null part contributes "".
	 */
	private String asKey(String name, String version) {
		return toLowercaseTrimmed(name) + toLowercaseTrimmed(version);
	}

	private String toLowercaseTrimmed(String name) {
		return name == null ? "" : name.toLowerCase().trim();
	}

	/**
	 * Packages whose version StringFunctions.isEmpty treats as empty are left out of package.json,
	 * but the loaders still look every requested name up afterwards. A non-zero npm exit code
	 * becomes a failure result that lists the requested packages and the code.
	 */
	private BareResult generateLockfile(File folder, Map<String, String> packages) throws IOException {
		File npmJson = new File(folder, "package.json");

		JsonObject dependecies = new JsonObject();
		for (String name : packages.keySet()) {
			if (!StringFunctions.isEmpty(packages.get(name))) {
				dependecies.addProperty(name, packages.get(name));
			}
		}
		JsonObject contents = new JsonObject();
		contents.add("dependencies", dependecies);

		try (JsonWriter writer = GsonFunctions.prettyGson.newJsonWriter(new FileWriter(npmJson))) {
			GsonFunctions.prettyGson.toJson(contents, writer);
			writer.close();
		} catch (Exception any) {
			log.warn("Unexpected! Unable to write package.json file", any);
			throw new IOException("Unexpected! Unable to write package.json file");
		}

		// The value returned by waitFor is treated as npm's exit code; only 0 counts as success.
		int code = shell.exec(new String[] { NpmConfig.npmBinary(config), "install", "--force" }, options(folder))
				.waitFor(20 * 1000L);

		return code == 0 ? BareResult.asSuccess()
				: BareResult.asFailure("NPM failed to collect information about some dependencies: " + packages.entrySet()
						+ "\nExit code: " + code);
	}

	/**
	 * npm runs inside the temporary folder with the variables returned by OS.getenv, so it sees
	 * the same environment as this process.
	 */
	private Shell.Options options(File folder) {
		return new Shell.Options().withEnvironmentVariables(os.getenv()).onDirectory(folder);
	}

	/**
	 * createTempFile reserves a unique name; the file is deleted so that a directory can be
	 * created at that same path by FileFunctions.mkdirs.
	 */
	private File mktmp() throws IOException {
		File file = File.createTempFile("belraro-", ".tmp");
		file.delete();
		return FileFunctions.mkdirs(file);
	}

	/**
	 * Inner (non-static) class, so every instance is tied to an enclosing NpmFinder. resolved and
	 * integrity may be null when the lockfile entry lacks them.
	 */
	public class NodeLockPackage extends Package {
		public String resolved;
		public String integrity;
		public Package[] requires;

		public NodeLockPackage(String name, String version, String resolved, String integrity, Package[] requires) {
			super(name, version);
			this.resolved = resolved;
			this.integrity = integrity;
			this.requires = requires;
		}

		@Override
		public String toString() {
			return "{resolved=" + resolved + ", integrity=" + integrity + ", requires="
					+ Arrays.toString(requires) + "}";
		}
	}

	/**
	 * Name and version pair; version holds whatever string the lockfile gave, often a range. Like
	 * NodeLockPackage, instances need an enclosing NpmFinder.
	 */
	public class Package {

		public final String name;
		public final String version;

		public Package(String name, String version) {
			this.name = name;
			this.version = version;
		}

		@Override
		public String toString() {
			return name + "=" + version;
		}
	}

	// ------------
	// For testing

	public static void main(String[] args) throws IOException {
		// Manual run that loads two exactly pinned packages with the config's defaults and prints
		// what was found to standard error.
		NpmConfig config = ConfigFactory.create(NpmConfig.class);
		NpmFinder finder = new NpmFinder(new Shell(), config);

		Map<String, String> packages = new HashMap<>();
		packages.put("lodash", "4.17.15");
		packages.put("stringify-object", "3.3.0");
		finder.loadProperties(packages);
		dump(finder, packages);
	}

	/**
	 * Looks up each package with its requested version, so a line shows nulls whenever npm
	 * installed a different version.
	 */
	private static void dump(NpmFinder finder, Map<String, String> packages) throws IOException {
		for (String name : packages.keySet()) {
			String version = packages.get(name);
			System.err.printf("Hashes for %s:%s:%s:%s %s%n", name, version, finder.getResolved(name, version),
					finder.getIntegrity(name, version), finder.getRequires(name, version));
		}
	}

}
