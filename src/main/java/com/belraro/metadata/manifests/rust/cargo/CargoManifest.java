/*
 * Wraps one Cargo manifest or lock file. The constructor parses it once with
 * CargoTomlManifestsParser, and later calls read the stored result. A failed parse does not throw:
 * it leaves an empty dependency list and isValid false. getDependencies rewrites exact-pin
 * versions on each call. equals and hashCode depend on the file alone.
 */
package com.belraro.metadata.manifests.rust.cargo;

import com.belraro.metadata.manifests.DependencyLocation;
import com.belraro.metadata.manifests.ManifestFile;
import com.belraro.metadata.manifests.rust.RustDependency;
import com.belraro.metadata.manifests.rust.cargo.parsers.CargoTomlManifestsParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CargoManifest implements ManifestFile {
    private static final Logger LOGGER = LoggerFactory.getLogger(CargoManifest.class);
    private File cargoManifest;
    private List<RustDependency> dependencies;
    /**
     * Set to true only after parse returns without throwing.
     */
    private boolean valid = false;

    public CargoManifest(File cargoFile) {
        this.cargoManifest = cargoFile;
        this.dependencies = new ArrayList<>();
        // Any exception is caught here, including TOML errors raised as ManifestParseException, so
        // dependencies keeps the empty list assigned just above.
        try {
            var parser = new CargoTomlManifestsParser(ManifestFile.createFileSource(cargoFile));
            this.dependencies = parser.parse();
            this.valid = true;
        } catch (Exception e) {
            LOGGER.debug("Unable to create CargoManigest, failed to parse " + cargoFile, e);
        }
    }

    @Override
    public List<DependencyLocation> getDependencies() {
        // Builds a fresh list on each call; stored entries are never modified, because the
        // correction produces new objects.
        return this.dependencies.stream().map(this::correctCargoDependencyMetadata).collect(Collectors.toList());
    }

    @Override
    public File getFile() {
        return this.cargoManifest;
    }

    @Override
    public boolean isValid() {
        return this.valid;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.cargoManifest == null) ? 0 : this.cargoManifest.hashCode());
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
        CargoManifest other = (CargoManifest) obj;
        if (this.cargoManifest == null) {
            if (other.cargoManifest != null)
                return false;
        } else if (!this.cargoManifest.equals(other.cargoManifest))
            return false;
        return true;
    }

    /**
     * Correct the dependency metadata if the declared version was something like
     * `=1.2.3` it corrects it to be just `1.2.3`
     */
    private RustDependency correctCargoDependencyMetadata(RustDependency dep) {
        // A comma marks a compound requirement such as `=1.2, <2`, which is left untouched. The
        // anchored regex removes only a leading '=', never one later in the string. A null version
        // passes through unchanged.
        if (dep.getVersion() != null && dep.getVersion().startsWith("=") && !dep.getVersion().contains(",")) {
            return dep.withVersion(dep.getVersion().replaceAll("^=", ""));
        }
        return dep;
    }

}
