/*
 * Builds the dependency tree of one Cargo package by combining its manifest declarations with its
 * lock file. parse reads the declared dependencies grouped by scope, parses the lock into root
 * nodes and applies CircularDependencyKiller. It then resolves each declaration against the lock
 * graph and finally pushes test and compile scopes down the resolved declarations. Resolution
 * matches declared roots against lock roots, then compile and test declarations against the
 * resolved declared roots. The returned set is the manifest's root entries after resolution.
 */
package com.belraro.servers.dependency.rust;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.servers.dependency.CircularDependencyKiller;
import com.belraro.servers.dependency.DependencyFunctions;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CargoFilesParser {

	private final CargoConfig config;

	private static final Logger log = LoggerFactory.getLogger(CargoFilesParser.class);

	public CargoFilesParser(CargoConfig config) {
		this.config = config;
	}

	Set<BareDependency> parse(CargoTomlFile cargoTomlFile) throws IOException {
		Map<Scope, Set<BareDependency>> declared = cargoTomlFile.getDeclaredDependencies(cargoTomlFile.folder());
		CargoLockFile cargoLock = CargoLockFile.create(config, cargoTomlFile.folder());
		Set<BareDependency> lockRoots = cargoLock.parse();
		// Applied to the lock graph before the matching and scope steps below walk it recursively.
		CircularDependencyKiller.apply(lockRoots);

		resolveTomlDependencies(lockRoots, declared);
		// Must follow resolution, since compile and test declarations only receive their lock
		// children in resolveTomlDependencies.
		updateScopes(declared);

		return declared.get(Scope.root);
	}

	/**
	 * Each of the root, compile and test keys must map to a set; a missing key reaches a for-each
	 * over null.
	 */
	void resolveTomlDependencies(Set<BareDependency> lockRoots, Map<Scope, Set<BareDependency>> tomlDependencies) {
		Set<BareDependency> tomlRoots = tomlDependencies.get(Scope.root);
		resolveTomlDependencies(lockRoots, tomlRoots);
		resolveTomlDependencies(tomlRoots, tomlDependencies.get(Scope.compile));
		resolveTomlDependencies(tomlRoots, tomlDependencies.get(Scope.test));
	}

	/**
	 * For each declaration: replace the version only when it differs, copy children, share one
	 * union of locations between both nodes, then write the declared scope onto the lock node.
	 * Unmatched declarations are logged and left unchanged.
	 */
	void resolveTomlDependencies(Set<BareDependency> lockRoots, Set<BareDependency> tomlDependencies) {
		for (BareDependency tomlDependency : tomlDependencies) {
			BareDependency lockDependency = findLockDependency(tomlDependency, lockRoots);
			if (lockDependency == null) {
				log.warn("Unable to find toml dependency {} - roots: {}", tomlDependency, lockRoots);
				continue;
			}
			if (!Objects.equals(tomlDependency.version(), lockDependency.version())) {
				tomlDependency.updateVersion(lockDependency);
				log.info("Version for toml dependency {} resolved to {}", lockDependency.name(),
						lockDependency.version());
			}
			tomlDependency.updateDependencies(lockDependency);

			Set<String> locations = new HashSet<>();
			locations.addAll(lockDependency.locations());
			locations.addAll(tomlDependency.locations());
			tomlDependency.updateLocations(locations);
			lockDependency.updateLocations(locations);

			lockDependency.updateScope(tomlDependency.scope());
		}
	}

	/**
	 * Tries top-level nodes first; otherwise walks each root's tree, keeping the last match seen
	 * in the first tree that has one.
	 */
	private BareDependency findLockDependency(BareDependency tomlBare, Set<BareDependency> lockRoots) {
		for (BareDependency lockRoot : lockRoots) {
			if (matches(tomlBare, lockRoot)) {
				return lockRoot;
			}
		}

		AtomicReference<BareDependency> found = new AtomicReference<>();

		for (BareDependency root : lockRoots) {
			DependencyFunctions.forEachDependencyInTree(root, lockBare -> {
				if (matches(tomlBare, lockBare)) {
					found.set(lockBare);
				}
			});
			if (found.get() != null) {
				return found.get();
			}
		}

		return null;
	}

	private void updateScopes(Map<Scope, Set<BareDependency>> tomlDependencies) {
		// Test runs before compile, so a node below declarations of both scopes receives compile
		// last.
		applyScopeRecursively(Scope.test, tomlDependencies.get(Scope.test));
		applyScopeRecursively(Scope.compile, tomlDependencies.get(Scope.compile));
	}

	private void applyScopeRecursively(Scope scope, Set<BareDependency> someRoots) {
		// An empty set is skipped, but a null set would throw here.
		if (!someRoots.isEmpty()) {
			DependencyFunctions.updateScopeRecursively(someRoots, scope);
			log.debug("Updated scope to {} for roots {}", scope, someRoots);
		}
	}

	/**
	 * Names must be equal, case included; e.g. a declared serde with no version matches lock serde
	 * 1.0.0 without consulting CargoVersionsMatcher.
	 */
	private boolean matches(BareDependency toml, BareDependency lock) {
		if (!toml.name().equals(lock.name())) {
			return false; // <-- FAST FAIL
		}

		if (toml.version() == null) {
			log.info("No version declared in toml for dependency {}", toml.name());
			return true; // <-- FAST TRUE
		}

		boolean versionCompatible = CargoVersionsMatcher.isCompatible(toml.version(), lock.version());
		if (!versionCompatible) {
			log.debug("Incompatibles versions found for {} - req={}, usr={}", lock.name(), toml.version(),
					lock.version());
		}

		return versionCompatible;
	}

}
