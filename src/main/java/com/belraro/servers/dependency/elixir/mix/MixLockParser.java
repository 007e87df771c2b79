/*
 * Reads every line of the configured lock file into a map from package name to its parsed entry.
 * It then aligns the versions of the children recorded inside each entry with the entries
 * themselves. Finally it passes the lock file's relative path to
 * DependencyGenerator.updateAllLocations for all entries.
 */
package com.belraro.servers.dependency.elixir.mix;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.servers.dependency.DependencyGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixLockParser {

    private static final Logger log = LoggerFactory.getLogger(MixLockParser.class);

    private final MixLockLineParser parser;

    public MixLockParser() {
        this.parser = new MixLockLineParser();
    }

    public Map<String, BareDependency> process(File folder, MixConfig config) throws IOException {
        Map<String, BareDependency> depsByName = new HashMap<>();
        File lockFile = new File(folder, config.mixLockFileName());
        String lockfilePath = DependencyGenerator.asRelativeForFile(folder, lockFile);
        try (BufferedReader reader = new BufferedReader(new FileReader(lockFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                BareDependency res = this.parser.parseLine(line);
                if (res != null) {
                    // A name appearing on more than one line keeps the entry from the last one.
                    depsByName.put(res.name(), res);
                }
            }
        }
        adjustVersions(depsByName);
        DependencyGenerator.updateAllLocations(depsByName.values(), Collections.singleton(lockfilePath));
        return depsByName;
    }

    /**
     * Child nodes are separate objects from the map entries. A child whose name has its own entry
     * is updated from that entry; otherwise interalAdjustVersion reduces its constraint text.
     */
    public void adjustVersions(Map<String, BareDependency> depsByName) {
        for (BareDependency dep : depsByName.values()) {
            for (BareDependency bare : dep.dependencies()) {
                BareDependency ref = depsByName.get(bare.name());
                if (ref == null) {
                    log.warn("Dependency {} is not referenced!", bare.name());
                    interalAdjustVersion(bare);
                } else {
                    bare.updateVersion(ref);
                }
            }
        }

    }

    /**
     * Takes the last whitespace-separated token that starts with a digit: "~> 1.0" becomes 1.0 and
     * ">= 0.5 and < 2.0" becomes 2.0. With no such token the version stays as it was, and any
     * exception, such as a null version, is only logged.
     */
    private void interalAdjustVersion(BareDependency bare) {
        try {
            String version = null;
            String[] parts = bare.version().split("\\s+");
            for (int i = parts.length - 1; i >= 0; i--) {
                String part = parts[i];
                if (Character.isDigit(part.charAt(0))) {
                    version = part;
                    break;
                }
            }

            if (version != null) {
                log.debug("Version adjusted for bare {} to {}", bare, version);
                bare.updateVersion(version);
            }
        } catch (Exception ex) {
            log.warn("Unexpected", ex);
        }

    }
}
