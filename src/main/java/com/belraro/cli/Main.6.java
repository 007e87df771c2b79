package com.belraro.cli;
import com.google.gson.Gson;
import com.belraro.cli.auth.Authorization;
import com.belraro.cli.auth.BrowserAuthorizationFlow;
import com.belraro.cli.autofix.Autofixer;
import com.belraro.cli.builds.Build;
import com.belraro.cli.builds.LocalBuild;
import com.belraro.cli.builds.BelraroAnalysisResult;
import com.belraro.cli.contained.ContainedServer;
import com.belraro.cli.io.Tty;
import com.belraro.cli.pullrequests.BySlnPullRequestReportGenerator;
import com.belraro.cli.pullrequests.MultiPullRequestReportGenerator;
import com.belraro.cli.pullrequests.PullRequestReportGenerator;
import com.belraro.cli.pullrequests.StandardPullRequestReportGenerator;
import com.belraro.cli.remote.RemoteServer;
import com.belraro.cli.remote.Server;
import com.belraro.cli.reports.Section;
import com.belraro.cli.reports.gitlab.GitlabReport;
import com.belraro.cli.reports.gitlab.GitlabReportGenerator;
import com.belraro.cli.reports.json.JsonReportGenerator;
import com.belraro.cli.reports.junit.JunitReportGenerator;
import com.belraro.cli.reports.sbom.SBOMReportGenerator;
import com.belraro.cli.reports.threadfix.ThreadfixReport;
import com.belraro.cli.reports.threadfix.ThreadfixReportGenerator;
import com.belraro.cli.reports.tree.TreeReportGenerator;
import com.belraro.common.concepts.Scopes;
import com.belraro.common.concepts.bare.reports.BareDependencyReport;
import com.belraro.common.concepts.bare.reports.BareFullReport;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.FileFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.common.utils.cryptography.SymmetricEncrypter;
import com.belraro.servers.dependency.dotnet.minfo.ManifestsInfoBySolutionFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    /**
     * HTML escaping is off, so characters like '<' and '&' are written literally in the JSON
     * output.
     */
    private static final Gson gson = GsonFunctions.newGsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private static class Modus {
        boolean autofix;
        boolean publish;
        boolean analysis;
        boolean pullreqs;

        @Override
        public String toString() {
            return "[autofix=" + autofix + ", publish=" + publish + ", analysis=" + analysis + ", pullreqs=" + pullreqs + "]";
        }

        public static Modus create(List<String> argsAsList) {
            Modus mode = new Modus();

            // With analysis off, every other mode is forced off, whatever else was passed.
            mode.analysis = !argsAsList.contains("--no-analysis");

            if (!mode.analysis) {
                mode.autofix = false;
                mode.publish = false;
                mode.pullreqs = false;
            } else {
                mode.autofix = isAutofixRequested(argsAsList);
                mode.publish = argsAsList.contains("--publish-to-public");
                // The whole list is searched as one string, so any argument containing this text
                // enables pull requests, including a form with a value such as "--pullreqs=bysln".
                mode.pullreqs = argsAsList.toString().contains("--pullreqs");
            }

            log.debug("CLI modus: {}", mode);

            return mode;
        }

    }

    private final static Logger log = LoggerFactory.getLogger(Main.class);


    private static void doGenerateSBOMFile(LocalBuild build, BelraroAnalysisResult results, File sbomFile) {
        SBOMReportGenerator generator = new SBOMReportGenerator(build.server(), results, sbomFile);

        // The SBOM format is derived from the file name. When none can be detected, nothing is
        // written and only a message is shown.
        String type = generator.getFormatName();
        if (type == null) {
            Tty.println(Tty.NEWLINE, "Unable to generate report file: ", sbomFile, " is not a valid file name, we cannot detect a valid format for the SBOM!");
            return;
        }
        Tty.println(Tty.NEWLINE, "Generating SBOM report, format: ", type);

        File report = generator.generate((percentage)->{
            // Progress below 100 rewrites the same console line via "\r".
            if (percentage < 100) {
                Tty.print("\rGenerated ", percentage, "% so far...");
            } else if (percentage == 100) {
                // <== 100 signals the phase of writing the file
                Tty.print("\rGenerating report on local file system...");
            }
        });
        if (report != null) {
            // The trailing spaces blank out whatever is left of the longer progress text on that
            // line.
            Tty.println("\rReport generated: ", report, "                             ");
        } else {
            Tty.println(Tty.NEWLINE, "Unable to generate SBOM report file at ", sbomFile);
        }
    }


    private static void displayTreeReport(Configuration config, LocalBuild build) {
        File where = config.getReportTree();
        try {
            new TreeReportGenerator(where, build.getBareDependencyReport()).generate();
        } catch (Exception any) {
            log.warn("Unexpected", any);
            Tty.println("Unable to generate tree report at '", where, "'");
        }
    }

    static void displayOnlineReportInfo(BelraroAnalysisResult results) {
        // In embedded mode the online report link is never printed.
        if (Boolean.getBoolean("com.belraro.embedded"))
            return;

        if (results.url != null) {
            Tty.println(Tty.NEWLINE, "Full report available at: ");
            Tty.println(encodeReportUrl(results));
        }
    }

    private static String encodeReportUrl(BelraroAnalysisResult results) {
        String branch = urlEncode(results.projectBranch);
        // Every occurrence of the raw branch in the URL is replaced with its encoded form, for
        // example "feature/login" becomes "feature%2Flogin". URLEncoder also turns spaces into
        // "+".
        return results.url.replace(results.projectBranch, branch);
    }

    private static String urlEncode(String text) {
        // null in gives null out. If UTF-8 were unsupported, the text would be returned unencoded.
        if (text == null)
            return null;
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // falls back to the unencoded text
        }
        return text;
    }

    private static File generateHTMLReportFile(File reportFile, String url) {
        // Without an online report URL there is nothing to link, so no HTML file is produced.
        if (url == null) {
            return null;
        }

        log.debug("Generating report file at {}", reportFile);

        try {

            byte[] templateBytes = Files.readAllBytes(getTemplatePath());
            log.debug("templateBytes: ", templateBytes);
            if (templateBytes == null) {
                log.warn("Uh... unable to load template from resource file");
                return null;
            }

            // Every "SOURCE" placeholder in the template is replaced with the report URL.
            String templateHtml = new String(templateBytes).replace("SOURCE", url);

            FileFunctions.mkdirs(reportFile.getParentFile());
            Files.write(reportFile.toPath(), templateHtml.getBytes(StandardCharsets.UTF_8));
            return reportFile;
        } catch (Exception ex) {
            log.warn("Unable to generate report file", ex);
            return null;
        }
    }

    private static File generateJUNITReportFile(String reportJunitInfo, LocalBuild build) {
        if (reportJunitInfo == null || reportJunitInfo.length() == 0) {
            return null;
        }

        // The expected form is "path,SECTION,SECTION...". Splitting a non-empty string always
        // gives at least one token, so tokens[0] is the report path.
        String[] tokens = reportJunitInfo.split(",");
        if (tokens.length < 1) {
            log.debug("Unable to parse junit report infos: [{}]", reportJunitInfo);
        }

        File reportFile = new File(tokens[0]);
        Set<Section> sections = parseSections(tokens);

        log.info("Generating report file at {} with sections {}", reportFile, sections);

        try {
            JunitReportGenerator generator = new JunitReportGenerator(build.getFullReport(), sections);
            generator.write(reportFile);
            return reportFile;
        } catch (Exception e) {
            log.warn("Unable to generate report file", e);
            return null;
        }
    }

    /**
     * Token 0 is the file path, so section names start at index 1. Names are trimmed and must
     * match the enum constant exactly. Unknown names are logged and skipped, and duplicates
     * collapse in the set.
     */
    protected static Set<Section> parseSections(String[] tokens) {
        Set<Section> sections = new HashSet<>();
        for (int i = 1; i < tokens.length; i++) {
            String sectionName = tokens[i].trim();
            try {
                sections.add(Section.valueOf(sectionName));
            } catch (Exception any) {
                log.warn("Cannot understand section '{}'", sectionName);
            }
        }
        // No valid section, including no sections given at all, means every section is reported.
        if (sections.isEmpty()) {
            sections = CollectionFunctions.asSet(Section.values());
        }
        return sections;
    }

    private static void generatePullRequestReports(LocalBuild build, BelraroAnalysisResult results, String prReportingMode) throws IOException {
        BareFullReport fullReport = build.getFullReport();
        JsonReportGenerator jsonReportGenerator = new JsonReportGenerator(results, fullReport);

        PullRequestReportGenerator prReportsGenerator;

        Set<ManifestsInfoBySolutionFile> solutions = collectSolutionManifestsInfo(build);
        // The "bysln" mode is used only when at least one dotnet solution manifest was found.
        // Otherwise it quietly falls back to the standard generator.
        if ("bysln".equals(prReportingMode) && !solutions.isEmpty()) {
            // changes shared within a solution are grouped into a single PR
            log.info("Requested 'bysln' pull request reporting mode: common changes within solution will be captured in a single PR");
            log.debug("Employing MultiPullRequestReportGenerator for the task...");
            MultiPullRequestReportGenerator multiGenerator = new MultiPullRequestReportGenerator();
            multiGenerator.addGenerator(new BySlnPullRequestReportGenerator(solutions, build.getProjectFolder(), jsonReportGenerator));
            log.debug("Added BySlnPullRequestReportGenerator.");
            // other build tools were detected too: the standard PR generator covers them
            if (build.getToolNames().size() > 1) {
                log.debug("Other build tools were detected in addition to dotnet. Standard PR generator will be added to address their PRs...");
                multiGenerator.addGenerator(new StandardPullRequestReportGenerator(build.getProjectFolder(), jsonReportGenerator));
                log.debug("Added StandardPullRequestReportGenerator.");
            }

            prReportsGenerator = multiGenerator;
        } else {
            prReportsGenerator = new StandardPullRequestReportGenerator(build.getProjectFolder(), jsonReportGenerator);
        }
        prReportsGenerator.generate();
    }

    private static Set<ManifestsInfoBySolutionFile> collectSolutionManifestsInfo(LocalBuild build) {
        // The cast holds only while every dotnet manifest info of type "bysln" is a
        // ManifestsInfoBySolutionFile. Any other kind would throw ClassCastException here.
        return build.getManifestsInfoByTool("dotnet").stream()
                .filter(m -> "bysln".equalsIgnoreCase(m.type()))
                .map(m -> (ManifestsInfoBySolutionFile) m)
                .collect(Collectors.toSet());
    }

    private static File generateJSONReportFile(Configuration config, BelraroAnalysisResult results, LocalBuild build) {
        // The key is the project UUID without hyphens, so a 36-character UUID gives a 32-character
        // key.
        String secretKey = build.getProjectUuid().replace("-", "");
        SymmetricEncrypter encrypter = SymmetricEncrypter.create(secretKey);

        File reportFile = config.getReportJson();
        try {

            JsonReportGenerator generator = new JsonReportGenerator(results, build.getFullReport());
            Autofixer.AutofixResult autofixResult = build.getAutofixResult();

            // Autofix output takes precedence over the tree, so a JSON report never carries both.
            // Every branch adds the encrypted "ref" property.
            if (autofixResult != null) {
                // The cache is cleared before the full report is requested again. Keep this order,
                // since the generator was built with the report fetched before autofix ran.
                build.getServer().clearCache();
                generator = generator.withFullReport(build.getFullReport());
                reportFile = generator.generateOnFile(reportFile, (report) -> {
                    report.addProperty("ref", encyptAccountFeatures(encrypter, build, results.timestamp));
                    report.add("autofix", autofixResult.jsonReport(false));
                    return report;
                });

            } else if (config.isReportTreeIncluded()) {

                BareDependencyReport bareDependencyReport = build.getBareDependencyReport();
                reportFile = generator.generateOnFile(reportFile, (report) -> {
                    report.addProperty("ref", encyptAccountFeatures(encrypter, build, results.timestamp));
                    report.add("tree", gson.toJsonTree(bareDependencyReport.dependenciesByLaguage));
                    return report;
                });

            } else {
                reportFile = generator.generateOnFile(reportFile, (report) -> {
                    report.addProperty("ref", encyptAccountFeatures(encrypter, build, results.timestamp));
                    return report;
                });
            }

            return reportFile;

        } catch (Exception ex) {
            log.warn("Unable to generate JSON report file", ex);
            return null;
        }
    }

    private static String encyptAccountFeatures(SymmetricEncrypter encrypter, LocalBuild build, String timestamp) {
        // A missing encrypter yields a null "ref" instead of failing the report.
        if (encrypter == null) {
            log.debug("Unexpected: the encrypter is unset!");
            return null;
        }
        Set<String> features = build.getAccount().getFeatures();
        // The encrypted payload is a JSON object with "features" and "timestamp", serialized with
        // the pretty-printing gson.
        String data = gson.toJson(CollectionFunctions.asMap("features", features, "timestamp", timestamp)).toString();
        return encrypter.encrypt(data);
    }

    private static File generateGitlabReportFile(File workingDirectory, File reportFile, LocalBuild build, BelraroAnalysisResult result) {
        log.debug("writing Gitlab report to {}", reportFile.toString());

        try {
            FileFunctions.mkdirs(reportFile.getParentFile());

            GitlabReportGenerator generator = new GitlabReportGenerator(build.getStartTime(), build.getFullReport(), build.getBareDependencyReport(), result.outcome().getOutcome(), result.url);

            // The scanner name and version written into the Gitlab report are fixed here.
            GitlabReport.GitlabScanner belraroClient = GitlabReport.GitlabScanner.fromNameAndVersion("belraro", "1.2.27.1");
            GitlabReport report = generator.generate(workingDirectory, belraroClient);
            report.write(reportFile);
            return reportFile;
        } catch (Exception ex) {
            log.warn("Unable to generate Gitlab report file ", ex);
            return null;
        }
    }

    private static File generateTFXReportFile(File reportFile, LocalBuild build) {
        // Accounts without the "threadfix" feature get a message and no file.
        if (!build.getAccount().getFeatures().contains("threadfix")) {
            Tty.println(Tty.NEWLINE, "We are sorry but your account does not include support for ThreadFix");
            return null;
        }

        log.debug("Generating ThreadFix report file at {}", reportFile);

        try {
            FileFunctions.mkdirs(reportFile.getParentFile());
            ThreadfixReport report = new ThreadfixReportGenerator().build(build.getFullReport());
            try (Writer writer = new BufferedWriter(new FileWriter(reportFile))) {
                // this is streaming the data directly to the writer rather than buffering it
                gson.toJson(report, writer);
            }
            return reportFile;
        } catch (Exception ex) {
            log.warn("Unable to generate ThreadFix report file", ex);
            return null;
        }
    }

    private static Path getTemplatePath() throws URISyntaxException, IOException {
        URI uri = Main.class.getResource("/results-template.html").toURI();
        // The zip file system must be mounted before Paths.get is called.
        createZipFsForJarPackagedClient(uri);
        return Paths.get(uri);
    }

    /**
     * A resource inside a jar has a jar: URI, and Paths.get fails on it until a zip file system is
     * mounted. On later calls the mount already exists, and when running from plain class folders
     * the URI is not a jar. Both exceptions are swallowed on purpose.
     */
    private static void createZipFsForJarPackagedClient(URI uri) throws IOException {
        try {
            // mounts a zip file system so that a resource inside the jar can be read as a path
            Map<String, String> env = new HashMap<>();
            env.put("create", "true");
            FileSystems.newFileSystem(uri, env);
        } catch (Exception ignore) {
            log.debug("Ignoring exception while creating ZipFS");
        }
    }


    private static void updateUntilFinished(Configuration config, Build build) throws IOException {
        String lastStatus = "";
        // The status is printed only when it changes. The empty initial value makes the first
        // non-empty status print.
        while (true) {
            String status = build.getStatus();
            if (!lastStatus.equals(status)) {
                Tty.println("Current build status: ", status);
                lastStatus = status;
            }

            // Finishing is checked before sleeping, so a finished build returns without waiting
            // one polling period. The status is refreshed only after the sleep.
            if (build.isFinished()) {
                return;
            }

            try {
                Thread.sleep(config.getClientPollingPeriodInMillis());
            } catch (InterruptedException e) {
                Thread.interrupted();
                throw new RuntimeException("WAAT? I was interrupted! How rude!");
            }

            build.update();
        }

    }

    private static void uploadBuildFiles(Configuration config, LocalBuild build, List<File> buildfiles) throws IOException {
        Tty.println("- found a total of ", buildfiles.size(), " build files");

        // Uploads are sequential, and the first IOException stops the remaining files.
        for (File buildfile : buildfiles) {
            Tty.println("- uploading build file ", buildfile, "...");
            build.uploadManifestFile(config, buildfile);
        }
    }

    private static boolean ensureServerAccess(Configuration config, Server server) throws IOException {
        // An authorization already on the server wins over anything stored on this machine.
        if (server.getAuth() != null) {
            log.info("Pre-authorised server");
            return true;
        }

        Authorization auth = Authorization.load(config, server);

        // With OSS enabled this returns false and clears the server's auth, even when a stored
        // authorization was just loaded. This check must stay ahead of the browser flow.
        if (config.isOssEnabled()) {
            log.info("No authorization found, client, OSS auth is enabled - aborting auth sequence");
            server.setAuth(null);
            return false;
        }
        if (auth == null) {

            // Without --interactive no browser can be opened, so the client exits instead of
            // blocking.
            if (!config.isClientInteractive()) {
                Tty.println(Tty.NEWLINE,
                        "I cannot find a valid authorization on this machine.", Tty.NEWLINE,
                        "Please launch the client with \"", "--interactive", "\" so that a browser can be opened.", Tty.NEWLINE);
                Sys.exit(Sys.Reason.NO_AUTH_FOUND);
            }

            System.out.println("I cannot find a valid authorization token: I will open the browser to obtain one");
            System.out.println("Please login as usual with your selected credentials");
            auth = Authorization.validate(server, BrowserAuthorizationFlow.run(config));

            if (auth == null) {

                if (config.isOssEnabled()) {
                    log.info("No authorization available, OSS auth is enabled - aborting auth sequence");
                    return false;
                }

                Tty.println(Tty.NEWLINE,
                        "I was noot able to get authorized through the browser.", Tty.NEWLINE,
                        "Please try again.", Tty.NEWLINE);
                Sys.exit(Sys.Reason.BROWSER_AUTH_FAILED);

            } else {
                server.setAuth(auth);
                log.debug("Valid authorization loaded: {}", auth);
            }
        }

        return true;
    }

    private static Server getServer(Configuration config, Modus modus) {
        // An embedded server object placed in the system properties takes precedence over
        // configuration.
        Server server = (Server) System.getProperties().get("com.belraro.embedded.server.object");

        if (server != null) {
            log.info("Using embedded server");
            return server;
        }

        // Without analysis a self-contained server is always used, even when configuration asks
        // for cloud servers.
        if (config.isSelfContained() || !modus.analysis) {
            log.info("Using self-contained server");
            return new ContainedServer(modus.analysis);

        } else {
            log.info("Using cloud servers");
            return new RemoteServer(config, newHttpClient(config));
        }
    }

    private static Map<String, String> asProperties(String args[]) {
        Map<String, String> result = new HashMap<>();

        for (String arg : args) {
            // true if the argument was recognized
            boolean res = false;

            // Using |= rather than || means every loader is tried against each argument. res only
            // records whether at least one of them recognized it.
            res |= loadStringProperty(result, "cli.param.folder", arg, "--folder");
            res |= loadBooleanProperty(result, "cli.param.run.locally", arg, "--local");
            res |= loadBooleanProperty(result, "cli.param.interactive", arg, "--interactive");
            res |= loadBooleanProperty(result, "cli.param.start-only", arg, "--start-only");
            res |= loadBooleanProperty(result, "cli.param.start-forced", arg, "--force");

            res |= loadStringProperty(result, "cli.param.authorization.file", arg, "--auth-file");

            res |= loadIntegerProperty(result, "cli.param.stability.score.min", arg, "--min-stability");
            res |= loadIntegerProperty(result, "cli.param.security.score.min", arg, "--min-security");
            res |= loadIntegerProperty(result, "cli.param.licensing.score.min", arg, "--min-licensing");

            res |= loadStringProperty(result, "cli.param.report.file", arg, "--report-file");
            res |= loadStringProperty(result, "cli.param.report.json", arg, "--report-json");
            res |= loadStringProperty(result, "cli.param.report.junit", arg, "--report-junit");
            res |= loadStringProperty(result, "cli.param.report.pdf", arg, "--report-pdf");
            res |= loadStringProperty(result, "cli.param.report.tfx", arg, "--report-threadfix");
            res |= loadStringProperty(result, "cli.param.report.sbom", arg, "--report-sbom");
            res |= loadStringProperty(result, "cli.param.report.tree", arg, "--report-tree", "console");
            res |= loadStringProperty(result, "cli.param.report.gitlab", arg, "--report-gitlab");
            res |= loadStringProperty(result, "cli.param.report.sarif", arg, "--report-sarif");

            res |= loadStringProperty(result, "cli.param.project.url", arg, "--project-url");
            res |= loadStringProperty(result, "cli.param.project.branch", arg, "--project-branch");
            res |= loadStringProperty(result, "cli.param.project.commit", arg, "--project-commit");
            res |= loadStringProperty(result, "cli.param.project.key", arg, "--project-key");
            res |= loadStringProperty(result, "cli.param.project.tags", arg, "--project-tags", "");

            res |= loadBooleanProperty(result, "cli.param.concurrent-mode", arg, "--concurrent-mode");
            res |= loadBooleanProperty(result, "cli.param.maven.fast", arg, "--maven-fast");

            res |= loadStringProperty(result, "cli.param.autofix", arg, "--autofix", "");

            res |= loadStringProperty(result, "cli.param.dump", arg, "--dump");
            res |= loadStringProperty(result, "cli.param.scopes", arg, "--scopes", "prod",
                    Scopes.ScopeGroup.names());

            res |= loadStringProperty(result, "cli.param.scan.javascript", arg, "--scan-javascript", "false");
            res |= loadBooleanProperty(result, "cli.param.scan.java", arg, "--scan-java");
            res |= loadBooleanProperty(result, "cli.param.scan.nodejs", arg, "--scan-nodejs");
            res |= loadBooleanProperty(result, "cli.param.scan.dotnet", arg, "--scan-dotnet");
            res |= loadBooleanProperty(result, "cli.param.scan.php", arg, "--scan-php");
            res |= loadBooleanProperty(result, "cli.param.scan.ruby", arg, "--scan-ruby");
            res |= loadBooleanProperty(result, "cli.param.scan.rust", arg, "--scan-rust");
            res |= loadBooleanProperty(result, "cli.param.scan.elixir", arg, "--scan-elixir");
            res |= loadBooleanProperty(result, "cli.param.scan.dart", arg, "--scan-dart");
            res |= loadBooleanProperty(result, "cli.param.scan.scala", arg, "--scan-scala");
            res |= loadBooleanProperty(result, "cli.param.scan.python", arg, "--scan-python");
            res |= loadBooleanProperty(result, "cli.param.scan.golang", arg, "--scan-golang");
            res |= loadBooleanProperty(result, "cli.param.scan.perl", arg, "--scan-perl");
            res |= loadBooleanProperty(result, "cli.param.scan.swift", arg, "--scan-swift");
            res |= loadBooleanProperty(result, "cli.param.scan.unity", arg, "--scan-unity");
            res |= loadBooleanProperty(result, "cli.param.scan.bazel", arg, "--scan-bazel");
            res |= loadBooleanProperty(result, "cli.param.scan.cpp", arg, "--scan-cpp");
            res |= loadBooleanProperty(result, "cli.param.scan.r", arg, "--scan-r");
            res |= loadBooleanProperty(result, "cli.param.scan.yocto", arg, "--scan-yocto");
            res |= loadBooleanProperty(result, "cli.param.scan.third-party", arg, "--scan-third-party");
            res |= loadBooleanProperty(result, "cli.param.scan.clojure", arg, "--scan-clojure");

            res |= loadBooleanProperty(result, "cli.param.process.jupyter.notebooks", arg, "--process-notebooks");
            res |= loadBooleanProperty(result, "cli.param.process.dlls", arg, "--process-dlls");
            res |= loadBooleanProperty(result, "cli.param.process.unity.plugins", arg, "--process-unity-plugins");
            res |= loadBooleanProperty(result, "cli.param.process.nodemodules", arg, "--process-nodemodules");

            res |= loadStringProperty(result, "cli.param.excluded.folders", arg, "--exclude-folders");
            res |= loadStringProperty(result, "cli.param.included.folders", arg, "--include-folders");
            res |= loadStringProperty(result, "cli.param.excluded.roots", arg, "--exclude-roots");
            res |= loadStringProperty(result, "cli.param.report.console", arg, "--report-console", "auto");
            res |= loadStringProperty(result, "cli.param.pullreqs.reporting.mode", arg, "--pullreqs", "standard", CollectionFunctions.asSet("standard", "bysln"));

            res |= loadStringProperty(result, "cli.param.scanners.enabled", arg, "--enabled-scanners");
            res |= loadBooleanProperty(result, "cli.param.ignore.exclusions", arg, "--ignore-exclusions");
            res |= loadStringProperty(result, "cli.param.external.exclusions", arg, "--external-exclusions");
            // This key has no "cli.param" prefix, unlike the others.
            res |= loadStringProperty(result, "ssl.x509.certfiles", arg, "--use-ssl-certificates");

            // Unrecognized arguments are reported and ignored rather than failing the run, and
            // allowed extras stay silent.
            if (!res) {
                if (!isAllowed(arg)) {
                    Tty.println("- unable to recognize argument '", arg, "' - it will be ignored");
                }
            }
        }

        // These adjustments run after the loop, so they see every parsed argument regardless of
        // order.
        disableNodeJsWhenUnityIfNotRequestedFromCLI(args, result);
        updateClientFolderIfRunningInDockerizedEnv(result);

        return result;
    }

}
