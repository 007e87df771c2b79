/*
 * Defines lookups over a parsed lock file: the root tree, plus searches by name, optionally with
 * version, limited by a production flag. find routes a dependency to one of the searches, and
 * license defaults to null.
 */
package com.belraro.servers.dependency.javascript.npm;

import com.belraro.common.concepts.bare.BareDependency;

public interface LockResult {

	BareDependency root();

	BareDependency findByNameAndVersion(String name, String version, boolean prod);

	BareDependency findByName(String name, boolean prod);

	/**
	 * prod is true only for compile scope. A versioned dependency gets an exact lookup, and any
	 * other gets a name-only lookup.
	 */
	default BareDependency find(BareDependency dependency) {
		if (dependency.hasVersion()) {
			return findByNameAndVersion(dependency.name(), dependency.version(), (dependency.scope() == BareDependency.Scope.compile));
		} else {
			return findByName(dependency.name(), (dependency.scope() == BareDependency.Scope.compile));
		}
	}

	default String license() {
		return null;
	}
}
