/*
 * Turns a Swift PM JSON dependency tree file into a BareDependency graph: Gson reads it into
 * SwiftPmDependencyTree, the top node becomes a root-scoped dependency and every descendant a
 * compile-scoped one, built recursively. Every node gets the same location, the Package.swift path
 * relative to its own folder.
 */
package com.belraro.servers.dependency.swift;

import com.google.gson.Gson;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.servers.dependency.DependencyGenerator;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class SwiftPmDependencyTreeParser {

    /**
     * Typically the Package.swift file at the root of the project 
     */
    private final File packageSwiftFile;

    public SwiftPmDependencyTreeParser(File packageSwiftFile) {
        this.packageSwiftFile = packageSwiftFile;
    }
    
    /**
     * Parse a JSON containing the tree of dependencies from the project as generated
     * with Swift PM (see {@link SwiftPmRunner#writeDependencyTree(File, File)}
     */
    public BareDependency parseDependencyTree(File json) throws IOException {
    	// A null file yields a null root rather than an exception.
    	if(json == null) {
    		return null;
    	}
        try (FileReader reader = new FileReader(json)) {
            SwiftPmDependencyTree tree = new Gson().fromJson(reader, SwiftPmDependencyTree.class);
            return parseDependencyTree(tree);
        }
    }

    /*
     * Recursively parse the JSON out of the gson object to the root(s) of the tree
     */
    private BareDependency parseDependencyTree(SwiftPmDependencyTree tree) {
        if (tree == null) {
            return null;
        }

        BareDependency root = newDependency(tree.name, tree.version, BareDependency.Scope.root);

        Set<BareDependency> level = new HashSet<>();
        for (SwiftPmDependencyTree.SwiftPmDependency dependency : tree.dependencies) {
            level.addAll(collectDependencies(dependency));
        }
        root.setDependencies(level);
        return root;
    }

    /**
     * Returns a one-element set holding this node with its whole subtree attached, e.g. A
     * depending on B depending on C gives {A{B{C}}}; leaves get no setDependencies call.
     */
    private Set<BareDependency> collectDependencies(SwiftPmDependencyTree.SwiftPmDependency root) {
        if (root.dependencies == null || root.dependencies.length == 0) {
            return CollectionFunctions.asSet(newDependency(root.name, root.getVersion(), BareDependency.Scope.compile));
        }

        BareDependency newRoot = newDependency(root.name, root.getVersion(), BareDependency.Scope.compile);

        Set<BareDependency> children = new HashSet<>();
        for (SwiftPmDependencyTree.SwiftPmDependency dependency : root.dependencies) {
            children.addAll(collectDependencies(dependency));
        }
        newRoot.setDependencies(children);

        return CollectionFunctions.asSet(newRoot);
    }

    /**
     * Versions are sanitised here as well; a child's already-sanitised "--" passes through
     * unchanged, and the root's raw version is normalised here for the first time.
     */
    private BareDependency newDependency(String name, String version, BareDependency.Scope scope) {
        BareDependency bare = new BareDependency(name, SwiftPmDependencyTree.SwiftPmDependency.sanitiseVersion(version), scope);
        // Computed relative to Package.swift's own parent folder, so every node carries the same
        // location.
        String location = DependencyGenerator.asRelativeForFile(packageSwiftFile.getParentFile(), packageSwiftFile);
		bare.updateLocations(CollectionFunctions.asSet(location));
		return bare;
    }
}
