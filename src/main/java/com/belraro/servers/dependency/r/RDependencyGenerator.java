/*
 * Generates the dependency tree of an R project folder by delegating to RenvParser, then reports
 * progress and returns the Result. run rejects an empty folder and consults the parser only when
 * the folder holds a lockfile or a DESCRIPTION file. It stores the parsed dependencies in a field
 * that getDependencies returns, so that getter reflects the most recent run and gives an empty set
 * before run has parsed anything.
 */
package com.belraro.servers.dependency.r;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.Reporter;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RDependencyGenerator extends AbstractDependencyGenerator {

    private static final Logger log = LoggerFactory.getLogger(RDependencyGenerator.class);

    private final Reporter reporter;

    private final RConfig config;

    private final RenvParser renvParser;

    private final RenvRunner runner;

    private Collection<BareDependency> dependencies;

    public RDependencyGenerator(RConfig config, RenvRunner runner, Reporter reporter) {
        this.config = config;
        this.runner = runner;
        this.reporter = reporter;
        this.renvParser = new RenvParser(this.config, this.runner);
        // Starts empty so getDependencies never returns null, even before run is called.
        this.dependencies = Collections.emptySet();
    }

    @Override
    public Result run(File folder) throws IOException {
        if (isEmpty(folder)) {
            return BareResult.asFailure(DependencyGenerator.asRelative(folder, folder) + " is empty");
        }

        // Stays a failure with text n/a when the parser does not support the folder, and that is
        // what run then returns.
        Result result = BareResult.asFailure("n/a");
        if (renvParser.supports(folder)) {
            log.info("Folder {} supports renv, proceeding to parse dependencies from it",
                    DependencyGenerator.asRelative(folder, folder));
            reporter.onProgress("Generating dependencies through renv...");
            RenvParser.RenvResult renvResult = renvParser.generateDependencies(folder);
            result = renvResult.result;
            // Replaces the dependencies from any earlier run, including with the empty set that an
            // error result carries.
            dependencies = renvResult.dependencies;
        }

        // partial is tested before success, so a partial result always gets the partial message
        // whatever success reports for it.
        if (result.partial()) {
            reporter.onProgress(
                    "R dependencies were partially generated in folder " + DependencyGenerator.asRelative(folder, folder));
        } else if (result.success()) {
            reporter.onProgress(
                    "R dependencies were successfully generated in folder " + DependencyGenerator.asRelative(folder, folder));
        } else {
            reporter.onProgress("Failed to generate dependencies in folder " + DependencyGenerator.asRelative(folder, folder)
                    + "\nReason: " + result.errorText());
        }

        return result;
    }

    private boolean isEmpty(File folder) {
        return folder.listFiles().length == 0;
    }

    @Override
    public Collection<BareDependency> getDependencies() {
        return dependencies;
    }

    @Override
    public BuildTool tool(File folder) {
        return runner;
    }

    @Override
    public boolean canProcess(File folder) {
        // Uses the same test as run: the folder needs either the configured lockfile or the
        // DESCRIPTION file.
        if (renvParser.supports(folder)) {
            return true;
        }
        return false;
    }

    @Override
    public Language language() {
        return Language.r;
    }
    
    /**
     * Static check for callers without an instance; it applies the same lockfile-or-DESCRIPTION
     * test as canProcess.
     */
    public static boolean supports(File clientFolder, RConfig config) {
        return RenvParser.supports(clientFolder, config);
    }
}
