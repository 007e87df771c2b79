/*
 * Builds the locked dependency graph of a Poetry project in four passes over shared state. First,
 * one map keyed by normalized name gets a BareDependency for every [[package]]. A second pass
 * links each package to its children through that map, and the declared dependencies from the toml
 * are then attached to the declared root. Finally, scopes are rewritten from the declaring groups.
 * Every pass looks names up through key, so spelling differences between toml and lock entries
 * still match.
 */
package com.belraro.servers.dependency.python.poetry;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.servers.dependency.DependencyFunctions;
import com.belraro.servers.dependency.python.uv.UvTomlFile;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

/**
 * Wraps a parsed poetry lockfile whose [[package]] entries become the nodes of the dependency
 * tree.
 */
public class PoetryLockFile {

	private static final Logger log = LoggerFactory.getLogger(PoetryLockFile.class);

	private final File file;
	/**
	 * Null when parsing failed; computeTree must only be called when isValid is true.
	 */
	private final TomlParseResult result;

	public PoetryLockFile(File file) throws IOException {
		this.file = file;
		result = UvTomlFile.parseToml(file);
	}

	public boolean isValid() {
		return result != null;
	}

	public File folder() {
		return file.getParentFile();
	}

	public File file() {
		return file;
	}

	@Override
	public String toString() {
		return "PoetryLockFile [" + file + "]";
	}

	/**
	 * Links the tree in place and returns the declared root, with every declared dependency found
	 * in the lock as its child. Names missing from the lock are logged and left out. Expects a
	 * valid parse and a root entry in the declared map.
	 */
	public BareDependency computeTree(Map<BareDependency.Scope, Set<BareDependency>> declaredByScope) {
		// A project without dependencies has a lock without any [[package]].
		TomlArray pakages = result.getArray("package");

		// The map must be complete before linking, because a package can name a child that appears
		// later in the array.
		Map<String, BareDependency> allDeps = collectAllDependenciesFlat(pakages);
		linkDependenciesInTree(pakages, allDeps);

		// The root object is the one from the toml's root set, so the declared project becomes the
		// top of the tree.
		BareDependency root = CollectionFunctions.first(declaredByScope.get(BareDependency.Scope.root));
		linkDeclaredDependencies(root, allDeps, declaredByScope);
		// Scopes are set last, once all links exist, so the recursive update reaches every package
		// below a declared one.
		updateScopes(allDeps, declaredByScope);

		if (log.isDebugEnabled()) {
			BareDumper.dump(this.toString(), Collections.singleton(root));
		}

		return root;
	}

	private Map<String, BareDependency> collectAllDependenciesFlat(TomlArray pakages) {
		Map<String, BareDependency> allDeps = new HashMap<>();
		// A lock without [[package]] gives an empty map, and the root then ends up with no
		// children.
		if (pakages == null) {
			return allDeps;
		}

		for (int i = 0; i < pakages.size(); i++) {
			TomlTable pakage = pakages.getTable(i);
			String name = pakage.getString("name");
			// Versions are stored as written; only the name is normalized, and only for the map
			// key.
			String version = pakage.getString("version");
			// Every package starts as compile. The updateScopes call after linking revises scopes
			// from the declared map. A repeated name keeps the last package read.
			allDeps.put(key(name), new BareDependency(name, version, BareDependency.Scope.compile));
		}

		if (log.isDebugEnabled()) {
			log.debug("Dependencies found:");
			for (BareDependency v : allDeps.values()) {
				log.debug("- {}", v);
			}
		}
		return allDeps;
	}

