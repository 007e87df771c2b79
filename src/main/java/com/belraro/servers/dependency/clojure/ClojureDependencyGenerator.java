/*
 * Chooses the Clojure tool for a folder, lets it write pom.xml, and hands that pom to
 * MavenDependencyGenerator. Patcher backs up any pom.xml already in the folder before generation
 * and restores it afterwards, and the generated pom is deleted. The Maven scan is returned, and
 * its dependencies are kept for getDependencies with their location switched to the Clojure
 * manifest.
 */
package com.belraro.servers.dependency.clojure;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.ScanResult;
import com.belraro.servers.dependency.java.maven.MavenDependencyGenerator;
import com.belraro.servers.dependency.patcher.Patcher;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supports clojure projects built with leiningen or deps.edn. Analysis is built in 2 stages.
 *
 * 1) build pom file from manifest, parse pom results with maven
 * 2) check original manifest and amend locations, return results.
 *
 */
public class ClojureDependencyGenerator extends AbstractDependencyGenerator {

    private static final Logger log = LoggerFactory.getLogger(ClojureDependencyGenerator.class);
    private final MavenDependencyGenerator maven;
    private final LeiningenRunner lein;
    private final ClojureCliRunner clojureCli;
    /**
     * Empty until a run reaches the Maven step; an early failure leaves the previous run's set in
     * place.
     */
    private Collection<BareDependency> dependencies = Collections.emptySet();

    public ClojureDependencyGenerator(MavenDependencyGenerator maven, LeiningenRunner lein,
                                      ClojureCliRunner clojureCli) {
        this.maven = maven;
        this.lein = lein;
        this.clojureCli = clojureCli;
    }

    @Override
    public Result run(File folder) throws IOException {
        ClojureBuildTool pomGenerator = clojureTool(folder);

        if (pomGenerator == null) {
            return BareResult.asFailure("could not find a supported manifest");
        }
        // Patcher works on the same pom.xml path that the tool's buildPom overwrites.
        Patcher patcher = new Patcher(pomfile(folder));
        try {
            // make sure an existing pom has a backup, it is restored once the analysis is done
            patcher.backup();

            File pom = pomGenerator.buildPom(folder);
            if (pom == null) {
                return BareResult.asFailure("could not find a supported manifest");
            }
            ScanResult scan;
            try {
                scan = tryGetDependenciesWithMaven(folder);
                dependencies = scan.getDependencies();
                // store the original manifest with the dependency (not the top level pom that's mimicked)
                String manifestPath = DependencyGenerator.asRelativeForFile(folder, pomGenerator.originalManifest());
                DependencyGenerator.updateAllLocations(dependencies, Collections.singleton(manifestPath));

            } finally {
                // Runs before the outer finally's revert, so the generated pom is removed even
                // when the Maven step throws, and the backup is restored last.
                pom.delete();
            }

            // The scan's own Result is returned, so a Maven failure becomes the run's failure even
            // though locations have already been rewritten.
            return scan;

        } finally {
            patcher.revert();
        }
    }

    /**
     * Never throws: a missing pom or an IOException from Maven both turn into a failed ScanResult
     * that has no dependencies.
     */
    private ScanResult tryGetDependenciesWithMaven(File folder) {
        // delegate to maven, using the pom generated in the folder
        File pom = pomfile(folder);

        if (!pom.isFile()) {
            return new ScanResult(BareResult.asFailure("could not find pom in " + folder.getPath()), Collections.emptySet());
        }
        try {
            Result res = maven.run(folder);
            // Copied into a new HashSet, so a later run of the Maven generator does not change
            // which dependencies this generator holds.
            return new ScanResult(res, new HashSet<>(maven.dependencies()));
        } catch (IOException e) {
            log.warn("Exception whist trying to get dependencies", e);
            return new ScanResult(BareResult.asFailure("could not use pom in " + folder.getPath()), Collections.emptySet());
        }
    }

    /**
     * Both the backup and the Maven precheck use this path, and a subclass can override it.
     */
    protected File pomfile(File folder) {
        File pom = new File(folder, "pom.xml");
        return pom;
    }

    @Override
    public Collection<BareDependency> getDependencies() {
        return dependencies;
    }

    @Override
    public BuildTool tool(File folder) {
        ClojureBuildTool tool = clojureTool(folder);
        if (tool == null) {
            log.warn("could not find a supported tool");
            // Returns BuildTool.NOOP rather than null when the folder has neither project.clj nor
            // deps.edn.
            return BuildTool.NOOP;
        }
        return tool;
    }

    /**
     * Leiningen is tried first, so a folder that holds both project.clj and deps.edn is handled by
     * lein.
     */
    private ClojureBuildTool clojureTool(File folder) {
        if (lein.isSupported(folder)) {
            return lein;
        }
        if (clojureCli.isSupported(folder)) {
            return clojureCli;
        }
        return null;
    }


    @Override
    public boolean canProcess(File folder) {
        return clojureTool(folder) != null;
    }

    @Override
    public Language language() {
        return Language.clojure;
    }
}
