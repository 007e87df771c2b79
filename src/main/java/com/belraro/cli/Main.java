/*
 * Command-line entry point. It turns the arguments into a configuration, authorizes against a
 * server and starts or resumes a remote build. It can also run local dependency scanners for each
 * detected ecosystem and upload their output, then it prints scores, writes the requested reports
 * and exits with the build's status code. Arguments reach the OWNER Configuration by two routes:
 * parseFlags writes system properties, and asProperties with loadParamValue builds a property map;
 * every later step reads that Configuration. run() drives the main path: server choice, language
 * detection, account and build setup, build() with its local scans and polling, optional autofix
 * with a rebuild, then displayFinalResults. Static state (the Shell, the cached supported
 * languages, detectOnly and versionInfo) is set early and read by many helpers, so the order of
 * steps in main matters.
 */
package com.belraro.cli;

import static com.belraro.cli.io.Tty.NEWLINE;
import static com.belraro.common.concepts.Language.clojure;
import static com.belraro.common.concepts.Language.cpp;
import static com.belraro.common.concepts.Language.dart;
import static com.belraro.common.concepts.Language.dotnet;
import static com.belraro.common.concepts.Language.erlang;
import static com.belraro.common.concepts.Language.golang;
import static com.belraro.common.concepts.Language.java;
import static com.belraro.common.concepts.Language.javascript;
import static com.belraro.common.concepts.Language.nodejs;
import static com.belraro.common.concepts.Language.perl;
import static com.belraro.common.concepts.Language.php;
import static com.belraro.common.concepts.Language.python;
import static com.belraro.common.concepts.Language.r;
import static com.belraro.common.concepts.Language.ruby;
import static com.belraro.common.concepts.Language.rust;
import static com.belraro.common.concepts.Language.scala;
import static com.belraro.common.concepts.Language.swift;
import static com.belraro.common.functions.CollectionFunctions.first;
import static java.lang.Boolean.FALSE;

import ch.qos.logback.classic.Level;
import com.belraro.cli.auth.Authorization;
import com.belraro.cli.auth.BrowserAuthorizationFlow;
import com.belraro.cli.autofix.Autofixer;
import com.belraro.cli.autofix.versions.VersionsFixer;
import com.belraro.cli.builds.AnalysisScopes;
import com.belraro.cli.builds.BelraroAnalysisResult;
import com.belraro.cli.builds.Build;
import com.belraro.cli.builds.LocalBuild;
import com.belraro.cli.builds.MinimumScores;
import com.belraro.cli.contained.ContainedServer;
import com.belraro.cli.extras.RemoteSha1Resolver;
import com.belraro.cli.http.HttpClientFactory;
import com.belraro.cli.io.Tty;
import com.belraro.cli.metadata.ManifestCollector;
import com.belraro.cli.pullrequests.BySlnPullRequestReportGenerator;
import com.belraro.cli.pullrequests.MultiPullRequestReportGenerator;
import com.belraro.cli.pullrequests.PullRequestReportGenerator;
import com.belraro.cli.pullrequests.StandardPullRequestReportGenerator;
import com.belraro.cli.remote.ProjectInfo;
import com.belraro.cli.remote.RemoteAccount;
import com.belraro.cli.remote.RemoteServer;
import com.belraro.cli.remote.Server;
import com.belraro.cli.remote.ServerIOException;
import com.belraro.cli.reports.Section;
import com.belraro.cli.reports.console.ConsoleReportPrinter;
import com.belraro.cli.reports.gitlab.GitlabReport;
import com.belraro.cli.reports.gitlab.GitlabReportGenerator;
import com.belraro.cli.reports.json.JsonReportGenerator;
import com.belraro.cli.reports.junit.JunitReportGenerator;
import com.belraro.cli.reports.sarif.SarifReport;
import com.belraro.cli.reports.sarif.SarifReportGenerator;
import com.belraro.cli.reports.sbom.SBOMReportGenerator;
import com.belraro.cli.reports.threadfix.ThreadfixReport;
import com.belraro.cli.reports.threadfix.ThreadfixReportGenerator;
import com.belraro.cli.reports.tree.TreeReportGenerator;
import com.belraro.cli.scminfo.ScmInfo;
import com.belraro.cli.scminfo.ScmInfoLoader;
import com.belraro.cli.support.Troubleshooter;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.Scopes;
import com.belraro.common.concepts.bare.BareComponent;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.concepts.bare.BareVulnerabilityReport;
import com.belraro.common.concepts.bare.reports.BareDependencyReport;
import com.belraro.common.concepts.bare.reports.BareFullReport;
import com.belraro.common.concepts.bare.reports.BareLicensingEntry;
import com.belraro.common.concepts.bare.reports.BareLicensingReportV2;
import com.belraro.common.concepts.bare.reports.BareLicensingSingleReportV2;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.concepts.exclusions.DotBelraro;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.FileFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.io.FileFinder;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.common.utils.cryptography.SymmetricEncrypter;
import com.belraro.metadata.manifests.ManifestFile;
import com.belraro.scanners.javascript.JavascriptScanner;
import com.belraro.scanners.javascript.JsHeaderParserOnline;
import com.belraro.scanners.javascript.RetirejsRepositoryLoader;
import com.belraro.scanners.javascript.cdnjs.Cdnjs;
import com.belraro.scanners.javascript.h3xe.OurVulnerabilitiesRepository;
import com.belraro.scanners.javascript.resolvers.CdnjsNameResolver;
import com.belraro.scanners.javascript.resolvers.HardwiredNameResolver;
import com.belraro.scanners.javascript.resolvers.SimpleNameResolver;
import com.belraro.scanners.javascript.specials.PackedFileScanner;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.Reporter;
import com.belraro.servers.dependency.Sha1Resolver;
import com.belraro.servers.dependency.bazel.BazelDependencyGenerator;
import com.belraro.servers.dependency.clojure.ClojureCliRunner;
import com.belraro.servers.dependency.clojure.ClojureDependencyGenerator;
import com.belraro.servers.dependency.clojure.LeiningenRunner;
import com.belraro.servers.dependency.conan.ConanDependencyGenerator;
import com.belraro.servers.dependency.conan.ConanRunner;
import com.belraro.servers.dependency.dotnet.DotnetDependencyGenerator;
import com.belraro.servers.dependency.dotnet.DotnetRunner;
import com.belraro.servers.dependency.dotnet.dll.DllScanner;
import com.belraro.servers.dependency.dotnet.dll.Exiftool;
import com.belraro.servers.dependency.dotnet.minfo.ManifestsInfoBySolutionFile;
import com.belraro.servers.dependency.elixir.mix.MixDependencyGenerator;
import com.belraro.servers.dependency.flutter.PubDependencyGenerator;
import com.belraro.servers.dependency.flutter.PubRunner;
import com.belraro.servers.dependency.go.GolangDependencyGenerator;
import com.belraro.servers.dependency.go.GolangParserForGraph;
import com.belraro.servers.dependency.go.GolangRunner;
import com.belraro.servers.dependency.java.ant.AntDependencyGenerator;
import com.belraro.servers.dependency.java.ant.AntRunner;
import com.belraro.servers.dependency.java.gradle.GradleDependencyGenerator;
import com.belraro.servers.dependency.java.gradle.GradleRunner;
import com.belraro.servers.dependency.java.maven.MavenDependencyGenerator;
import com.belraro.servers.dependency.java.maven.MavenDependencyParser;
import com.belraro.servers.dependency.java.maven.MavenRunner;
import com.belraro.servers.dependency.javascript.nodemods.NodeModulesProcessor;
import com.belraro.servers.dependency.javascript.npm.NodejsDependencyGenerator;
import com.belraro.servers.dependency.javascript.npm.NpmRunner;
import com.belraro.servers.dependency.jupyter.Jupyter;
import com.belraro.servers.dependency.licenses.LicenseScanner;
import com.belraro.servers.dependency.licenses.ProjectPomLicenseScanner;
import com.belraro.servers.dependency.perl.CartonRunner;
import com.belraro.servers.dependency.perl.PerlDependencyGenerator;
import com.belraro.servers.dependency.php.composer.ComposerDependencyGenerator;
import com.belraro.servers.dependency.php.composer.ComposerRunner;
import com.belraro.servers.dependency.python.PythonDependencyGenerator;
import com.belraro.servers.dependency.python.notebooks.NotebooksProcessor;
import com.belraro.servers.dependency.python.notebooks.PipReqs;
import com.belraro.servers.dependency.python.pipenv.PipenvRunner;
import com.belraro.servers.dependency.python.poetry.PoetryDependencyGenerator;
import com.belraro.servers.dependency.python.requirements.RequirementsValidator;
import com.belraro.servers.dependency.python.uv.UvDependencyGenerator;
import com.belraro.servers.dependency.r.RDependencyGenerator;
import com.belraro.servers.dependency.r.RenvRunner;
import com.belraro.servers.dependency.ruby.BundlerRunner;
import com.belraro.servers.dependency.ruby.RubyDependencyGenerator;
import com.belraro.servers.dependency.rust.CargoDependencyGenerator;
import com.belraro.servers.dependency.rust.CargoRunner;
import com.belraro.servers.dependency.scala.sbt.SbtDependencyGenerator;
import com.belraro.servers.dependency.scala.sbt.SbtRunner;
import com.belraro.servers.dependency.swift.PodDependencyGenerator;
import com.belraro.servers.dependency.swift.PodRunner;
import com.belraro.servers.dependency.swift.SwiftPmDependencyGenerator;
import com.belraro.servers.dependency.swift.SwiftPmRunner;
import com.belraro.servers.dependency.third_party.ThirdPartyDependencyGenerator;
import com.belraro.servers.dependency.third_party.ThirdPartyDependencyParser;
import com.belraro.servers.dependency.unity.UnityDependencyGenerator;
import com.belraro.servers.dependency.unity.UnityPluginsProcessor;
import com.belraro.servers.dependency.yocto.YoctoDependencyGenerator;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.stream.MalformedJsonException;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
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
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.aeonbits.owner.ConfigFactory;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static. The fields below therefore live for the whole process and are shared by
 * all helpers, including the cached language set and the detect-only switch.
 */
public class Main {

    /**
     * Four switches computed once from the raw argument list by create. run() reads them to decide
     * which phases execute, and getServer reads analysis to choose the kind of server.
     */
    private static class Modus {

        boolean autofix;
        boolean publish;
        boolean analysis;
        boolean pullreqs;

        @Override
        public String toString() {
            return "[autofix=" + autofix + ", publish=" + publish + ", analysis=" + analysis + ", pullreqs=" + pullreqs + "]";
        }

        /**
         * analysis is on unless --no-analysis is present, and the other three switches are only
         * computed when it is. autofix matches any argument starting with --autofix, so
         * --autofix=<mode> counts too. publish needs the exact token --publish-to-public. pullreqs
         * searches the list's string form, so any argument containing --pullreqs, such as
         * --pullreqs=bysln, turns it on.
         */
        public static Modus create(List<String> argsAsList) {
            Modus mode = new Modus();
            mode.analysis = !(argsAsList.contains(PARAM_NO_ANALYSIS));
            if (!mode.analysis) {
                // Without analysis, autofix, publishing and pull requests are all disabled
                mode.autofix = false;
                mode.publish = false;
                mode.pullreqs = false;
            } else {
                mode.autofix = isAutofixRequested(argsAsList);
                mode.publish = (argsAsList.contains(PARAM_PUBLISH));
                mode.pullreqs = argsAsList.toString().contains(PARAM_PULLREQS);
            }
            log.debug("CLI modus: {}", mode);
            return mode;
        }

    }

    /**
     * Pretty-printed Gson with HTML escaping turned off, so characters such as < and & are written
     * literally. It is used for the report streamed by generateTFXReportFile, for the tree section
     * of the JSON report and for the payload that encyptAccountFeatures encrypts.
     */
    private static final Gson gson = GsonFunctions.newGsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /**
     * Switch names. main, parseFlags and Modus test some of them by exact membership or prefix in
     * the raw argument list, while asProperties matches its switches with string literals of the
     * same text.
     */
    private static final String PARAM_TPN = "--tpn";

    private static final String PARAM_DEBUG = "--debug";

    private static final String PARAM_INFO = "--info";

    private static final String PARAM_VERSION = "--version";

    private static final String PARAM_HELP = "--help";

    private static final String PARAM_CLEAN = "--clean";

    private static final String PARAM_STARTFORCED = "--force";

    private static final String PARAM_LOCALLYRUN = "--local";

    private static final String PARAM_INTERACTIVE = "--interactive";

    private static final String PARAM_STARTONLY = "--start-only";

    private static final String PARAM_AUTH_FILE = "--auth-file";

    private static final String PARAM_MIN_SECURITY = "--min-security";

    private static final String PARAM_MIN_STABILITY = "--min-stability";

    private static final String PARAM_MIN_LICENSING = "--min-licensing";

    private static final String PARAM_REPORT_FILE = "--report-file";

    private static final String PARAM_PROJECT_URL = "--project-url";

    private static final String PARAM_PROJECT_BRANCH = "--project-branch";

    private static final String PARAM_PROJECT_COMMIT = "--project-commit";

    private static final String PARAM_PROJECT_KEY = "--project-key";

    private static final String PARAM_PROJECT_TAGS = "--project-tags";

    private static final String PARAM_CONCURRENT = "--concurrent-mode";

    private static final String PARAM_REPORT_JSON = "--report-json";

    private static final String PARAM_REPORT_PDF = "--report-pdf";

    private static final String PARAM_REPORT_TFX = "--report-threadfix";

    private static final String PARAM_REPORT_SBOM = "--report-sbom";

    private static final String PARAM_REPORT_TREE = "--report-tree";

    private static final String PARAM_REPORT_GITLAB = "--report-gitlab";

    private static final String PARAM_REPORT_SARIF = "--report-sarif";

    private static final String PARAM_MAVEN_FAST = "--maven-fast";

    private static final String PARAM_SCAN_JAVA = "--scan-java";

    private static final String PARAM_SCAN_NODEJS = "--scan-nodejs";

    private static final String PARAM_SCAN_DOTNET = "--scan-dotnet";

    private static final String PARAM_SCAN_PHP = "--scan-php";

    private static final String PARAM_SCAN_JAVASCRIPT = "--scan-javascript";

    private static final String PARAM_SCAN_RUBY = "--scan-ruby";

    private static final String PARAM_SCAN_RUST = "--scan-rust";

    private static final String PARAM_SCAN_ELIXIR = "--scan-elixir";

    private static final String PARAM_SCAN_SCALA = "--scan-scala";

    private static final String PARAM_SCAN_PYTHON = "--scan-python";

    private static final String PARAM_SCAN_GOLANG = "--scan-golang";

    private static final String PARAM_SCAN_PERL = "--scan-perl";

    private static final String PARAM_SCAN_SWIFT = "--scan-swift";

    private static final String PARAM_SCAN_UNITY = "--scan-unity";

    private static final String PARAM_SCAN_BAZEL = "--scan-bazel";

    private static final String PARAM_SCAN_CPP = "--scan-cpp";

    private static final String PARAM_SCAN_CLOJURE = "--scan-clojure";

    private static final String PARAM_SCAN_YOCTO = "--scan-yocto";

    private static final String PARAM_SCAN_R = "--scan-r";

    private static final String PARAM_SCAN_THIRD_PARTY = "--scan-third-party";

    private static final String PARAM_SCAN_DART = "--scan-dart";

    private static final String PARAM_AUTOFIX = "--autofix";

    private static final String PARAM_DUMP = "--dump";

    private static final String PARAM_PUBLISH = "--publish-to-public";

    private static final String PARAM_DETECT = "--detect";

    private static final String PARAM_SCOPES = "--scopes";

    private static final String PARAM_FLAGS = "--flags";

    private static final String PARAM_OSS = "--oss";

    private static final String PARAM_PROCESS_NOTEBOOKS = "--process-notebooks";

    private static final String PARAM_PROCESS_DLLS = "--process-dlls";

    private static final String PARAM_PROCESS_UNITYPLUGINS = "--process-unity-plugins";

    private static final String PARAM_PROCESS_NODEMODULES = "--process-nodemodules";

    private static final String PARAM_FOLDER = "--folder";

    private static final String PARAM_FAIL_GRACEFULLY = "--fail-gracefully";

    private static final String PARAM_EXCLUDE_FOLDERS = "--exclude-folders";

    private static final String PARAM_INCLUDE_FOLDERS = "--include-folders";

    private static final String PARAM_EXCLUDE_ROOTS = "--exclude-roots";

    private static final String PARAM_REPORT_CONSOLE = "--report-console";

    private static final String PARAM_REPORT_JUNIT = "--report-junit";

    private static final String PARAM_NO_ANALYSIS = "--no-analysis";

    private static final String PARAM_PULLREQS = "--pullreqs";

    private static final String PARAM_ENABLED_SCANNERS = "--enabled-scanners";

    private static final String PARAM_SSL_CERTIFICATES = "--use-ssl-certificates";

    private static final String PARAM_IGNORE_EXCLUSIONS = "--ignore-exclusions";

    private static final String PARAM_EXTERNAL_EXCLUSIONS = "--external-exclusions";

    /**
     * Prefixes of arguments that asProperties does not parse but must not report as unrecognized.
     * isAllowed matches with startsWith, so values such as --image=x are accepted as well as the
     * bare tokens. Switches like --help and --tpn are read from the raw list in main instead.
     */
    private static final Set<String> PARAMS_TO_ALLOW = new HashSet<String>(
            Arrays.asList(PARAM_HELP, PARAM_NO_ANALYSIS, PARAM_TPN, PARAM_PUBLISH, PARAM_CLEAN, PARAM_DEBUG, PARAM_INFO,
                    PARAM_DETECT, PARAM_FLAGS, PARAM_OSS, PARAM_PULLREQS, PARAM_FAIL_GRACEFULLY, "--canary", "--unbound", "--image"));

    private static final String VERSION = "1.2.27.1";

	/**
	 * Last-resort minimum scores, used for any score that neither the command line nor the server
	 * supplies. Following the constructor order used in computeMinimumScores, they are security
	 * 90, stability 80 and licensing 95, the same values displayHelp prints.
	 */
	private static final MinimumScores DEFAULT_MINIMUM_SCORES = new MinimumScores(90, 80, 95);

	/**
	 * Fallback scopes, merged last in computeAnalysisScopes after the command-line and account
	 * scopes.
	 */
	private static final AnalysisScopes DEFAULT_ANALYSYS_SCOPES = new AnalysisScopes(Scopes.ScopeGroup.prod, Scopes.ScopeGroup.all, Scopes.ScopeGroup.prod);

    private static final Logger log = LoggerFactory.getLogger(Main.class);

    /**
     * Maven steps used by default. isClientMavenFast, set by --maven-fast, swaps in
     * MAVEN_STEPS_FAST, which keeps only the TREE step.
     */
    public static final EnumSet<MavenRunner.Step> MAVEN_STEPS_NORMAL = EnumSet.of(
        MavenRunner.Step.TREE,
        MavenRunner.Step.INSTALL,
        MavenRunner.Step.INSTALL_TREE_COMPILE,
        MavenRunner.Step.INSTALL_TREE_VERBOSE);

    public static final EnumSet<MavenRunner.Step> MAVEN_STEPS_FAST = EnumSet.of(MavenRunner.Step.TREE);

	/**
	 * Tool descriptor sent with the JavaScript file-scan upload, because that scan runs no
	 * external tool that could report its own name and version.
	 */
	private static final BuildTool JSTOOL = BuildTool.create("Belraro VanillaJS parser", "1.1", Language.javascript);

    /**
     * Descriptor for the node_modules-only upload and its progress line in runNodejsLocally, where
     * no npm command is involved.
     */
    private static final BuildTool NMTOOL = BuildTool.create("Belraro NodeModules scanner", "1.0", Language.nodejs);

