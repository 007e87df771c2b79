package com.belraro.servers.dependency.dotnet;

import com.belraro.common.concepts.bare.BareDependency;

import java.io.File;

/**
 * A dotnet project file together with the scope its dependencies are given.
 */
public class ProjectManifest {

    private final BareDependency.Scope scope;
    private final File manifest;

    public ProjectManifest(BareDependency.Scope scope, File manifest) {
        this.scope = scope;
        this.manifest = manifest;
    }

    public File getManifest() {
        return manifest;
    }

    @Override
    public String toString() {
        return "[scope=" + scope + ", manifest=" + manifest + "]";
    }
}
