/*
 * Decides how an R project folder's dependencies are gathered and wraps the outcome in an
 * RenvResult. generateDependencies reads DESCRIPTION first. With no lockfile it asks the
 * RenvRunner to create one, falling back to a partial result built from DESCRIPTION when that
 * fails. With a lockfile it parses it, drops the top-level renv package unless DESCRIPTION imports
 * it, and places everything under one project root from RDescriptionFile.createRoot. Any exception
 * in that step downgrades to partial, or to an error when DESCRIPTION gave nothing.
 */
package com.belraro.servers.dependency.r;

import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.functions.CollectionFunctions;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenvParser {

    private static final Logger log = LoggerFactory.getLogger(RenvParser.class);

    private final RConfig config;

    private final RenvRunner runner;

    /**
     * Pairs a Result with a dependency set: error always pairs a failure with an empty set,
     * success pairs it with the given set, and partial pairs it with the DESCRIPTION root and
     * counts its imports.
     */
    public static class RenvResult {
        public final Result result;
        public final Set<BareDependency> dependencies;

        public RenvResult(Result result, Set<BareDependency> dependencies) {
            super();
            this.result = result;
            this.dependencies = dependencies;
        }

        static RenvResult success(Set<BareDependency> dependencies) {
            return new RenvResult(BareResult.asSuccess(), dependencies);
        }

        static RenvResult error(String reason) {
            return new RenvResult(BareResult.asFailure(reason), Collections.emptySet());
        }

        /**
         * Precondition: description must be non-empty, because toBare returns null for an empty
         * one.
         */
        static RenvResult partial(String reason, RDescriptionFile description) {
            Set<BareDependency> dependencies = CollectionFunctions.asSet(description.toBare());
            log.debug("Dependencies found: {}", dependencies);
            return new RenvResult(BareResult.asPartial(reason, description.importsCount()), dependencies);

        }
    }

    public RenvParser(RConfig config, RenvRunner runner) {
        this.config = config;
        this.runner = runner;

    }

    public RenvResult generateDependencies(File folder) {
        RDescriptionFileParser descParser = new RDescriptionFileParser(config);
        RenvLockParser lockParser = new RenvLockParser(config);
        // Parsed before the lockfile check because both fallbacks and the final root depend on it;
        // a missing file gives an empty description rather than null.
        RDescriptionFile prjDescription = descParser.parse(folder);
        if (!lockParser.supports(folder)) {
            // With neither a lockfile nor usable DESCRIPTION data there is nothing to generate
            // from or fall back on, so the result is a plain error.
            if (prjDescription.isEmpty()) {
                log.debug("Lockfile not present and DESCRIPTION is invalid, no dependencies to generate here.");
                return RenvResult.error("No dependencies detected");
            }
            
            try {
               
                log.debug("Renv lockfile not found, attempting to generate it");
                // On success, control falls through to the lockfile parse below, which reads the
                // newly written file.
                Result result = runner.generateLock(folder);
                if (!result.success()) {
                    log.debug("Renv lockfile generation failed");
                    return RenvResult.partial(
                            result.errorText() + "\n Dependencies gathered from DESCRIPTION file will be returned",
                            prjDescription);
                } else {
                    log.debug("Lockfile successfully generated");
                }
            } catch (IOException e) {
                log.debug("Renv lockfile generation failed unexpectedly", e);
                // Builds the same kind of outcome as RenvResult.partial, but with its own message.
                Result result = BareResult.asPartial("Lockfile generation failed, will return dependencies gathered from DESCRIPTION file.",prjDescription.importsCount());
                log.debug("Dependencies found in DESCRIPTION file will be returned");
                Set<BareDependency> dependencies = CollectionFunctions.asSet(prjDescription.toBare());
                log.debug("Dependencies found: {}", dependencies);
                return new RenvResult(result, dependencies);
            }

        }

        Set<BareDependency> dependencies = new HashSet<>();
        try {
            dependencies = lockParser.parse(folder);
            if (prjDescription.isEmpty()) {
                // no usable DESCRIPTION data: fall back to a generic project root
                prjDescription = new RDescriptionFile(new File(folder, config.rDescriptionFile()), "Project", "--");
            }
            // Must run before createRoot so renv is removed from the top level only; a renv nested
            // under another package stays in place.
            dependencies = removeRenvPackageFromDeps(prjDescription, dependencies);

            // On success the set holds exactly one element, the project root.
            return RenvResult.success(CollectionFunctions.asSet(prjDescription.createRoot(dependencies)));
        } catch (Exception any) {
            log.debug("Unexpected exception encountered while parsing lockfile renv.lock in " + folder, any);
            if (!prjDescription.isEmpty()) {
                return RenvResult.partial(
                        "Unable to parse lockfile, will return dependencies gathered from DESCRIPTION file.",
                        prjDescription);
            } else {
                return RenvResult.error("No dependencies detected");
            }
        }

    }

    /**
     * Example: a top-level set {renv, dplyr} with DESCRIPTION importing only dplyr returns
     * {dplyr}; if DESCRIPTION imports renv, the input set is returned unchanged.
     */
    private Set<BareDependency> removeRenvPackageFromDeps(RDescriptionFile prjDescription, Set<BareDependency> dependencies) {
        // lets make sure we do not report 'renv' package when not actually imported
        // even if needed to set up renv itself once run.
        
        if (prjDescription.getImports().containsKey("renv")) {
            return dependencies;
        }
        
        Set<BareDependency> newDeps = new HashSet<>();
        for (BareDependency dep : dependencies) {
            if ("renv".equals(dep.name()) == false) {
                newDeps.add(dep);
            }
        }
        return newDeps;
    
    }

    public boolean supports(File folder) {
        return renvLockFile(folder, config).exists() || descriptionFile(folder, config).exists();
    }
    
    /**
     * Static twin of the instance supports for callers without a RenvParser, such as
     * RDependencyGenerator.supports.
     */
    public static boolean supports(File folder, RConfig config) {
        return renvLockFile(folder, config).exists() || descriptionFile(folder, config).exists();
    }

    private static File descriptionFile(File folder, RConfig config) {
        return new File(folder, config.rDescriptionFile());
    }

    private static File renvLockFile(File folder, RConfig config) {
        return new File(folder, config.renvLockFile());
    }
}
