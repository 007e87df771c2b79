/*
 * Reconciles the dependencies declared in a Cargo manifest with the resolved graph read from a
 * lock file, as shared logic for cargo tree loaders. Declared roots are matched against the lock
 * roots first. Compile and test declarations are then matched against those already-resolved
 * declared roots, so the order of the three calls matters. Matching checks the name first and then
 * version compatibility, trying top-level lock nodes before walking each tree. A match copies
 * version, children and merged locations onto the declared dependency, and pushes the declared
 * scope and locations back onto the lock node.
 */
package com.belraro.servers.dependency.rust;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.servers.dependency.DependencyFunctions;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCargoTreeLoader implements CargoTreeLoader {

	private static final Logger log = LoggerFactory.getLogger(AbstractCargoTreeLoader.class);

	/**
	 * Expects non-null sets under root, compile and test; a missing key yields null and the loop
	 * in the overload throws NullPointerException.
	 */
	protected void resolveTomlDependencies(Set<BareDependency> lockRoots,
			Map<Scope, Set<BareDependency>> tomlDependencies) {
		Set<BareDependency> tomlRoots = tomlDependencies.get(Scope.root);
		resolveTomlDependencies(lockRoots, tomlRoots);
		resolveTomlDependencies(tomlRoots, tomlDependencies.get(Scope.compile));
		resolveTomlDependencies(tomlRoots, tomlDependencies.get(Scope.test));
	}

	protected void resolveTomlDependencies(Set<BareDependency> lockRoots, Set<BareDependency> tomlDependencies) {
		for (BareDependency tomlDependency : tomlDependencies) {
			BareDependency lockDependency = findLockDependency(tomlDependency, lockRoots);
			if (lockDependency == null) {
				log.warn("Unable to find toml dependency {} - roots: {}", tomlDependency, lockRoots);
				continue;
			}
			// The version update runs only when the versions differ; a null declared version
			// counts as different from any lock version.
			if (!Objects.equals(tomlDependency.version(), lockDependency.version())) {
				tomlDependency.updateVersion(lockDependency);
				log.info("Version for toml dependency {} resolved to {}", lockDependency.name(),
						lockDependency.version());
			}
			tomlDependency.updateDependencies(lockDependency);
			// Both sides get the same fresh union set, so the manifest and lock nodes end up
			// reporting identical locations.
			Set<String> locations = new HashSet<>();
			locations.addAll(lockDependency.locations());
			locations.addAll(tomlDependency.locations());
			tomlDependency.updateLocations(locations);
			lockDependency.updateLocations(locations);
			// Scope flows from the manifest back to the lock node, so a lock node matched by a
			// test declaration takes test scope.
			lockDependency.updateScope(tomlDependency.scope());
		}
	}

	/**
	 * Two passes: a matching top-level node wins at once. Otherwise each root's subtree is walked
	 * in turn and the callback keeps overwriting found, so the last match visited in the first
	 * tree that has one is returned.
	 */
	private BareDependency findLockDependency(BareDependency tomlBare, Set<BareDependency> lockRoots) {
		for (BareDependency lockRoot : lockRoots) {
			if (matchesRequirement(tomlBare, lockRoot)) {
				return lockRoot;
			}
		}

		AtomicReference<BareDependency> found = new AtomicReference<>();

		for (BareDependency root : lockRoots) {
			DependencyFunctions.forEachDependencyInTree(root, lockBare -> {
				if (matchesRequirement(tomlBare, lockBare)) {
					found.set(lockBare);
				}
			});
			if (found.get() != null) {
				return found.get();
			}
		}

		return null;
	}

	/**
	 * Protected so subclasses can change the rule; a declaration without a version matches any
	 * lock entry with the same name.
	 */
	protected boolean matchesRequirement(BareDependency toml, BareDependency lock) {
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
