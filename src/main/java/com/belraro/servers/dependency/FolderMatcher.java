/*
 * Decides whether a folder is to be processed from an optional inclusion matcher and an optional
 * exclusion matcher.
 */
package com.belraro.servers.dependency;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.PathMatcher;

public class FolderMatcher {
    private PathMatcher inclusions;
    private PathMatcher exclusions;

    public void setInclusions(PathMatcher inclusions) {
        this.inclusions = inclusions;
    }

    public void setExclusions(PathMatcher exclusions) {
        this.exclusions = exclusions;
    }

    public boolean isIncluded(File folder) {
        return isIncluded(folder.toPath());
    }

    /**
     * Inclusions take precedence: once they are set, exclusions are ignored entirely. With neither
     * set, every path is included.
     */
    public boolean isIncluded(Path path) {
        if (inclusions != null)
            return inclusions.matches(path);
        if (exclusions != null)
            return !exclusions.matches(path);
        return true;
    }

    @Override
    public String toString() {
        return "[inclusions=" + inclusions + ", exclusions=" + exclusions + "]";
    }
}
