/*
 * Immutable holders that Gson fills from the JSON emitted by Swift PM show-dependencies: one root
 * node whose dependencies array nests SwiftPmDependency nodes to any depth, with each node's
 * version normalised through sanitiseVersion before use.
 */
package com.belraro.servers.dependency.swift;

import com.belraro.common.functions.StringFunctions;

/**
 * POJO for the JSON dependency tree produced by Swift PM's show-dependencies
 *
 */
public class SwiftPmDependencyTree {
    
    public final String identity;
    public final String name;
    public final String url;
    public final String version;
    public final String path;
    /**
     * Direct children of the root; each child carries its own nested array.
     */
    public final SwiftPmDependency[] dependencies;

    public SwiftPmDependencyTree(String identity, 
                                 String name,
                                 String url,
                                 String version,
                                 String path,
                                 SwiftPmDependency[] dependencies) {
        this.identity = identity;
        this.name = name;
        this.url = url;
        this.version = version;
        this.path = path;
        this.dependencies = dependencies;
    }
    
    /*
     * An individual dependency in the tree
     */
    public static class SwiftPmDependency {
        public final String identity;
        public final String name;
        public final String url;

        private final String version;

        public final SwiftPmDependency[] dependencies;

        public SwiftPmDependency(String identity,
                                 String name,
                                 String url,
                                 String version,
                                 SwiftPmDependency[] dependencies) {
            this.identity = identity;
            this.name = name;
            this.url = url;
            this.version = version;
            this.dependencies = dependencies;
        }
        
        /**
         * Callers of the getter never see "unspecified" or a blank version, only "--" in their
         * place.
         */
        public final String getVersion() {
        	return sanitiseVersion(version);
        }
        
        /**
         * Maps "unspecified" or blank to "--" and returns anything else unchanged, e.g. "1.2.0"
         * stays "1.2.0"; the argument is dereferenced first, so it must be non-null.
         */
        public static String sanitiseVersion(String version) {
            boolean isUnknownVersion = version.equals("unspecified") || StringFunctions.isEmptyOrWhitespaces(version); 
        	return isUnknownVersion ? "--" : version;
        }
    }
}
