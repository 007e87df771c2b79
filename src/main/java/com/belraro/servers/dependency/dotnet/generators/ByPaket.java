/*
 * Generates .NET dependencies from Paket files by handing the folder to PaketParser, which returns
 * a single root. Both methods are gated on PaketConfig enabling Paket. supports() also requires
 * both the configured dependencies file and the configured lock file to be present in the folder.
 * generateDependencies checks exclusions, then the enabled flag, then parses. It turns any
 * exception into a logged failure outcome rather than letting it propagate.
 */
package com.belraro.servers.dependency.dotnet.generators;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.servers.dependency.ManifestsInfo;
import com.belraro.servers.dependency.Reporter;
import com.belraro.servers.dependency.dotnet.paket.PaketConfig;
import com.belraro.servers.dependency.dotnet.paket.PaketParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.PathMatcher;
import java.util.Collections;
import java.util.Set;

public class ByPaket extends AbstractBasicGenerator {

    /**
     * Failure outcome with no generator, the text "excluded" and no roots. It is returned
     * unchanged for every excluded folder.
     */
    static final Outcome EXCLUDED = new Outcome(null, BareResult.asFailure("excluded"), Collections.emptySet());
    private final PaketConfig config;
    private final Reporter reporter;

    public ByPaket(Set<ManifestsInfo> manifestsInfo, PaketConfig config, Reporter reporter) {
        super(manifestsInfo);
        this.config = config;
        this.reporter = reporter;
    }

    @Override
    public Outcome generateDependencies(File folder, PathMatcher exclusions, Scope scope) throws IOException {
        // Exclusions are checked before the enabled flag, so an excluded folder reports EXCLUDED
        // even when Paket is disabled.
        if (exclusions.matches(folder.toPath())) {
            log().debug("Folder {} excluded", folder);
            return EXCLUDED;
        }

        if (!config.paketEnabled()) {
            return outcomeAsDisabled();
        }
        // Progress is reported only once the folder has passed the exclusion and enabled checks.
        reporter.onProgress("Generating .NET dependencies using Paket files");

        // Every exception from building or running the parser is caught here, logged as a warning,
        // and then falls through to the failure outcome below.
        try {
            PaketParser parser = new PaketParser(config, folder);
            BareDependency root = parser.compute();
            return Outcome.success(this, CollectionFunctions.asSet(new BareDependency[] {root}));
        } catch (Exception ex) {
            log().warn("Unexpected", ex);
        }
        return Outcome.failure(this, "Paket generator failed");
    }

    @Override
    public boolean supports(File folder) {
        // This is logged at info level on every call while Paket is disabled.
        if (!config.paketEnabled()) {
            log().info("Paket scanner is disabled");
            return false;
        }
        boolean hasDepsFile = depsFile(folder).exists();
        boolean hasLockFile = lockFile(folder).exists();
        log().debug("folder={}, deps={}, lock={}", folder, hasDepsFile, hasLockFile);
        // Both files must exist, so a dependencies file without its lock file is not supported.
        return hasDepsFile && hasLockFile;
    }

    private File lockFile(File folder) {
        return new File(folder, config.paketLockFileName());
    }

    private File depsFile(File folder) {
        return new File(folder, config.paketDepsFileName());
    }

}
