/*
 * Represents an MSBuild project file and parses it once, in the constructor, with MsBuildParser
 * into an MsBuild object. getDependencies then reads the dependencies MsBuild merges from its
 * ItemGroup and Target elements. Any exception during parsing leaves the manifest invalid and
 * msBuild null. Equality and hashing depend only on the file path.
 */
package com.belraro.metadata.manifests.dotnet;

import com.belraro.metadata.manifests.DependencyLocation;
import com.belraro.metadata.manifests.ManifestFile;
import com.belraro.metadata.manifests.dotnet.parsers.MsBuildParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manifest for dotnet references, which permit language to link multiple
 * frameworks
 *
 */
public class DotnetManifest implements ManifestFile {
    private static final Logger LOGGER = LoggerFactory.getLogger(DotnetManifest.class);

    private File msBuildFile;
    private MsBuild msBuild;
    private boolean valid = false;

    public DotnetManifest(File msBuildFile) {
        this.msBuildFile = msBuildFile;
        try {
            MsBuildParser parser = new MsBuildParser();
            msBuild = parser.parse(ManifestFile.createFileSource(msBuildFile));
            valid = true;
        } catch (Exception ex) {
            LOGGER.debug("Unable to create DotnetManifest, failed to parse " + msBuildFile, ex);
        }
    }

    @Override
    public List<DependencyLocation> getDependencies() {
        // Call this only when isValid() is true: after a failed parse msBuild is null, and
        // dereferencing it throws NullPointerException. The set is copied into a list in whatever
        // order the set iterates.
        return new ArrayList<>(msBuild.dependencies());
    }

    @Override
    public File getFile() {
        return msBuildFile;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the file takes part, which matches equals below.
        result = prime * result + ((msBuildFile == null) ? 0 : msBuildFile.hashCode());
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
        DotnetManifest other = (DotnetManifest) obj;
        if (msBuildFile == null) {
            if (other.msBuildFile != null) {
                return false;
            }
        } else if (!msBuildFile.equals(other.msBuildFile)) {
            return false;
        }
        return true;
    }
}
