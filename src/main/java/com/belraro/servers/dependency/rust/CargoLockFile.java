/*
 * Parses a Cargo.lock into a graph of dependency nodes and returns the nodes that no other package
 * depends on, marked with root scope. parse makes three passes over the lock's package array. The
 * first creates one node per package, indexed by name and by name plus version. The second links
 * each package to its listed children, and the third picks the unreferenced nodes. TOML errors are
 * logged, not thrown.
 */
package com.belraro.servers.dependency.rust;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.StringFunctions;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

public class CargoLockFile {

	private static final Logger log = LoggerFactory.getLogger(CargoLockFile.class);

	private final File file;

	public CargoLockFile(File file) {
		this.file = file;
	}

	public File file() {
		return file;
	}

	public Set<BareDependency> parse() throws IOException {
		TomlParseResult result = Toml.parse(file.toPath());
		result.errors().forEach(error -> log.warn("Error parsing lock file: {}", error.toString()));
		// A lock without a package array gives null here, and the first loop then throws
		// NullPointerException.
		TomlArray pakages = result.getArray("package");

		Map<String, BareDependency> depsByIden = collectDependencies(pakages);
		createDependencyTree(pakages, depsByIden);
		Set<BareDependency> roots = identifyRoots(depsByIden);
		return roots;
	}

	private Map<String, BareDependency> collectDependencies(TomlArray pakages) {
		Map<String, BareDependency> depsByIden = new HashMap<>();
		for (int i = 0; i < pakages.size(); i++) {
			TomlTable pakage = pakages.getTable(i);
			BareDependency bare = toBareDependency(pakage, Scope.compile);
			// putIfAbsent keeps the first package seen under the plain name, e.g. syn 1.0.0
			// followed by syn 2.0.0 leaves "syn" pointing at 1.0.0 while both versioned keys
			// exist.
			depsByIden.putIfAbsent(bare.name(), bare);
			depsByIden.putIfAbsent(asNameVersionKey(bare), bare);
		}
		if (log.isDebugEnabled()) {
			log.debug("Dependencies loaded:");
			for (BareDependency bare : depsByIden.values()) {
				log.debug("- {}", bare);
			}
		}
		return depsByIden;
	}

	/**
	 * Child entries read "name" or "name version", optionally followed by a source; only the first
	 * two whitespace-separated tokens are used.
	 */
	private void createDependencyTree(TomlArray pakages, Map<String, BareDependency> depsByIden) {
		for (int ip = 0; ip < pakages.size(); ip++) {
			TomlTable pakage = pakages.getTable(ip);
			TomlArray dependencies = pakage.getArray("dependencies");
			if (dependencies == null || dependencies.size() == 0) {
				continue; // <-- CONTINUE
			}

			String parentName = pakage.getString("name");
			String parentVersion = pakage.getString("version");
			// The parent is looked up by name and version, falling back to the first package with
			// that name.
			BareDependency parent = getBare(depsByIden, parentName, parentVersion);
			if (parent == null) {
				log.warn("Dependency not found in tree: '{}'", parentName);
				continue; // <-- CONTINUE
			}

			for (int id = 0; id < dependencies.size(); id++) {
				String childName = getSubdependencyName(dependencies, id);
				String childVersion = getSubdependencyVersion(dependencies, id);
				// A child listed without a version misses the versioned key and falls back to the
				// name-only entry; Cargo omits the version only when one version of that name is
				// locked.
				BareDependency child = getBare(depsByIden, childName, StringFunctions.parseNull(childVersion, ""));
				if (child == null) {
					log.warn("Dependency not found in tree: '{}'", childName);
				} else {
					parent.addDependency(child);
				}
			}
		}
	}

	/**
	 * Every node is a candidate, including ones shadowed under the name key, because each is also
	 * stored under its versioned key; the set collapses the duplicates. Nodes that sit only inside
	 * a cycle never become roots.
	 */
	private Set<BareDependency> identifyRoots(Map<String, BareDependency> depsByIden) {
		Set<BareDependency> roots = new HashSet<>(depsByIden.values());
		for (BareDependency bare : new HashSet<>(depsByIden.values())) {
			for (BareDependency child : bare.dependencies()) {
				roots.remove(child);
			}
		}
		for (BareDependency root : roots) {
			root.updateScope(Scope.root);
		}
		return roots;
	}

	/**
	 * Returns the exact name:::version node if present, otherwise the first node with that name,
	 * or null when neither key exists.
	 */
	private BareDependency getBare(Map<String, BareDependency> allDeps, String name, String version) {
		if (allDeps.containsKey(asNameVersionKey(name, version))) {
			return allDeps.get(asNameVersionKey(name, version));
		}
		return allDeps.get(name);
	}

	private String getSubdependencyName(TomlArray dependencies, int id) {
		String text = dependencies.getString(id);
		// Splitting on whitespace takes the name from "serde 1.0.0" or from a bare "serde".
		String[] tokens = text.split("\\s+");
		return tokens[0];
	}

	private String getSubdependencyVersion(TomlArray dependencies, int id) {
		String text = dependencies.getString(id);
		String[] tokens = text.split("\\s+");
		if (tokens.length > 1) {
			return tokens[1];
		} else {
			return null;
		}
	}

	static String asNameVersionKey(BareDependency bare) {
		return asNameVersionKey(bare.name(), bare.version());
	}

	static String asNameVersionKey(String name, String version) {
		// For example, serde and 1.0.0 give "serde:::1.0.0".
		return name + ":::" + version;
	}

	private BareDependency toBareDependency(TomlTable pakage, Scope scope) {
		if (pakage != null) {
			String name = pakage.getString("name");
			String version = pakage.getString("version");
			Boolean optional = Boolean.FALSE;
			Set<BareDependency> deps = new HashSet<>();
			// The location is the lock file's name with a leading slash, e.g. "/Cargo.lock", not
			// its full path.
			Set<String> locations = CollectionFunctions.asSet("/" + file.getName());
			return new BareDependency(name, version, scope, optional, deps, locations);
		} else {
			return null;
		}
	}

	/**
	 * Runs only the first pass, so the returned nodes have no children and keep compile scope.
	 */
	public Map<String, BareDependency> collectDependenciesForTest() throws IOException {
		TomlParseResult result = Toml.parse(file.toPath());
		result.errors().forEach(error -> log.warn("Error parsing lock file: {}", error.toString()));
		TomlArray pakages = result.getArray("package");
		return collectDependencies(pakages);
	}

	/**
	 * Only builds the path; the file is not checked or read until parse.
	 */
	public static CargoLockFile create(CargoConfig config, File folder) {
		File lockFile = new File(folder, config.cargoLockFilename());
		return new CargoLockFile(lockFile);
	}

}
