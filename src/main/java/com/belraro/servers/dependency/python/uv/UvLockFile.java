/*
 * Reads a uv lock file as TOML and links its package entries into a dependency tree under the
 * project root declared in the toml. computeTree first builds one node per package and then wires
 * children from each package's dependencies list. Next it attaches every declared dependency to
 * the root, and finally it lets the poetry code adjust scopes. Lookups are keyed by lowercase
 * name, so case differences between the two files do not break matching.
 */
package com.belraro.servers.dependency.python.uv;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.servers.dependency.ScanResult;
import com.belraro.servers.dependency.python.poetry.PoetryLockFile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

public class UvLockFile {

	private static final Logger log = LoggerFactory.getLogger(UvLockFile.class);

	private final File file;
	private final TomlParseResult result;

	/**
	 * The parse result is null when the file is absent or cannot be parsed, which isValid reports.
	 * computeTree must only be called on a valid instance.
	 */
	public UvLockFile(File file) throws IOException {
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
		return "UvLockFile [" + file + "]";
	}

	/**
	 * declaredByScope must have a root entry, and the same root nodes are returned, now holding
	 * the linked tree. Any unresolved name makes the result partial rather than failed.
	 */
	public ScanResult computeTree(Map<BareDependency.Scope, Set<BareDependency>> declaredByScope) {
		TomlArray pakages = result.getArray("package");

		Map<String, BareDependency> allDeps = collectAllDependenciesFlat(pakages);
		boolean complete = linkDependenciesInTree(pakages, allDeps, declaredByScope);
		PoetryLockFile.updateScopes(allDeps, declaredByScope);

		Set<BareDependency> roots = declaredByScope.get(BareDependency.Scope.root);

		if (log.isDebugEnabled()) {
			BareDumper.dump(this.toString(), roots);
		}

		if (complete) {
			return ScanResult.asSuccess(roots);
		}

		return ScanResult.asPartial(
				"Some declared dependencies were not resolved in the lock file - please recreate the lock", roots);
	}

	private Map<String, BareDependency> collectAllDependenciesFlat(TomlArray pakages) {
		Map<String, BareDependency> allDeps = new HashMap<>();
		for (int i = 0; i < pakages.size(); i++) {
			TomlTable pakage = pakages.getTable(i);
			BareDependency bare = toBareDependency(pakage);
			// Packages sharing a lowercase name overwrite each other, so only the last one read
			// stays in the map. Every node starts with compile scope until updateScopes runs.
			allDeps.put(bare.name().toLowerCase(), bare);
		}

		if (log.isDebugEnabled()) {
			log.debug("Dependencies found:");
			for (BareDependency v : allDeps.values()) {
				log.debug("- {}", v);
			}
		}
		return allDeps;
	}

	private boolean linkDependenciesInTree(TomlArray packages, Map<String, BareDependency> allDeps,
			Map<BareDependency.Scope, Set<BareDependency>> declaredByScope) {
		boolean complete = true;

		// parent-child dependencies
		for (int i = 0; i < packages.size(); i++) {
			TomlTable pkg = packages.getTable(i);
			TomlArray dependencies = pkg.getArray("dependencies");
			// Packages without a dependencies array are leaves and are skipped.
			if (dependencies == null || dependencies.size() <= 0) {
				continue;
			}
			// The parent is always found, because the first pass added every package name.
			BareDependency parent = allDeps.get(pkg.getString("name").toLowerCase());
			for (int j = 0; j < dependencies.size(); j++) {
				TomlTable depTable = dependencies.getTable(j);
				String childName = depTable.getString("name");
				BareDependency child = allDeps.get(childName.toLowerCase());
				if (child == null) {
					log.warn("Dependency not found in tree: '{}'", childName);
					complete = false;
				} else {
					parent.addDependency(child);
				}
			}
		}

		// connect all declared dependencies under the root
		BareDependency rootDep = CollectionFunctions.first(declaredByScope.get(BareDependency.Scope.root));
		// Root entries are skipped so the root is not linked under itself. Each declared name is
		// looked up lowercased, so a declared 'Requests>=2' finds the lock entry 'requests'.
		for (Map.Entry<BareDependency.Scope, Set<BareDependency>> entry : declaredByScope.entrySet()) {
			BareDependency.Scope scope = entry.getKey();
			if (scope == BareDependency.Scope.root) {
				continue;
			}

			for (BareDependency declared : entry.getValue()) {
				BareDependency direct = allDeps.get(declared.name().toLowerCase());
				if (direct == null) {
					log.warn("Cannot resove direct dependency '{}' in lock file", declared.name());
					complete = false;
				} else {
					rootDep.addDependency(direct);
				}
			}
		}

		return complete;
	}

	private BareDependency toBareDependency(TomlTable pakage) {
		String name = pakage.getString("name");
		String version = pakage.getString("version");

		return new BareDependency(name, version, BareDependency.Scope.compile);
	}

}
