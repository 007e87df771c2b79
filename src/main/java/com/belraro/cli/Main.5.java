package com.belraro.cli;
import com.belraro.cli.builds.LocalBuild;
import com.belraro.cli.builds.BelraroAnalysisResult;
import com.belraro.cli.builds.MinimumScores;
import com.belraro.cli.extras.RemoteSha1Resolver;
import com.belraro.cli.io.Tty;
import com.belraro.cli.metadata.ManifestCollector;
import com.belraro.cli.reports.sarif.SarifReport;
import com.belraro.cli.reports.sarif.SarifReportGenerator;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.concepts.bare.reports.BareDependencyReport;
import com.belraro.common.concepts.bare.reports.BareLicensingEntry;
import com.belraro.common.concepts.bare.reports.BareLicensingReportV2;
import com.belraro.common.concepts.bare.reports.BareLicensingSingleReportV2;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.functions.FileFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.system.Shell;
import com.belraro.metadata.manifests.ManifestFile;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.Reporter;
import com.belraro.servers.dependency.Sha1Resolver;
import com.belraro.servers.dependency.bazel.BazelDependencyGenerator;
import com.belraro.servers.dependency.clojure.ClojureCliRunner;
import com.belraro.servers.dependency.clojure.ClojureDependencyGenerator;
import com.belraro.servers.dependency.clojure.LeiningenRunner;
import com.belraro.servers.dependency.java.ant.AntDependencyGenerator;
import com.belraro.servers.dependency.java.ant.AntRunner;
import com.belraro.servers.dependency.java.gradle.GradleDependencyGenerator;
import com.belraro.servers.dependency.java.gradle.GradleRunner;
import com.belraro.servers.dependency.java.maven.MavenDependencyGenerator;
import com.belraro.servers.dependency.java.maven.MavenDependencyParser;
import com.belraro.servers.dependency.java.maven.MavenRunner;
import com.belraro.servers.dependency.javascript.npm.NodejsDependencyGenerator;
import com.belraro.servers.dependency.javascript.npm.NpmRunner;
import com.belraro.servers.dependency.third_party.ThirdPartyDependencyGenerator;
import com.belraro.servers.dependency.third_party.ThirdPartyDependencyParser;
import com.belraro.servers.dependency.yocto.YoctoDependencyGenerator;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    final private static Logger log = LoggerFactory.getLogger(Main.class);
    /**
     * The normal Maven run tries the tree, install and install-then-tree variants. The fast mode
     * only runs the tree step.
     */
    public static final EnumSet<MavenRunner.Step> MAVEN_STEPS_NORMAL = EnumSet.of(
        MavenRunner.Step.TREE,
        MavenRunner.Step.INSTALL,
        MavenRunner.Step.INSTALL_TREE_COMPILE,
        MavenRunner.Step.INSTALL_TREE_VERBOSE);
    public static final EnumSet<MavenRunner.Step> MAVEN_STEPS_FAST = EnumSet.of(
        MavenRunner.Step.TREE);

    private static Shell shell = new Shell();

    private static class Modus {
        boolean autofix;
        boolean publish;
        boolean analysis;
        boolean pullreqs;

        @Override
        public String toString() {
            return "[autofix="+autofix+", publish="+publish+", analysis="+analysis+", pullreqs="+pullreqs+"]";
        }

        public static Modus create(List<String> argsAsList) {
            Modus mode = new Modus();
            /**
             * in case --no-analysis is present, all other options are ignored.
             */
            mode.analysis = !argsAsList.contains("--no-analysis");

            // When --no-analysis is given, autofix, publish and pull requests are forced off even
            // if their own flags are present.
            if (!mode.analysis) {
                mode.autofix = false;
                mode.publish = false;
                mode.pullreqs = false;
            }
            else {
                mode.autofix = Main.isAutofixRequested(argsAsList);
                mode.publish = argsAsList.contains("--publish-to-public");
                // Matches "--pullreqs" as a substring of the whole joined argument list, so an
                // argument that only contains it, such as one with a suffix or value attached,
                // also enables pull requests.
                mode.pullreqs = argsAsList.toString().contains("--pullreqs");
            }

            log.debug("CLI modus: {}", mode);
            return mode;
        }
    }

    /**
     * Runs the detected Java build tool locally, records its result, then uploads the Java
     * dependencies with the adjusted result.
     */
    private static Collection<BareDependency> runJavaDependencies(Configuration config, LocalBuild build,
            Set<Result> results) throws IOException {
        DependencyGenerator generator = createJavaDependencyGenerator(config, build);
        BuildTool tool = getValidTool(generator, config.getClientFolder());
        
        Tty.println(Tty.NEWLINE, "Java scan - running ", tool.getName(), " locally...");
        Result result = generator.run(config.getClientFolder());
        results.add(result);

        // The raw result goes into the results set, while the adjusted one is what gets uploaded.
        result = showAndAdjustResult(config, result);

        Collection<BareDependency> dependencies = generateDependencies(generator, build);

        Tty.println(Tty.NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        build.uploadDependencies(Language.java, tool, BareResult.createFrom(result), dependencies);
        return dependencies;
    }

    private static DependencyGenerator createJavaDependencyGenerator(Configuration config, LocalBuild build) {
        DependencyGenerator generator = null;
        
        // The checks run in order: Maven, then Gradle, then Ant. A folder holding several build
        // files is always treated as the first match.
        if (MavenDependencyGenerator.supports(config.getClientFolder())) {
            generator = createMavenDependencyGenerator(config, shell);
            configureGenerator(config, generator);
        } else if (GradleDependencyGenerator.supports(config.getClientFolder(), config)) {
            GradleRunner runner = new GradleRunner(shell, config);
            generator = new GradleDependencyGenerator(runner, reporter("gradle"));
            configureGenerator(config, generator);
            // Only the Gradle path installs this hook. The Maven and Ant paths do not.
            installHookToPreserveBuildGradle(config);
        } else if (AntDependencyGenerator.supports(config.getClientFolder(), config)) {
            AntRunner runner = new AntRunner(config, shell, getSha1Resolver(build, Language.java));
            generator = new AntDependencyGenerator(runner, config, reporter("ant"));
            configureGenerator(config, generator);
        } else {
            // The caller is expected to have detected a Java build already, so reaching this
            // branch means the build files vanished in between.
            throw new RuntimeException("Suddenly no build files are present in the target folder :(");
        }
        return generator;

    }

    private static MavenDependencyGenerator createMavenDependencyGenerator(Configuration config, Shell shell) {
        MavenRunner runner = new MavenRunner(shell, config);
        ensureMavenReachable(runner);
        EnumSet<MavenRunner.Step> steps = config.isClientMavenFast() ? MAVEN_STEPS_FAST : MAVEN_STEPS_NORMAL;
        return new MavenDependencyGenerator(runner, new MavenDependencyParser(), reporter("maven"), steps);
    }

    private static Sha1Resolver getSha1Resolver(LocalBuild build, Language language) {
        return new RemoteSha1Resolver(build.getServer(), language, new RemoteSha1Resolver.Callback() {
            @Override
            public void onProgress(int count, int total) {
                // Progress redraws one terminal line with "\r". The trailing spaces on the final
                // line blank out any leftover characters from a longer earlier line, e.g. "Loading
                // 99/100..." followed by "Loaded 100/100".
                if (count < total)
                    Tty.print("\rLoading ", count, "/", total, "...");
                else
                    Tty.println("\rLoaded ", count, "/", total, "          ");
            }
        });
    }

    private static DependencyGenerator createNodejsDependencyGenerator(Configuration config) {
        NpmRunner npm = new NpmRunner(shell, config);
        NodejsDependencyGenerator generator = NodejsDependencyGenerator.create(npm, reporter("npm"));
        configureGenerator(config, generator);
        return generator;
    }

    private static DependencyGenerator createClojureDependencyGenerator(Configuration config) {
        // A Clojure scan always builds a Maven generator first, so a missing Maven binary ends the
        // process here even for Leiningen or Clojure CLI projects.
        MavenDependencyGenerator mvn = createMavenDependencyGenerator(config, shell);
        LeiningenRunner lein = new LeiningenRunner(shell);
        ClojureCliRunner clojureCli = new ClojureCliRunner(shell);
        ClojureDependencyGenerator generator = new ClojureDependencyGenerator(mvn, lein, clojureCli);
        return generator;
    }

    private static void ensureMavenReachable(MavenRunner runner) {
        String tool = runner.getPathToBinary();
        log.debug("Runner binary found: {}", tool);
        // A null binary path ends the process through Sys.exit with TOOL_NOT_FOUND. Nothing after
        // this check runs for a missing tool.
        if (tool == null) {
            Tty.println(Tty.NEWLINE, "Unable to find the build tool!");
            Tty.println("Please check your environment variables (MAVEN_HOME, GRADLE_HOME and PATH)",
            Tty.NEWLINE, Tty.NEWLINE);
            Sys.exit(Sys.Reason.TOOL_NOT_FOUND);
        }
        // The path is only echoed when it contains a separator, i.e. a resolved location rather
        // than a bare command name found on PATH.
        if (tool.indexOf('/') != -1 || tool.indexOf('\\') != -1)
            Tty.println(Tty.NEWLINE, "Using maven at ", tool);
    }

    /**
     * Returns without recording a result when no third-party scan applies to the folder.
     */
    private static void runThirdPartyLocally(Configuration config, LocalBuild build, Set<Result> results)
            throws IOException {

        if (!isThirdPartyScanPossible(config))
            return;

        ThirdPartyDependencyParser parser = new ThirdPartyDependencyParser(config);
        ThirdPartyDependencyGenerator generator = new ThirdPartyDependencyGenerator(parser, reporter("third-party"));
        configureGenerator(config, generator);

        BuildTool tool = getValidTool(generator, config.getClientFolder());

        Tty.println(Tty.NEWLINE, "Third party scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
        Result result = generator.run(config.getClientFolder());
        results.add(result);
        // The raw result goes into the results set, while the adjusted one is what gets uploaded
        // for every language below.
        result = showAndAdjustResult(config, result);

        Collection<BareDependency> dependencies = generator.dependencies();
        Tty.println(Tty.NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");

        if (log.isDebugEnabled()) {
            log.debug("Dependencies found:");
            for (BareDependency dependency : dependencies) {
                log.debug("- {}", dependency);
            }
        }

        Map<Language, Set<BareDependency>> depsByLanguage = generator.computeDependenciesByLanguage();

        // An empty language map uploads nothing, but "Done!" is still printed.
        for (Map.Entry<Language, Set<BareDependency>> entry : depsByLanguage.entrySet()){
            Language language = entry.getKey();
            log.info("Uploading dependencies for {}..", language);
            build.uploadDependencies(language, tool, BareResult.createFrom(result), entry.getValue());
            log.info("Uploading licenses for {}..", language);
            Map<BareDependency, Set<BareLicense>> lics = generator.computeLicensesForLanguage(language);
            // Licenses are uploaded per language and always as a success, whatever the scan result
            // was. The extra set is empty here, unlike the Bazel and Yocto paths.
            build.uploadLicenses(entry.getKey(), BareResult.asSuccess(), lics, Collections.emptySet());
        }

        Tty.println("Done!");
    }

    /**
     * Returns without recording a result when no Bazel scan applies to the folder.
     */
    private static void runBazelLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {

        if (!isBazelScanPossible(config))
            return;

        BazelDependencyGenerator generator = new BazelDependencyGenerator(reporter("bazel"));
        configureGenerator(config, generator);

        BuildTool tool = getValidTool(generator, config.getClientFolder());

        Tty.println(Tty.NEWLINE, "Bazel party scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
        Result result = generator.run(config.getClientFolder());
        results.add(result);
        result = showAndAdjustResult(config, result);

        Collection<BareDependency> dependencies = generator.dependencies();
        Tty.println(Tty.NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");

        if (log.isDebugEnabled()) {
            log.debug("Dependencies found:");
            for (BareDependency dependency : dependencies) {
                log.debug("- {}", dependency);
            }
        }

        Map<Language, Set<BareDependency>> depsByLanguage = generator.computeDependenciesByLanguage(dependencies);
        for (Map.Entry<Language, Set<BareDependency>> entry : depsByLanguage.entrySet()) {
            Language language = entry.getKey();
            log.info("Uploading dependencies for {}..", language);
            build.uploadDependencies(language, tool, BareResult.createFrom(result), entry.getValue());
            // Every language iteration uploads the full license map and the full dependency
            // collection, not the per-language subset uploaded just above.
            build.uploadLicenses(language, BareResult.asSuccess(), generator.licenses(), dependencies);
        }

        Tty.println("Done!");
    }

    /**
     * Returns without recording a result when no Yocto scan applies to the folder.
     */
    private static void runYoctoLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {

        if (!isYoctoScanPossible(config))
            return;

        YoctoDependencyGenerator generator = new YoctoDependencyGenerator(reporter("yocto"));
        configureGenerator(config, generator);

        BuildTool tool = getValidTool(generator, config.getClientFolder());

        Tty.println(Tty.NEWLINE, "Yocto party scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
        Result result = generator.run(config.getClientFolder());
        results.add(result);
        result = showAndAdjustResult(config, result);

        Collection<BareDependency> dependencies = generator.dependencies();
        Tty.println(Tty.NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");

        if (log.isDebugEnabled()) {
            log.debug("Dependencies found:");
            for (BareDependency dependency : dependencies) {
                log.debug("- {}", dependency);
            }
        }

        Map<Language, Set<BareDependency>> depsByLanguage = generator.computeDependenciesByLanguage(dependencies);
        for (Map.Entry<Language, Set<BareDependency>> entry : depsByLanguage.entrySet()) {
            Language language = entry.getKey();
            log.info("Uploading dependencies for {}..", language);
            build.uploadDependencies(language, tool, BareResult.createFrom(result), entry.getValue());
            // Every language iteration uploads the full license map and the full dependency
            // collection, not the per-language subset uploaded just above.
            build.uploadLicenses(language, BareResult.asSuccess(), generator.licenses(), dependencies);
        }

        Tty.println("Done!");
    }

    protected static void configureGenerator(Configuration config, DependencyGenerator generator) {
        String[] folders = config.getExcludedFolders();
        // Empty arrays skip the setter, so the generator keeps its own defaults. The roots
        // exclusion below is always applied, even when the set is empty.
        if (folders.length > 0)
            generator.setFolderExclusion(folders);

        folders = config.getIncludedFolders();
        if (folders.length > 0)
            generator.setFolderInclusion(folders);

        Set<String> rootsToExclude = config.getExcludeRoots();
        generator.setRootsExclusion(rootsToExclude);

    }

    private static Reporter reporter(String name) {
        Reporter reporter;
        reporter = new Reporter() {
            @Override
            public void onProgress(String... information) {
                Object infos[] = new Object[information.length];
                for (int i = 0; i < infos.length; i++) {
                    // Each progress string becomes one println argument. "..." is appended unless
                    // the text already ends with a period, e.g. "resolving" gives "- npm:
                    // resolving..." and "done." gives "- npm: done.".
                    infos[i] = "- " + name + ": " + information[i] + (information[i].endsWith(".") ? "" : "...");
                }
                Tty.println(infos);
            }
        };
        return reporter;
    }

    /**
     * Shows results and report locations, records the outcome, and returns the exit code for the
     * process.
     */
    private static int displayFinalResults(Configuration config, Modus modus, LocalBuild build, MinimumScores minimumScores) {
        Tty.println("");
        BelraroAnalysisResult results = build.getResults(config, minimumScores);
        log.info("results: {}", results.json);

        // With analysis disabled, only the tree report is shown. Scores and file reports are
        // skipped entirely.
        if (!modus.analysis) {
            displayTreeReport(config, build);
        } else {
            if (results.valid) {
                Tty.println("Final results: ");
                displayFinalScores(config, results, minimumScores);
                displayOnlineReportInfo(results);
                displayHTMLReportInfo(config, results);
                displayJSONReportInfo(config, results, build);
                displayPDFReportInfo(config, build);
                displayTFXReportInfo(config, build);
                displaySBOMReportInfo(config, build, results);
                displayJUNITReportInfo(config, build);
                displayTreeReport(config, build);
                displayGitlabReportInfo(config, build, results);
                displaySarifReportInfo(config, build, results);
                displayDumps(config, build);
            } else
                Tty.println("We were not able to successfully analyse this project");
        }

        // The exit code comes from the server results. Failed checks are listed only when the
        // results are valid.
        if (results.exitcode != 0) {
            Tty.println(Tty.NEWLINE, "Build unsuccessful!");
            if (results.valid) {
                Tty.println("Failed checks: ", results.failures, Tty.NEWLINE);
            }
        } else {
            Tty.println(Tty.NEWLINE, "Build successful!", Tty.NEWLINE);
        }

        // A failure to record the outcome is only logged and never changes the returned exit code.
        try {
            build.recordOutcome(results.outcome());
        } catch (IOException e) {
            log.info("Unable to record outcome: " + e);
        }

        return results.exitcode;
    }

    private static void displayDumps(Configuration config, LocalBuild build) {
        try {
            // "dependencies" is checked first, so a mode string containing both words produces
            // only the dependencies dump.
            if (config.getDumpModestring().contains("dependencies")) {
                Tty.println(Tty.NEWLINE, "Dependencies dump:");
                BareLicensingReportV2 licensingReport = build.getLicensingReport();
                for (BareLicensingSingleReportV2 report : licensingReport.reports)
                    for (BareLicensingEntry result : report.results) {
                        // Only the first license of each entry is printed. An entry with no
                        // licenses prints "N/A".
                        String license = result.licenses.size() > 0 ? result.licenses.iterator().next().id : "N/A";
                        Tty.println(report.language, ", ", result.name, ", ", result.version, ", ", license);
                    }
            }
            else
                if (config.getDumpModestring().contains("tree")) {
                    for (String name : build.getToolNames()) {
                        Collection<BareDependency> dependencies = build.getDependencies(name);
                        BareDumper.dump("\nDependencies tree by '" + name + "'", dependencies, BareDumper.Mode.DUMP_EVERYTHING_ENSURE_ROOTS_DUMP);
                    }
                }
        } catch(Exception ex) {
            log.warn("Unable to generate requested dump: "+config.getDumpModestring(), ex);
        }
    }

    private static void displayFinalScores(Configuration config, BelraroAnalysisResult results, MinimumScores scores) {

        Tty.println("- ", "security", ":\t", parseScore(results.securityScore, "N/A"), "\t", "(minimum: ", scores.security, ")");
        // For contained results only the security score is printed. Licensing appears only when
        // the server returned a score for it.
        if (!results.contained) {
            Tty.println("- ", "stability", ":\t", parseScore(results.stabilityScore, "N/A"), "\t", "(minimum: ", scores.stability, ")");
            if (results.licensingScore != null)
                Tty.println("- ", "licensing", ":\t", parseScore(results.licensingScore, "N/A"), "\t", "(minimum: ", scores.licensing, ")");
        }
    }

    private static String parseScore(Number score, String defval) {
        return score != null ? score.toString() : defval;
    }

    private static void displayPDFReportInfo(Configuration config, LocalBuild build) {
        if (config.getReportPDF() != null) {
            File report = build.generatePDFReportFile(config.getReportPDF());
            if (report != null) {
                Tty.println(Tty.NEWLINE, "Report on file (PDF) available at: ");
                Tty.println(report);
            } else {
                Tty.println(Tty.NEWLINE, "Unable to generate report file at ", config.getReportPDF());
            }
        }
    }

    private static void displayJSONReportInfo(Configuration config, BelraroAnalysisResult results, LocalBuild build) {
        if (config.getReportJson() != null) {
            File report = generateJSONReportFile(config, results, build);
            if (report != null) {
                Tty.println(Tty.NEWLINE, "Report on file (JSON) available at: ");
                Tty.println(report);
            } else {
                Tty.println(Tty.NEWLINE, "Unable to generate report file at ", config.getReportJson());
            }
        }
    }

    private static void displayJUNITReportInfo(Configuration config, LocalBuild build) {
        String reportJunitInfo = config.getReportJunit();
        // Unlike the other reports, a blank or whitespace-only JUnit specification is treated the
        // same as none.
        if (StringFunctions.isEmptyOrWhitespaces(reportJunitInfo)) {
            return;
        }
        File report = generateJUNITReportFile(reportJunitInfo, build);
        if (report != null) {
            Tty.println(Tty.NEWLINE, "Report on file (JUNIT) available at: ");
            Tty.println(report);
        } else {
            Tty.println(Tty.NEWLINE, "Unable to generate report file with specifications ", reportJunitInfo);
        }
    }

    private static void displayHTMLReportInfo(Configuration config, BelraroAnalysisResult results) {
        if (config.getReportFile() != null) {
            File report = generateHTMLReportFile(config.getReportFile(), results.url);
            if (report != null) {
                Tty.println(Tty.NEWLINE, "Report on file available at: ");
                Tty.println(report);
            } else {
                Tty.println(Tty.NEWLINE, "Unable to generate report file at ", config.getReportFile());
            }
        }
    }

    private static void displayTFXReportInfo(Configuration config, LocalBuild build) {
        if (config.getReportThreadfix() != null) {
            File report = generateTFXReportFile(config.getReportThreadfix(), build);
            if (report != null) {
                Tty.println(Tty.NEWLINE, "Report on file (ThreadFix) available at: ");
                Tty.println(report);
            } else {
                Tty.println(Tty.NEWLINE, "Unable to generate ThreadFix report file at ", config.getReportThreadfix());
            }
        }
    }

    private static void displayGitlabReportInfo(Configuration config, LocalBuild build, BelraroAnalysisResult results) {
        if (config.getReportGitlab() != null) {
            File report = generateGitlabReportFile(config.getClientFolder(), config.getReportGitlab(), build, results);
            if (report != null) {
                Tty.println(Tty.NEWLINE, "Report on file (Gitlab) available at: ");
                Tty.println(report);
            } else {
                // The path goes on its own line after the message, unlike the single-line PDF and
                // JSON variants.
                Tty.println(Tty.NEWLINE, "Unable to generate Gitlab report file at ");
                Tty.println(config.getReportGitlab());
            }
        }
    }

    private static void displaySarifReportInfo(Configuration config, LocalBuild build, BelraroAnalysisResult results) {
        if (config.getReportSarif() != null) {
            File sarif = generateSarifReportInfo(config, build, results);
            if (sarif != null) {
                Tty.println(Tty.NEWLINE, "Report on file (Sarif) available at: ");
                Tty.println(sarif);
            } else {
                Tty.println(Tty.NEWLINE, "Unable to generate Sarif report file at ");
                Tty.println(config.getReportSarif());
            }
        }
    }

    private static File generateSarifReportInfo(Configuration config, LocalBuild build, BelraroAnalysisResult results) {
        try {
            BareDependencyReport dependencyReport = build.getBareDependencyReport();
            Map<Language, List<ManifestFile>> manifestByLanguage = new ManifestCollector(config, dependencyReport).collect();
            SarifReportGenerator generator = new SarifReportGenerator(
                config.getClientFolder(), manifestByLanguage, build.getFullReport(), build.getBareDependencyReport(), results);
            File reportFile = config.getReportSarif();
            // The parent directory is created before writing, so the report path may point into a
            // folder that does not exist yet.
            FileFunctions.mkdirs(reportFile.getParentFile());
            SarifReport report = generator.generate();
            Files.write(reportFile.toPath(), GsonFunctions.prettyGson.toJson(report.toJson()).getBytes());
            return reportFile;
        } catch (IOException e) {
            log.warn("unable to generate sarif report ", e);
            return null;
        }
    }

    private static void displaySBOMReportInfo(Configuration config, LocalBuild build, BelraroAnalysisResult results) {
        if (config.getReportSBOM() == null) {
            log.debug("No SBOM reports requested");
            return;
        }
        // Entries are split on commas without trimming, so "a.json, b.xml" asks for a file named "
        // b.xml" with a leading space.
        String[] files = config.getReportSBOM().split(",");
        log.debug("SBOM files requested: {}", Arrays.toString(files));
        for (String file : files) {
            File sbomFile = new File(file);
            log.debug("Attempting to generae SBOM file {}", file);
            doGenerateSBOMFile(build, results, sbomFile);
        }
    }
}
