/*
 * Carries the outcome of locating a dependency in a manifest as a SARIF location, plus flags for
 * whether it was found, is precise and is a placeholder. Instances come only from the static
 * factories, which fix the flag combinations. Except for failure, these factories also compute a
 * project-relative file path and a 1-based column range from the manifest.
 */
package com.belraro.cli.reports.sarif.locations;

import com.belraro.cli.reports.sarif.SarifReport;
import com.belraro.common.concepts.Result;
import com.belraro.metadata.base.TextPointer;
import com.belraro.metadata.base.TextRange;
import com.belraro.metadata.manifests.DependencyLocation;
import com.belraro.metadata.manifests.ManifestFile;

import java.io.File;
import java.nio.file.Path;

public class LocationResult implements Result {

    private boolean precise;

    private boolean success;

    private boolean placeholder;

    private SarifReport.Location location;

    LocationResult(boolean success, boolean precise, boolean placeholder, SarifReport.Location location) {
        this.precise = precise;
        this.success = success;
        this.placeholder = placeholder;
        this.location = location;
    }

    @Override
    public boolean success() {
        return this.success;
    }

    @Override
    public String errorText() {
        return "";
    }

    @Override
    public boolean partial() {
        // Both clauses reduce to "not successful and a placeholder". So the two placeholder
        // factories give true, while asPreciseLocation and asFailure give false.
        return (!success() && isPlaceholder() && isPrecise()) || (!success() && isPlaceholder() && !isPrecise());
    }

    public boolean isPrecise() {
        return precise;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    @Override
    public int partialEntriesNum() {
        return 0;
    }

    public SarifReport.Location getLocation() {
        return this.location;
    }

    public static LocationResult asFailure() {
        // The failure location has neither a file nor a range.
        SarifReport.Location aLocation = new SarifReport.Location(null, null);
        return new LocationResult(false, false, false, aLocation);
    }

    public static LocationResult asPreciseLocation(File projectFolder, ManifestFile manifest, DependencyLocation depe) {
        SarifReport.Location aLocation = createLocation(projectFolder, manifest, depe);
        return new LocationResult(true, true, false, aLocation);
    }

    public static LocationResult asPrecisePlaceholder(File projectFolder, ManifestFile manifest, DependencyLocation depe) {
        SarifReport.Location aLocation = createLocation(projectFolder, manifest, depe);
        // A placeholder keeps its computed location but reports success as false.
        return new LocationResult(false, true, true, aLocation);
    }

    public static LocationResult asUnprecisePlaceholder(File projectFolder,ManifestFile manifest, DependencyLocation depe) {
        SarifReport.Location aLocation = createLocation(projectFolder, manifest, depe);
        return new LocationResult(false, false, true, aLocation);
    }

    private static SarifReport.Location createLocation(File projectFolder, ManifestFile manifest, DependencyLocation depe) {
        // relativize gives the manifest path relative to the project folder, e.g. /p and
        // /p/sub/pom.xml give sub/pom.xml. It throws IllegalArgumentException if one path is
        // absolute and the other is not.
        Path relPath = projectFolder.toPath().relativize(manifest.getFile().toPath());
        return new SarifReport.Location(relPath.toFile(), toOneBaseColumns(manifest.getTextRange(depe)));
    }

    private static TextRange toOneBaseColumns(TextRange textRange) {
        // Only the line offsets are shifted, so a range starting at offset 0 is reported at column
        // 1, as SARIF's 1-based columns require; line numbers pass through unchanged.
        return new TextRange(new TextPointer(textRange.getStart().getLine(), textRange.getStart().getLineOffset() + 1), new TextPointer(textRange.getEnd().getLine(), textRange.getEnd().getLineOffset() + 1));
    }
}
