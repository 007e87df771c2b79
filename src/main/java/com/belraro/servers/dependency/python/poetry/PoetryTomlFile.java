/*
 * Reads the declared side of a Poetry project from its pyproject file. The constructor parses
 * once, and every query reads that parse. getDeclaredDependencies returns root, compile and test
 * sets, which the lock reader uses to pick the tree root and its direct children. The static
 * isValid check decides whether a folder holding only a toml counts as Poetry.
 */
package com.belraro.servers.dependency.python.poetry;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.servers.dependency.python.uv.UvTomlFile;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

/**
 * Reads a pyproject file written for Poetry. The [tool.poetry] table is the root, the entries of
 * [tool.poetry.dependencies] are compile scope, and every other group (legacy dev-dependencies
 * included) is test scope.
 */
public class PoetryTomlFile {

	private static final Logger log = LoggerFactory.getLogger(PoetryTomlFile.class);

	/**
	 * The interpreter constraint sits among the main dependencies, but it is no package.
	 */
	private static final String PYTHON = "python";

	private final File file;
	/**
	 * Null when the file could not be parsed. hasErrors and isPoetry dereference it, so callers
	 * check isValid first, as the static isValid does.
	 */
	private final TomlParseResult result;

	public PoetryTomlFile(File file) throws IOException {
		this.file = file;
		result = UvTomlFile.parseToml(file);
	}

	public boolean isValid() {
		return result != null;
	}

	public File file() {
		return file;
	}

	public File folder() {
		return file.getParentFile();
	}

	/**
	 * Requires a successful parse, since result is null otherwise.
	 */
	public boolean hasErrors() {
		// A non-null tomlj result can still carry syntax errors, so parsing alone does not mean
		// the file is well-formed.
		return !result.errors().isEmpty();
	}

	/**
	 * Only the presence of a [tool.poetry] table is checked.
	 */
	public boolean isPoetry() {
		// The string is a dotted key, so it reaches the poetry table nested under tool.
		return result.getTable("tool.poetry") != null;
	}

	@Override
	public String toString() {
		return "PoetryTomlFile [" + file + "]";
	}

	/**
	 * Returns an empty map when the file did not parse. Otherwise root, compile and test keys are
	 * always present, and the root set holds the single project entry. [tool.poetry.dependencies]
	 * is compile; [tool.poetry.dev-dependencies] and every [tool.poetry.group.<name>.dependencies]
	 * are test.
	 */
	public Map<BareDependency.Scope, Set<BareDependency>> getDeclaredDependencies() {
		if (!isValid()) {
			// Reading the root key from this empty map gives null; PoetryFilesParser avoids that
			// by checking isValid first.
			return Collections.emptyMap();
		}
		Map<BareDependency.Scope, Set<BareDependency>> map = new HashMap<>();

		// Always exactly one root, even when the file names none.
		map.put(BareDependency.Scope.root, CollectionFunctions.asSet(collectRoot()));

		// TreeSet keeps BareDependency's natural order and drops entries that compare equal.
		Set<BareDependency> compile = new TreeSet<>();
		addDependencies(compile, result.getTable("tool.poetry.dependencies"), BareDependency.Scope.compile);

		Set<BareDependency> test = new TreeSet<>();
		addDependencies(test, result.getTable("tool.poetry.dev-dependencies"), BareDependency.Scope.test);
		TomlTable groups = result.getTable("tool.poetry.group");
		if (groups != null) {
			for (String group : groups.keySet()) {
				// Every group, whatever its name, maps to test scope.
				TomlTable groupTable = groups.getTable(Collections.singletonList(group));
				if (groupTable != null) {
					addDependencies(test, groupTable.getTable("dependencies"), BareDependency.Scope.test);
				}
			}
		}

		log.debug("Collected compile dependencies: {}", compile);
		log.debug("Collected test dependencies: {}", test);
		map.put(BareDependency.Scope.compile, compile);
		map.put(BareDependency.Scope.test, test);

		return map;
	}

	/**
	 * Keys are read as single keys, never as dotted paths, since names such as "zope.interface"
	 * are written quoted. An entry is either a constraint string, as in requests = "^2.31", or a
	 * table whose "version" string is the constraint; entries without one (git, path) keep a null
	 * version.
	 */
	private void addDependencies(Set<BareDependency> dependencies, TomlTable table, BareDependency.Scope scope) {
		if (table == null) {
			return;
		}

		for (String name : table.keySet()) {
			// Case-insensitive, so "Python" is skipped too.
			if (PYTHON.equalsIgnoreCase(name)) {
				continue;
			}

			List<String> key = Collections.singletonList(name);
			String version = null;
			// requests = "^2.31" gives version "^2.31", and foo = { version = "1.0", optional =
			// true } gives "1.0".
			if (table.isString(key)) {
				version = table.getString(key);
			} else if (table.isTable(key) && table.getTable(key).isString("version")) {
				version = table.getTable(key).getString("version");
			}
			// The constraint is stored as the version, not a resolved number; the tree's children
			// come from lock nodes, which carry the real versions.
			dependencies.add(new BareDependency(name, version, scope));
		}
	}

	/**
	 * Name and version come from [tool.poetry], or else from the [project] table. Without a name
	 * in either, a fake root named after the folder is used.
	 */
	private BareDependency collectRoot() {
		// [tool.poetry] wins when it has a name; [project] is consulted only when it has none.
		BareDependency main = toBareDependency(result.getTable("tool.poetry"));
		if (main == null) {
			main = toBareDependency(result.getTable("project"));
		}
		if (main == null) {
			// The fake root has no children and takes the folder's name, so an unnamed project
			// still gets a top node.
			main = BareDependency.createFakeRoot(Collections.emptySet(), folder().getName());
			log.warn("Project name not found in file {} - created artificial root {}", file, main);
		}

		log.debug("Collected root: {}", main);
		return main;
	}

	private BareDependency toBareDependency(TomlTable table) {
		if (table == null || !table.isString("name")) {
			return null;
		}

		String name = table.getString("name");
		// A version that is not a string, such as a table, is treated as absent.
		String version = table.isString("version") ? table.getString("version") : null;
		return new BareDependency(name, version, BareDependency.Scope.root);
	}

	/**
	 * Rejects files with syntax errors, files without a [tool.poetry] table, and files that
	 * cannot be read.
	 */
	public static boolean isValid(File file) {
		// The file is parsed again here, separately from the PoetryTomlFile the parser builds
		// later.
		try {
			PoetryTomlFile toml = new PoetryTomlFile(file);
			if (!toml.isValid()) {
				log.info("File {} cannot be parsed - rejecting it", file);
				return false;
			}

			// Order matters: hasErrors and isPoetry both assume a non-null result, which the check
			// above ensures.
			if (toml.hasErrors()) {
				log.info("File {} has errors - rejecting it", file);
				return false;
			}

			if (toml.isPoetry()) {
				return true;
			}

			log.info("File {} is not a poetry file - rejecting it", file);
			return false;

		} catch (IOException ex) {
			log.info("Unexpected error accessing file " + file, ex);
			return false;
		}
	}

}
