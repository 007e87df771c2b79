/*
 * Holds one yarn package entry: its identifiers, name, version, resolved URI, integrity and a map
 * from dependency names to version ranges. The constructor copies the dependency map into an
 * unmodifiable one, so later changes to the caller's map do not show here. The idens array is
 * stored and returned as given. Other methods derive identifier sets, JSON text or a
 * BareDependency from these fields.
 */
package com.belraro.servers.dependency.javascript.yarn;

import static com.belraro.common.functions.GsonFunctions.gson;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class YarnDependency {
	private final String[] idens;
	private final String name;
	private final String version;
	private final URI resolved;
	private final String integrity;
	private final Map<String, String> dependencies;

	public YarnDependency(String[] idens, String name, String version, URI resolved, String integrity,
			Map<String, String> dependencies) {
		this.idens = idens;
		this.name = name;
		this.version = version;
		this.resolved = resolved;
		this.integrity = integrity;
		// A null map throws NullPointerException from the HashMap copy constructor;
		// PackageJsonInfo.toYarnDependency always passes a map.
		this.dependencies = Collections.unmodifiableMap(new HashMap<>(dependencies));
	}

	public String[] idens() {
		return idens;
	}

	public String name() {
		return name;
	}

	public String version() {
		return version;
	}

	public URI resolved() {
		return resolved;
	}

	public String integrity() {
		return integrity;
	}

	public Map<String, String> dependencies() {
		return dependencies;
	}

	/**
	 * Entries that give the same identifier collapse into one element.
	 */
	public Set<String> getDependenciesAsIdens() {
		Set<String> result = new HashSet<>();
		for (Entry<String, String> entry : dependencies.entrySet()) {
			result.add(YarnDotLock.toIden(entry.getKey(), entry.getValue()));
		}
		return result;
	}

	@Override
	public String toString() {
		return "{name=" + name + ", version=" + version + "}";
	}

	public String toJson() {
		// Serializes the fields through the shared Gson instance.
		return gson.toJson(this);
	}

	/**
	 * Scope and children come from the caller; nothing is derived from the dependencies map.
	 */
	public BareDependency toBare(Scope scope, Set<BareDependency> children) {
		return new BareDependency(name, version, scope, false, children);
	}
}