    /**
     * Contents of the version.txt resource. main loads it before displayVersion and displayHeader
     * because getBuildId and getBuildDate dereference it and would throw on null.
     */
    private static Properties versionInfo;

	/**
	 * One Shell instance shared by every runner and tool probe created in this class.
	 */
	private static Shell shell = new Shell();

    /**
     * Set only on the --detect path. It makes isJavascriptScanPossible ignore an explicit
     * --scan-javascript=false so that detection still reports JavaScript.
     */
    private static boolean detectOnly;

    /**
     * Cache filled by the first getSystemSupportedLanguages call and returned unchanged
     * afterwards, whatever server later callers pass.
     */
    private static Set<Language> systemSupportedLanguages;

    /**
     * Startup order matters. Error redirection and logging come first, so later output lands in
     * one stream at the right level. --tpn is answered before version.txt is read. --version and
     * the header need versionInfo. parseFlags must run before loadConfiguration because the
     * configuration reads System.getProperties(). --help needs the loaded configuration. Of the
     * exceptions thrown by run, only IOException and UnsupportedOperationException are mapped to
     * exit reasons here.
     */
    public static void main(String[] args) {

        final List<String> argsAsList = Arrays.asList(args);

        // if requested, fail gracefully
        if (argsAsList.contains(PARAM_FAIL_GRACEFULLY)) {
            // Checked before any other setup, so every later step already runs with graceful
            // failure in effect.
            Sys.failGracefully();
        }

        // From here on System.err is System.out, so the error text printed below, by
        // handleIOException and by loadConfiguration, appears on standard output.
        disableAnnoyingJDK9PlusWarning();

        // When both --debug and --info are given, adjustLogging lets --debug win.
        adjustLogging(argsAsList.contains(PARAM_DEBUG), argsAsList.contains(PARAM_INFO));

        // Defaults from the system-properties.txt resource are applied here. Flags parsed later by
        // parseFlags call setProperty on the same JVM properties and overwrite any matching keys.
        adjustSystemProperties();

        dumpArgsIfDebug(argsAsList);

        if (log.isDebugEnabled()) {
            log.debug("\nSystem properties: {}\n", System.getProperties());
            log.debug("\nEnvironment variables: {}\n", OS.get().getenv());
        }

        // Display TPN and exit if also requested
        if (argsAsList.contains(PARAM_TPN)) {
            displayTpn();
            Sys.exit(Sys.Reason.END);
        }

        // Must come before displayVersion and displayHeader, which read versionInfo through
        // getBuildId.
        versionInfo = loadVersionInfo();

        // Display version and exit if also requested
        if (argsAsList.contains(PARAM_VERSION)) {
            displayVersion();
            Sys.exit(Sys.Reason.END);
        }

        displayHeader();

        // See if there are any flags; if so, set them as system properties
        parseFlags(args);

        // Load configuration (exits on error)
        final Configuration config = loadConfiguration(args);

        // Display help and exit if also requested
        if (argsAsList.contains(PARAM_HELP)) {
            displayHelp(config);
            Sys.exit(Sys.Reason.END);
        }

        if (argsAsList.contains(PARAM_CLEAN)) {
            // Clears the stored local build. getOrCreateBuild tells users to pass --clean when a
            // build for another folder blocks them.
            LocalBuild.deleteCurrent();
        }

        if (log.isDebugEnabled()) {
            log.debug("\nConfiguration: {}\n", config.toString());
            log.debug("\nCurrent working folder: {}\n", folderContents(config));
        }

        if (argsAsList.contains(PARAM_DETECT)) {
            // detectOnly is set before detectPlatforms so that isJavascriptScanPossible ignores an
            // explicit false. The exit code is detectPlatforms' bit mask: 0, 1 or 3.
            detectOnly = true;
            int res = detectPlatforms(config);
            Sys.exit(res);
        }

        try {
            run(config, Modus.create(argsAsList));
        } catch (UnsupportedOperationException ex) {
            Tty.println("This client cannot perform the operation requested");
            Tty.println(ex.getMessage());
            Sys.exit(Sys.Reason.UNSUPPORTED_SYSTEM);
        } catch (IOException ex) {
            log.debug("Server exception", ex);
            // A 409 from the server means the limits were exceeded
            if (ex instanceof ServerIOException) {
                ServerIOException sex = (ServerIOException) ex;
                // Status 409 gets its own exit reason and prints only the server's message,
                // without the prefix that handleIOException would add.
                if (sex.status == 409) {
                    System.err.println(sex.getMessage());
                    System.err.println();
                    Sys.exit(Sys.Reason.LIMITS_EXCEEDED);
                }
            }
            // Just in case... let's always print out some information
            handleIOException(ex);
            Sys.exit(Sys.Reason.IO_ERROR);
        }

    }

    /**
     * Brackets around each argument make leading or trailing spaces visible in the debug log.
     */
    private static void dumpArgsIfDebug(List<String> args) {
        if (!log.isDebugEnabled()) {
            return;
        }
        log.debug("Received {} args: ", args.size());
        for (String arg : args) {
            log.debug("- [{}]", arg);
        }
    }

    /**
     * Debug-only listing of the client folder, with a D or F marker and the modification time for
     * each entry. listFiles returns null when the path is not a readable directory; that case
     * shows status=fail and no entries. Any exception only logs a warning and returns the text
     * built so far.
     */
    private static String folderContents(Configuration config) {
        final SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
        final StringBuilder sb = new StringBuilder();
        try {
            sb.append("path=");
            sb.append(config.getClientFolder());
            File[] files = config.getClientFolder().listFiles();
            sb.append(", files=");
            sb.append(CollectionFunctions.length(files));
            sb.append(", status=");
            sb.append((files == null) ? "fail" : "okay");
            sb.append("\n");
            if (files != null) {
                for (File file : files) {
                    sb.append("- ");
                    if (file.isDirectory()) {
                        sb.append("(D) ");
                    } else {
                        sb.append("(F) ");
                    }
                    sb.append(file.getName());
                    sb.append("\t(");
                    sb.append(fmt.format(file.lastModified()));
                    sb.append(")\n");
                }
            }
        } catch (Exception any) {
            log.warn("Unexpected");
        }
        return sb.toString();
    }

    /**
     * Each argument of the form --flags=... is parsed into system properties, and --oss sets
     * cli.oss.enabled. Both must happen before loadConfiguration so the configuration sees them.
     * The changed value only decides whether a blank line follows the printed flag list.
     */
    private static void parseFlags(String[] args) {
        boolean changed = false;
        for (String arg : args) {
            String flagString = loadParamValue(PARAM_FLAGS, arg, null, String.class);
            if (flagString != null) {
                changed = parseFlagString(flagString, System.getProperties());
            }
        }
        Set<String> set = CollectionFunctions.asSet(args);
        if (set.contains(PARAM_OSS)) {
            System.setProperty("cli.oss.enabled", "true");
            log.info("Enabled OSS authentication");
        }
        if (changed) {
            Tty.println();
        }
    }

    // Allow "commas" to be escaped using a second comma
    static boolean parseFlagString(String flagString, Properties sysprops) {
        boolean changed = false;
        log.debug("Detected flags {}", flagString);
        String escapeMarker = Long.toHexString(System.nanoTime());
        String escapedFlagString = flagString.replaceAll(",,", escapeMarker);
        String[] flags = escapedFlagString.split(",");
        for (String flag : flags) {
            String[] keyval = splitByEqual(flag);
            if (keyval == null) {
                Tty.println("Invalid flag: '", flag, "'");
            } else {
                // Only used for the first flag detected, if any!
                if (!changed) {
                    Tty.println("Accepted flags: ");
                    changed = true;
                }
                // Note that here we revert the temp escaping
                Tty.println("- ", flag.replaceAll(escapeMarker, ","));
                String key = keyval[0].replaceAll(escapeMarker, ",");
                String val = keyval[1].replaceAll(escapeMarker, ",");
                sysprops.setProperty(key, val);
                log.debug("Loaded system property {}={}", key, val);
            }
        }
        return changed;
    }

    /**
     * Splits at the first '=' and trims both sides, so "key = a=b" gives key and a=b. Returns null
     * when there is no '=' or when it is the last character. A leading '=' yields an empty key.
     */
    private static String[] splitByEqual(String flag) {
        final int i = flag.indexOf("=");
        if (i == -1 || i == flag.length() - 1) {
            return null;
        }
        return new String[] { flag.substring(0, i).trim(), flag.substring(i + 1).trim() };
    }

    /**
     * Copies every entry of the system-properties.txt resource into the JVM system properties. Any
     * error is logged and startup continues without them.
     */
    private static void adjustSystemProperties() {
        try {
            Properties props = FileFunctions.loadPropertiesFromResource("system-properties.txt", true);
            for (Map.Entry<Object, Object> entry : props.entrySet()) {
                final String key = Objects.toString(entry.getKey());
                final String val = Objects.toString(entry.getValue());
                System.setProperty(key, val);
                log.debug("Adjusted system property {}={}", key, val);
            }
        } catch (Exception any) {
            log.error("Unexpected!", any);
        }
    }

    /**
     * --debug takes precedence over --info; without either, Logging.adjust picks the level.
     * gradle.enable.output is set whenever debug logging ends up enabled, which Logging.adjust can
     * also cause, not only --debug.
     */
    private static void adjustLogging(boolean fordeDebug, boolean forceInfo) {
        if (fordeDebug) {
            // "--debug" forces the debugging level
            Logging.force(Level.DEBUG);
            Tty.println("Note - logging forced to DEBUG\n");
        } else if (forceInfo) {
            // "--info" forces the INFORMATIVE level for logging
            Logging.force(Level.INFO);
            Tty.println("Note - logging forced to INFO\n");
        } else {
            Logging.adjust();
        }
        if (log.isDebugEnabled()) {
            System.setProperty("gradle.enable.output", "true");
        }
    }

    /**
     * Returns the bit mask used as the --detect exit code: 0 when no language is detected (autofix
     * is then not checked), 1 when some are, plus 2 when the Autofixer reports fixers, so 3 means
     * both. It passes a null server. On the --detect path it is the first caller of
     * getSystemSupportedLanguages, so the cached set becomes every component language unless
     * --enabled-scanners narrows it.
     */
    private static int detectPlatforms(Configuration config) {
        final Set<Language> detected = detectSupportedLanguages(config, null, false);
        if (detected.isEmpty()) {
            Tty.println("Codebase NOT supported", Tty.NEWLINE);
            return 0;
        }
        int res = 1;
        Tty.println("Codebase supported - languages detected:");
        for (Language lang : detected) {
            String plaf;
            if (lang == Language.java) {
                // determine which build system is used
                if (MavenDependencyGenerator.supports(config.getClientFolder())) {
                    plaf = "java (maven)";
                } else {
                    plaf = "java (gradle)";
                }
            } else {
                plaf = lang.name();
            }
            Tty.println("- ", plaf);
        }
        // Autofix support
        final Autofixer autofixer = Autofixer.create(config, null, "", false);
        final Set<String> fixers = autofixer.supportedFixersNames(config.getClientFolder());
        if (!fixers.isEmpty()) {
            // Bit mask - value 2
            res += 2;
            Tty.println("Autofix supported - tools detected: ");
            for (String autofix : fixers) {
                Tty.println("- ", autofix);
            }
        } else {
            Tty.println("Autofix NOT supported");
        }
        Tty.println();
        return res;
    }

    private static Properties loadVersionInfo() {
        return FileFunctions.loadPropertiesFromResource("version.txt", true);
    }

