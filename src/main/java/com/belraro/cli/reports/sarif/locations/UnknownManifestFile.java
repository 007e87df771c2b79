/*
 * Represents a manifest file that no parser reads, so a location can still be tied to the file
 * even though no dependency position is known inside it. It keeps only the file, which also
 * defines its equality.
 */
package com.belraro.cli.reports.sarif.locations;

import com.belraro.metadata.base.TextPointer;
import com.belraro.metadata.base.TextRange;
import com.belraro.metadata.manifests.DependencyLocation;
import com.belraro.metadata.manifests.ManifestFile;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A manifest file of a kind no parser reads. It lists no dependencies, so nothing is ever found in
 * it, and any text range asked of it is the start of its first line.
 */
public class UnknownManifestFile implements ManifestFile {

    /**
     * The only state. It may be null, since hashCode, equals and toString all handle null.
     */
    private final File file;

    public UnknownManifestFile(File file) {
        this.file = file;
    }

    @Override
    public List<DependencyLocation> getDependencies() {
        // The shared immutable empty list is returned, so callers cannot add entries to it.
        return Collections.emptyList();
    }

    @Override
    public File getFile() {
        return file;
    }

    /**
     * Always valid, as there is nothing to parse.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * The dependency, null when none was found, is ignored: line 1, offset 0 to offset 0.
     */
    @Override
    public TextRange getTextRange(DependencyLocation dependency) {
        // Two new pointers are built on each call, so callers never share a range instance.
        return new TextRange(new TextPointer(1, 0), new TextPointer(1, 0));
    }

    /**
     * Hash and equality use only the file.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(file);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals
        // an UnknownManifestFile, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        UnknownManifestFile other = (UnknownManifestFile) obj;
        return Objects.equals(file, other.file);
    }

    @Override
    public String toString() {
        return "UnknownManifestFile [file=" + file + "]";
    }
}
