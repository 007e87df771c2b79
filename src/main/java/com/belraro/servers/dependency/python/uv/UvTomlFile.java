/*
 * Parses a pyproject-style TOML file and extracts the declared project dependencies by scope. The
 * project table gives the root from its name and version, and its dependencies array gives the
 * compile entries. Every optional-dependencies group gives test entries. Each requirement string
 * is split into a name and the remaining specifier. Static helpers parse any TOML file and check
 * whether a file is usable as a uv project.
 */
package com.belraro.servers.dependency.python.uv;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.servers.dependency.python.poetry.PoetryTomlFile;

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
import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseError;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

public class UvTomlFile {

	private static final Logger log = LoggerFactory.getLogger(PoetryTomlFile.class);

	private final File file;
	private final TomlParseResult result;

	public UvTomlFile(File file) throws IOException {
		this.file = file;
		result = parseToml(file);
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
	public boolean hasErrors() {
		return !result.errors().isEmpty();
	}

	/**
	 * A file counts as a uv project when it has a project table, whatever that table contains.
	 */
	public boolean isUv() {
		return result.getTable("project") != null;
	}

	@Override
	public String toString() {
		return "PyprojectFile [" + file + "]";
	}
	
	/**
	 * An unparsed file gives an empty map. Otherwise the map always has root, compile and test
	 * keys.
	 */
	public Map<BareDependency.Scope, Set<BareDependency>> getDeclaredDependencies() {
		if (!isValid()) {
			return Collections.emptyMap();
		}
		Map<BareDependency.Scope, Set<BareDependency>> map = new HashMap<>();

		// Root is the main project here
		TomlTable projectTable = result.getTable("project");
		map.put(BareDependency.Scope.root, CollectionFunctions.asSet(collectRoot(projectTable)));

		// Production dependencies
		map.put(BareDependency.Scope.compile, collectProductionDependencies(projectTable));

		// Test dependencies
		map.put(BareDependency.Scope.test, collectTestDependencies(projectTable));

		return map;
	}

	private BareDependency collectRoot(TomlTable projectTable) {
		BareDependency main = toBareDependency(projectTable, BareDependency.Scope.root);
		log.debug("Collected root: {}", main);
		return main;
	}

	private Set<BareDependency> collectProductionDependencies(TomlTable projectTable) {
		TomlArray deps = projectTable.getArray("dependencies");
		if (deps == null) {
			log.debug("No production dependencies found");
			return Collections.emptySet();
		}		
		
		// A TreeSet keeps entries in BareDependency's natural order and drops entries that compare
		// equal.
		Set<BareDependency> dependencies = new TreeSet<>();
		for (int i = 0; i < deps.size(); i++) {
			String line = deps.getString(i);
			addDependencyByLine(dependencies, line, BareDependency.Scope.compile);
		}
		return dependencies;
	}

	private Set<BareDependency> collectTestDependencies(TomlTable projectTable) {
		TomlTable optionalDeps = projectTable.getTable("optional-dependencies");
		if (optionalDeps == null) {
			log.debug("No optional dependencies found");
			return Collections.emptySet();
		}
		
		Set<BareDependency> dependencies = new TreeSet<>();
		// Every group, whatever its name, is mapped to test scope.
		for (String group: optionalDeps.keySet()) {
			TomlArray groupDeps = optionalDeps.getArray(group);
			for (int i = 0; i < groupDeps.size(); i++) {
				String line = groupDeps.getString(i);
				BareDependency.Scope scope = BareDependency.Scope.test;
				addDependencyByLine(dependencies, line, scope);
			}
		}
		return dependencies;
	}

	private void addDependencyByLine(Set<BareDependency> dependencies, String line, BareDependency.Scope scope) {
		BareDependency bare = toBareDependency(line, scope);
		if (bare != null) {
			dependencies.add(bare);
		}
	}

	private BareDependency toBareDependency(TomlTable pakage, BareDependency.Scope scope) {
		if (pakage == null) {
			return null;
		}
		
		String name = pakage.getString("name");
		String version = pakage.getString("version");

		return new BareDependency(name, version, scope);
	}
	
	/**
	 * The name runs up to the first character that is not a letter, digit, '-' or '_', and the
	 * trimmed rest becomes the version text. For example, 'httpx[http2]>=0.27' gives name 'httpx'
	 * and version '[http2]>=0.27', and a bare 'rich' gives an empty version.
	 */
	private BareDependency toBareDependency(String line, BareDependency.Scope scope) {
		try {
			// look for the first non-alphanumeric or - _ character
			int i;
			for (i = 0; i < line.length() && (Character.isLetterOrDigit(line.charAt(i)) || line.charAt(i) == '-'  || line.charAt(i) == '_'); i++) {
				// continue
			}
			String name = line.substring(0, i).trim();
			String rest = i == line.length()? "":line.substring(i).trim();
			return new BareDependency(name, rest, scope);
		} catch(Exception malformedline) {
			log.warn("Unable to parse dependency from line: '{}'", line);
			return null;
		}
	}

	/**
	 * Rejects a file that is missing, unparsable, has syntax errors or lacks a project table. An
	 * IOException is logged and also yields false.
	 */
	public static boolean isValid(File file) {
		try {
			UvTomlFile toml = new UvTomlFile(file);
			if (!toml.isValid() || toml.hasErrors()) {
				log.info("File {} has errors - rejecting it", file);
				return false;	
			}
			
			if (toml.isUv()) {
				return true;
			} 
			
			log.info("File {} is not a poetry file - rejecting it", file);
			return false;	
			
		} catch (IOException ex) {
			log.info("Unexpected error accessing file " + file, ex);
			return false;	
		}
	}

	/**
	 * Returns null for a missing file or a thrown parse exception. A result with syntax errors is
	 * still returned after they are logged, so callers must check errors separately.
	 */
	public static TomlParseResult parseToml(File file) throws IOException {
		if (!file.exists()) {
			log.warn("File {} not found", file);
			return null;
		}

		try {
			TomlParseResult res = Toml.parse(file.toPath());
			dumpTomlParsingErrors(file, res);
			return res;
		} catch (Exception ex) {
			log.warn("Failed to parse Toml file '" + file + "'", ex);
			return null;
		}
	}

	public static void dumpTomlParsingErrors(File afile, TomlParseResult res) {
		List<TomlParseError> errors = res.errors();
		if (!errors.isEmpty()) {
			log.warn("Error found parsing file {}:", afile);
			errors.forEach(error -> log.warn(error.toString()));
		}
		log.debug("Toml file {} parsed succesfully", afile);
	}

}
