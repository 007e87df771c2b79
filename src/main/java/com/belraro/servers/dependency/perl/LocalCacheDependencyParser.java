/*
 * Collects Perl dependencies from the archive files kept under local/cache/authors/id/ below a
 * given folder. parse first checks that this cache directory exists and is a directory, returning
 * an empty set otherwise. findCachedPackages then lists the non-directory files that FileFinder
 * reports, removeExtension strips archive suffixes from each file name, and CpanParser turns the
 * remaining dashed name into a BareDependency. Names it cannot parse (null) are dropped, and the
 * rest are gathered into a set.
 */
package com.belraro.servers.dependency.perl;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.io.FileFinder;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalCacheDependencyParser {
    
    /**
     * removeExtension deletes every occurrence of each entry anywhere in the name, in list order,
     * not just at the end. For example, "Foo-Bar-1.02.tar.gz" loses ".tar" to give
     * "Foo-Bar-1.02.gz", then ".gz" to give "Foo-Bar-1.02".
     */
    private static final List<String> PACKAGE_ARCHIVE_EXTENSIONS = Arrays.asList(".tar", ".tgz", ".tbz2", ".tbz", ".bz2", "bzip2",
        "bzip", ".bz", ".gzip", ".gz", ".tar");

    private static final Logger log = LoggerFactory.getLogger(LocalCacheDependencyParser.class);

    private static final String BASE_CACHE_PATH = "local/cache/authors/id/";

    /**
     * Fixed at construction, so repeated parse calls rescan the same directory.
     */
    private File cacheDir;

    public LocalCacheDependencyParser(final File rootFolder) {
        this.cacheDir = new File(rootFolder, BASE_CACHE_PATH);
    }

    public Set<BareDependency> parse() {
        log.debug("Attempting to parse dependencies from local cache dir @ {}...", cacheDir);

        if (!cacheDir.exists()) {
            log.debug("Operation aborted cache dir does not exist");
            return Collections.emptySet();
        }
        if (!cacheDir.isDirectory()) {
            log.debug("Operation aborted cache dir {} is not a directory", cacheDir);
            return Collections.emptySet();
        }

        final List<File> cachedPackages = findCachedPackages();
        log.debug("Cached packages found {}", cachedPackages);

        final Set<BareDependency> results = new HashSet<>();
        for (final File pakage : cachedPackages) {
            final BareDependency dep = doParseDependency(pakage);
            // A file whose stripped name CpanParser cannot turn into a dependency yields null and
            // is skipped rather than failing the whole scan.
            if (dep != null) {
                results.add(dep);
                log.debug("Loaded {}", dep);
            }
        }

        log.debug("Operation completed, dependencies parsed: {}", results.size());

        return results;
    }

    private BareDependency doParseDependency(final File pakage) {
        final String dashedName = removeExtension(pakage.getName());
        log.debug("Parsing dependency from name {}", dashedName);

        final BareDependency dep = CpanParser.parseDependencyFromDeclaredName(dashedName);
        log.debug("Obtained {}", dep);

        return dep;
    }

    private String removeExtension(String filename) {
        for (final String extension : PACKAGE_ARCHIVE_EXTENSIONS) {
            // Only the exact lower-case and fully upper-case forms are removed, so a mixed-case
            // suffix such as ".Tar" stays in the name.
            filename = filename.replace(extension, "");
            filename = filename.replace(extension.toUpperCase(), "");
        }
        return filename;
    }

    private List<File> findCachedPackages() {
        // The filter rejects directories, so only plain files reach the name parser.
        final List<File> foundFiles = new FileFinder(f -> {
            if (f.isDirectory()) {
                return false;
            }
            return true;
        }).scan(cacheDir);

        return foundFiles;
    }
}
