/*
 * Parses one Cargo manifest with tomlj once, at construction, and answers every query from that
 * parsed tree. It reports whether the manifest has a [workspace] table and lists the workspace
 * member paths. It also returns the [package] table as a root dependency and the [dependencies]
 * and [dev-dependencies] entries as compile and test dependencies, with the root linked to all of
 * them. Syntax errors are logged rather than thrown, so a partly invalid file still yields
 * whatever tables parsed; only a read failure throws IOException.
 */
package com.belraro.servers.dependency.rust;

import com.google.gson.JsonObject;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.servers.dependency.DependencyGenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

public class CargoTomlFile {
    private static final Logger log = LoggerFactory.getLogger(CargoTomlFile.class);

    private final File file;
    /**
     * Every query reads this tree; the file is not read again after construction.
     */
    private final TomlParseResult result;

    public CargoTomlFile(File file) throws IOException {
        this.file = file;
        this.result = Toml.parse(file.toPath());
        this.result.errors().forEach(error -> log.warn("Error parsing toml file {}: {}", file, error.toString()));
    }

    public File file() {
        return file;
    }
    
    public File folder() {
        return file.getParentFile();
    }

    @Override
    public String toString() {
        return "CargoTomlFile [" + file + "]";
    }

    public boolean isWorkspace() {
        TomlTable table = result.getTable("workspace");
        return table != null;
    }

    /**
     * Call this only when isWorkspace() is true: otherwise the table is null and getArray throws.
     * A workspace without a members array yields an empty list.
     */
    public List<String> getWorkspaceEntries() {
        TomlTable table = result.getTable("workspace");
        ArrayList<String> entries = new ArrayList<>();

        TomlArray members = table.getArray("members");
        for (int i = 0; members != null && i < members.size(); i++) {
            entries.add(members.getString(i));
        }

        return entries;
    }

    /**
     * Null when there is no [package] table, or when reading it throws (the exception is logged).
     */
    public BareDependency getRootDependency() {
        TomlTable res = result.getTable("package");
        return toBareDependency(res, Scope.root);
    }

    /**
     * The map always holds the root, compile and test keys, and the compile and test sets may be
     * empty. When there is no package, the root is a fake one named after the file, for example
     * "Cargo.toml". The root's children become every direct dependency of both scopes.
     */
    public Map<Scope, Set<BareDependency>> getDeclaredDependencies() {
        Map<Scope, Set<BareDependency>> map = new HashMap<>();

        // root... it does not have to be a "package" section... it could also be
        // "workspace.package"... but let's not care about it now.
        BareDependency main = getRootDependency();
        if (main == null) {
            main = BareDependency.createFakeRoot(CollectionFunctions.asSet(new BareDependency[0]), file.getName());
            log.warn("WTF? project root not found! Created artifical one {}", main);
        } else {
        	log.debug("root: {}", main);
        }
        map.put(Scope.root, CollectionFunctions.asSet(new BareDependency[] { main }));
        
        // load toml dependencies
        Set<BareDependency> compileDeps = loadDeclaredFromTomlInSection(result, "dependencies", Scope.compile);
        Set<BareDependency> testDeps = loadDeclaredFromTomlInSection(result, "dev-dependencies", Scope.test);

        // if there are "direct" dependencies, make them dependencies of the root
        map.put(Scope.compile, compileDeps);
        map.put(Scope.test, testDeps);
        Set<BareDependency> allDirectDeps = new HashSet<>(compileDeps);
        allDirectDeps.addAll(testDeps);
        main.setDependencies(allDirectDeps);
        
        return map;
    }

    /**
     * The relative path is computed once and applied to every set, the root included.
     */
    public Map<Scope, Set<BareDependency>> getDeclaredDependencies(File root) {
        // set the dependencies location, relative to the given root
        Map<Scope, Set<BareDependency>> dependencies = getDeclaredDependencies();
        String relativePath = DependencyGenerator.asRelativeForFile(root, file);
        for (Set<BareDependency> deps : dependencies.values()) {
            DependencyGenerator.updateAllLocations(deps, Collections.singleton(relativePath));
        }
        
        return dependencies;
    }
    