    /**
     * Prefix match, so both the bare --autofix and --autofix=<mode> count as a request.
     */
    private static boolean isAutofixRequested(List<String> args) {
        for (String arg : args) {
            if (arg.startsWith(PARAM_AUTOFIX)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The label depends on the exact class. Only a plain ServerIOException reads "Operation
     * denied"; any other IOException, subclasses of ServerIOException included, reads "Unexpected
     * error (SimpleName)". The message follows after " - " when present, e.g. "Unexpected error
     * (SocketTimeoutException) - Read timed out".
     */
    private static void handleIOException(IOException ex) {
        log.error("Unexpected exception!", ex);
        final StringBuilder userMessage = new StringBuilder();
        if (ex.getClass() != ServerIOException.class) {
            userMessage.append("Unexpected error (");
            userMessage.append(ex.getClass().getSimpleName());
            userMessage.append(")");
        } else {
            userMessage.append("Operation denied");
        }
        if (ex.getMessage() != null) {
            userMessage.append(" - ");
            userMessage.append(ex.getMessage());
        }
        System.err.println();
        System.err.println(userMessage);
        System.err.println();
    }

    /**
     * Builds the OWNER Configuration from three maps passed in this order: proxy properties,
     * system properties, parsed arguments. asProperties runs inside the try because its
     * invalid-value errors are IllegalArgumentException. So is the NumberFormatException from a
     * non-numeric --min-security; all of them end here with CONFIG_ERROR. The null return is
     * reached only if Sys.exit returns.
     */
    private static Configuration loadConfiguration(String... args) {
        try {
            final Map<String, String> argsAsProperties = asProperties(args);
            log.debug("args properties: {}", argsAsProperties);
            final Map<String, String> proxyProperties = HttpClientFactory.extractSystemProxyProperties();
            log.debug("proxy properties: {}", proxyProperties.keySet());
            return ConfigFactory.create(Configuration.class, proxyProperties,
                    System.getProperties(), argsAsProperties);
        } catch (IllegalArgumentException ex) {
            log.debug("Unexpected error loading the configuration", ex);
            System.err.println("Unexpected error loading the configuration:");
            System.err.println(ex.getMessage());
            Sys.exit(Sys.Reason.CONFIG_ERROR);
            return null;
        }
    }

	/**
	 * Main pipeline, in order: check the folder; pick a server and troubleshoot it; require at
	 * least one detected language; require a project URL; authorize; obtain or resume a build;
	 * settle minimum scores and scopes; run the build; optionally autofix and rebuild; then
	 * report, publish, print the console report and exit with the code from displayFinalResults.
	 * computeMinimumScores needs the build's UUID, so getOrCreateBuild must run first.
	 */
	private static void run(Configuration config, Modus modus) throws IOException {
		Tty.println("System information:");
		File folder = config.getClientFolder();
		Tty.println("- working on folder: ", folder);
		if (modus.analysis) {
			Tty.println("- running locally:   ", config.isRunningLocally() ? "yes" : "no");
			Tty.println("- interactive mode:  ", config.isClientInteractive() ? "on" : "off");
			Tty.println("- autofix mode:      ", modus.autofix ? "on" : "off");
			if (config.mavenProfile() != null) {
				Tty.println("- maven profile:     ", config.mavenProfile());
			}
		} else {
			Tty.println("- running analysis:  no");
		}

		// Both existence and readability are checked, so a folder that is present but unreadable
		// is rejected here rather than inside a scanner.
		if (!folder.exists() || !folder.canRead()) {
			Tty.println(Tty.NEWLINE, "Sorry, we cannot run on this folder, as it's not accessible or does not exist!", Tty.NEWLINE);
			log.debug("Folder {} - exists={}, canRead={}", folder, folder.exists(), folder.canRead());
			Sys.exit(Sys.Reason.CONFIG_ERROR);
		}

		Server server = getServer(config, modus);
		if (! new Troubleshooter(server).validate()) {
			Sys.exit(Sys.Reason.TROUBLESHOOT_FAILED);
		}
		
		if (modus.publish) {
			Tty.println(Tty.NEWLINE, "THE PROJECT WILL ALSO BE PUBLISHED IN THE PUBLIC SPACE!");
		}

		Tty.println(Tty.NEWLINE, "Checking folder...");
		// Only emptiness matters here, so detection stops at the first supported language
		// (stopOnFirst=true). This call also fills the supported-language cache, this time from
		// the real server.
		if (detectSupportedLanguages(config, server, true).isEmpty()) {
			Tty.println("Sorry, we cannot run on this folder!");
			Tty.println("Languages supported by this system: ", getSystemSupportedLanguages(config, server));
			Tty.println("More information on languages and ecosystems support at https://docs.acme.example", Tty.NEWLINE);
			Sys.exit(Sys.Reason.UNSUPPORTED_PROJECT);
		}
		
		ScmInfo scmInfo = ScmInfoLoader.load(config);
		// A build cannot be requested without a URL. The message points to --project-url, which
		// the help text offers for projects not tracked by git.
		if (scmInfo.url == null) {
			Tty.println(Tty.NEWLINE, "Unable to start the build, I was unable to get a valid project url");
			Tty.println("Please use the \"--project-url\" parameter to specify it", Tty.NEWLINE);
			Sys.exit(Sys.Reason.URL_UNSPECIFIED);
		}

		Tty.println("Folder ", folder, " contains a viable project!");
		RemoteAccount account = getRemoteAccount(config, server);
		
		LocalBuild build = getOrCreateBuild(config, server, account, scmInfo);
		MinimumScores minimumScores = computeMinimumScores(config, server, account, build.getUUID());
		AnalysisScopes analysisScopes = computeAnalysisScopes(account, config);
		
		// Scopes are set on the build before build() runs, so they are in place before any local
		// scan uploads.
		build.setScopes(analysisScopes.toScopes());
		
		if (modus.analysis) {
			Tty.println(Tty.NEWLINE, "Account: \"", account.isOSS() ? "Acme OSS account" : account.getName(), "\"");
			
			Tty.println("- Minimum scores:  ");
			Tty.println("  - security:  ", minimumScores.security);
			Tty.println("  - stability: ", minimumScores.stability);
			Tty.println("  - licensing: ", minimumScores.licensing);
			
			Tty.println("- Analysis scopes:  ");
			Tty.println("  - security:  ", analysisScopes.security.description);
			Tty.println("  - stability: ", analysisScopes.stability.description);
			Tty.println("  - licensing: ", analysisScopes.licensing.description);
		}

		build(config, server, build);

		if (modus.autofix) {
			// The fixer works on the build that has just finished. With pull requests enabled, the
			// rebuild below uses scmInfo.asVolatile() instead of the original SCM information.
			Autofixer fixer = Autofixer.create(config, build, config.getAutofixModestring(), modus.pullreqs);
			if (fixer.supports(build)) {
				Tty.println(Tty.NEWLINE, "Autofix requested - current scores:");
				// The scores before fixing are printed so they can be compared with the final ones
				// printed later by displayFinalResults.
				displayFinalScores(config, build.getResults(config, minimumScores), minimumScores);
				Autofixer.AutofixResult autofixOutcome = runAutofix(fixer);
				if (autofixOutcome != null) {
					// Only live changes trigger a rebuild; with only possible changes the first
					// build stays current. Either way the autofix result is recorded on the
					// current build, which is the one displayFinalResults and
					// generateJSONReportFile read afterwards.
					if (autofixOutcome.hasLiveChanges()) {
						Tty.println("Autofix applied, will run the build again.");
						build = createBuild(config, server, account, (modus.pullreqs) ? scmInfo.asVolatile() : scmInfo);
						build(config, server, build);
					}
					build.recordAutofixResult(autofixOutcome);
					if (modus.pullreqs) {
						log.info("Generating PR reports...");
						// When a rebuild ran, PR reports use the results of the rebuilt build,
						// since build was reassigned above.
						generatePullRequestReports(build, build.getResults(config, minimumScores), config.getPullRequestReportingMode());
						log.info("PR reports generation completed!");
					}
				}
			} else {
				Tty.println(Tty.NEWLINE, "Sorry, autofix is not supported on this project", Tty.NEWLINE);
				// Called only to print the detected languages and fixers; its bit mask is ignored.
				detectPlatforms(config); // just to let the user know
			}
		}

		// The exit code is computed here and is still the one used after publishing and printing
		// the console report.
		int exitCode = displayFinalResults(config, modus, build, minimumScores);
		
		if (modus.publish) {
			Tty.println("Publishing project...");
			ProjectInfo res = build.publish();
			if (res != null) {
				// Built by appending the project UUID, then "&branch=" and the raw, unencoded
				// branch name, to the configured base URL.
				String url = config.getBelraroBaseUrl() +
								res.uuid + "&branch=" + build.getProjectBranch();
				Tty.println("Project published at public accessible url: ", Tty.NEWLINE, url, Tty.NEWLINE);
			} else {
				Tty.println("Unable to publish the project in the public space", Tty.NEWLINE);
			}
		}

		
		String maybeStyleInfo = config.consoleReportStyle();
		// A style of none skips the console report entirely. Any other value, including the auto
		// default that asProperties gives a bare --report-console, is parsed by
		// createConsoleReportStyleMap.
		if(!"none".equals(maybeStyleInfo)) {
			Map<String,Boolean> styleMap = createConsoleReportStyleMap(maybeStyleInfo);
			if(styleMap.get(ConsoleReportPrinter.Look.nocolor.name())) {
				log.debug("Using output style for console report to plain text");
			} else {
				log.debug("Using output style for console report to ansi/color");
			}
			new ConsoleReportPrinter(build.getFullReport(), styleMap, config.isSelfContained()).emit();
		}

		log.info("Exiting with status code {}", exitCode);
		Sys.exit(exitCode);

	}

	/**
	 * Builds one entry for each style from getSupportedSyles, true when the comma-separated input
	 * names it. Matching is exact, so a space after a comma prevents a match. If neither color nor
	 * nocolor is named, exactly one of them is switched on according to
	 * isSystemConsoleAnsiCompatible. For "nocolor,security", nocolor and security are true and no
	 * detection happens; for a value naming neither look, detection decides.
	 */
	public static Map<String, Boolean> createConsoleReportStyleMap(String styleInfo) {
		Map<String, Boolean> styleMap = new HashMap<>();
		List<String> styleInfoList = Arrays.asList(styleInfo.split(","));
		List<String> styles = ConsoleReportPrinter.getSupportedSyles();
		for (String style : styles) {
			if(styleInfoList.contains(style)) {
				styleMap.put(style, true);
				if(Section.getValues().contains(style)) {
					log.debug("The console report output will be restricted to the {} section",style);
				}
			} else {
				styleMap.put(style, false);
			}
		}
		
		// handle initial state where none is specified
		if(!(styleMap.get(ConsoleReportPrinter.Look.color.name())) && !(styleMap.get(ConsoleReportPrinter.Look.nocolor.name()))) {
			log.debug("Auto-detecting output style for console report...");
			boolean isSystemConsoleAnsiCompatible = ConsoleReportPrinter.isSystemConsoleAnsiCompatible();
			if(!isSystemConsoleAnsiCompatible) {
				styleMap.put(ConsoleReportPrinter.Look.nocolor.name(), true);
			} else {
				styleMap.put(ConsoleReportPrinter.Look.color.name(),true);
			}
		}
		return styleMap;
	}

	/**
	 * ensureServerAccess returns false only when OSS authentication is enabled, so the OSS account
	 * path is taken exactly then. In every other case the account comes from the server's
	 * Authorization.
	 */
	private static RemoteAccount getRemoteAccount(Configuration config, Server server) throws IOException {
		RemoteAccount account = null;

		Tty.println(Tty.NEWLINE, "Authorizing the client...");
		boolean authorized = ensureServerAccess(config, server);
		if (!authorized && config.isOssEnabled()) {
			Tty.println("Attempting OSS authorization...");
			account = server.getOSSAccount();
		} else {
			Authorization auth = server.getAuth();
			log.info("auth: {}", auth);
			Tty.println("Client successfully authorized");
			account = auth.remoteAccount();
		}
		
		return account;
	}

	/**
	 * Always requests a fresh build, unlike getOrCreateBuild. It is used for the rebuild after
	 * autofix, so that build is never a resumed one.
	 */
	private static LocalBuild createBuild(Configuration config, Server server, RemoteAccount account, ScmInfo scmInfo) throws IOException {
		LocalBuild build;
		if (account.isOSS()) {
			build = LocalBuild.createOSS(config, server, scmInfo);
			Tty.println("OSS build allowed");
		} else {
			build = LocalBuild.create(config, server, scmInfo);
			Tty.println("Build allowed");
		}

		build.setAccount(account);
		return build;
	}

	/**
	 * OSS accounts always get a fresh OSS build. Otherwise a stored build that is not finished is
	 * resumed when it belongs to the same client folder. A finished one is dropped and replaced.
	 * An unfinished one for a different folder leads to Sys.exit with RUNNING_BUILD_FOUND and
	 * advice to use --clean.
	 */
	private static LocalBuild getOrCreateBuild(Configuration config, Server server, RemoteAccount account, ScmInfo scmInfo) throws IOException {
		LocalBuild build;
		if (account.isOSS()) {
			build = LocalBuild.createOSS(config, server, scmInfo);
			Tty.println("OSS build allowed");
		} else {
			Tty.println(Tty.NEWLINE, "Loading build status...");
			build = LocalBuild.current(config, server, scmInfo);
			if (build == null) {
				log.info("No build is in progress");
			} else if (build.isFinished()) {
				log.info("A finished build was found and    : {}", build);
				build = null;
			} else {
				log.info("A build is in progress: {}", build);
			}

			if (build == null) {
				Tty.println("No build running found!");
				Tty.println(Tty.NEWLINE, "Requesting build...");
				build = LocalBuild.create(config, server, scmInfo);
				Tty.println("Build allowed");
			} else {
				Tty.println("A running build is found!");
				if (!config.getClientFolder().equals(build.getProjectFolder())) {
					Tty.println(Tty.NEWLINE, "Another build is present, related to folder \"", build.getProjectFolder(), "\"", Tty.NEWLINE, "Please specify \"--clean\" if you want to start a new one!", Tty.NEWLINE);
					Sys.exit(Sys.Reason.RUNNING_BUILD_FOUND);
				}
			}
		}
		
		build.setAccount(account);
		return build;
	}

	/**
	 * Starts empty and folds in the command-line scores, then the server's, then
	 * DEFAULT_MINIMUM_SCORES, each through mergeMissings. The call order ranks the sources, so the
	 * defaults only fill scores the earlier sources left out. The debug lines log each source, not
	 * the running result.
	 */
	private static MinimumScores computeMinimumScores(Configuration config, Server server, RemoteAccount account, UUID buildUUID) {
		MinimumScores result = new MinimumScores();
		
		MinimumScores fromConfig = new MinimumScores(config.getMinSecurityScore(), config.getMinStabilityScore(),
				config.getMinLicensingScore());
		result = result.mergeMissings(fromConfig);
		log.debug("Minimum scores after config: {}", fromConfig);

		MinimumScores fromServer = computeMinimumScoresFromServer(server, account, buildUUID);
		result = result.mergeMissings(fromServer);
		log.debug("Minimum scores after server: {}", fromServer);

		result = result.mergeMissings(DEFAULT_MINIMUM_SCORES);
		log.debug("FINAL Minimum scores: {}", result);
		return result;
	}

	/**
	 * Combines the account-level and then the build-level minimums with mergeToMinimums. The build
	 * level is looked up by UUID, which is why this can only run once the build exists.
	 */
	private static MinimumScores computeMinimumScoresFromServer(Server server, RemoteAccount account, UUID buildUUID) {
		log.debug("Computing minimum scores from server");
		MinimumScores fromServer = new MinimumScores();
		
		MinimumScores fromAccount = account.getMinimumScores();
		log.debug("- minimum from account: {}", fromAccount);
		
		fromServer = fromServer.mergeToMinimums(fromAccount);
		
		MinimumScores fromBuild = server.getBuildMiminumScores(buildUUID);
		log.debug("- minimum from build: {}", fromBuild);
		
		fromServer = fromServer.mergeToMinimums(fromBuild);
		log.debug("- final from server: {}", fromServer);
		
		return fromServer;
	}

	/**
	 * Same layering as the minimum scores: --scopes first, then the account's scopes, then
	 * DEFAULT_ANALYSYS_SCOPES, each applied with merge in that order.
	 */
	private static AnalysisScopes computeAnalysisScopes(RemoteAccount account, Configuration config) {
		AnalysisScopes result = new AnalysisScopes();
		
		AnalysisScopes fromConfig = AnalysisScopes.createFromParameter(config.getScopes());
		result = result.merge(fromConfig);
		log.debug("Minimum scores after config: {}", fromConfig);

		AnalysisScopes fromServer = account.getAnalysisScopes();
		result = result.merge(fromServer);
		log.debug("Minimum scores after server: {}", fromServer);

		result = result.merge(DEFAULT_ANALYSYS_SCOPES);
		log.debug("FINAL Minimum scores from config: {}", result);
		return result;
	}

	/**
	 * For a build that is not yet running, this uploads manifest files when required, runs the
	 * local scanners with --local, and then starts the build. A resumed running build skips all of
	 * that and goes straight to polling, so its files are never uploaded twice.
	 */
	private static void build(Configuration config, Server server, LocalBuild build) throws IOException {
		displayProjectInfo(build);

		// if we have a running build let's not upload the build files
		if (!build.isRunning()) {
			
			// Manifests are uploaded for every remote run. For local runs they are uploaded only
			// when no SCM information is present.
			if (build.getScmInfo() == null || !config.isRunningLocally()) {
				Tty.println(Tty.NEWLINE, "Uploading build files...");
				List<File> buildFiles = collectBuildFiles(config);
				uploadBuildFiles(config, build, buildFiles);
			}

			if (config.isRunningLocally()) {
				runLocally(config, server, build);
			}

			Tty.println(Tty.NEWLINE, "Starting build...");
			ProjectInfo project = build.start(isForced(config));
			// The opensource classification only changes the wording of the status line.
			if (project.opensource) {
				Tty.println("Current build status: initialized - the project has been classified as opensource");
			} else {
				Tty.println("Current build status: initialized");
			}
		}

		// With --start-only the client leaves right after starting or finding the build; a later
		// run picks it up again through getOrCreateBuild.
		if (config.isStartOnly()) {
			Tty.println("Build was started successfully! As you specified \"--start-only\" I am exiting now: please rerun the client to see how it went!", Tty.NEWLINE);
			Sys.exit(Sys.Reason.END);
		}

		updateUntilFinished(config, build);
	}

	/**
	 * Branch and commit print n/a when null. A commit equal to the fixed constant compared below
	 * is not printed at all.
	 */
	private static void displayProjectInfo(LocalBuild build) {
		Tty.println(Tty.NEWLINE, "Project information:");
		Tty.println("- url:    ", build.getProjectUrl());
		Tty.println("- branch: ", StringFunctions.parseNull(build.getProjectBranch(), "n/a"));
		String commitId = build.getProjectCommit();
		if (!"ffffaaaaffffbbbbffffccccffffccccffffffff".equals(build.getProjectCommit())) {
			Tty.println("- commit: ", StringFunctions.parseNull(commitId, "n/a"));
		}
	}

	/**
	 * Prints the settings of each autofix program and then runs Autofixer.process once for all of
	 * them. It lists the possible changes when there are any, and otherwise the live changes.
	 * Returns null only when the outcome has no changes of any kind. Otherwise it returns the
	 * outcome and run() decides on a rebuild from hasLiveChanges.
	 */
	private static Autofixer.AutofixResult runAutofix(Autofixer autofix) throws IOException {
		List<Autofixer.Program> programs = autofix.programs();
		Tty.println(Tty.NEWLINE);
		Tty.println("Running autofix, ", programs.size(), " program", (programs.size() != 1) ? "s" : "");
		for (int i = 0; i < programs.size(); i++) {
			Autofixer.Program program = programs.get(i);
			if (programs.size() > 0) {
				Tty.println("(program ", (i + 1), ")");
			}
			Tty.println("- reach:     ", program.reach.helptext, " (", program.reach.name().toLowerCase(), ")");
			Tty.println("- strategy:  ", program.strategy.helptext, " (", program.strategy.name().toLowerCase(), ")");
			Tty.println("- override:  ", program.overridePackages ? "will override packages" : "will not override packages");
			Tty.println("- variables: ", program.updateVariables ? "will update variables" : "will not touch variables");
		}
		Tty.println();

		Autofixer.AutofixResult outcome = autofix.process();

		if (!outcome.possibleChanges.isEmpty()) {
			listAutofixChanges("Changes that could be applied", outcome.possibleChanges, " would be");
		} else if (!outcome.liveChanges.isEmpty()) {
			listAutofixChanges("Changes applied", outcome.liveChanges, " was");
		} else if (outcome.allChanges.isEmpty()) {
			Tty.println("Sorry, no changes made. Try a different reach or strategy!", Tty.NEWLINE);
			outcome = null;
		}

		return outcome;
	}

	/**
	 * form fills in the verb: a possible change reads "... version 1.0 would be upgraded to 1.2
	 * (reason)" and a live one "... was upgraded ...".
	 */
	private static void listAutofixChanges(String title, List<VersionsFixer.Change> changes, String form) {
		Tty.println(title, ": ", changes.size());
		for (VersionsFixer.Change change : changes) {
			Tty.println("- dependency ", change.name, " version ", change.version, form, " upgraded to ", change.newVersion, " (" + change.source.reason + ")");
		}
	}

	/**
	 * Only Java and npm manifests are gathered for upload; no other ecosystem's files are
	 * collected here.
	 */
	private static List<File> collectBuildFiles(Configuration config) {
		List<File> buildFiles = new ArrayList<>();

		buildFiles.addAll(collectBuildFilesForJava(config));
		buildFiles.addAll(collectBuildFilesForNpm(config));

		return buildFiles;
	}

	/**
	 * node_modules is excluded so the package.json files of installed packages are not uploaded.
	 */
	private static List<File> collectBuildFilesForNpm(Configuration config) {
		FileFinder finder = new FileFinder("package.json");
		finder.excludeFolder("node_modules");
		List<File> npmFiles = finder.search(config.getClientFolder());
		log.info("total package.json files: {}", npmFiles.size());
		return npmFiles;
	}

	/**
	 * pom.xml files take priority. build.gradle files are searched only when no pom.xml exists
	 * anywhere under the folder, so a mixed repository uploads only its Maven manifests.
	 */
	private static List<File> collectBuildFilesForJava(Configuration config) {
		List<File> pomFiles = new FileFinder("pom.xml").search(config.getClientFolder());
		log.info("total pom.xml files: {}", pomFiles.size());
		if (!pomFiles.isEmpty()) {
			return pomFiles;
		}
		List<File> gradleFiles = new FileFinder("build.gradle").search(config.getClientFolder());
		log.info("total build.gradle files: {}", gradleFiles.size());
		if (!gradleFiles.isEmpty()) {
			return gradleFiles;
		}
		return Collections.emptyList();
	}
    
	/**
	 * Runs each scanner whose --scan-x flag is not explicitly false and whose language is in the
	 * supported set. Unity is gated on dotnet; third-party, Bazel and Yocto skip the language test
	 * and rely on their own isXScanPossible. Nodejs runs before vanilla JavaScript because
	 * willScanJavascript depends on it. Empty results lead to Sys.exit with NO_ANALYSIS_RUN, and a
	 * single failed result to ANALYSIS_FAILED. With two or more results, failures do not stop the
	 * upload of DotBelraro metadata.
	 */
	private static void runLocally(Configuration config, Server server, LocalBuild build) throws IOException {
		Set<Result> results = new HashSet<>();
		Tty.println(NEWLINE, "Detecting scan configuration...");	
		Set<Language> langs = getSystemSupportedLanguages(config, server);
		log.info("Supported languages: {}", langs);
		// Anything other than Boolean.FALSE, null included, lets the scanner proceed to its own
		// possibility check.
		if (config.doesScanJava()!=FALSE && langs.contains(java)) {
			log.debug("Considering java...");
			runJavaLocally(config, build, results);
		}
		if (config.doesScanDotnet()!=FALSE && langs.contains(dotnet)) {
			log.debug("Considering dotnet...");
			runDotnetLocally(config, build, results);
		}
		if (config.doesScanPHP()!=FALSE && langs.contains(php)) {
			log.debug("Considering php...");
			runPHPLocally(config, build, results);
		}
		if (config.doesScanRuby()!=FALSE && langs.contains(ruby)) {
			log.debug("Considering ruby...");
			runRubyLocally(config, build, results);
		}
		if (config.doesScanRust()!=FALSE && langs.contains(rust)) {
			log.debug("Considering rust...");
			runRustLocally(config, build, results);
		}
		if (config.doesScanElixir()!=FALSE && langs.contains(erlang)) {
			log.debug("Considering elixir...");
			runElixirLocally(config, build, results);
		}
		if (config.doesScanScala()!=FALSE && langs.contains(scala)) {
			log.debug("Considering scala...");
			runScalaLocally(config, build, results);
		}
		if (config.doesScanPython()!=FALSE && langs.contains(python)) {
			log.debug("Considering python...");
			runPythonLocally(config, build, results);
		}
		if (config.doesScanGolang()!=FALSE && langs.contains(golang)) {
			log.debug("Considering golang...");
			runGolangLocally(config, build, results);
		}
		if (config.doesScanSwift()!=FALSE && langs.contains(swift)) {
			log.debug("Considering swift...");
			runSwiftLocally(config, build, results);
		}
		if (config.doesScanPerl()!=FALSE && langs.contains(perl)) {
			log.debug("Considering perl...");
			runPerlLocally(config, build, results);
		}
		if (config.doesScanCpp()!=FALSE && langs.contains(cpp)) {
			log.debug("Considering cpp...");
			runCppLocally(config, build, results);
		}
		if (config.doesScanUnity()!=FALSE && langs.contains(dotnet)) {
			log.debug("Considering unity...");
			runUnityLocally(config, build, results);
		}
		if (config.doesScanR()!=FALSE && langs.contains(r)) {
			log.debug("Considering r...");
			runRLocally(config, build, results);
		}
		if (config.doesScanClojure()!=FALSE && langs.contains(clojure)) {
			log.debug("Considering clojure...");
			runClojureLocally(config, build, results);
		}
		if (config.doesScanDart()!=FALSE && langs.contains(dart)) {
			log.debug("Considering dart...");
			runDartLocally(config, build, results);
		}
		if (config.doesScanThirdParty()!=FALSE) {
			log.debug("Considering third-party...");
			runThirdPartyLocally(config, build, results);
		}
		if (config.doesScanBazel()!=FALSE) {
			log.debug("Considering bazel...");
			runBazelLocally(config, build, results);
		}
		if (config.doesScanYocto()!=FALSE) {
			log.debug("Considering yocto...");
			runYoctoLocally(config, build, results);
		}
		// Filled only when the nodejs branch runs; willScanJavascript uses it in its default mode.
		boolean nodeJsScanned = false;
		if (config.doesScanNodejs()!=FALSE && langs.contains(nodejs)) {
			log.debug("Considering nodejs...");
			nodeJsScanned = runNodejsLocally(config, build, results);
		}
		if (willScanJavascript(config, nodeJsScanned) && langs.contains(javascript)) {
			log.debug("Considering vanillajs...");
			runJavascriptLocally(config, server, build, results);
		}
		// The JavaScript hint is shown only when that scanner was not explicitly disabled and the
		// folder actually contains JavaScript.
		if (results.size()==0) {
			Tty.println(NEWLINE, "No successful analysis was run, please check your configuration");
			if (!"false".equals(config.doesScanJavascript()) && isJavascriptScanPossible(config)) {
				Tty.println("You may want to activate the Javascript scanner adding the parameter \"--scan-javascript=true\"");
			}
			Tty.println();
			Sys.exit(Sys.Reason.NO_ANALYSIS_RUN);
		}
		else if (results.size()==1 && !first(results).success()) {
			Result result = first(results);
			Tty.println(
					NEWLINE, "Overall execution was unsuccessful: ", 
					NEWLINE, result.errorText(), 
					NEWLINE, "Please make sure the project is building correctly", NEWLINE);
			Sys.exit(Sys.Reason.ANALYSIS_FAILED);
		}
		
		// loadDotBelraro already returns empty metadata when exclusions are ignored, so the inner
		// test repeats that same condition.
		DotBelraro metadata = loadDotBelraro(config);
		if (!metadata.isEmpty()) {
			if (!config.doesIgnoreExclusions()) {
				if (log.isDebugEnabled()) log.debug("Uploading metadata {}", metadata.toJson());
				build.uploadMetadata(metadata);
			}
		}
	}
	
	/**
	 * --scan-javascript is a string with three meanings: false disables, true forces, and anything
	 * else runs the scanner only if nodejs did not run. runNodejsLocally returns true on every
	 * path, so in that third case JavaScript is scanned exactly when the nodejs branch in
	 * runLocally was skipped.
	 */
	private static boolean willScanJavascript(Configuration config, boolean nodeJsScanned) {
		boolean isScanningJavascript;
		
		log.debug("config.doesScanJavascript(): {}", config.doesScanJavascript());
		
		if ("false".equals(config.doesScanJavascript())) {
			isScanningJavascript = false;
			log.debug("Javascript scanner was specifically disabled");
		}
		else if ("true".equals(config.doesScanJavascript())) {
			isScanningJavascript = true;
			log.debug("Javascript scanner was specifically enabled");
		}
		else {
			isScanningJavascript = !nodeJsScanned;
			log.debug("Javascript scanner enabled: {} - nodejs scanned: {}", isScanningJavascript, nodeJsScanned);
		}
		return isScanningJavascript;
	}

	/**
	 * Returns empty metadata when exclusions are ignored or fail validation, so callers never
	 * receive an invalid DotBelraro.
	 */
	private static DotBelraro loadDotBelraro(Configuration config) throws IOException, MalformedJsonException {
		if (config.doesIgnoreExclusions()) {
			log.info("Ignoring exclusions as instructed");
			return DotBelraro.empty();
		}
		
		File exclusionsSource;
		if (config.getExternalExclusions()!=null) {
			log.info("Loading external exclusions from {}", config.getExternalExclusions().toString());
			exclusionsSource = config.getExternalExclusions(); 
		}
		else {
			exclusionsSource = config.getClientFolder();
		}
		// Exclusions come from --external-exclusions when it is set, and otherwise from the
		// scanned folder itself.
		DotBelraro metadata = DotBelraro.loadFromFolder(exclusionsSource);
		// Both catch blocks act alike: any validation problem prints a message and replaces the
		// metadata with an empty set rather than failing the run.
		try {
			metadata.validate();
		}
		catch (MalformedJsonException ex) {
			Tty.println(NEWLINE, ".belraro metadata are incorrect: ", ex.getMessage(), NEWLINE);
			metadata = DotBelraro.empty();
		}
		catch (Exception ex) {
			Tty.println(NEWLINE, ".belraro metadata are incorrect: ", ex.getMessage(), NEWLINE);
			metadata = DotBelraro.empty();
		}
		log.info(".belraro information loaded from folder {}: {}", exclusionsSource, (metadata.isEmpty() ? "none" : metadata.exclusions()));
		return metadata;
	}
	
	/**
	 * Reads the generator's dependencies and then records its manifests info on the build.
	 * collectSolutionManifestsInfo later reads that info for bysln pull requests. The collection
	 * may be null; the debug loop guards against that, and sizeof counts null as zero.
	 */
	private static Collection<BareDependency> generateDependencies(DependencyGenerator generator, LocalBuild build) {
		Collection<BareDependency> dependencies;
		dependencies = generator.dependencies();
		build.recordManifestsInfo(generator);	
		if (log.isDebugEnabled()) {
			log.debug("Dependencies found: {}", CollectionFunctions.length(dependencies));
			if (dependencies != null) {
				for (BareDependency dependency: dependencies) {					
					log.debug("- {}", dependency);					
				}
				
			}
		}
		return dependencies;
	}

    /**
     * Pattern shared by most ecosystem runners. It checks isXScanPossible, builds the generator
     * and applies filters through configureGenerator. getValidTool must find sbt. The raw result
     * is added to results for runLocally, then showAndAdjustResult adjusts it for the dependency
     * upload, and licenses are uploaded as a success. The plugins.sbt backup hook is installed
     * before the run so the original file is captured first.
     */
    private static void runScalaLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
    	if (!isScalaScanPossible(config)) return;
    	SbtRunner runner = new SbtRunner(shell, config);
    	DependencyGenerator generator = new SbtDependencyGenerator(runner, reporter("sbt"));
    	configureGenerator(config, generator);
    	installHookToPreserveSbtPlugins(config.getClientFolder());
    	BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(NEWLINE, "Scala scan - running ", tool.getName(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
		build.uploadDependencies(scala, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(scala, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");
    }

	/**
	 * Same gate, run, adjust and upload steps as runScalaLocally, with Bundler as the runner;
	 * getValidTool requires the tool to report a version.
	 */
	private static void runRubyLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
		if (!isRubyScanPossible(config)) return;
		DependencyGenerator generator = new RubyDependencyGenerator(reporter("ruby"), new BundlerRunner(config, shell));
		configureGenerator(config, generator);
		BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(NEWLINE, "Ruby scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);        
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        build.uploadDependencies(ruby, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(ruby, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");	
	}

	/**
	 * Same steps as the other runners, with Carton as the runner; a missing tool leads to Sys.exit
	 * through getValidTool.
	 */
	private static void runPerlLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
		if (!isPerlScanPossible(config)) return;
		DependencyGenerator generator = new PerlDependencyGenerator(config, new CartonRunner(config, shell), reporter("perl"));
		configureGenerator(config, generator);
		BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(NEWLINE, "Perl scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);        
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        build.uploadDependencies(perl, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(perl, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");
	}
	
	/**
	 * Uses getOptionalTool, so a missing renv tool does not stop the scan; the upload then carries
	 * a (no tooling) descriptor with an empty version.
	 */
	private static void runRLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
		if (!isRScanPossible(config)) return;
		DependencyGenerator generator = new RDependencyGenerator(config, new RenvRunner(config, shell), reporter("R"));
		configureGenerator(config, generator);
		BuildTool tool = getOptionalTool(generator, config.getClientFolder(), r);
		Tty.println(NEWLINE, "R scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);        
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        build.uploadDependencies(r, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(r, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");
	}
 
	/**
	 * Conan-based runner following the standard steps; the Conan tool must report a version or
	 * getValidTool calls Sys.exit.
	 */
	private static void runCppLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
		if (!isCppScanPossible(config)) return;
		DependencyGenerator generator = new ConanDependencyGenerator(config, reporter("conan"), new ConanRunner(config, shell));
		configureGenerator(config, generator);
		BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(NEWLINE, "C/C++ scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);        
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        build.uploadDependencies(cpp, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(cpp, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");
	}

	/**
	 * The generator comes from createClojureDependencyGenerator, which checks for a Maven binary
	 * first. A Clojure scan therefore ends with TOOL_NOT_FOUND when Maven is missing, even if
	 * Leiningen or the Clojure CLI is present.
	 */
	private static void runClojureLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
		if (!isClojureScanPossible(config)) return;
		DependencyGenerator generator = createClojureDependencyGenerator(config);
		configureGenerator(config, generator);
		BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(NEWLINE, "Clojure scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);        
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        build.uploadDependencies(clojure, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(clojure, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");
	}

	/**
	 * Pub-based runner following the standard steps, with the tool required through getValidTool.
	 */
	private static void runDartLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
		if (!isDartScanPossible(config)) return;
		DependencyGenerator generator = new PubDependencyGenerator(config, reporter("pub"), new PubRunner(config, shell));
		configureGenerator(config, generator);
		BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(NEWLINE, "Dart scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);	
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);        
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        build.uploadDependencies(dart, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(dart, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");
	}

	/**
	 * Results are uploaded under dotnet, matching the dotnet gate that runLocally applies to
	 * Unity. The plugins processor is null when plugin processing is off or exiftool is missing.
	 */
	private static void runUnityLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
		if (!isUnityScanPossible(config)) return;
		DependencyGenerator generator = new UnityDependencyGenerator(config, getUnityPluginsProcessor(config), reporter("unity"));
		configureGenerator(config, generator);
		BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(NEWLINE, "Unity scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);        
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        build.uploadDependencies(dotnet, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(dotnet, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");
	}

	/**
	 * Returns null both when plugin processing was not requested and when exiftool reports no
	 * version. In the second case a warning is printed and the Unity generator then receives null.
	 */
	private static UnityPluginsProcessor getUnityPluginsProcessor(Configuration config) {
		UnityPluginsProcessor pluginsProcessor = null;
		if (config.doesProcessUnityPlugins()) {
			Exiftool exifTool = new Exiftool(config, shell);
			if (exifTool.getVersion() == null) {
				Tty.println(NEWLINE, "WARNING - Unity plugins scan requested but exifTool cannot be found: please check your environment, you may need to use the dockerized client for this");
				return null;
			}
			pluginsProcessor = new UnityPluginsProcessor(config, exifTool);
		}
		return pluginsProcessor;
	}

	/**
	 * Uploaded under erlang, the key detectSupportedLanguages uses for Elixir. The generator is
	 * built from the configuration and reporter alone, with no runner or Shell.
	 */
	private static void runElixirLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
		if (!isElixirScanPossible(config)) return;
		DependencyGenerator generator = new MixDependencyGenerator(config, reporter("elixir"));
		configureGenerator(config, generator);
		BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(NEWLINE, "Elixir scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);	
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);        
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        build.uploadDependencies(erlang, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(erlang, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");
	}
 
	/**
	 * Like the R runner, this uses getOptionalTool, so a Rust project without cargo is still
	 * scanned and is uploaded with a placeholder tool.
	 */
	private static void runRustLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
		if (!isRustScanPossible(config)) return;
		DependencyGenerator generator = new CargoDependencyGenerator(config, new CargoRunner(config, shell), reporter("rust"));
		configureGenerator(config, generator);
		BuildTool tool = getOptionalTool(generator, config.getClientFolder(), rust);
		Tty.println(NEWLINE, "Rust scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);        
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        build.uploadDependencies(rust, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(rust, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");
	}
	
	/**
	 * Unlike most runners, a missing dotnet tool only prints a warning and the scan still runs.
	 * DLL scanning is attached only when --process-dlls is set. After the dependencies are
	 * generated, the account's test whitelist may change their scopes before the upload.
	 */
	private static void runDotnetLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
		if (!isDotnetScanPossible(config)) return;
		DotnetDependencyGenerator generator = new DotnetDependencyGenerator(config, reporter("dotnet"), new DotnetRunner(config, shell));
		configureGenerator(config, generator);
		
		if (config.doesProcessDlls()) {
			generator.setDllScanner(new DllScanner(config, shell));
		}
		
		BuildTool tool = generator.tool(config.getClientFolder());
		if (tool.getVersion()==null) {
			Tty.println(NEWLINE, ".NET scan - running locally...");
			Tty.println("WARNING: the tool \"", tool.getName(), "\" cannot be found, it may be needed for this analysis");
		}
		else {
			Tty.println(NEWLINE, ".NET scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");			
		}
		
		Result result = generator.run(config.getClientFolder());
		results.add(result);
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);        
		
		// Must run before uploadDependencies, because the scopes are changed in place on the
		// objects that are then uploaded.
		adjustDotnetDependenciesScopes(dependencies, build.getAccount().getDotnetWhitelistForTest());
		
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        build.uploadDependencies(dotnet, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(dotnet, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");
	}

	/**
	 * At the moment we don't have a general mechanism to help us deal with .NET
	 * dependencies for wich the scope is "test" and not be flagged.
	 * 
	 * As a first iteration, we will provide a white list mechanism such that, for
	 * projects that match the white the passed sub-depes are all downgraded to
	 * scope = test and so any vulnerabilities found will now be ignored
	 * 
	 * @param dependencies
	 * @param dotnetWhitelistForTest
	 */
	private static void adjustDotnetDependenciesScopes(Collection<BareDependency> dependencies,
			List<String> dotnetWhitelistForTest) {

		// A null whitelist leaves every scope as it is.
		if (dotnetWhitelistForTest == null)
			return;

		for (BareDependency root : dependencies) {

			for (String testRegex : dotnetWhitelistForTest) {
				// String.matches requires the whole root name to match, so .*Tests matches
				// App.Tests but not App.Tests.Unit. The root keeps its own scope; only its
				// descendants change. A root matching two patterns is processed twice.
				if (root.name().matches(testRegex)) {

					log.debug("Downgrading to test scope all dependencies of {} as it matches regex {}", root,
							testRegex);
					updateScope(root.dependencies(), BareDependency.Scope.test);
				}
			}
		}

	}

	/**
	 * Depth-first walk over the whole subtree: each node's scope is set before its children are
	 * visited. A dependency reachable through several parents is updated once for each path.
	 */
	private static void updateScope(Set<BareDependency> depes, BareDependency.Scope scope) {
		for (BareDependency depe : depes) {
			depe.updateScope(scope);
			updateScope(depe.dependencies(), scope);
		}
	}

	/**
	 * runPHPDependency uploads the dependencies. Licenses are uploaded here separately, and a
	 * failure there is only logged.
	 */
	private static void runPHPLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {

		if (!isPHPScanPossible(config))
			return;

		ComposerDependencyGenerator generator = new ComposerDependencyGenerator(config, reporter("php"),
				new ComposerRunner(config, shell));

		configureGenerator(config, generator);

		Collection<BareDependency> dependencies = runPHPDependency(generator, config, build, results);

		try {
			// try to collect licenses
			build.uploadLicenses(Language.php, BareResult.asSuccess(), generator.licenses(), dependencies);
		} catch (Exception ex) {
			// in case of failure, log it but don't stop flow
			// as it's not critical but it's worth understanding the cause of the problem
			log.warn("Unable to upload php licenses", ex);
		}

		Tty.println("Done!");
	}

	/**
	 * The Python generator combines Pipenv, requirements validation, optional notebook processing,
	 * Poetry and uv. runPythonDependency performs the run and both uploads.
	 */
	private static void runPythonLocally(Configuration config, LocalBuild build, Set<Result> results)
			throws IOException {

		if (!isPythonScanPossible(config))
			return;

		PythonDependencyGenerator generator = new PythonDependencyGenerator(reporter("python"),
				new PipenvRunner(shell, config), config, new RequirementsValidator(config, shell),
				getNotebookProcessor(config), new PoetryDependencyGenerator(config, shell),
				new UvDependencyGenerator(config, shell));

		configureGenerator(config, generator);

		runPythonDependency(generator, config, build, results);

		Tty.println("Done!");
	}

	/**
	 * Returns a processor only when notebook processing is requested and both jupyter and pipreqs
	 * report a version. Each missing tool prints its own warning and returns null, which the
	 * Python generator then receives.
	 */
	private static NotebooksProcessor getNotebookProcessor(Configuration config) {

		NotebooksProcessor notebookProcessor = null;
		if (config.doesProcessJupyterNotebooks()) {

			Jupyter jupyter = new Jupyter(config, shell);
			String jupyterVersion = jupyter.getVersion(true);
			log.debug("Detected jupyter version {}", jupyterVersion);

			if (jupyterVersion == null) {
				Tty.println(Tty.NEWLINE,
						"WARNING - Notebook scan requested but jupyter cannot be found, please check your environment");
				return null;
			}

			PipReqs pipreqs = new PipReqs(config, shell);
			String pipreqsVersion = pipreqs.getVersion(true);
			log.debug("Detected pipreqsVersion version {}", pipreqsVersion);

			if (pipreqsVersion == null) {
				Tty.println(Tty.NEWLINE,
						"WARNING - Notebook scan requested but pipreqs cannot be found, please check your environment or install it via 'pip install pipreqs'");
				return null;
			}

			notebookProcessor = new NotebooksProcessor(jupyter, pipreqs);
		}
		return notebookProcessor;
	}

	/**
	 * Dependencies are uploaded inside runGolangDependency; licenses follow here using the same
	 * dependency collection.
	 */
	private static void runGolangLocally(Configuration config, LocalBuild build, Set<Result> results)
			throws IOException {

		if (!isGolangScanPossible(config))
			return;

		GolangDependencyGenerator generator = new GolangDependencyGenerator(config, new GolangParserForGraph(),
				reporter("golang"), new GolangRunner(config, shell));

		configureGenerator(config, generator);
		Collection<BareDependency> dependencies = runGolangDependency(generator, config, build, results);
		build.uploadLicenses(Language.golang, BareResult.asSuccess(), generator.licenses(), dependencies);
		Tty.println("Done!");
	}

	/**
	 * CocoaPods is preferred. SwiftPM is used only when PodDependencyGenerator.supports rejects
	 * the folder, even if both kinds of manifest exist.
	 */
	private static void runSwiftLocally(Configuration config, LocalBuild build, Set<Result> results)
			throws IOException {

		if (!isSwiftScanPossible(config))
			return;

		DependencyGenerator generator;
		if (PodDependencyGenerator.supports(config, config.getClientFolder())) {
			generator = new PodDependencyGenerator(reporter("cocoapods"), new PodRunner(config, shell));
		} else {
			generator = new SwiftPmDependencyGenerator(config, reporter("swiftPM"), new SwiftPmRunner(config, shell));
		}
		configureGenerator(config, generator);

		Collection<BareDependency> dependencies = runSwiftDependency(generator, config, build, results);
		build.uploadLicenses(Language.swift, BareResult.asSuccess(), generator.licenses(), dependencies);
		Tty.println("Done!");
	}

	/**
	 * Uses getOptionalTool, so PHP projects are scanned without composer installed; the printed
	 * tool then reads (no tooling) with an empty version.
	 */
	private static Collection<BareDependency> runPHPDependency(DependencyGenerator generator, Configuration config,
			LocalBuild build, Set<Result> results) throws IOException {
		BuildTool tool = getOptionalTool(generator, config.getClientFolder(), Language.php);
		Tty.println(Tty.NEWLINE, "PHP scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);

		// check whether we need to adjust the results (i.e. in case the configuration
		// requires to ignore something)
		result = showAndAdjustResult(config, result);

		Collection<BareDependency> dependencies = generateDependencies(generator, build);
		Tty.println(Tty.NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
		build.uploadDependencies(Language.php, tool, BareResult.createFrom(result), dependencies);
		return dependencies;
	}

	/**
	 * Unlike the PHP, Golang and Swift helpers, this one also uploads the licenses, so
	 * runPythonLocally does not.
	 */
	private static Collection<BareDependency> runPythonDependency(DependencyGenerator generator, Configuration config,
			LocalBuild build, Set<Result> results) throws IOException {
		BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(Tty.NEWLINE, "Python scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);

		// check whether we need to adjust the results (i.e. in case the configuration
		// requires to ignore something)
		result = showAndAdjustResult(config, result);

		Collection<BareDependency> dependencies = generateDependencies(generator, build);
		Tty.println(Tty.NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
		build.uploadDependencies(Language.python, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(Language.python, BareResult.asSuccess(), generator.licenses(), dependencies);
		return dependencies;

	}

	/**
	 * Runs the Go tool, records the raw result, adjusts it and uploads the dependencies; the
	 * caller uploads the licenses.
	 */
	private static Collection<BareDependency> runGolangDependency(DependencyGenerator generator, Configuration config,
			LocalBuild build, Set<Result> results) throws IOException {
		BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(Tty.NEWLINE, "Golang scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);

		// check whether we need to adjust the results (i.e. in case the configuration
		// requires to ignore something)
		result = showAndAdjustResult(config, result);

		Collection<BareDependency> dependencies = generateDependencies(generator, build);
		Tty.println(Tty.NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
		build.uploadDependencies(Language.golang, tool, BareResult.createFrom(result), dependencies);
		return dependencies;

	}

	/**
	 * Same as the Golang helper for whichever Swift generator was chosen; licenses are uploaded by
	 * runSwiftLocally.
	 */
	private static Collection<BareDependency> runSwiftDependency(DependencyGenerator generator, Configuration config,
			LocalBuild build, Set<Result> results) throws IOException {
		BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(Tty.NEWLINE, "Swift scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);

		// check whether we need to adjust the results (i.e. in case the configuration
		// requires to ignore something)
		result = showAndAdjustResult(config, result);

		Collection<BareDependency> dependencies = generateDependencies(generator, build);
		Tty.println(Tty.NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
		build.uploadDependencies(Language.swift, tool, BareResult.createFrom(result), dependencies);
		return dependencies;

	}

	/**
	 * A tool counts as present when tool() reports a version. Otherwise the client prints setup
	 * advice and calls Sys.exit with TOOL_NOT_FOUND, so callers only use a tool that passed this
	 * check.
	 */
	private static BuildTool getValidTool(DependencyGenerator generator, File folder) {
		BuildTool tool;
		tool = generator.tool(folder);
		if (tool.getVersion() == null) {
			Tty.println(Tty.NEWLINE, "Sorry, we are not able to detect '", tool.getName(),
					"' in this environment.");
			Tty.println("Please make sure it's set up correctly as we require it to support the ", generator.language(),
					" language.");
			Tty.println(
					"You may want to consider using the dockerized client, that contains all the necessary toolong. Please refer to the documentation at docs.example",
					Tty.NEWLINE);
			Sys.exit(Sys.Reason.TOOL_NOT_FOUND);
		}
		return tool;
	}

	/**
	 * When no version is found, a placeholder descriptor named (no tooling), with an empty version
	 * and the given language, replaces the tool. The scan goes on, e.g. from a lockfile, and the
	 * upload still carries a tool.
	 */
	private static BuildTool getOptionalTool(DependencyGenerator generator, File folder, Language language) {
		BuildTool tool;
		tool = generator.tool(folder);
		if (tool.getVersion() == null) {
			log.warn("Unable to detect tool '{}' but we will continue as it may be optional (i.e. there's a lockfile)",
					tool.getName());
			tool = BuildTool.create("(no tooling)", "", language);
		}
		return tool;
	}

	/**
	 * node_modules folders are processed first when allowed, then npm runs if package manifests
	 * are supported. When npm runs, the node_modules dependencies are merged into its list and the
	 * set is cleared. Otherwise they are uploaded alone under NMTOOL with a success result.
	 * Returns true on every path.
	 */
	private static boolean runNodejsLocally(Configuration config, LocalBuild build, Set<Result> results)
			throws IOException {

		boolean done = false;

		Set<BareDependency> nodeModuleDependencies = Collections.emptySet();
		if (isNodeModulesProcessingPossible(config)) {
			Tty.println(Tty.NEWLINE, "NodeJS scan - running ", NMTOOL.getName(), " version ", NMTOOL.getVersion(),
					" locally...");
			NodeModulesProcessor nmp = new NodeModulesProcessor(reporter("node-modules"));
			nodeModuleDependencies = nmp.process(config.getClientFolder());
		}

		if (NodejsDependencyGenerator.supports(config.getClientFolder())) {
			DependencyGenerator generator = createNodejsDependencyGenerator(config);
			BuildTool tool = getValidTool(generator, config.getClientFolder());
			Tty.println(Tty.NEWLINE, "NodeJS scan - running ", tool.getName(), " version ", tool.getVersion(),
					" locally...");
			Result result = generator.run(config.getClientFolder());

			// if necessary, adjust results (i.e. removing some issues depending on the
			// configuration)
			result = showAndAdjustResult(config, result);
			// Unlike the other runners, the adjusted result rather than the raw one goes into
			// results.
			results.add(result);

			// generate dependencies
			Collection<BareDependency> dependencies = generateDependencies(generator, build);

			// add node modules dependencies if there was any
			dependencies.addAll(nodeModuleDependencies);

			// Emptying the set here keeps the node_modules-only block below from uploading the
			// same dependencies a second time.
			nodeModuleDependencies.clear();
			Tty.println(Tty.NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
			build.uploadDependencies(Language.nodejs, tool, BareResult.createFrom(result), dependencies);

			build.uploadLicenses(Language.nodejs, BareResult.asSuccess(), generator.licenses(), dependencies);
			done = true;
		}

		if (!nodeModuleDependencies.isEmpty()) {
			BareResult result = BareResult.asSuccess();
			Tty.println(Tty.NEWLINE, "Uploading dependencies information - ", sizeof(nodeModuleDependencies),
					" found...");
			build.uploadDependencies(Language.nodejs, NMTOOL, BareResult.asSuccess(), nodeModuleDependencies);
			build.uploadLicenses(Language.nodejs, BareResult.asSuccess(), Collections.emptyMap(),
					nodeModuleDependencies);
			results.add(result);
			done = true;
		}

		if (done) {
			Tty.println("Done!");
		}

		return true;
	}

	/**
	 * Scans files for JavaScript libraries with the retire.js repository, a packed-file scanner
	 * and a name resolver. It uploads the vulnerabilities, the components as dependencies under
	 * JSTOOL, and the local licenses. The report's result goes into results while every upload is
	 * marked success; a failed license upload is only logged.
	 */
	private static void runJavascriptLocally(Configuration config, Server server, LocalBuild build,
			Set<Result> results) throws IOException {

		if (!isJavascriptScanPossible(config)) {
			log.info("Javascript scan was requested but it's not viable on this folder: {}", config.getClientFolder());
			return;
		}

		Tty.println(Tty.NEWLINE, "JAVASCRIPT scan - running locally...");

		Tty.println("- scanning recursively files containing javascript...");
		OurVulnerabilitiesRepository repo = loadVulnerabilitiesRepository(config, server);
		PackedFileScanner packScanner = createPackeFileScanner(config, server);
		JavascriptScanner scanner = new JavascriptScanner(config, config.getClientFolder(), repo, packScanner);

		scanner.execute(createJsNameResolver(config, server));

		Tty.println("- checking local licenses...");
		Map<BareDependency, Set<BareLicense>> licenses = scanner.getLicenses();

		Tty.println("- generating report...");
		BareVulnerabilityReport report = generateJavascriptReport(config, server, scanner, licenses);
		results.add(report.result);

		Tty.println(Tty.NEWLINE, "Uploading information - ",
			report.vulnerabilities.size(), " possible advices found, ",
			report.components.size(), " components found...");

		build.uploadVulnerabilities(Language.javascript, BareResult.asSuccess(), report.vulnerabilities);
		build.uploadDependencies(Language.javascript, JSTOOL, BareResult.asSuccess(), report.components);

		try {
			build.uploadLicenses(Language.javascript, BareResult.asSuccess(), licenses, Collections.emptyList());
		} catch (Exception ex) {
			// any failure is not vital
			// but we should understand better the kind of problem we encountered
			log.warn("Unable to upload javascript licenses", ex);
		}

		Tty.println("Done!");
	}

	/**
	 * Any failure with the primary proxy URI, including a load error, leads to one retry against
	 * the legacy URI; a failure there propagates to the caller.
	 */
	private static OurVulnerabilitiesRepository loadVulnerabilitiesRepository(Configuration config, Server server)
			throws IOException {
		try {
			String url = RemoteServer.asURI(config.getServerProxyURI(), "/retirejs/repository/jsrepository.json").toString();
			return new RetirejsRepositoryLoader(getHttpClient(server)).load(url);
		} catch (Exception ex) {
			log.warn("Using the legcy URI {}", config.getServerProxyURILegacy());
			String url = RemoteServer.asURI(config.getServerProxyURILegacy(), "/retirejs/repository/jsrepository.json").toString();
			return new RetirejsRepositoryLoader(getHttpClient(server)).load(url);
		}
	}

	/**
	 * The cdnjs client and the header parser share one HttpClient, which is null unless the server
	 * is a RemoteServer.
	 */
	private static PackedFileScanner createPackeFileScanner(Configuration config, Server server) {
		HttpClient client = getHttpClient(server);
		Cdnjs cdnjs = new Cdnjs(config, client);
		JsHeaderParserOnline parser = new JsHeaderParserOnline(cdnjs, client);
		return new PackedFileScanner(parser);
	}

	/**
	 * Components are enriched first. Unless jsListAllComponents is set, those below
	 * jsMinimumComponentsRelevance are dropped. generateDependencies then keeps only relevance
	 * above 1 in every case, so with a configured minimum of 1, a component of relevance 1 passes
	 * the first filter but not the second.
	 */
	private static BareVulnerabilityReport generateJavascriptReport(Configuration config, Server server,
			JavascriptScanner scanner, Map<BareDependency, Set<BareLicense>> licenses) throws IOException {

		// 1. Get all components
		List<BareComponent> components = collecComponents(config, scanner, licenses, server);
		if (log.isDebugEnabled()) {
			log.debug("Found {} components", components.size());
			for (BareComponent result : components) {
				log.debug("{} {}:{} -> {}", result.relevance, result.name, result.version, Arrays.asList(result.sha1s));
			}
		}
		if (!config.jsListAllComponents()) {
			components = components.stream().filter(c -> c.relevance >= config.jsMinimumComponentsRelevance())
					.collect(Collectors.toList());
			if (log.isDebugEnabled()) {
				log.debug("Found {} reduced components", components.size());
				for (BareComponent result : components) {
					log.debug("{} {}:{} -> {}", result.relevance, result.name, result.version,
							Arrays.asList(result.sha1s));
				}
			}
		}

		// 2. Generate dependencies
		List<BareDependency> dependencies = generateDependencies(components);

		return new BareVulnerabilityReport(BareResult.asSuccess(), Language.javascript, scanner.getVulnerabilities(),
				dependencies);

	}

	/**
	 * Order matters. Sha matching replaces names and versions with the server's, and licenses are
	 * matched by name and version only afterwards. If any step throws, the scanner's raw
	 * components are returned, which loses the enrichment but keeps every component.
	 */
	private static List<BareComponent> collecComponents(Configuration config, JavascriptScanner scanner,
			Map<BareDependency, Set<BareLicense>> licenses, Server server) throws IOException {
		try {

			// 1. start with raw components from the scanner
			List<BareComponent> components = scanner.getComponents();

			// 2. now match them against the server using their sha1s
			components = enrichComponentsUsingShas(components, server);

			// 3. now, raise relevance of components with local licenses
			components = enrichComponentsUsingLicenses(components, licenses);

			return components;
		} catch (Exception any) {
			// should not happen, but at least we are able to recover and provide *some*
			// results
			log.warn("Unexpected exception looking while introspecting javascript artifacts", any);
			return scanner.getComponents();
		}
	}

	/**
	 * Keys are name and version joined without a separator, e.g. lodash and 4.17.21 give
	 * lodash4.17.21, on both sides. A match sets the relevance to HAS_LOCAL_LICENSE through
	 * withRelevance rather than adding to it. The list is then sorted by BareComponent's natural
	 * order.
	 */
	private static List<BareComponent> enrichComponentsUsingLicenses(List<BareComponent> components,
			Map<BareDependency, Set<BareLicense>> licenses) {

		Set<String> licensed = licenses.keySet().stream().map(x -> x.name() + x.version()).collect(Collectors.toSet());

		return components.stream().map(c -> {

			if (licensed.contains(c.name + c.version)) {
				// adjust relevance
				c = c.withRelevance(BareComponent.HAS_LOCAL_LICENSE);
			}
			return c;
		}).sorted().collect(Collectors.toList());

	}

	/**
	 * All sha1s of all components are sent to the server in one findComponentsBySha1 call. Each
	 * component then takes the first of its own sha1s that has a hit. Name, version and sha1s come
	 * from the server's first match; language, license text, locations and the proprietary flag
	 * stay local, and relevance grows by HAS_REMOTE_SHAS. Components without a hit are kept
	 * unchanged, so size and order match the input.
	 */
	private static List<BareComponent> enrichComponentsUsingShas(List<BareComponent> components, Server server)
			throws IOException {
		List<String> shas = new ArrayList<>();
		for (BareComponent component : components) {
			for (String sha : component.sha1s) {
				shas.add(sha);
			}
			// shas accumulates across components, so each debug line shows every sha1 gathered so
			// far, not only this component's.
			log.debug("{}@{}: {}", component.name, component.version, shas);
		}
		Map<String, BareComponent[]> resultsMap = server.findComponentsBySha1(shas, Language.javascript);

		if (log.isDebugEnabled()) {
			for (String resultSha : resultsMap.keySet()) {
				BareComponent[] comps = resultsMap.get(resultSha);
				log.debug("{} = {}", resultSha, comps);
			}
		}

		List<BareComponent> mappedComponents = new ArrayList<>();
		for (int i = 0; i < components.size(); i++) {
			BareComponent local = components.get(i);
			BareComponent found = local;

			for (String sha1 : local.sha1s) {
				BareComponent remote = CollectionFunctions.first(resultsMap.get(sha1));
				if (remote != null) {
					found = new BareComponent(local.language, remote.name, remote.version, // <== name and version
																							// from the server
							remote.sha1s, local.licenseText, local.locations(), local.proprietary,
							local.relevance + BareComponent.HAS_REMOTE_SHAS); // <= increase
					// relevance as the sha1 matched a known component
					break;
				}
			}
			mappedComponents.add(found);

		}
		return mappedComponents;
	}

	/**
	 * Drops components with relevance of 1 or less, converts the rest to dependencies and sorts
	 * them by BareDependency's natural order.
	 */
	private static List<BareDependency> generateDependencies(List<BareComponent> components) {

		List<BareDependency> dependencies = components.stream().filter(x -> x.relevance > 1)
				.map(BareComponent::toBareDependency).collect(Collectors.toList());

		Collections.sort(dependencies);

		if (log.isDebugEnabled()) {
			BareDumper.dump("Dependencies: ", dependencies);
		}
		return dependencies;
	}

	/**
	 * Any server other than RemoteServer yields a null client, which is then handed to Cdnjs, the
	 * header parser and the retire.js repository loader: offline, they use only their caches.
	 */
	private static HttpClient getHttpClient(Server server) {
		if (server instanceof RemoteServer) {
			return ((RemoteServer) server).getHttpClient();
		}
		return null;
	}

	/**
	 * The hardwired resolver is passed before the cdnjs one; the cdnjs lookups use the server's
	 * HttpClient, null when the server is not remote.
	 */
	private static SimpleNameResolver createJsNameResolver(Configuration config, Server server) {
		Cdnjs cdnjs = new Cdnjs(config, getHttpClient(server));
		CdnjsNameResolver cdnjsResolver = new CdnjsNameResolver(cdnjs);
		return new SimpleNameResolver(new HardwiredNameResolver(), cdnjsResolver);
	}

	/**
	 * Licenses are gathered separately from dependencies, so a license failure only logs and
	 * cannot undo the dependency upload that already happened.
	 */
	private static void runJavaLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {

		if (!isJavaScanPossible(config))
			return;

		Collection<BareDependency> dependencies = runJavaDependencies(config, build, results);

		try {
			// if licenses don't work we don't want to crash the whole flow
			runJavaLicenses(config, build, dependencies);
		} catch (Exception ex) {
			// any failure is not vital
			// but we should understand better the kind of problem we encountered
			log.warn("Unable to upload java licenses", ex);
		}

		Tty.println("Done!");
	}

	/**
	 * Licenses come from ProjectPomLicenseScanner whichever Java build tool produced the
	 * dependencies, Gradle and Ant included.
	 */
	private static void runJavaLicenses(Configuration config, LocalBuild build, Collection<BareDependency> dependencies)
			throws IOException {
		LicenseScanner scanner = new ProjectPomLicenseScanner();
		Map<BareDependency, Set<BareLicense>> allLicenses = scanner.run(config.getClientFolder());
		build.uploadLicenses(Language.java, BareResult.asSuccess(), allLicenses, dependencies);
	}

    /**
     * Standard runner steps for Java: generator chosen by build system, tool required, raw result
     * recorded, adjusted result used for the upload.
     */
    private static Collection<BareDependency> runJavaDependencies(Configuration config, LocalBuild build,
            Set<Result> results) throws IOException {
        DependencyGenerator generator = createJavaDependencyGenerator(config, build);
        BuildTool tool = getValidTool(generator, config.getClientFolder());
        
        Tty.println(Tty.NEWLINE, "Java scan - running ", tool.getName(), " locally...");
        Result result = generator.run(config.getClientFolder());
        results.add(result);

        result = showAndAdjustResult(config, result);

        Collection<BareDependency> dependencies = generateDependencies(generator, build);

        Tty.println(Tty.NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        build.uploadDependencies(Language.java, tool, BareResult.createFrom(result), dependencies);
        return dependencies;
    }

    /**
     * Maven wins over Gradle, and Gradle over Ant, when several apply. isJavaScanPossible tests
     * the same three supports calls with the same arguments, so the exception is only reachable if
     * the folder changes in between. The build.gradle backup hook is installed here, before the
     * caller runs the generator.
     */
    private static DependencyGenerator createJavaDependencyGenerator(Configuration config, LocalBuild build) {
        DependencyGenerator generator = null;
        
        if (MavenDependencyGenerator.supports(config.getClientFolder())) {
            generator = createMavenDependencyGenerator(config, shell);
            configureGenerator(config, generator);
        } else if (GradleDependencyGenerator.supports(config.getClientFolder(), config)) {
            GradleRunner runner = new GradleRunner(shell, config);
            generator = new GradleDependencyGenerator(runner, reporter("gradle"));
            configureGenerator(config, generator);
            installHookToPreserveBuildGradle(config);
        } else if (AntDependencyGenerator.supports(config.getClientFolder(), config)) {
            AntRunner runner = new AntRunner(config, shell, getSha1Resolver(build, Language.java));
            generator = new AntDependencyGenerator(runner, config, reporter("ant"));
            configureGenerator(config, generator);
        } else {
            throw new RuntimeException("Suddenly no build files are present in the target folder :(");
        }
        return generator;

    }

    /**
     * Checks for a Maven binary before the generator is built; fast mode keeps only the
     * dependency-tree step.
     */
    private static MavenDependencyGenerator createMavenDependencyGenerator(Configuration config, Shell shell) {
        MavenRunner runner = new MavenRunner(shell, config);
        ensureMavenReachable(runner);
        EnumSet<MavenRunner.Step> steps = config.isClientMavenFast() ? MAVEN_STEPS_FAST : MAVEN_STEPS_NORMAL;
        return new MavenDependencyGenerator(runner, new MavenDependencyParser(), reporter("maven"), steps);
    }

    /**
     * Progress rewrites a single console line with a carriage return. The final line ends in
     * spaces that blank out leftovers of a longer earlier line, e.g. "Loading 10/120..."
     * overwritten by "Loaded 120/120".
     */
    private static Sha1Resolver getSha1Resolver(LocalBuild build, Language language) {
        return new RemoteSha1Resolver(build.getServer(), language, new RemoteSha1Resolver.Callback() {
            @Override
            public void onProgress(int count, int total) {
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

    /**
     * The inner Maven generator never goes through configureGenerator; runClojureLocally applies
     * the folder filters to the Clojure generator only.
     */
    private static DependencyGenerator createClojureDependencyGenerator(Configuration config) {
        MavenDependencyGenerator mvn = createMavenDependencyGenerator(config, shell);
        LeiningenRunner lein = new LeiningenRunner(shell);
        ClojureCliRunner clojureCli = new ClojureCliRunner(shell);
        return new ClojureDependencyGenerator(mvn, lein, clojureCli);
    }

    /**
     * A null path means no Maven binary was found and leads to Sys.exit with TOOL_NOT_FOUND. A
     * bare command name is used silently; a path containing / or \ is printed so the user sees
     * which installation runs.
     */
    private static void ensureMavenReachable(MavenRunner runner) {
        String tool = runner.getPathToBinary();
        log.debug("Runner binary found: {}", tool);
        if (tool == null) {
            Tty.println(Tty.NEWLINE, "Unable to find the build tool!");
            Tty.println("Please check your environment variables (MAVEN_HOME, GRADLE_HOME and PATH)",
            Tty.NEWLINE, Tty.NEWLINE);
            Sys.exit(Sys.Reason.TOOL_NOT_FOUND);
        }
        if (tool.indexOf('/') != -1 || tool.indexOf('\\') != -1)
            Tty.println(Tty.NEWLINE, "Using maven at ", tool);
    }

    /**
     * Dependencies and licenses are uploaded once for each language returned by
     * computeDependenciesByLanguage. Each language's licenses come from computeLicensesForLanguage
     * and are sent with an empty dependency set.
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
        result = showAndAdjustResult(config, result);

        // Unlike the other runners, generateDependencies is not used here, so no manifests info is
        // recorded on the build for this scanner.
        Collection<BareDependency> dependencies = generator.dependencies();
        Tty.println(Tty.NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");

        if (log.isDebugEnabled()) {
            log.debug("Dependencies found:");
            for (BareDependency dependency : dependencies) {
                log.debug("- {}", dependency);
            }
        }

        Map<Language, Set<BareDependency>> depsByLanguage = generator.computeDependenciesByLanguage();

        for (Map.Entry<Language, Set<BareDependency>> entry : depsByLanguage.entrySet()){
            Language language = entry.getKey();
            log.info("Uploading dependencies for {}..", language);
            build.uploadDependencies(language, tool, BareResult.createFrom(result), entry.getValue());
            log.info("Uploading licenses for {}..", language);
            Map<BareDependency, Set<BareLicense>> lics = generator.computeLicensesForLanguage(language);
            build.uploadLicenses(entry.getKey(), BareResult.asSuccess(), lics, Collections.emptySet());
        }

        Tty.println("Done!");
    }

    /**
     * Each language upload sends that language's dependency subset. The license upload for each
     * language, however, receives the generator's full license map and the full dependency
     * collection.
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
            build.uploadLicenses(language, BareResult.asSuccess(), generator.licenses(), dependencies);
        }

        Tty.println("Done!");
    }

    /**
     * Same per-language upload pattern as runBazelLocally: language subsets for dependencies, full
     * licenses and full dependencies for each license upload.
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
            build.uploadLicenses(language, BareResult.asSuccess(), generator.licenses(), dependencies);
        }

        Tty.println("Done!");
    }

    protected static void configureGenerator(Configuration config, DependencyGenerator generator) {
        String[] folders = config.getExcludedFolders();
        if (folders.length > 0)
            generator.setFolderExclusion(folders);

        folders = config.getIncludedFolders();
        if (folders.length > 0)
            generator.setFolderInclusion(folders);

        Set<String> rootsToExclude = config.getExcludeRoots();
        generator.setRootsExclusion(rootsToExclude);

    }

    /**
     * Each progress string becomes an entry prefixed with the scanner name, with ... appended
     * unless it already ends with a period. For maven, onProgress("resolving", "done.") prints "-
     * maven: resolving..." and "- maven: done." in one Tty.println call.
     */
    private static Reporter reporter(String name) {
        Reporter reporter;
        reporter = new Reporter() {
            @Override
            public void onProgress(String... information) {
                Object infos[] = new Object[information.length];
                for (int i = 0; i < infos.length; i++) {
                    infos[i] = "- " + name + ": " + information[i] + (information[i].endsWith(".") ? "" : "...");
                }
                Tty.println(infos);
            }
        };
        return reporter;
    }

    /**
     * With --no-analysis only the tree report is written. Otherwise, when results are valid, every
     * report helper is called in turn and each checks its own option. The return value is
     * results.exitcode: 0 prints a success line, anything else prints the failed checks when
     * results are valid. Recording the outcome is tried in every case, and an IOException there is
     * only logged.
     */
    private static int displayFinalResults(Configuration config, Modus modus, LocalBuild build, MinimumScores minimumScores) {
        Tty.println("");
        BelraroAnalysisResult results = build.getResults(config, minimumScores);
        log.info("results: {}", results.json);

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

        if (results.exitcode != 0) {
            Tty.println(Tty.NEWLINE, "Build unsuccessful!");
            if (results.valid) {
                Tty.println("Failed checks: ", results.failures, Tty.NEWLINE);
            }
        } else {
            Tty.println(Tty.NEWLINE, "Build successful!", Tty.NEWLINE);
        }

        try {
            build.recordOutcome(results.outcome());
        } catch (IOException e) {
            log.info("Unable to record outcome: " + e);
        }

        return results.exitcode;
    }

    /**
     * dependencies is tested first with contains, so a mode string naming both dependencies and
     * tree prints only the dependencies dump. Each entry shows only the first license id, or N/A
     * when the result has none.
     */
    private static void displayDumps(Configuration config, LocalBuild build) {
        try {
            if (config.getDumpModestring().contains("dependencies")) {
                Tty.println(Tty.NEWLINE, "Dependencies dump:");
                BareLicensingReportV2 licensingReport = build.getLicensingReport();
                for (BareLicensingSingleReportV2 report : licensingReport.reports)
                    for (BareLicensingEntry result : report.results) {
                        String license = result.licenses != null && result.licenses.size() > 0 ? result.licenses.iterator().next().id : "N/A";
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

    /**
     * Contained results show only the security score. The licensing line appears only when a
     * licensing score is present.
     */
    private static void displayFinalScores(Configuration config, BelraroAnalysisResult results, MinimumScores scores) {

        Tty.println("- ", "security", ":\t", parseScore(results.securityScore, "N/A"), "\t", "(minimum: ", scores.security, ")");
        if (!results.contained) {
            Tty.println("- ", "stability", ":\t", parseScore(results.stabilityScore, "N/A"), "\t", "(minimum: ", scores.stability, ")");
            if (results.licensingScore != null)
                Tty.println("- ", "licensing", ":\t", parseScore(results.licensingScore, "N/A"), "\t", "(minimum: ", scores.licensing, ")");
        }
    }

    private static String parseScore(Number score, String defval) {
        return score != null ? score.toString() : defval;
    }

    /**
     * generatePDFReportFile returns null on failure, which turns into the "unable to generate"
     * line with the requested path.
     */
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

    /**
     * The option has the form path[,section...]; a blank or whitespace-only value means no JUnit
     * report.
     */
    private static void displayJUNITReportInfo(Configuration config, LocalBuild build) {
        String reportJunitInfo = config.getReportJunit();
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

    /**
     * Needs an online results URL. Without one, generateHTMLReportFile returns null and the
     * failure line is printed.
     */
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

    /**
     * generateTFXReportFile refuses accounts without the threadfix feature; that case is reported
     * as a failure too.
     */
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

    /**
     * ManifestCollector maps each language to its manifest files from the dependency report. The
     * generator also receives the full report, the dependency report and the results. Parent
     * folders are created before writing, and only IOException is caught here.
     */
    private static File generateSarifReportInfo(Configuration config, LocalBuild build, BelraroAnalysisResult results) {
        try {
            BareDependencyReport dependencyReport = build.getBareDependencyReport();
            Map<Language, List<ManifestFile>> manifestByLanguage = new ManifestCollector(config, dependencyReport).collect();
            SarifReportGenerator generator = new SarifReportGenerator(
                config.getClientFolder(), manifestByLanguage, build.getFullReport(), build.getBareDependencyReport(), results);
            File reportFile = config.getReportSarif();
            FileFunctions.mkdirs(reportFile.getParentFile());
            SarifReport report = generator.generate();
            Files.write(reportFile.toPath(), GsonFunctions.prettyGson.toJson(report.toJson()).getBytes());
            return reportFile;
        } catch (IOException e) {
            log.warn("unable to generate sarif report ", e);
            return null;
        }
    }

    /**
     * The option is a comma-separated list of files, each generated independently.
     * SBOMReportGenerator infers the format from each file name, so two differently named files in
     * one option yield two reports.
     */
    private static void displaySBOMReportInfo(Configuration config, LocalBuild build, BelraroAnalysisResult results) {
        if (config.getReportSBOM() == null) {
            log.debug("No SBOM reports requested");
            return;
        }
        String[] files = config.getReportSBOM().split(",");
        log.debug("SBOM files requested: {}", Arrays.toString(files));
        for (String file : files) {
            File sbomFile = new File(file);
            log.debug("Attempting to generae SBOM file {}", file);
            doGenerateSBOMFile(build, results, sbomFile);
        }
    }


    /**
     * Progress values below 100 rewrite the line with the percentage, and exactly 100 marks the
     * file-writing phase. The trailing spaces on the final line overwrite longer progress text.
     */
    private static void doGenerateSBOMFile(LocalBuild build, BelraroAnalysisResult results, File sbomFile) {
        SBOMReportGenerator generator = new SBOMReportGenerator(build.server(), results, sbomFile);

        String type = generator.getFormatName();
        if (type == null) {
            Tty.println(Tty.NEWLINE, "Unable to generate report file: ", sbomFile, " is not a valid file name, we cannot detect a valid format for the SBOM!");
            return;
        }
        Tty.println(Tty.NEWLINE, "Generating SBOM report, format: ", type);

        File report = generator.generate((percentage)->{
            if (percentage < 100) {
                Tty.print("\rGenerated ", percentage, "% so far...");
            } else if (percentage == 100) {
                // <== 100 signals the phase of writing the file
                Tty.print("\rGenerating report on local file system...");
            }
        });
        if (report != null) {
            Tty.println("\rReport generated: ", report, "                             ");
        } else {
            Tty.println(Tty.NEWLINE, "Unable to generate SBOM report file at ", sbomFile);
        }
    }


    /**
     * Runs even when --report-tree was not given, in which case TreeReportGenerator receives a
     * null location. Any failure is logged and printed, never rethrown.
     */
    private static void displayTreeReport(Configuration config, LocalBuild build) {
        File where = config.getReportTree();
        try {
            new TreeReportGenerator(where, build.getBareDependencyReport()).generate();
        } catch (Exception any) {
            log.warn("Unexpected", any);
            Tty.println("Unable to generate tree report at '", where, "'");
        }
    }

    /**
     * Skipped when the embedded-mode system property checked below is true.
     */
    static void displayOnlineReportInfo(BelraroAnalysisResult results) {
        if (Boolean.getBoolean("com.belraro.embedded"))
            return;

        if (results.url != null) {
            Tty.println(Tty.NEWLINE, "Full report available at: ");
            Tty.println(encodeReportUrl(results));
        }
    }

    /**
     * Replaces every occurrence of the raw branch in the URL with its form-encoded version, so the
     * branch "feature/a b" becomes feature%2Fa+b.
     */
    private static String encodeReportUrl(BelraroAnalysisResult results) {
        if (results.projectBranch == null)
            return results.url;
        String branch = urlEncode(results.projectBranch);
        return results.url.replace(results.projectBranch, branch);
    }

    /**
     * URLEncoder applies form-encoding rules, so spaces become + rather than %20. Every JVM
     * supports UTF-8, so the fallback to unencoded text does not occur in practice.
     */
    private static String urlEncode(String text) {
        if (text == null)
            return null;
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // falls back to the unencoded text
        }
        return text;
    }

    /**
     * Every SOURCE in the bundled results-template.html is replaced with the report URL, and the
     * page is written as UTF-8 after its parent folders are created. The template is read with the
     * platform default charset.
     */
    private static File generateHTMLReportFile(File reportFile, String url) {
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

            String templateHtml = new String(templateBytes).replace("SOURCE", url);

            FileFunctions.mkdirs(reportFile.getParentFile());
            Files.write(reportFile.toPath(), templateHtml.getBytes(StandardCharsets.UTF_8));
            return reportFile;
        } catch (Exception ex) {
            log.warn("Unable to generate report file", ex);
            return null;
        }
    }

    /**
     * The first token is the output path and the rest are section names; "out.xml" alone includes
     * every section (see parseSections).
     */
    private static File generateJUNITReportFile(String reportJunitInfo, LocalBuild build) {
        if (reportJunitInfo == null || reportJunitInfo.length() == 0) {
            return null;
        }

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
     * Token 0 is skipped because it is the file path. Names are trimmed and passed to
     * Section.valueOf, so matching is case-sensitive. Unknown names are logged and dropped, and if
     * none remain every Section is used.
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
        if (sections.isEmpty()) {
            sections = CollectionFunctions.asSet(Section.values());
        }
        return sections;
    }

    /**
     * bysln mode applies only when the dotnet tool recorded bysln manifests info. In that mode
     * changes are grouped per solution, and a standard generator is added when the build used more
     * than one tool. Otherwise a single standard generator covers every change. Both share one
     * JsonReportGenerator built from the current full report.
     */
    private static void generatePullRequestReports(LocalBuild build, BelraroAnalysisResult results, String prReportingMode) throws IOException {
        BareFullReport fullReport = build.getFullReport();
        JsonReportGenerator jsonReportGenerator = new JsonReportGenerator(results, fullReport);

        PullRequestReportGenerator prReportsGenerator;

        Set<ManifestsInfoBySolutionFile> solutions = collectSolutionManifestsInfo(build);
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

    /**
     * Keeps dotnet manifests info whose type is bysln, in any letter case, and casts each to
     * ManifestsInfoBySolutionFile. Any other class reporting that type would raise
     * ClassCastException.
     */
    private static Set<ManifestsInfoBySolutionFile> collectSolutionManifestsInfo(LocalBuild build) {
        return build.getManifestsInfoByTool("dotnet").stream()
                .filter(m -> "bysln".equalsIgnoreCase(m.type()))
                .map(m -> (ManifestsInfoBySolutionFile) m)
                .collect(Collectors.toSet());
    }

    /**
     * The encryption key is the project UUID without hyphens, 32 hex characters for a standard
     * UUID. Every variant adds a ref property holding the encrypted account features and
     * timestamp. An autofix result adds an autofix section and takes precedence over the tree
     * option, which otherwise adds the dependency tree per language. Any failure returns null.
     */
    private static File generateJSONReportFile(Configuration config, BelraroAnalysisResult results, LocalBuild build) {
        String secretKey = build.getProjectUuid().replace("-", "");
        SymmetricEncrypter encrypter = SymmetricEncrypter.create(secretKey);

        File reportFile = config.getReportJson();
        try {

            JsonReportGenerator generator = new JsonReportGenerator(results, build.getFullReport());
            Autofixer.AutofixResult autofixResult = build.getAutofixResult();

            if (autofixResult != null) {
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

    /**
     * Serializes a map of features and timestamp with the class's Gson and encrypts the JSON text.
     * Without an encrypter it returns null, and ref is then null.
     */
    private static String encyptAccountFeatures(SymmetricEncrypter encrypter, LocalBuild build, String timestamp) {
        if (encrypter == null) {
            log.debug("Unexpected: the encrypter is unset!");
            return null;
        }
        Set<String> features = build.getAccount().getFeatures();
        String data = gson.toJson(CollectionFunctions.asMap("features", features, "timestamp", timestamp)).toString();
        return encrypter.encrypt(data);
    }

    private static File generateGitlabReportFile(File workingDirectory, File reportFile, LocalBuild build, BelraroAnalysisResult result) {
        log.debug("writing Gitlab report to {}", reportFile.toString());

        try {
            FileFunctions.mkdirs(reportFile.getParentFile());

            GitlabReportGenerator generator = new GitlabReportGenerator(build.getStartTime(), build.getFullReport(), build.getBareDependencyReport(), result.outcome().getOutcome(), result.url);

            GitlabReport.GitlabScanner belraroClient = GitlabReport.GitlabScanner.fromNameAndVersion("belraro", "1.2.27.1");
            GitlabReport report = generator.generate(workingDirectory, belraroClient);
            report.write(reportFile);
            return reportFile;
        } catch (Exception ex) {
            log.warn("Unable to generate Gitlab report file ", ex);
            return null;
        }
    }

    /**
     * The account must list the threadfix feature. The report is streamed straight to the file
     * with Gson instead of first building a string, and parent folders are created before the
     * writer opens.
     */
    private static File generateTFXReportFile(File reportFile, LocalBuild build) {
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

    /**
     * Inside a packaged jar the resource URI uses the jar scheme, which Paths.get can only resolve
     * once a zip file system is mounted for it; the helper below mounts it first.
     */
    private static Path getTemplatePath() throws URISyntaxException, IOException {
        URI uri = Main.class.getResource("/results-template.html").toURI();
        createZipFsForJarPackagedClient(uri);
        return Paths.get(uri);
    }

    /**
     * newFileSystem throws when the URI is not a jar URI or its file system is already mounted,
     * e.g. on a second call. Both cases are ignored because Paths.get then works on its own or
     * with the existing mount.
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


    /**
     * Polls until the build is finished. The status is printed only when it changes, and finish is
     * checked before sleeping, so a finished build returns at once. update() refreshes the state
     * after each sleep of getClientPollingPeriodInMillis. There is no timeout.
     */
    private static void updateUntilFinished(Configuration config, Build build) throws IOException {
        String lastStatus = "";
        while (true) {
            String status = build.getStatus();
            if (!lastStatus.equals(status)) {
                Tty.println("Current build status: ", status);
                lastStatus = status;
            }

            if (build.isFinished()) {
                return;
            }

            try {
                Thread.sleep(config.getClientPollingPeriodInMillis());
            } catch (InterruptedException e) {
                // Thread.interrupted() clears the thread's interrupt flag before the
                // RuntimeException is thrown.
                Thread.interrupted();
                throw new RuntimeException("WAAT? I was interrupted! How rude!");
            }

            build.update();
        }

    }

    private static void uploadBuildFiles(Configuration config, LocalBuild build, List<File> buildfiles) throws IOException {
        Tty.println("- found a total of ", buildfiles.size(), " build files");

        for (File buildfile : buildfiles) {
            Tty.println("- uploading build file ", buildfile, "...");
            build.uploadManifestFile(config, buildfile);
        }
    }

    /**
     * Returns true at once when the server already holds an authorization. Otherwise a stored
     * authorization is loaded. With OSS enabled the result is false and the server's authorization
     * is cleared, whatever was loaded. Without a stored one, a non-interactive run calls Sys.exit
     * with NO_AUTH_FOUND, and an interactive run starts the browser flow, calling Sys.exit with
     * BROWSER_AUTH_FAILED if that yields nothing.
     */
    private static boolean ensureServerAccess(Configuration config, Server server) throws IOException {
        if (server.getAuth() != null) {
            log.info("Pre-authorised server");
            return true;
        }

        Authorization auth = Authorization.load(config, server);

        if (config.isOssEnabled()) {
            log.info("No authorization found, client, OSS auth is enabled - aborting auth sequence");
            server.setAuth(null);
            return false;
        }
        if (auth == null) {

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

    /**
     * A Server object stored in the system properties under the embedded-server key wins.
     * Otherwise a ContainedServer is used for self-contained runs and for every --no-analysis run.
     * All other runs get a RemoteServer with a proxy-aware HttpClient.
     */
    private static Server getServer(Configuration config, Modus modus) {
        Server server = (Server) System.getProperties().get("com.belraro.embedded.server.object");

        if (server != null) {
            log.info("Using embedded server");
            return server;
        }

        if (config.isSelfContained() || !modus.analysis) {
            log.info("Using self-contained server");
            return new ContainedServer(modus.analysis);

        } else {
            log.info("Using cloud servers");
            return new RemoteServer(config, newHttpClient(config));
        }
    }

    /**
     * Each argument is offered to every known switch, and each switch it matches records a
     * property and sets res. A bare boolean switch means true, and several string switches have a
     * default for the bare form, e.g. --report-tree gives console and --pullreqs gives standard.
     * Arguments that nothing recognizes are reported unless isAllowed accepts them. Two
     * adjustments then run on the finished map.
     */
    private static Map<String, String> asProperties(String args[]) {
        Map<String, String> result = new HashMap<>();

        for (String arg : args) {
            // true if the argument was recognized
            boolean res = false;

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
            // --scopes must be one of Scopes.ScopeGroup.names() and means prod when bare. Any
            // other value throws, and loadConfiguration turns that into CONFIG_ERROR.
            res |= loadStringProperty(result, "cli.param.scopes", arg, "--scopes", "prod",
                    Scopes.ScopeGroup.names());

            // Kept as a string, not a Boolean, because willScanJavascript distinguishes true,
            // false and any other value; the bare switch yields false.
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
            // Only standard and bysln are accepted; the bare switch means standard.
            res |= loadStringProperty(result, "cli.param.pullreqs.reporting.mode", arg, "--pullreqs", "standard", CollectionFunctions.asSet("standard", "bysln"));

            res |= loadStringProperty(result, "cli.param.scanners.enabled", arg, "--enabled-scanners");
            res |= loadBooleanProperty(result, "cli.param.ignore.exclusions", arg, "--ignore-exclusions");
            res |= loadStringProperty(result, "cli.param.external.exclusions", arg, "--external-exclusions");
            // Stored under ssl.x509.certfiles, a key without the cli.param prefix that the other
            // switches use.
            res |= loadStringProperty(result, "ssl.x509.certfiles", arg, "--use-ssl-certificates");

            if (!res) {
                if (!isAllowed(arg)) {
                    Tty.println("- unable to recognize argument '", arg, "' - it will be ignored");
                }
            }
        }

        // The Unity rule inspects only the keys set from the command line, and it runs before the
        // folder is rebased.
        disableNodeJsWhenUnityIfNotRequestedFromCLI(args, result);
        updateClientFolderIfRunningInDockerizedEnv(result);

        return result;
    }

	/**
	 * When dockerized.workspace is set, the folder argument is reinterpreted inside that
	 * workspace. With no --folder, the workspace itself becomes the client folder.
	 */
	private static void updateClientFolderIfRunningInDockerizedEnv(Map<String, String> result) {
		if (!StringFunctions.isEmpty(System.getProperty("dockerized.workspace"))) {
			log.debug("Client running in Dockerized environment, reconfiguring relevant properties");
			File workspace = new File(System.getProperty("dockerized.workspace"));
			File newClientFolder = rebase(workspace, result.get("cli.param.folder"));
			result.put("cli.param.folder", newClientFolder.getAbsolutePath());
			log.debug("Reconfigured client folder to {}", newClientFolder);
		}
	}

	/**
	 * Strips one leading .. or . and resolves the rest under dir, so ./app and ../app both become
	 * dir/app, and /src/app becomes dir/src/app. A null path, or one equal to dir, returns dir
	 * itself.
	 */
	static File rebase(File dir, String path) {
		if ((path == null) || (dir.equals(new File(path))))
			return dir;

		path = path.replaceAll("^(\\.\\.|\\.)", "");

		return new File(dir, path);
	}

	/**
	 * Tests key presence only, so even --scan-unity=false turns nodejs off when --scan-nodejs was
	 * not given.
	 */
	private static void disableNodeJsWhenUnityIfNotRequestedFromCLI(String[] argsArray, Map<String, String> result) {
		Set<String> keys = result.keySet();
		if (keys.contains("cli.param.scan.unity") && !keys.contains("cli.param.scan.nodejs")) {
			log.info("Disabling NodeJS scanner as Unity scan is explicitly requested and NodeJS scanner is not explicitly requested");
			result.put("cli.param.scan.nodejs", "false");
		}
	}

	/**
	 * Prefix match against PARAMS_TO_ALLOW, so --debug and --canary=x both pass.
	 */
	private static boolean isAllowed(String arg) {
		for (String allowed : PARAMS_TO_ALLOW) {
			if (arg.startsWith(allowed))
				return true;
		}
		return false;
	}

	/**
	 * A value outside allowed throws IllegalArgumentException, which loadConfiguration maps to
	 * CONFIG_ERROR. A null result means the argument did not belong to this switch.
	 */
	private static boolean loadStringProperty(Map<String, String> result, String property, String arg, String param,
			String defval, Set<String> allowed) {
		String res = loadProperty(result, property, arg, param, defval, String.class);

		if ((res != null) && (!allowed.contains(res)))
			throw new IllegalArgumentException(res + " is not a valid value for parameter '" + param
					+ "': please use one among " + allowed);
		return (res != null);
	}

	private static boolean loadStringProperty(Map<String, String> result, String property, String arg, String param,
			String defval) {
		return (loadProperty(result, property, arg, param, defval, String.class) != null);
	}

	private static boolean loadStringProperty(Map<String, String> result, String property, String arg, String param) {
		return (loadProperty(result, property, arg, param, null, String.class) != null);
	}

	/**
	 * The default of true makes a bare switch such as --local mean --local=true. Boolean.valueOf
	 * reads any value other than true, in any letter case, as false.
	 */
	private static boolean loadBooleanProperty(Map<String, String> result, String property, String arg, String param) {
		return (loadProperty(result, property, arg, param, true, Boolean.class) != null);
	}

	/**
	 * No default, so a bare switch throws. A non-numeric value makes Integer.valueOf throw
	 * NumberFormatException, also an IllegalArgumentException.
	 */
	private static boolean loadIntegerProperty(Map<String, String> result, String property, String arg, String param) {
		return (loadProperty(result, property, arg, param, null, Integer.class) != null);
	}

	/**
	 * Stores the value's string form under property only when the argument matched, and returns
	 * the value so callers can tell a match from no match.
	 */
	private static <T> T loadProperty(Map<String, String> result, String property, String arg, String param,
			T defaultval, Class<T> clazz) {
		T res = loadParamValue(param, arg, defaultval, clazz);

		if (res != null)
			result.put(property, res.toString());
		return res;
	}

	/**
	 * Returns null when the argument does not start with paramName. Otherwise the value follows
	 * the first : or = and is converted to clazz. With no separator the default is used instead.
	 */
	@SuppressWarnings("unchecked")
	static <T> T loadParamValue(String paramName, String argString, T defaultValue, Class<T> clazz) {
		T res = null;

		if (argString.startsWith(paramName)) {
			int eidx = computeEidx(argString);

			if (eidx != -1) {
				String val = argString.substring(eidx + 1);

				if (clazz == Boolean.class)
					res = (T) Boolean.valueOf(val);
				else if (clazz == Integer.class)
					res = (T) Integer.valueOf(val);
				else if (clazz == String.class)
					res = (T) String.valueOf(val);

				String name = argString.substring(0, eidx);

				// Rejects a longer switch that shares this prefix: --scan-javascript=true tested
				// against --scan-java yields the name --scan-javascript, so null is returned.
				if (!name.equals(paramName))
					return null;
			} else {
				res = defaultValue;
			}

			// Reached with null when there is no separator and no default, e.g. a bare --folder or
			// --min-security.
			if (res == null)
				throw new IllegalArgumentException(argString + " is not a valid or complete parameter!");
		}

		return res;
	}

	/**
	 * Returns the earlier of the first : and the first =, or -1 when neither occurs.
	 * --folder=C:/work gives 8, the position of =, so the drive colon stays in the value;
	 * --folder:/work splits at the colon.
	 */
	private static int computeEidx(String argString) {
		int eidx1 = argString.indexOf(':');
		int eidx2 = argString.indexOf('=');

		int eidx;
		if (eidx1 == -1)
			eidx = eidx2;
		else if (eidx2 == -1)
			eidx = eidx1;
		else
			eidx = Math.min(eidx1, eidx2);
		return eidx;
	}

	/**
	 * Counts distinct dependencies across the whole tree, each once however often it appears. For
	 * roots A and C, where A depends on B and C and B depends on C, the total is 3. A null
	 * collection counts as 0.
	 */
	private static int sizeof(Collection<BareDependency> dependencies) {
		if (dependencies == null)
			return 0;

		Set<BareDependency> counted = new HashSet<>();
		return computesizeof(dependencies, counted);
	}

	/**
	 * counted serves as a visited set, so shared subtrees are counted once and cycles terminate. A
	 * null entry is added to the set before being skipped, so any later null is skipped at the
	 * first check.
	 */
	private static int computesizeof(Collection<BareDependency> dependencies, Set<BareDependency> counted) {
		int sum = 0;
		for (BareDependency dependency : dependencies) {
			if (!counted.add(dependency)) {
				continue;
			}

			if (dependency == null)
				continue;

			sum++;
			sum += computesizeof(dependency.dependencies(), counted);
		}
		return sum;
	}

	/**
	 * Only an explicit Boolean.FALSE disables the scan; otherwise support from any one of Gradle,
	 * Maven or Ant is enough.
	 */
	private static boolean isJavaScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanJava()) { // if explicitly disabled
			return false;
		}

		File folder = config.getClientFolder();
		return GradleDependencyGenerator.supports(folder, config) || MavenDependencyGenerator.supports(folder)
				|| AntDependencyGenerator.supports(folder, config);
	}

	/**
	 * The JavaScript flag is a string, so the explicit disable is the literal "false". In --detect
	 * mode that is ignored and only the folder's contents decide.
	 */
	private static boolean isJavascriptScanPossible(Configuration config) {
		if (!detectOnly && "false".equals(config.doesScanJavascript())) { // if explicitly disabled
			return false;
		}
		return JavascriptScanner.supports(config.getClientFolder());
	}

	/**
	 * Either a processable node_modules folder or npm support is enough, which is why
	 * runNodejsLocally handles the two sources independently.
	 */
	private static boolean isNodejsScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanNodejs()) { // if explicitly disabled
			return false;
		}

		boolean res = false;

		res |= isNodeModulesProcessingPossible(config);
		res |= NodejsDependencyGenerator.supports(config.getClientFolder());

		return res;
	}

	/**
	 * A throwaway generator with null reporter and runner is configured like the real one, DLL
	 * scanner included. canProcess therefore sees the same exclusions and DLL setting as the later
	 * run.
	 */
	private static boolean isDotnetScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanDotnet()) { // if explicitly disabled
			return false;
		}

		DotnetDependencyGenerator generator = new DotnetDependencyGenerator(config, null, null);
		configureGenerator(config, generator);

		if (config.doesProcessDlls()) {
			generator.setDllScanner(new DllScanner(config, null));
		}

		return generator.canProcess(config.getClientFolder());
	}

	/**
	 * Either a Leiningen or a Clojure CLI project qualifies. The Maven binary is only required
	 * later, when createClojureDependencyGenerator builds the generator.
	 */
	private static boolean isClojureScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanClojure()) { // if explicitly disabled
			return false;
		}

		LeiningenRunner lein = new LeiningenRunner(shell);
		ClojureCliRunner clojureCli = new ClojureCliRunner(shell);

		return lein.isSupported(config.getClientFolder()) || clojureCli.isSupported(config.getClientFolder());
	}

	private static boolean isDartScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanDart()) { // if explicitly disabled
			return false;
		}

		return PubDependencyGenerator.supports(config, config.getClientFolder());
	}

	private static boolean isPHPScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanPHP()) { // if explicitly disabled
			return false;
		}

		return ComposerDependencyGenerator.supports(config.getClientFolder());
	}

	/**
	 * Python manifests qualify, and so do notebooks when notebook processing is enabled. Both
	 * answers are computed first so both appear in the debug log.
	 */
	private static boolean isPythonScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanPython()) { // if explicitly disabled
			return false;
		}

		boolean hasManifestFiles = PythonDependencyGenerator.supports(config, config.getClientFolder());
		log.debug("hasManifestFiles: {}", hasManifestFiles);

		boolean hasNotebookFiles = config.doesProcessJupyterNotebooks()
				? PythonDependencyGenerator.hasPythonNotebooks(config.getClientFolder())
				: false;
		log.debug("hasNotebookFiles: {} (processing enabled: {})", hasNotebookFiles,
				config.doesProcessJupyterNotebooks());

		return hasNotebookFiles | hasManifestFiles;
	}

	private static boolean isRubyScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanRuby()) { // if explicitly disabled
			return false;
		}

		return RubyDependencyGenerator.supports(config.getClientFolder());
	}

	private static boolean isPerlScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanPerl()) { // if explicitly disabled
			return false;
		}

		return PerlDependencyGenerator.supports(config.getClientFolder(), config);
	}

	private static boolean isCppScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanCpp()) { // if explicitly disabled
			return false;
		}

		return ConanDependencyGenerator.supports(config.getClientFolder(), config);
	}

	/**
	 * Requesting --process-unity-plugins makes Unity possible even when
	 * UnityDependencyGenerator.supports rejects the folder.
	 */
	private static boolean isUnityScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanUnity()) { // if explicitly disabled
			return false;
		}

		return UnityDependencyGenerator.supports(config.getClientFolder(), config) || config.doesProcessUnityPlugins();
	}

	private static boolean isElixirScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanElixir()) { // if explicitly disabled
			return false;
		}

		return MixDependencyGenerator.supports(config.getClientFolder(), config);
	}

	private static boolean isRustScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanRust()) { // if explicitly disabled
			return false;
		}

		return CargoDependencyGenerator.supports(config.getClientFolder(), config);
	}

	private static boolean isScalaScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanScala()) { // if explicitly disabled
			return false;
		}

		return SbtDependencyGenerator.supports(config.getClientFolder());
	}

	private static boolean isGolangScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanGolang()) {
			return false;
		}

		return GolangDependencyGenerator.supports(config.getClientFolder());
	}

	/**
	 * Either CocoaPods or SwiftPM support qualifies; runSwiftLocally later prefers CocoaPods when
	 * both apply.
	 */
	private static boolean isSwiftScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanSwift()) {
			return false;
		}

		return PodDependencyGenerator.supports(config, config.getClientFolder())
				|| SwiftPmDependencyGenerator.supports(config, config.getClientFolder());
	}

	private static boolean isRScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanR()) { // if explicitly disabled
			return false;
		}

		return RDependencyGenerator.supports(config.getClientFolder(), config);
	}

	private static boolean isThirdPartyScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanThirdParty()) { // if explicitly disabled
			return false;
		}

		return ThirdPartyDependencyGenerator.supports(config, config.getClientFolder());
	}

	private static boolean isBazelScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanBazel()) {
			return false;
		}

		return BazelDependencyGenerator.supports(config.getClientFolder());
	}

	private static boolean isYoctoScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanYocto()) {
			return false;
		}

		return YoctoDependencyGenerator.supports(config.getClientFolder());
	}

	/**
	 * Allowed unless --process-nodemodules is explicitly false; NodeModulesProcessor.supports then
	 * decides from the folder.
	 */
	private static boolean isNodeModulesProcessingPossible(Configuration config) {
		if (Boolean.FALSE == config.doesProcessNodemodules()) { // if explicitly disabled
			return false;
		}

		return NodeModulesProcessor.supports(config.getClientFolder());
	}

	/**
	 * Copies each build.gradle in the Gradle artifact folders to a temp file and registers one
	 * shutdown hook that moves every copy back, so edits made during the scan are undone when the
	 * JVM exits. If any copy fails, no hook is registered and only a warning is logged.
	 */
	private static void installHookToPreserveBuildGradle(Configuration config) {
		try {
			Map<File, File> buildGradleBackupMap = new HashMap<>();

			Set<File> gradleArtifactFolders = GradleDependencyGenerator.findFolders(config.getClientFolder(), config);
			for (File artifactFolder : gradleArtifactFolders) {
				File buildGradle = new File(artifactFolder, "build.gradle");
				if (buildGradle.exists()) {
					File buildGradleBackup = File.createTempFile("belraro-cli", "_gradle.tmp");
					Files.copy(buildGradle.toPath(), buildGradleBackup.toPath(), StandardCopyOption.REPLACE_EXISTING);
					buildGradleBackupMap.put(buildGradle, buildGradleBackup);

					log.debug("Gradle file backup at {}", buildGradleBackup);
				}
			}

			if (!buildGradleBackupMap.isEmpty()) {
				Runtime.getRuntime().addShutdownHook(new Thread() {
					public void run() {
						if (!buildGradleBackupMap.isEmpty()) {
							for (Map.Entry<File, File> entry : buildGradleBackupMap.entrySet()) {
								File backup = entry.getValue();
								File original = entry.getKey();
								try {
									log.debug("Rolling back changes on build.gradle ({})...", original);
									Files.move(backup.toPath(), original.toPath(), StandardCopyOption.REPLACE_EXISTING);
								} catch (IOException e) {
									log.error("Cannot move back temporary file {}", backup);
									return;
								}
								log.debug("Gradle file rolled back!");
							}
						}
					}
				});

				log.debug("Shutdown hook installed! Targets: {}", buildGradleBackupMap);
			}
		} catch (IOException ex) {
			log.warn("Warning: the client is changing the current build.gradle files");
			if (log.isDebugEnabled())
				log.debug("Unexpected exception", ex);
		}
	}

	/**
	 * A null result becomes a failure whose text mentions exclusion patterns when any are set. A
	 * failure is printed, truncated to 1000 characters, and becomes a partial result with -1
	 * entries, so the upload still goes ahead marked as partial. Partial results are printed with
	 * their entry count.
	 */
	private static Result showAndAdjustResult(Configuration config, Result result) {
		if (result == null) {
			String error;
			if (CollectionFunctions.length(config.getExcludedFolders()) != 0) {
				error = "nothing was processed, please check your esclusion patterns";
			} else {
				error = "nothing was processed";
			}

			result = BareResult.asFailure(error);
		}

		if (!result.success()) {
			Tty.println("Execution was unsuccessful: ", truncate(result.errorText(), 1000), Tty.NEWLINE,
					"Please make sure your build is working correctly,");
			result = BareResult.asPartial(result.errorText(), -1);

		} else if (result.partial()) {
			Tty.println("Execution only partially successful: ", Tty.NEWLINE, result.errorText(), Tty.NEWLINE,
					"Number of dependencies found (partial): ", result.partialEntriesNum());
		} else {
			Tty.println("Execution successful!");
		}
		return result;
	}

	/**
	 * A hook is registered even when plugins.sbt did not exist. In that case it deletes whatever
	 * plugins.sbt is there at exit, removing a file the scan created; otherwise it moves the
	 * backup back over the file.
	 */
	private static void installHookToPreserveSbtPlugins(File clientFolder) {
		try {
			File projectFolder = new File(clientFolder, "project");
			File buildPlugins = new File(projectFolder, "plugins.sbt");
			File buildPluginsBackup = null;

			if (buildPlugins.exists()) {
				buildPluginsBackup = File.createTempFile("belraro-cli", "sbt.tmp");
				Files.copy(buildPlugins.toPath(), buildPluginsBackup.toPath(), StandardCopyOption.REPLACE_EXISTING);

				log.debug("Sbt plugins file backup at {}", buildPluginsBackup);
			} else {
				log.debug("No need for backup for sbt plugins file");
			}

			final File buildPluginsBackupCopy = buildPluginsBackup; // effectively final copy for the shutdown hook

			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					log.debug("Rolling back changes on sbt plugins file...");
					if (buildPluginsBackupCopy != null) {
						try {
							Files.move(buildPluginsBackupCopy.toPath(), buildPlugins.toPath(),
									StandardCopyOption.REPLACE_EXISTING);
						} catch (IOException e) {
							log.error("Cannot move back temporary file");
							return;
						}
					} else {
						buildPlugins.delete();
					}
					log.debug("Sbt plugins file rolled back!");
				}
			});

			log.debug("Shutdown hook installed!");
		} catch (IOException ex) {
			log.warn("Warning: the client is changing the current build.gradle file");
			if (log.isDebugEnabled())
				log.debug("Unexpected exception", ex);
		}
	}

	/**
	 * Local runs always start forced, whether or not --force was given.
	 */
	private static boolean isForced(Configuration config) {
		return config.isStartForced() || config.isRunningLocally();
	}
  
  /**
   * After the option list, it shows either the self-contained edition's details or a live
   * connectivity and authorization check, which needs network access.
   */
  private static void displayHelp(Configuration config) {

    log.debug("Environment: {}", config.getEnvironment());

    Tty.println(" ", "--tpn", "\t\t\t  ", "Displays the third party notice for this application and exits(0)");
    Tty.println(" ", "--help", "\t\t\t  ", "Displays this help and exits(0)");
    Tty.println(" ", "--clean", "\t\t  ", "Cleans any previous build information on the client");
    Tty.println(" ", "--folder", "\t\t  ", "The root folder of the project (default: current folder) (example: ",
        "--folder", "=/path/to/project)");
    Tty.println(" ", "--local", "\t\t  ", "Runs this build using the local build system (default: ", "--local",
        "=true)");
    Tty.println(" ", "--interactive", "\t\t  ",
        "Allows the client to use the browser for interactive authentication (default: ", "--interactive", "=true)");
    Tty.println(" ", "--start-only", "\t\t  ", "Uses two-phase build, start remotely and exit (default: ",
        "--start-only", "=false)");
    Tty.println(" ", "--auth-file", "\t\t  ", "Uses an authorisation file (example: ", "--auth-file", "=~/ci.json)");
    Tty.println(" ", "--min-security", "\t\t  ",
        "Specifies the minimum security level to pass the build (default: ", "--min-security", "=",
        DEFAULT_MINIMUM_SCORES.security, " or as set in the account)");
    Tty.println(" ", "--min-stability", "\t  ",
        "Specifies the minimum stability level to pass the build (default: ", "--min-stability", "=",
        DEFAULT_MINIMUM_SCORES.stability, " or as set in the account)");
    Tty.println(" ", "--min-licensing", "\t  ",
        "Specifies the minimum licensing level to pass the build (default: ", "--min-licensing", "=",
        DEFAULT_MINIMUM_SCORES.licensing, " or as set in the account)");
    Tty.println(" ", "--report-file", "\t\t  ", "Produces an HTML report file (example: ", "--report-file",
        "=~/report.html)");
    Tty.println(" ", "--report-json", "\t\t  ", "Produces an JSON report file (example: ", "--report-json",
        "=~/report.json)");
    Tty.println(" ", "--report-junit", "\t\t  ", "Produces a JUNIT XML report file (example: ", "--report-junit",
        "=~/report.xml)");
    Tty.println(" ", "--report-pdf", "\t\t  ", "Produces an PDF report file (example: ", "--report-pdf",
        "=~/report.pdf)");
    Tty.println(" ", "--report-threadfix", "\t  ", "Produces an Threadfix-compatible report file (example: ",
        "--report-threadfix", "=~/report.threadfix)");
    Tty.println(" ", "--report-sbom", "\t\t  ",
        "Produces a Software Bill Of Meterials report file(s), format can be specified and separated by commas(see the doc)  (example: ",
        "--report-sbom", "=~/sbom.csv)");
    Tty.println(" ", "--report-tree", "\t\t  ",
        "Produces a dependency tree, optionally on file where format can be specified (txt/json) (example: ",
        "--report-tree", "=~/tree.txt)");
    Tty.println(" ", "--report-gitlab", "\t  ",
        "Produces a report in the gitlab dependency scan format (example: ", "--report-gitlab",
        "=~/gitlab_report.json)");
    Tty.println(" ", "--report-sarif", "\t\t  ", "Produces a report in the sarif json scan format (example: ",
        "--report-sarif", "=~/report.sarif)");
    Tty.println(" ", "--report-console", "\t  ",
        "Ouputs the scan report on the console (default: color if not specified - options color|nocolor|security|stability|licensing)");
    Tty.println(" ", "--project-url", "\t\t  ", "Specifies project url, if you are not using git (example: ",
        "--project-url", "=https://svn.theforge.com/hubba/logos)");
    Tty.println(" ", "--project-branch", "\t  ", "Specifies project branch, if you are not using git (example: ",
        "--project-branch", "=master)");
    Tty.println(" ", "--project-commit", "\t  ", "Specifies project commit, if you are not using git (example: ",
        "--project-commit", "=9460cabbf623945495e6108c9d1979a9e7b5d8e7)");
    Tty.println(" ", "--project-key", "\t\t  ", "Specifies project to associate this analysys to (example: ",
        "--project-key", "=f6239454)");
    Tty.println(" ", "--project-tags", "\t\t  ",
        "Allows to add a set of user defined tags (comme separated) to the project (example: ", "--project-tags",
        "=production,platform)");
    Tty.println(" ", "--concurrent-mode", "\t  ", "Enables concurrent mode (default: ", "--concurrent-mode",
        "=true)");
    Tty.println(" ", "--scan-java", "\t\t  ", "Forces java scan (default: will run if java code present)");
    Tty.println(" ", "--scan-nodejs", "\t\t  ", "Forces nodejs scan (default: will run if nodejs code present)");
    Tty.println(" ", "--scan-dotnet", "\t\t  ", "Forces dotnet scan (default: will run if dotnet code present)");
    Tty.println(" ", "--scan-javascript", "\t  ", "Forces javascript scan (true:false:maybe) (default: won't run)");
    Tty.println(" ", "--scan-ruby", "\t\t  ", "Forces ruby scan (default: will run if ruby code present)");
    Tty.println(" ", "--scan-rust", "\t\t  ", "Forces rust scan (default: will run if rust code present)");
    Tty.println(" ", "--scan-elixir", "\t\t  ", "Forces elixir scan (default: will run if elixir code present)");
    Tty.println(" ", "--scan-dart", "\t\t  ", "Forces dart scan (default: will run if dart code present)");
    Tty.println(" ", "--scan-scala", "\t\t  ", "Forces scala scan (default: will run if scala code present)");
    Tty.println(" ", "--scan-swift", "\t\t  ", "Forces swift scan (default: will run if swift code present)");
    Tty.println(" ", "--scan-python", "\t\t  ", "Forces python scan (default: will run if python code present)");
    Tty.println(" ", "--scan-perl", "\t\t  ", "Forces perl scan (default: will run if perl manifests present)");
    Tty.println(" ", "--scan-golang", "\t\t  ", "Forces golang scan (default: will run if go manifests present)");
    Tty.println(" ", "--scan-unity", "\t\t  ", "Forces scan of unity packages (true:false) (default: won't run)");
    Tty.println(" ", "--scan-cpp", "\t\t  ",
        "Forces scan of C/CPP packages via conan (true:false) (default: will run if conan manifests are present)");
    Tty.println(" ", "--scan-clojure", "\t\t  ",
        "Forces scan of Clojure packages (default: will run if clojure manifests present)");
    Tty.println(" ", "--scan-r", "\t\t  ",
        "Forces R scan (true:false) (default: will run if renv manifests present)");
    Tty.println(" ", "--scan-third-party", "\t  ",
        "Forces a third-party belraro scan (true:false) (default: won't run)");
    Tty.println(" ", "--scan-yocto", "\t\t  ",
        "Forces a scan of Yocto manifests (true:false) (default: won't run)");
    Tty.println(" ", "--autofix", "\t\t  ",
        "Automatically fixes dependencies versions (see the online documentation)");
    Tty.println(" ", "--dump", "\t\t\t  ", "Dumps the requested report on the console (example: ", "--dump",
        "=dependencies)");
    Tty.println(" ", "--process-notebooks", "\t  ", "Enables processing of (python only) jupyter notebooks");
    Tty.println(" ", "--process-dlls", "\t\t  ", "Enables processing of windows DLLs in dotnet projects");
    Tty.println(" ", "--process-unity-plugins", "  ",
        "Enables processing of Unity plugins in Unity projects (requires exiftool or dockerized CLI)");
    Tty.println(" ", "--process-nodemodules", "\t  ",
        "Enables processing of anonymous node_modules folders (nodejs/npm)");
    Tty.println(" ", "--fail-gracefully", "\t  ", "The system will fail gracefully in case of network errors");
    Tty.println(" ", "--exclude-folders", "\t  ",
        "Allow to exclude folders from analysis, where applicable (example: ", "--exclude-folders", "=**/*.samples,**/*.labs)");
    Tty.println(" ", "--include-folders", "\t  ",
        "Allow to include only certain folders for analysis, where applicable (example: ", "--include-folders", "=**/*.samples,**/*.labs)");
    Tty.println(" ", "--exclude-roots", "\t  ",
        "Allow to exclude root dependencies of choice from the analysis (example: ", "--exclude-roots", "=app,lib)");
    Tty.println(" ", "--enabled-scanners", "\t  ",
        "Allow to scan activating only selected languages (example: ", "--enabled-scanners", "=java,perl)");
    Tty.println(" ", "--use-ssl-certificates", "\t  ",
        "Allow to specify files containing x509 SSL certificates to be used in addition to the default ones");
    Tty.println(" ", "--ignore-exclusions", "\t  ",
        "Force scan to ignore exclusions sourced from a .belraro file");
    Tty.println(" ", "--external-exclusions", "\t  ",
        "Load exclusions from an alternative location other than the codebase being scanned (example:",
        "--external-exclusions", "=/path/to/a/folder/)");
    Tty.println(Tty.NEWLINE,
        "For any further information please refer to the online documentation at docs.cli-vendor.example", Tty.NEWLINE);

    if (config.isSelfContained())
      displaySCCInfo();
    else
      displayCloudInfo(config);
  }

  /**
   * Pings the server. When it is reachable and holds no authorization, the stored authorization is
   * tried. A 401 is logged at debug level and any other failure as a warning; both leave account
   * null, so the "NOT authorizing" line is printed.
   */
  private static void displayCloudInfo(Configuration config) {
    Server server = new RemoteServer(config, newHttpClient(config));
    Result res = server.ping();
    String baseurl = computeBaseUrl(config.getApiAccountsURI());

    if (!res.success()) {
      Tty.println("WARNING - We were unable to connect to the Belraro servers at " + baseurl);
      Tty.println(res.errorText());
    } else {
      Tty.println("Belraro servers at ", baseurl, " are reachable from this system");

      if (res.success() && server.getAuth() == null) {
        RemoteAccount account = null;
        try {
          Authorization auth = Authorization.load(config, server);
          account = auth.remoteAccount();
          log.info("Account: {}", account);
        } catch (ServerIOException sex) {
          if (sex.status != 401) {
            log.warn("Unexpected exception trying to connect to remote server with authentication", sex);
          } else {
            log.debug("Autentication refused by the server", sex);
          }
        } catch (Exception ex) {
          log.warn("Unexpected exception trying to connect to remote server with authentication", ex);
        }
        if (account != null) {
          Tty.println("Belraro servers are authorizing this client for account \"", account.getName(), "\"",
              Tty.NEWLINE);
        } else {
          Tty.println("Belraro servers are NOT authorizing this client: invalid authorization provided",
              Tty.NEWLINE);
        }
      }
    }
  }

  /**
   * Resolving / keeps only scheme and authority, so a URI whose path is /api/accounts becomes its
   * host root with a trailing slash. On any failure the full URI is returned.
   */
  private static String computeBaseUrl(URI uri) {
    try {
      return uri.resolve("/").toString();
    } catch (Exception any) {
      return uri.toString();
    }
  }

  /**
   * Creates a ContainedServer only to list its supported languages alongside the build id and
   * date.
   */
  private static void displaySCCInfo() {
    Server server = new ContainedServer(true);
    Tty.println("SCC (Self Contained Client) information:");
    Tty.println("- licence: ", "[", "VALID", " (", getBuildId(), ")", "]");
    Tty.println("- build time: ", "[", getBuildDate(), "]");
    Tty.println("- languages supported: ", server.getSupportedLanguages());
    Tty.println("No internet connection is required, all databases are embedded.", Tty.NEWLINE);
  }

  private static void displayHeader() {
    displayVersion();
    displayCopyright();
  }

  /**
   * The -SCC suffix comes from the cli.self-contained system property, not the Configuration,
   * because this can run before loadConfiguration.
   */
  private static void displayVersion() {
    String edition = "";

    if (Boolean.getBoolean("cli.self-contained") == true) {
      edition = "-SCC";
    }
    Tty.println("Belraro Client v", "1.2.27.1", ", build ", getBuildId(), edition);
  }

  private static void displayCopyright() {
    Tty.println(Trademarks.getCopyrightStatement(), Tty.NEWLINE);
  }

  /**
   * Copies the tpn.txt resource to standard output unchanged. A missing resource gives a null
   * stream; the resulting failure is caught and reported with its message.
   */
  private static void displayTpn() {
    // Dumping TPN (third party notice)
    try (InputStream in = Main.class.getResourceAsStream("/tpn.txt")) {
      ByteStreams.copy(in, System.out);
      System.out.flush();
      Tty.println();
    } catch (Exception any) {
      log.debug("Unexpected", any);
      Tty.println("Something went wrong - please contact support@cli-vendor.example - " + any.getMessage());
    }
  }

  /**
   * Checks run in the LinkedHashMap's insertion order, which decides the single result when
   * stopOnFirst is true. A named language counts only if the supported set contains it and its
   * check passes. The any- entries skip the supported set and, when their check passes, add every
   * component language at once.
   */
  public static Set<Language> detectSupportedLanguages(Configuration config, Server server, boolean stopOnFirst) {

    Map<String, Predicate<Configuration>> checks = new LinkedHashMap<>();
    checks.put(Language.java.name(), Main::isJavaScanPossible);
    // dotnet also covers Unity projects, matching the dotnet gate runLocally applies to Unity.
    checks.put(Language.dotnet.name(), (c) -> isDotnetScanPossible(c) || isUnityScanPossible(c));
    checks.put(Language.nodejs.name(), Main::isNodejsScanPossible);
    checks.put(Language.javascript.name(), Main::isJavascriptScanPossible);
    checks.put(Language.php.name(), Main::isPHPScanPossible);
    checks.put(Language.python.name(), Main::isPythonScanPossible);
    checks.put(Language.ruby.name(), Main::isRubyScanPossible);
    checks.put(Language.rust.name(), Main::isRustScanPossible);
    checks.put(Language.erlang.name(), Main::isElixirScanPossible);
    checks.put(Language.scala.name(), Main::isScalaScanPossible);
    checks.put(Language.golang.name(), Main::isGolangScanPossible);
    checks.put(Language.swift.name(), Main::isSwiftScanPossible);
    checks.put(Language.perl.name(), Main::isPerlScanPossible);
    checks.put(Language.cpp.name(), Main::isCppScanPossible);
    checks.put(Language.r.name(), Main::isRScanPossible);
    checks.put(Language.clojure.name(), Main::isClojureScanPossible);
    checks.put(Language.dart.name(), Main::isDartScanPossible);
    checks.put("any-third-party", Main::isThirdPartyScanPossible);
    checks.put("any-bazel", Main::isBazelScanPossible);
    checks.put("any-yocto", Main::isYoctoScanPossible);

    Set<Language> supportedBySystem = getSystemSupportedLanguages(config, server);
    log.debug("Supported languages by system: {} ", supportedBySystem);

    Set<Language> detected = new HashSet<>();

    for (String name : checks.keySet()) {
      // language is not used for the any- entries, which isAnyLanguage handles separately.
      Language language = DependencyGenerator.toLanguage(name, null);

      log.debug("{} checking...", name);
      
      Predicate<Configuration> check = checks.get(name);
      boolean supported = (isAnyLanguage(name) && check.test(config)) || (supportedBySystem.contains(language) && check.test(config));

      log.debug("{} supported: {}", name, supported);

      if (!supported) {
        continue;
      }

      if (isAnyLanguage(name)) {
        detected.addAll(Arrays.asList(Language.forComponents()));
      } else {
        detected.add(language);
      }

      if (stopOnFirst)
        break;
    }
    log.debug("Detected languages: {} (stopOnFirst: {})", detected, stopOnFirst);

    return detected;
  }

  protected static boolean isAnyLanguage(String lang) {
    // any as in anything specific to the output, such as bazel/3p etc
    return lang.startsWith("any");
  }

  /**
   * A null server means all component languages. A non-empty --enabled-scanners list replaces that
   * set instead of intersecting with it, so --enabled-scanners=java,perl yields java and perl even
   * if the server lists neither. The first call's answer is cached for the rest of the process.
   */
  private static Set<Language> getSystemSupportedLanguages(Configuration config, Server server) {
    if (systemSupportedLanguages == null) {
      log.debug("Detecting supported languages...");
      
      Set<Language> supportedBySystem = server == null ? CollectionFunctions.asSet(Language.forComponents()) : server.getSupportedLanguages();
      log.debug("- standard system supported languages: {}", supportedBySystem);
      
      Set<Language> enabledScanners = computeEnabledScanners(config);
      log.debug("- enabled scanners for languages: {}", enabledScanners);
      
      Set<Language> supported = CollectionFunctions.isEmpty(enabledScanners) ? supportedBySystem : enabledScanners;
      log.info("Supported languages computed: {}", supported);
      
      systemSupportedLanguages = supported;
    }

    return systemSupportedLanguages;
  }

  /**
   * Names go through Language.valueOf, so they must match the enum constant exactly. Unknown names
   * are dropped silently, and a list of only unknown names gives an empty set, which falls back to
   * the system set.
   */
  private static Set<Language> computeEnabledScanners(Configuration config) {
    final Set<String> enabledScanners = config.getEnabledScanners();
    return enabledScanners.stream() //
        .map(s -> asLanguage(s, null)) //
        .filter(s -> s != null) //
        .collect(Collectors.toSet());
  }

  private static Language asLanguage(String name, Language defval) {
    try {
      return Language.valueOf(name);
    } catch (Exception any) {
      return defval;
    }
  }

  /**
   * Takes the first 7 characters of GitCommit and joins them to BuildNumber with a hyphen. A
   * commit starting with @ gives 0000, and a missing commit gives a hyphen followed by the build
   * number.
   */
  private static String getBuildId() {
    String commit = versionInfo.getProperty("GitCommit");
    String hash = (commit == null ? "" : commit.substring(0, 7));
    String buildno = versionInfo.getProperty("BuildNumber");

    String buildId;
    if (!hash.startsWith("@"))
      buildId = hash + "-" + buildno;
    else
      buildId = "0000";
    return buildId;
  }

  /**
   * A BuildDate value starting with @ is shown as n/a.
   */
  private static String getBuildDate() {
    String buildTime = versionInfo.getProperty("BuildDate");
    if (buildTime.startsWith("@"))
      buildTime = "n/a";

    return buildTime;
  }

  /**
   * Text longer than len is cut to len characters plus ..., so 1200 characters with len 1000
   * become 1003. Null or empty text is returned as it is.
   */
  private static String truncate(String text, int len) {
    if (StringFunctions.isEmpty(text))
      return text;

    if (text.length() > len)
      text = text.substring(0, len) + "...";
    return text;
  }

  /**
   * The original error stream is closed before the swap, so nothing keeps writing to it through
   * System.err; every later System.err call in this class lands on standard output.
   */
  public static void disableAnnoyingJDK9PlusWarning() {
    // redirects standard error to standard output
    System.err.close();
    System.setErr(System.out);
  }

  /**
   * Only announces the proxy setup, with the password shown as ***; the client itself always comes
   * from HttpClientFactory.newHttpClient, proxy or not.
   */
  private static HttpClient newHttpClient(Configuration config) {
    HttpClientFactory factory = new HttpClientFactory();
    if (factory.isProxyConfigured(config)) {
      HttpHost proxy = factory.getProxyHost(config);
      String protocol = proxy.getSchemeName().toUpperCase();
      if (factory.isProxyAuthConfigured(config)) {
        Tty.println(Tty.NEWLINE, "Using ", protocol, " proxy ", proxy);
        Tty.println("Using authentication for proxy ", config.getHttpProxyUser(), ":", "***", Tty.NEWLINE);
      } else {
        Tty.println(Tty.NEWLINE, "Using ", protocol, " proxy ", proxy, Tty.NEWLINE);
      }
    }

    return factory.newHttpClient(config);
  }

}
