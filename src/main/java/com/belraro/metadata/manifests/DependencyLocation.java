package com.belraro.metadata.manifests;

/**
 * A dependency declared in a manifest file, with the lines its declaration spans there.
 */
public abstract class DependencyLocation {

    private final String name;
    private final String version;

    protected DependencyLocation(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public abstract int getStartLineNum();

    public abstract int getEndLineNum();
}
