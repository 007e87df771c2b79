/*
 * Holds the name, version and Imports map read from an R DESCRIPTION file and turns them into
 * BareDependency trees. A null manifest marks the empty instance that empty() builds, and toBare
 * returns null for it. toBare makes a root with one compile-scope child per import name, each
 * located at the manifest's relative path. createRoot merges those imports with the lockfile
 * dependency set, preferring lockfile entries whose name matches at any depth.
 */
package com.belraro.servers.dependency.r;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.StringFunctions;
import com.belraro.servers.dependency.DependencyGenerator;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class RDescriptionFile {
    
    private final String projectName;
    private final String projectVersion;
    private final Map<String,String> imports;
    /**
     * Null only in the empty instance; isEmpty tests this field alone, not the name, version or
     * imports.
     */
    private final File manifest;

    
    public RDescriptionFile(File manifest, String projectName, String projectVersion) {
        // Supplies a fresh mutable empty imports map, so importsCount is zero for instances built
        // through this constructor.
        this(manifest, projectName, projectVersion, new HashMap<>());
    }
    
    public RDescriptionFile(File manifest, String projectName, String projectVersion, Map<String,String> imports) {
        this.manifest = manifest;
        this.projectName = projectName;
        this.projectVersion = projectVersion;
        this.imports = imports;
    }

    public String getProjectName() {
        return projectName;
    }
    
    public String getProjectVersion() {
        return projectVersion;
    }
    
    
    public Map<String,String> getImports() {
        return imports;
    }
    
    public int importsCount() {
        return imports.size();
    }
    
    
    public BareDependency toBare() {
        if (!isEmpty()) {
            String relativeLocation = DependencyGenerator.asRelativeForFile(manifest.getParentFile(), manifest);
            // A null or blank name falls back to Project for the root built here.
            String name = StringFunctions.isEmptyOrWhitespaces(projectName)?"Project":projectName;
            Set<BareDependency> deps = new HashSet<>();
            if (imports!=null) {
                deps = imports.keySet().stream().map(imp -> {
                    // Versions stored in the imports map are not carried over; every child gets
                    // the version --.
                    BareDependency dep = new BareDependency(imp,"--", BareDependency.Scope.compile);
                    dep.updateLocations(Collections.singleton(relativeLocation));
                    return dep;
                }).collect(Collectors.toSet());
            }
            return new BareDependency(name, projectVersion, BareDependency.Scope.root, false, deps);
        } else {
            return null;
        }
    }
    
    public boolean isEmpty() {
        return manifest==null;
    }
    
    /**
     * This method will look for dependencies defined in this description file and will
     * try to resolve them against the dependencies that were generated from renv.lock file.
     * This is used to correctly set a hierarchy of dependencies where all those
     * found in the root of this file become children of the project 'root'.
     * @param dependencies the dependencies generated from the lockfile
     * @return the project root dependency
     */
    public BareDependency createRoot(Set<BareDependency> dependencies) {
        // Precondition: this description must not be empty, because toBare returns null for it and
        // root.dependencies() would then be called on null.
        BareDependency root = toBare();
        // Starts from every lockfile dependency, so an import that already matches at the top
        // level needs nothing more.
        Set<BareDependency> finalDependencies = new HashSet<>(dependencies);
        for (BareDependency rootDep : root.dependencies()) {
            BareDependency found = dependencies.stream().filter( d -> d.name().equals(rootDep.name())).findFirst().orElse(null);
            if (found == null) {
                // try harder
                found = findDependency(rootDep.name(), dependencies);
                if (found == null) {
                    // An import unknown to the lockfile is kept as the placeholder child that
                    // toBare built, with version --.
                    finalDependencies.add(rootDep);
                } else {
                    finalDependencies.add(found); 
                }
            } else {
                continue;
            }
        }

        return new BareDependency(projectName, projectVersion, BareDependency.Scope.root, false, finalDependencies);
    }
    
    
    
    /**
     * Depth-first search by exact name through each dependency's children; it returns the first
     * match in set iteration order, or null.
     */
    private BareDependency findDependency(String name, Set<BareDependency> dependencies) {
        for (BareDependency dep : dependencies) {
            if (name.equals(dep.name())) {
                return dep;
            }
            BareDependency found = findDependency(name, dep.dependencies());
            if (found!=null) {
                return found;
            }
        }
        return null;
    }
    
    
    /**
     * Name and version are null, and imports is an empty map, so importsCount returns zero.
     */
    public static RDescriptionFile empty() {
        return new RDescriptionFile(null, null, null);
    }

    @Override
    public String toString() {
        return "RDescriptionFile [projectName=" + projectName + ", projectVersion=" + projectVersion + ", imports="
                + imports + "]";
    }
}
