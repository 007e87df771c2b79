/*
 * Turns a Poetry toml and lock pair into a single dependency tree. parse reads the declared groups
 * from the toml and asks the lock to link its packages under the declared root. It then strips
 * cycles and gives each node the files it came from. The static lockFile and tomlFile helpers are
 * where the configured names are joined to a folder, and the generator uses them too.
 */
package com.belraro.servers.dependency.python.poetry;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.servers.dependency.CircularDependencyKiller;
import com.belraro.servers.dependency.DependencyFunctions;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.ScanResult;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoetryFilesParser {
	private static final Logger log = LoggerFactory.getLogger(PoetryFilesParser.class);

	private final PoetryConfig config;

	public PoetryFilesParser(PoetryConfig config) {
		this.config = config;
	}

	/**
	 * Returns null when either file is missing or cannot be parsed. Otherwise it returns the lock
	 * tree under the single project root.
	 */
	public ScanResult parse(File folder) throws IOException {

		// Both files are parsed before validity is checked; an IOException from either propagates
		// to the caller.
		PoetryTomlFile toml = new PoetryTomlFile(tomlFile(folder, config));
		PoetryLockFile lock = new PoetryLockFile(lockFile(folder, config));

		if (!toml.isValid() || !lock.isValid()) {
			return null;
		}

		log.debug("Parsing toml file: {}", toml);
		Map<BareDependency.Scope, Set<BareDependency>> tomlDeps = toml.getDeclaredDependencies();

		log.debug("Parsing lock file: {}", lock);
		// computeTree needs the root key, which getDeclaredDependencies always sets once the check
		// above has passed.
		BareDependency root = lock.computeTree(tomlDeps);

		// Cycles are removed before the dump and location assignment, so both see an acyclic tree.
		CircularDependencyKiller.apply(root);

		if (log.isDebugEnabled()) {
			BareDumper.dump(folder.toString(), Collections.singleton(root));
		}

		// Locations are assigned after CircularDependencyKiller, because the tree walk expects no
		// cycles.
		assignLocations(folder, root, tomlDeps, toml.file(), lock.file());

		return ScanResult.asSuccess(Collections.singleton(root));
	}

	/**
	 * Paths are relative to the folder. The root gets the toml, each declared dependency the toml
	 * then the lock, and every other package in the tree the lock alone. Each node gets its own
	 * set. Expects an acyclic tree.
	 */
	public static void assignLocations(File folder, BareDependency root,
			Map<BareDependency.Scope, Set<BareDependency>> declared, File tomlFile, File lockFile) {

		String tomlPath = DependencyGenerator.asRelativeForFile(folder, tomlFile);
		String lockPath = DependencyGenerator.asRelativeForFile(folder, lockFile);

		// Names are normalized with PoetryLockFile.key, so "Typing_Extensions" declared in the
		// toml matches the "typing-extensions" node from the lock.
		Set<String> declaredNames = new HashSet<>();
		for (Map.Entry<BareDependency.Scope, Set<BareDependency>> entry : declared.entrySet()) {
			// The root scope holds the project itself. Skipping it stops a locked package that
			// shares the project name from being marked as declared.
			if (entry.getKey() != BareDependency.Scope.root) {
				entry.getValue().forEach(dep -> declaredNames.add(PoetryLockFile.key(dep.name())));
			}
		}

		DependencyFunctions.forEachDependencyInTree(root, dep -> {
			// A fresh LinkedHashSet per node keeps nodes from sharing one mutable set and keeps
			// the toml ahead of the lock in iteration order.
			Set<String> locations = new LinkedHashSet<>();
			// Identity comparison: only the exact root object gets the toml alone, even if a child
			// has an equal name and version.
			if (dep == root) {
				locations.add(tomlPath);
			} else if (declaredNames.contains(PoetryLockFile.key(dep.name()))) {
				locations.add(tomlPath);
				locations.add(lockPath);
			} else {
				locations.add(lockPath);
			}
			dep.updateLocations(locations);
		});

		log.debug("Locations assigned - toml: {}, lock: {}, declared: {}", tomlPath, lockPath, declaredNames.size());
	}

	public static File lockFile(File folder, PoetryConfig config) {
		return new File(folder, config.poetryLockFileName());
	}

	public static File tomlFile(File folder, PoetryConfig config) {
		return new File(folder, config.poetryTomlFileName());
	}

}
