/*
 * Jackson binding for the root of an MSBuild project, with unknown elements ignored. ItemGroup and
 * Target are each turned into sets of DotnetDependency by custom deserializers. dependencies()
 * returns the union of both sets.
 */
package com.belraro.metadata.manifests.dotnet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.belraro.metadata.manifests.dotnet.deserializers.MsBuildDependenciesDeserializer;
import com.belraro.metadata.manifests.dotnet.deserializers.MsBuildTargetElementDeserializer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The root of a <code>MSBuild</code> project file. Note that dependencies for
 * this library are not equivalent to CLI dependencies.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MsBuild {

    private Set<DotnetDependency> dependencies;
    private MsBuildTargetElement target;

    public MsBuild(@JsonProperty("ItemGroup") @JsonDeserialize(using = MsBuildDependenciesDeserializer.class) Set<DotnetDependency> dependencies, @JsonProperty("Target") @JsonDeserialize(using = MsBuildTargetElementDeserializer.class) MsBuildTargetElement target) {
        // A missing ItemGroup arrives as null and is stored as an empty set, so dependencies() can
        // always copy it.
        this.dependencies = dependencies == null ? Collections.emptySet() : dependencies;
        this.target = target;
    }

    public Set<DotnetDependency> dependencies() {
        // Building a new set leaves the stored sets unchanged. A dependency listed under both
        // ItemGroup and Target appears once, as DotnetDependency equality decides.
        Set<DotnetDependency> deps = new HashSet<>(this.dependencies);
        if (target != null) {
            deps.addAll(target.dependencies);
        }
        return deps;
    }

    @JsonProperty("ItemGroup")
    @JsonDeserialize(using = MsBuildDependenciesDeserializer.class)
    public void setDependencies(Set<DotnetDependency> dependencies) {
        // Adds to the existing set instead of replacing it, so values given through this setter
        // accumulate.
        this.dependencies.addAll(dependencies);
    }

    /**
     * Holds the dependencies found under a Target element; a null set becomes an empty one.
     */
    public static class MsBuildTargetElement {
        private Set<DotnetDependency> dependencies;

        public MsBuildTargetElement(Set<DotnetDependency> dependencies) {
            this.dependencies = dependencies == null ? Collections.emptySet() : dependencies;
        }

        public Set<DotnetDependency> dependencies() {
            // Returns the stored set itself, not a copy.
            return dependencies;
        }
    }
}
