/*
 * Represents a conanfile and parses it once, in the constructor, with ConanFileParser. After that
 * the results are only read back. A ManifestParseException marks the manifest invalid and leaves
 * the dependency list empty rather than null. Equality and hashing use only the file, so two
 * instances for the same path are equal whatever their parse results.
 */
package com.belraro.metadata.manifests.cpp;

import com.belraro.metadata.manifests.DependencyLocation;
import com.belraro.metadata.manifests.ManifestFile;
import com.belraro.metadata.manifests.ManifestParseException;
import com.belraro.metadata.manifests.cpp.conan.parsers.ConanFileParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <a href="https://docs.conan.io/en/1.0/conanfile.html">Conanfiles</a>
 *
 */
public class ConanManifest implements ManifestFile {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConanManifest.class);

    private File conanfile;
    private boolean isValid;
    /**
     * Initialised here so that an instance whose parse failed still returns an empty list.
     */
    private List<CppDependency> dependencies = new ArrayList<>();

    public ConanManifest(File conanfile) {
        ConanFileParser parser = new ConanFileParser();
        this.conanfile = conanfile;
        try {
            dependencies = parser.parse(ManifestFile.createFileSource(conanfile));
            isValid = true;
        } catch (ManifestParseException e) {
            isValid = false;
            LOGGER.debug("Unexpected: unable to load manifest file " + conanfile, e);
        }
    }

    @Override
    public List<DependencyLocation> getDependencies() {
        // Copying into a new list widens List<CppDependency> to List<DependencyLocation>. It also
        // keeps callers from changing the stored list.
        List<DependencyLocation> dependencies = new ArrayList<>(this.dependencies);
        return dependencies;
    }

    @Override
    public File getFile() {
        return conanfile;
    }

    @Override
    public boolean isValid() {
        return isValid;
    }

    @Override
    public String toString() {
        return "ConanManifest [dependencies=" + dependencies + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the file takes part, which matches equals below.
        result = prime * result + ((conanfile == null) ? 0 : conanfile.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ConanManifest other = (ConanManifest) obj;
        if (conanfile == null) {
            if (other.conanfile != null) {
                return false;
            }
        } else if (!conanfile.equals(other.conanfile)) {
            return false;
        }
        return true;
    }
}
