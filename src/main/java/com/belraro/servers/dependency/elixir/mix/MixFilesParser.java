/*
 * Combines the mix project file and lock file of one folder into a single dependency graph. The
 * project parser supplies the app and the names of its direct dependencies, and the lock parser
 * supplies resolved entries keyed by name. Each direct dependency is then replaced by its lock
 * entry. supports reports whether both files exist.
 */
package com.belraro.servers.dependency.elixir.mix;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.servers.dependency.CircularDependencyKiller;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixFilesParser {

    private static final Logger log = LoggerFactory.getLogger(MixFilesParser.class);

    private final MixConfig config;
    private final MixLockParser lckParser;
    private final MixExsParser exsParser;

    public MixFilesParser(MixConfig config) {
        this.config = config;
        this.lckParser = new MixLockParser();
        this.exsParser = new MixExsParser();
    }

    /**
     * Reads config keys from the JVM system properties, falling back to the defaults declared on
     * MixConfig.
     */
    public static MixFilesParser forTest() {
        MixConfig config = ConfigFactory.create(MixConfig.class, System.getProperties());
        return new MixFilesParser(config);
    }

    /**
     * Turns any exception from parsing, including I/O errors and malformed lines, into a logged
     * warning and a null result.
     */
    public BareDependency process(File folder) throws IOException {
        try {
            return doProcess(folder);
        } catch (Exception any) {
            log.warn("Unexpected", any);
            return null;
        }
    }

    public BareDependency doProcess(File folder) throws IOException {
        File depsFile = new File(folder, this.config.mixDepsFileName());
        BareDependency app = this.exsParser.process(folder, this.config);

        if (app == null) {
            log.warn("Unable to parse deps file {}", depsFile);
            return null;
        }

        Map<String, BareDependency> depesByName = this.lckParser.process(folder, this.config);
        Set<BareDependency> newDependencies = new HashSet<>();
        // A project dependency phoenix found in the lock becomes the lock node, with its resolved
        // version and children. A name missing from the lock keeps the project node and its "--"
        // version. The new set replaces the app's previous children.
        for (BareDependency appDepe : app.dependencies()) {
            BareDependency bare = depesByName.get(appDepe.name());
            if (bare == null) {
                log.warn("Unable to resolve app dependency {}", appDepe.name());
                bare = appDepe;
            }
            newDependencies.add(bare);
        }

        app.updateDependencies(newDependencies);
        CircularDependencyKiller.apply(app);
        return app;
    }

    public boolean supports(File folder) {
        return supports(folder, this.config);
    }

    public static boolean supports(File folder, MixConfig cfg) {
        boolean lockFileExists = new File(folder, cfg.mixLockFileName()).exists();
        boolean depsFileExists = new File(folder, cfg.mixDepsFileName()).exists();
        boolean supported = depsFileExists && lockFileExists;
        log.debug("depsfile={}, locksfile={}, supported={}",
                depsFileExists,
                lockFileExists,
                supported);
        return supported;
    }

}
