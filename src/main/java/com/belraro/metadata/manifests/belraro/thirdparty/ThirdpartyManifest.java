/*
 * Wraps a third-party manifest file and parses it once, in the constructor, with
 * ThirdpartyManifestParser into a list of ADependencyLocation entries. The result is kept in the
 * isValid flag. A ManifestParseException is logged at debug level and leaves the list null instead
 * of escaping. getDependencies hands out a fresh copy, and returns an empty list after a failed
 * parse. equals and hashCode depend only on the file, so two instances for the same file compare
 * equal whatever their parse result.
 */
package com.belraro.metadata.manifests.belraro.thirdparty;

import com.belraro.metadata.manifests.DependencyLocation;
import com.belraro.metadata.manifests.ManifestFile;
import com.belraro.metadata.manifests.ManifestParseException;
import com.belraro.metadata.manifests.belraro.thirdparty.parsers.ThirdpartyManifestParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manifest file listing third-party dependencies, loaded through
 * {@link ThirdpartyManifestParser}.
 */
public class ThirdpartyManifest implements ManifestFile {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThirdpartyManifest.class);

    private File thirdpartyManifest;
    private boolean isValid;
    private List<ADependencyLocation> dependencies;

    public ThirdpartyManifest(File thirdpartyManifest) {
        this.thirdpartyManifest = thirdpartyManifest;

        // Only ManifestParseException is caught here; any other exception thrown by the parser
        // propagates out of the constructor.
        try {
            ThirdpartyManifestParser parser = new ThirdpartyManifestParser();
            this.dependencies = parser.parse(ManifestFile.createFileSource(thirdpartyManifest));
            isValid = true;
        } catch (ManifestParseException e) {
            isValid = false;
            LOGGER.debug("Unexpected: unable to load manifest file " + thirdpartyManifest, e);
        }
    }

    @Override
    public List<DependencyLocation> getDependencies() {
        if (dependencies == null) {
            return new ArrayList<>();
        }
        // Copying keeps callers from changing the stored list and also widens the element type to
        // DependencyLocation.
        return new ArrayList<>(dependencies);
    }

    @Override
    public File getFile() {
        return thirdpartyManifest;
    }

    @Override
    public boolean isValid() {
        return isValid;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((thirdpartyManifest == null) ? 0 : thirdpartyManifest.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ThirdpartyManifest other = (ThirdpartyManifest) obj;
        if (thirdpartyManifest == null) {
            if (other.thirdpartyManifest != null)
                return false;
        } else if (!thirdpartyManifest.equals(other.thirdpartyManifest))
            return false;
        return true;
    }
}
