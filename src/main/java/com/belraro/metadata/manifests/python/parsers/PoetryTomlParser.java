/*
 * Reads a pyproject.toml with tomlj and collects Poetry dependencies as PythonDependency entries
 * tagged with their line. parse reads the file once and appends three sections to one shared list,
 * in order: the main tool.poetry.dependencies table, each group under tool.poetry.group that has a
 * dependencies key, and the tool.poetry.dev-dependencies table. A version comes from a plain
 * string value or from the version key of an inline table, and is null otherwise. TOML syntax
 * errors and IO failures are raised as ManifestParseException.
 */
package com.belraro.metadata.manifests.python.parsers;

import com.belraro.metadata.base.FileSource;
import com.belraro.metadata.manifests.ManifestParseException;
import com.belraro.metadata.manifests.python.PythonDependency;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tomlj.Toml;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

public class PoetryTomlParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(PoetryTomlParser.class);
    private final FileSource pyTomlFile;

    public PoetryTomlParser(FileSource pyProjectToml) {
        this.pyTomlFile = pyProjectToml;
    }

    public List<PythonDependency> parse() throws ManifestParseException {
        List<PythonDependency> results = new ArrayList<>();
        try (var in = pyTomlFile.getInputStream()) {
            var parser = Toml.parse(in);
            // Any syntax error rejects the whole file, so no partial results are returned.
            if (parser.hasErrors()) {
                throw new ManifestParseException("Failed to parse " + pyTomlFile + " presenting errors:\n" + parser.errors());
            }
            // All three sections append to the same list in this order, so it holds main entries,
            // then groups, then legacy dev entries; a name declared in several sections appears
            // once per section.
            parseMainDependencies(parser, results);
            parseGroupDependencies(parser, results);
            paeseLegacyDevDependencies(parser, results);
        } catch (IOException e) {
            throw new ManifestParseException("Unexpected IO problem experienced while dealing with file " + pyTomlFile, e);
        }
        return results;
    }

    private void paeseLegacyDevDependencies(TomlParseResult parser, List<PythonDependency> results) {
        // The dotted key addresses a nested table; when the table is absent the result is null and
        // nothing is added.
        TomlTable dependenciesTable = parser.getTable("tool.poetry.dev-dependencies");
        if (dependenciesTable != null) {
            results.addAll(loadDependencies(dependenciesTable));
        }
    }

    private void parseMainDependencies(TomlParseResult parser, List<PythonDependency> results) {
        TomlTable dependenciesTable;
        dependenciesTable = parser.getTable("tool.poetry.dependencies");
        if (dependenciesTable != null) {
            results.addAll(loadDependencies(dependenciesTable));
        }
    }

    private void parseGroupDependencies(TomlParseResult parser, List<PythonDependency> results) {
        // get returns an Object; tomlTable turns a value that is not a table into null, so group
        // parsing is skipped instead of failing.
        TomlTable groups = tomlTable(parser.get("tool.poetry.group"));
        if (groups != null) {
            groups.keySet().forEach(groupName -> {
                // Groups without a dependencies key are skipped.
                TomlTable group = getDependenciesTomlTable(groups.getTable(groupName));
                if (group != null) {
                    results.addAll(loadDependencies(group.getTable("dependencies")));
                }
            });
        }
    }

    private List<PythonDependency> loadDependencies(TomlTable dependenciesTable) {
        List<PythonDependency> dependencies = new ArrayList<>();
        for (String depName : dependenciesTable.keySet()) {
            // List.of(depName) passes the key as a single path element, so a name containing dots
            // is not split into nested keys; the key's line is used as both start and end line.
            int lineNo = dependenciesTable.inputPositionOf(List.of(depName)).line();
            String version = parseVersion(dependenciesTable, depName);
            PythonDependency pyDep = new PythonDependency(depName, version, lineNo, lineNo);
            dependencies.add(pyDep);
            LOGGER.debug("@ line {} collected dependency {}", lineNo, pyDep);
        }
        return dependencies;
    }

    private String parseVersion(TomlTable dependenciesTable, String depName) {
        String version = null;
        // Example: requests = "^2.31" gives "^2.31", and requests = { version = "^2.31", optional
        // = true } also gives "^2.31"; a table without a string version, such as a git source,
        // gives null.
        if (dependenciesTable.isTable(List.of(depName))) {
            TomlTable table = dependenciesTable.getTable(List.of(depName));
            for (String key : table.keySet()) {
                // The key match ignores case, and if several keys match, the last one wins.
                if ("version".equalsIgnoreCase(key) && table.isString(key)) {
                    version = table.getString(key);
                }
            }
        } else if (dependenciesTable.isString(List.of(depName))) {
            version = dependenciesTable.getString(List.of(depName));
        }
        if (version == null) {
            LOGGER.debug("Unable to parse version for {} on line {}, leaving null", depName, dependenciesTable.inputPositionOf(List.of(depName)).line());
        }
        return version;
    }

    /**
     * Returns the group table itself, not its dependencies sub-table; the caller reads
     * "dependencies" from it.
     */
    private TomlTable getDependenciesTomlTable(TomlTable table) {
        if (table.contains("dependencies")) {
            return table;
        }
        return null;
    }

    private TomlTable tomlTable(Object object) {
        try {
            return (TomlTable) object;
        } catch (Exception e) {
            return null;
        }
    }

}
