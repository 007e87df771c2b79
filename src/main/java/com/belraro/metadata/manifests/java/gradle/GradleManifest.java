/*
 * Represents one Gradle build script as a ManifestFile and parses it once, in the constructor,
 * with GradleBuildScriptParser. Parse failures are logged at debug level instead of thrown, and
 * they leave the manifest marked invalid. Callers therefore need isValid to be true before asking
 * for dependencies. Equality and hash code depend only on the file.
 */
package com.belraro.metadata.manifests.java.gradle;

import com.belraro.metadata.manifests.DependencyLocation;
import com.belraro.metadata.manifests.ManifestFile;
import com.belraro.metadata.manifests.java.gradle.parsers.GradleBuildScriptParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GradleManifest implements ManifestFile {

    private static final Logger LOGGER = LoggerFactory.getLogger(GradleManifest.class);

    private File buildScriptFile;

    private GradleBuildScript buildGradle;

    /**
     * Becomes true only after parse returns without throwing.
     */
    private boolean valid = false;

    public GradleManifest(File buildScriptFile) {
        super();
        this.buildScriptFile = buildScriptFile;
        try {
            GradleBuildScriptParser parser = new GradleBuildScriptParser();
            this.buildGradle = parser.parse(ManifestFile.createFileSource(buildScriptFile));
            valid = true;
        } catch (Exception ex) {
            LOGGER.debug("Failed to parse Gradle build configuration script " + buildScriptFile, ex);
        }
    }

    @Override
    public List<DependencyLocation> getDependencies() {
        // Copies the parsed list into a new ArrayList typed as DependencyLocation. buildGradle is
        // null when parsing failed, so this call depends on the manifest being valid.
        return new ArrayList<DependencyLocation>(buildGradle.dependencies());
    }

    @Override
    public File getFile() {
        return buildScriptFile;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the file feeds the hash, in line with equals, which also compares files alone; two
        // manifests for the same file are equal whatever their parse results.
        result = prime * result + ((buildScriptFile == null) ? 0 : buildScriptFile.hashCode());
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
        GradleManifest other = (GradleManifest) obj;
        if (buildScriptFile == null) {
            if (other.buildScriptFile != null)
                return false;
        } else if (!buildScriptFile.equals(other.buildScriptFile))
            return false;
        return true;
    }

}
