package com.belraro.metadata.manifests.dotnet;

import java.util.Objects;

import com.belraro.metadata.manifests.DependencyLocation;

/**
 * A PackageReference of an MSBuild project file, with the lines it spans there. Equality uses
 * name and version only, so the same reference found in ItemGroup and Target collapses to one.
 */
public class DotnetDependency extends DependencyLocation {

    private int startLineNum;
    private int endLineNum;

    public DotnetDependency(String name, String version, int startLineNum, int endLineNum) {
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

    @Override
    public int hashCode() {
        return Objects.hash(getName(), getVersion());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DotnetDependency other = (DotnetDependency) obj;
        return Objects.equals(getName(), other.getName()) && Objects.equals(getVersion(), other.getVersion());
    }

    @Override
    public String toString() {
        return "DotnetDependency [name=" + getName() + ", version=" + getVersion() +
                ", startLineNum=" + startLineNum + ", endLineNum=" + endLineNum + "]";
    }
}