    /**
     * A missing section yields an empty set. Each key of the section becomes one dependency in the
     * given scope.
     */
    private Set<BareDependency> loadDeclaredFromTomlInSection(TomlParseResult result, String name, Scope scope) {
        Set<BareDependency> depes = new HashSet<>();

        TomlTable deps = result.getTable(name);
        if (deps != null) {
            Set<String> keys = deps.keySet();
            for (String key : keys) {
                BareDependency bare = toBareDependency(deps, scope, key);
                if (bare != null) {
                    depes.add(bare);
                }
            }
        }

        return depes;
    }

    /**
     * `serde = "1.0"` takes the string as the version. `serde = { version = "1.0", features =
     * [...] }` reads "version" from the inline table. Errors are logged, and the dependency is
     * still returned with a null version.
     */
    private BareDependency toBareDependency(TomlTable depTable, Scope scope, String name) {

        String version = null;

        try {
            if (depTable.isTable(name)) {
                version = getVersionFromTable(depTable, name);
            } else {
                version = depTable.getString(name);
            }
        } catch (Exception any) {
            log.warn("{} - Cannot fully process dependency table {}", file, depTable.toJson());
            log.warn("Unexpected!", any);
        }

        return new BareDependency(name, version, scope);
    }

    /**
     * Returns null when the package table is absent; when the table is present but reading it
     * throws, the error is logged and null is returned.
     */
    private BareDependency toBareDependency(TomlTable pakage, Scope scope) {
        BareDependency bare = null;

        try {
            if (pakage != null) {
                String name = pakage.getString("name");
                String version = extractVersion(pakage);
                bare = new BareDependency(name, version, scope);
            }
        } catch (Exception any) {
            log.warn("{} - Cannot fully process dependency table {}", file, pakage.toJson());
            log.warn("Unexpected!", any);
        }

        return bare;
    }

    /**
     * The version can be a plain string, or a subtable whose own "version" key is read.
     */
    private String extractVersion(TomlTable pakage) {
        String version;
        
        if (pakage.isTable("version")) {
            version = getVersionFromTable(pakage, "version");
        } else {
            version = pakage.getString("version");
        }
        
        return version;
    }

    /**
     * Converts the subtable to JSON through tomlj and Gson and reads its "version" member.
     */
    private String getVersionFromTable(TomlTable depTable, String name) {
        TomlTable entryTable = depTable.getTable(name);
        JsonObject json = GsonFunctions.gson.fromJson(entryTable.toJson(), JsonObject.class);
        String version = GsonFunctions.asString(json.get("version"));
        return version;
    }

    /**
     * For each hard-coded manifest, prints whether it is a workspace, and then either its member
     * entries or every declared dependency.
     */
    public static void main(String[] args) throws IOException {
        String[] files = new String[] {
                "/home/developer/projects/samples/tmp.rust/gotham/Cargo.toml",
                "/home/developer/projects/samples/tmp.rust/sample/Cargo.toml",
                "/home/developer/projects/samples/tmp.rust/sample-multi/Cargo.toml" };
        for (String file : files) {
            CargoTomlFile toml = new CargoTomlFile(new File(file));
            System.err.println(file);
            System.err.println("- workspace: " + toml.isWorkspace());
            if (toml.isWorkspace()) {
                List<String> entries = toml.getWorkspaceEntries();
                System.err.println("- entries (" + entries.size() + "):");
                for (String entry : entries) {
                    System.err.println("  - " + entry);
                }
            } else {
                Map<Scope, Set<BareDependency>> depesByScope = toml.getDeclaredDependencies();
                for (Set<BareDependency> depes : depesByScope.values()) {
                    for (BareDependency depe : depes) {
                        System.err.println("  - " + depe);
                    }
                }
            }
        }

    }
}