	/**
	 * Children are the keys of each [package.dependencies] table; their constraints are not
	 * needed, since the lock holds one version per name.
	 */
	private void linkDependenciesInTree(TomlArray pakages, Map<String, BareDependency> allDeps) {
		if (pakages == null) {
			return;
		}

		for (int i = 0; i < pakages.size(); i++) {
			TomlTable pakage = pakages.getTable(i);
			TomlTable dependencies = pakage.getTable("dependencies");
			// A package without a [package.dependencies] table is a leaf and needs no lookup.
			if (dependencies == null || dependencies.isEmpty()) {
				continue;
			}

			// Every package was mapped in the first pass, so this lookup always finds the parent.
			BareDependency parent = allDeps.get(key(pakage.getString("name")));
			for (String childName : dependencies.keySet()) {
				// A child spelled differently from its package entry, such as "Typing_Extensions"
				// against "typing-extensions", still resolves through key.
				BareDependency child = allDeps.get(key(childName));
				if (child != null) {
					// A package reached from several parents is the same object under each, so the
					// result can share nodes and even contain cycles.
					parent.addDependency(child);
				} else if (isOptional(dependencies, childName)) {
					// optional dependencies are locked only when some extra asks for them
					log.debug("Optional dependency '{}' of '{}' not in lock", childName, parent.name());
				} else {
					log.warn("Dependency not found in tree: '{}'", childName);
				}
			}
		}
	}

	private void linkDeclaredDependencies(BareDependency root, Map<String, BareDependency> allDeps,
			Map<BareDependency.Scope, Set<BareDependency>> declaredByScope) {
		for (Map.Entry<BareDependency.Scope, Set<BareDependency>> entry : declaredByScope.entrySet()) {
			if (entry.getKey() == BareDependency.Scope.root) {
				continue;
			}

			for (BareDependency declared : entry.getValue()) {
				// Declared names missing from the lock are logged and left out of the tree instead
				// of failing the scan.
				BareDependency direct = allDeps.get(key(declared.name()));
				if (direct == null) {
					log.warn("Cannot resolve direct dependency '{}' in lock file {}", declared.name(), file);
				} else {
					root.addDependency(direct);
				}
			}
		}
	}

	/**
	 * Keys are quoted names, so they are read as single keys and never as dotted paths. An entry
	 * is optional when its table says so; string and array entries never are.
	 */
	private static boolean isOptional(TomlTable dependencies, String childName) {
		// A string constraint like "^2.0", or an array, is not a table, so entry is null and the
		// child counts as required.
		TomlTable entry = dependencies.isTable(Collections.singletonList(childName))
				? dependencies.getTable(Collections.singletonList(childName))
				: null;
		return entry != null && Boolean.TRUE.equals(entry.getBoolean("optional"));
	}

	/**
	 * Scopes are given by the declaring groups: every package reachable from a test dependency
	 * becomes test, then every package reachable from a compile dependency becomes compile. Test
	 * runs first, so a package reachable from both ends up compile. Packages reachable from
	 * neither keep their scope. allByName is keyed by lower-cased name, and lookups use the same
	 * normalized key.
	 */
	public static void updateScopes(Map<String, BareDependency> allByName,
			Map<BareDependency.Scope, Set<BareDependency>> declaredByScope) {
		// Suppose pytest is declared test and requests compile. A package under both ends up
		// compile, because the second call overwrites it; a package under only pytest stays test.
		applyScope(allByName, declaredByScope.get(BareDependency.Scope.test), BareDependency.Scope.test);
		applyScope(allByName, declaredByScope.get(BareDependency.Scope.compile), BareDependency.Scope.compile);
	}

	private static void applyScope(Map<String, BareDependency> allByName, Set<BareDependency> declared,
			BareDependency.Scope scope) {
		// A missing scope key is allowed and leaves scopes untouched.
		if (declared == null) {
			return;
		}

		for (BareDependency dep : declared) {
			// A declared name absent from the lock is skipped here, as in
			// linkDeclaredDependencies.
			BareDependency locked = allByName.get(key(dep.name()));
			if (locked != null) {
				DependencyFunctions.updateScopeRecursively(locked, scope);
			}
		}
	}

	/**
	 * Package names compare as PyPI does: case, '_' and '.' are not significant, so
	 * "Typing_Extensions" finds "typing-extensions".
	 */
	static String key(String name) {
		// Runs of '-', '_' and '.' collapse into one '-', so "Zope.Interface" and
		// "zope__interface" both give "zope-interface". A null name throws NullPointerException.
		return name.toLowerCase().replaceAll("[-_.]+", "-");
	}

}
