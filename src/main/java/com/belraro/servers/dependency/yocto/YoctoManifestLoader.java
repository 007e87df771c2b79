package com.belraro.servers.dependency.yocto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class used to process Yocto Manifest files.
 * <p>
 * This will scan a file for the expected format of Yocto manifests,
 * a specific list of fields repeated as many time as we have dependencies.
 */
public class YoctoManifestLoader {

    private static final Logger log = LoggerFactory.getLogger(YoctoManifestLoader.class);
    private final File manifest;

    public YoctoManifestLoader(final File manifest) {
        this.manifest = manifest;
    }

    /**
     * Fields accumulate until an empty line, which closes a record only if a PACKAGE NAME was
     * seen. Leading or repeated blank lines therefore create nothing. A key repeated within one
     * record overwrites the earlier value. Prefixes must start the line and match case exactly.
     * "RECIPE LICENSE:" does not match "LICENSE: ", so only the package license is kept.
     * Continuation lines of a wrapped LICENSE match no prefix and are not added.
     */
    public List<YoctoManifestEntry> parse() throws IOException {
        final List<YoctoManifestEntry> entries = new ArrayList<>();

        // Example Entry:
        //      PACKAGE NAME: mosquitto
        //      PACKAGE VERSION: 1.5.5
        //      RECIPE NAME: mosquitto
        //      LICENSE: CC-BY-2.0 & CLOSED & EDL-1.0 & EPL-1.0 & BSD-3-Clause
        //              & Apache 2.0 & EPL v1 & EPL v2 & EDL v1 &
        //              Eclipse Distribution License v1.0 & MIT
        //      RECIPE LICENSE: EPL-2.0 & EDL-1.0 & EPL-1.0 & BSD-3-Clause & EPL v2 & EDL v1

        try (final BufferedReader reader = new BufferedReader(new FileReader(manifest))) {
            String packageName = null;
            String packageVersion = null;
            String recipeName = null;
            String license = null;

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("PACKAGE NAME: ")) {
                    packageName = line.substring("PACKAGE NAME: ".length()).trim();
                } else if (line.startsWith("PACKAGE VERSION: ")) {
                    packageVersion = line.substring("PACKAGE VERSION: ".length()).trim();
                } else if (line.startsWith("RECIPE NAME: ")) {
                    recipeName = line.substring("RECIPE NAME: ".length()).trim();
                } else if (line.startsWith("LICENSE: ")) {
                    license = line.substring("LICENSE: ".length()).trim();
                } else if (line.isEmpty() && packageName != null) {
                    addEntry(entries, packageName, packageVersion, recipeName, license);
                    packageName = null;
                    packageVersion = null;
                    recipeName = null;
                    license = null;
                }
            }

            // Flushes the last record when the file does not end with a blank line.
            if (packageName != null) {
                addEntry(entries, packageName, packageVersion, recipeName, license);
            }
        }

        return entries;
    }

    /**
     * Version, recipe name and license may each be null when their line was absent from the
     * record.
     */
    protected void addEntry(final List<YoctoManifestEntry> entries,
            final String packageName,
            final String packageVersion,
            final String recipeName,
            final String license) {

        final YoctoManifestEntry entry = new YoctoManifestEntry(packageName, packageVersion, recipeName, license);
        log.debug("Added entry {}", entry);
        entries.add(entry);
    }

}
