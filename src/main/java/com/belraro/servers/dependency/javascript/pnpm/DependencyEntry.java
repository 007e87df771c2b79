/*
 * Mutable record for one pnpm lock entry, whose public fields are written directly. toBare turns
 * an entry into a childless BareDependency, with a scope chosen from the two flags. equals and
 * hashCode look only at name and version, so two entries for the same package at the same version
 * collapse in hashed collections, even when their flags or children differ.
 */
package com.belraro.servers.dependency.javascript.pnpm;

import com.belraro.common.concepts.bare.BareDependency;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * One entry of a pnpm lock file: a package, a direct dependency or a workspace (importer), with
 * its children keyed by name. The version may be reassigned after creation, as workspace
 * dependencies take the version of the workspace they name. Equality uses name and version only,
 * the same pair the parser keys its lookups by.
 */
public class DependencyEntry {

	public String name;
	public String version;
	/**
	 * The shorter constructors store Collections.emptyMap(), which rejects puts, so code adding
	 * children must first assign a mutable map. toString calls keySet on this map, so a null map
	 * makes toString throw.
	 */
	public Map<String, DependencyEntry> dependencies;
	public boolean isDev;
	public boolean isWorkspace;

	public DependencyEntry(String name, String version, boolean isDev) {
		this(name, version, Collections.emptyMap(), isDev);
	}

	public DependencyEntry(String name, String version, Map<String, DependencyEntry> dependencies, boolean isDev) {
		this(name, version, dependencies, isDev, false);
	}

	public DependencyEntry(String name, String version, Map<String, DependencyEntry> dependencies, boolean isDev,
			boolean isWorkspace) {
		this.name = name;
		this.version = version;
		this.dependencies = dependencies;
		this.isDev = isDev;
		this.isWorkspace = isWorkspace;
	}

	/**
	 * A bare without children: a workspace becomes a root, a dev entry goes to the test scope and
	 * any other entry to the compile scope.
	 */
	public BareDependency toBare() {
		// isWorkspace is checked first, so a workspace that is also flagged dev still gets the
		// root scope.
		BareDependency.Scope scope;
		if (isWorkspace)
			scope = BareDependency.Scope.root;
		else
			scope = isDev ? BareDependency.Scope.test : BareDependency.Scope.compile;
		return new BareDependency(name, version, scope);
	}

	@Override
	public int hashCode() {
		// Because version is part of the hash, reassigning it while the entry is a HashSet member
		// or HashMap key leaves it filed under the old hash.
		return Objects.hash(name, version);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		DependencyEntry other = (DependencyEntry) obj;
		return Objects.equals(name, other.name) && Objects.equals(version, other.version);
	}

	@Override
	public String toString() {
		return "[name=" + name + ", version=" + version + ", isDev=" + isDev + ", isWorkspace=" + isWorkspace
				+ ", dependencies=" + dependencies.keySet() + "]";
	}
}
