/*
 * Holds a dependency's name and version, inherited from DependencyLocation, together with the
 * first and last manifest lines it occupies; CargoTomlManifestsParser fills those lines from TOML
 * input positions.
 */
package com.belraro.metadata.manifests.rust;

import com.belraro.metadata.manifests.DependencyLocation;

public class RustDependency extends DependencyLocation {
    private int startLineNum;
    private int endLineNum;

    public RustDependency(String name, String version, int startLineNum, int endLineNum) {
        super(name, version);
        this.startLineNum = startLineNum;
        this.endLineNum = endLineNum;
    }

    @Override

    public int getStartLineNum() {
        return startLineNum;
    }

    @Override
    public int getEndLineNum() {
        return endLineNum;
    }

    /**
     * Returns a new instance and leaves this one unchanged, keeping the name and both line
     * numbers; CargoManifest uses it to rewrite versions.
     */
    public RustDependency withVersion(String version) {
        return new RustDependency(this.getName(), version, this.startLineNum, this.endLineNum);
    }

    @Override
    public String toString() {
        return "RustDependency [name=" + getName() + ", version=" + getVersion() + ", startLineNum=" + startLineNum
                + ", endLineNum=" + endLineNum + "]";
    }
}
