/*
 * Plugs Ant into the generic dependency-generation flow as a Spring prototype bean. canProcess
 * checks for either configured build file, run delegates to AntRunner and reports the outcome, and
 * getDependencies reads the root-scope nodes from that same runner. The runner keeps the generator
 * that succeeded, so getDependencies has content only after a successful or partial run.
 */
package com.belraro.servers.dependency.java.ant;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.Reporter;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@NotThreadSafe
@Scope("prototype")
public class AntDependencyGenerator extends AbstractDependencyGenerator {

    private static final Logger log = LoggerFactory.getLogger(AntDependencyGenerator.class);

    private final Reporter reporter;
    private final AntRunner ant;
    private final AntConfig config;

    public AntDependencyGenerator(AntRunner antRunner, AntConfig config, Reporter reporter) {
        this.ant = antRunner;
        this.config = config;
        this.reporter = reporter;
    }

    // PUBLIC methods

    @Override
    public Result run(File folder) throws IOException {
        log.info("Generating dependencies using Ant on folder {}...", folder);
        // The reporter is passed through so that generators can post their own progress steps
        // before the final message below.
        Result result = ant.generateDependencies(folder, this.reporter);
        if (result.success())
            this.reporter.onProgress("Ant dependencies generated");
        else
            this.reporter.onProgress("Ant dependencies generation failed!");
        return result;
    }

    @Override
    public Collection<BareDependency> getDependencies() {
        return ant.dependencies(BareDependency.Scope.root);
    }

    @Override
    public BuildTool tool(File folder) {
        return ant;
    }

    @Override
    public boolean canProcess(File folder) {
        return supports(folder, this.config);
    }

    public static boolean supports(File folder, AntConfig config) {
        // Static so the check can run without an instance; it is true when either configured file
        // exists in the folder.
        return new File(folder, config.antBuildFile()).exists() || new File(folder, config.antIvyBuildFile()).exists();
    }

    @Override
    public Language language() {
        return Language.java;
    }
}
