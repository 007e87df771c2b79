/*
 * Wraps MixFilesParser as a dependency generator. canProcess needs both the mix project and lock
 * files in the folder, and run parses them into one root that getDependencies later returns as a
 * one-element set. The build tool and language it reports are fixed erlang values.
 */
package com.belraro.servers.dependency.elixir.mix;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.Reporter;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixDependencyGenerator extends AbstractDependencyGenerator {

    private static final Logger log = LoggerFactory.getLogger(MixDependencyGenerator.class);

    private static final BuildTool MIXTOOL = BuildTool.create("BelraroMixParser", "1.0", Language.erlang);

    private final Reporter reporter;

    private final MixFilesParser parser;
    /**
     * Empty until a run succeeds; a failed run leaves whatever an earlier run stored.
     */
    private Set<BareDependency> dependencies = Collections.emptySet();

    public MixDependencyGenerator(MixConfig config, Reporter reporter) {
        this.parser = new MixFilesParser(config);
        this.reporter = reporter;
    }

    @Override
    public Result run(File folder) throws IOException {
        this.reporter.onProgress("Generating dependencies using mix manifest files");
        BareDependency root = this.parser.process(folder);
        log.debug("Parser resut: {}", root);

        // The parser returns null both when the project file yields no app and when any exception
        // occurs, so every parse failure takes the failure path.
        if (root != null) {
            this.dependencies = CollectionFunctions.asSet(new BareDependency[]{root});
            return BareResult.asSuccess();
        }
        return BareResult.asFailure("Unable to parse mix manifest files");
    }

    @Override
    public Collection<BareDependency> getDependencies() {
        return this.dependencies;
    }

    @Override
    public BuildTool tool(File folder) {
        return MIXTOOL;
    }

    @Override
    public boolean canProcess(File folder) {
        return this.parser.supports(folder);
    }

    @Override
    public Language language() {
        return Language.erlang;
    }

    /**
     * Static form of canProcess that needs only a config, not a generator instance.
     */
    public static boolean supports(File folder, MixConfig config) {
        return MixFilesParser.supports(folder, config);
    }

}
