/*
 * Finds Yocto license manifests under a root folder, skipping those whose parent folder the
 * FolderMatcher does not include. The file name to look for is license.manifest unless the
 * yocto.license.manifest.name system property overrides it. collectManifests gathers all matches,
 * while supports only needs at least one.
 */
package com.belraro.servers.dependency.yocto;

import com.belraro.common.io.FileFinder;
import com.belraro.servers.dependency.FolderMatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class used to recursively scan a folder for Yocto manifest files.
 */
public class YoctoManifestFinder {

    private static final Logger log = LoggerFactory.getLogger(YoctoManifestFinder.class);
    /**
     * Read once when the class loads, so a later change to the property has no effect.
     */
    private static final String YOCTO_LICENSE_MANIFEST_NAME = System.getProperty("yocto.license.manifest.name",
            "license.manifest");

    private final File root;
    private final FolderMatcher folderMatcher;

    public YoctoManifestFinder(final File folder, final FolderMatcher folderMatcher) {
        this.root = folder;
        this.folderMatcher = folderMatcher;
    }

    public boolean supports() throws IOException {
        return collectManifests(false).size() != 0;
    }

    public List<File> collectManifests() {
        return collectManifests(true);
    }

    protected List<File> collectManifests(final boolean all) {
        final FileFinder finder = new FileFinder(file -> file.getName().equals(YOCTO_LICENSE_MANIFEST_NAME));
        final List<File> manifests = new ArrayList<>();
        // The callback returns true for excluded folders and the value of all after a match;
        // supports passes false and only checks that the list is not empty.
        finder.scan(root, f -> {
            final File folder = f.getParentFile();
            // The parent folder of the manifest is tested, not the manifest file itself.
            if (!folderMatcher.isIncluded(folder)) {
                log.debug("Skipping folder {} as excluded", folder);
                return true;
            }
            manifests.add(f);
            log.debug("Found manifest {}", f);
            return all;
        });
        log.debug("Found notebooks (all:{}): {}", all, manifests);
        return manifests;
    }

}
