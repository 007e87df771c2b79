package com.belraro.cli;

import ch.qos.logback.classic.Level;
import com.google.gson.Gson;
import com.belraro.cli.autofix.Autofixer;
import com.belraro.cli.builds.AnalysisScopes;
import com.belraro.cli.builds.LocalBuild;
import com.belraro.cli.builds.MinimumScores;
import com.belraro.cli.http.HttpClientFactory;
import com.belraro.cli.io.Tty;
import com.belraro.cli.remote.ServerIOException;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Scopes;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.FileFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.java.maven.MavenDependencyGenerator;
import com.belraro.servers.dependency.java.maven.MavenRunner;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    /**
     * Holds which operations the run performs; autofix, publish and pull requests can be true only
     * when analysis is on.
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

        public static Modus create(List<String> argsAsList) {
            Modus mode = new Modus();
            // Only the exact "--no-analysis" argument disables analysis.
            mode.analysis = !(argsAsList.contains(PARAM_NO_ANALYSIS));
            if (!mode.analysis) {
                // Without analysis, autofix, publishing and pull requests are all disabled
                mode.autofix = false;
                mode.publish = false;
                mode.pullreqs = false;
            } else {
                // startsWith accepts "--autofix" with any suffix appended, not only the exact
                // argument.
                mode.autofix = isAutofixRequested(argsAsList);
                mode.publish = (argsAsList.contains(PARAM_PUBLISH));
                // This matches "--pullreqs" anywhere in the joined argument list, so an argument
                // that only contains it, such as one carrying a value after it, also enables pull
                // requests.
                mode.pullreqs = argsAsList.toString().contains(PARAM_PULLREQS);
            }
            log.debug("CLI modus: {}", mode);
            return mode;
        }

    }

    private static final Gson gson = GsonFunctions.newGsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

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

    private static final Set<String> PARAMS_TO_ALLOW = new HashSet<String>(
            Arrays.asList(PARAM_HELP, PARAM_NO_ANALYSIS, PARAM_TPN, PARAM_PUBLISH, PARAM_CLEAN, PARAM_DEBUG, PARAM_INFO,
                    PARAM_DETECT, PARAM_FLAGS, PARAM_OSS, PARAM_PULLREQS, PARAM_FAIL_GRACEFULLY, "--canary", "--unbound", "--image"));

    private static final String VERSION = "1.2.27.1";

    private static final MinimumScores DEFAULT_MINIMUM_SCORES = new MinimumScores(90, 80, 95);

    private static final AnalysisScopes DEFAULT_ANALYSYS_SCOPES = new AnalysisScopes(Scopes.ScopeGroup.prod, Scopes.ScopeGroup.all, Scopes.ScopeGroup.prod);

    private static final Logger log = LoggerFactory.getLogger(Main.class);

    public static final EnumSet<MavenRunner.Step> MAVEN_STEPS_NORMAL = EnumSet.of(MavenRunner.Step.TREE, MavenRunner.Step.INSTALL, MavenRunner.Step.INSTALL_TREE_COMPILE, MavenRunner.Step.INSTALL_TREE_VERBOSE);

    /**
     * Fast mode runs only the dependency tree step, skipping the install steps of the normal set.
     */
    public static final EnumSet<MavenRunner.Step> MAVEN_STEPS_FAST = EnumSet.of(MavenRunner.Step.TREE);

    private static final BuildTool JSTOOL = BuildTool.create("Belraro VanillaJS parser", "1.1", Language.javascript);

    private static final BuildTool NMTOOL = BuildTool.create("Belraro NodeModules scanner", "1.0", Language.nodejs);

    private static Properties versionInfo;

    private static Shell shell = new Shell();

    private static boolean detectOnly;

    private static Set<Language> systemSupportedLanguages;

    public static void main(String[] args) {

        final List<String> argsAsList = Arrays.asList(args);

        // if requested, fail gracefully
        if (argsAsList.contains(PARAM_FAIL_GRACEFULLY)) {
            Sys.failGracefully();
        }

        disableAnnoyingJDK9PlusWarning();

        // When both "--debug" and "--info" are given, DEBUG wins.
        adjustLogging(argsAsList.contains(PARAM_DEBUG), argsAsList.contains(PARAM_INFO));

        // Resource properties are applied before parseFlags, so a --flags entry with the same key
        // overwrites them with a later setProperty call.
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
            // Help is shown only after the configuration is loaded because displayHelp takes it;
            // an invalid configuration therefore stops even a --help request.
            displayHelp(config);
            Sys.exit(Sys.Reason.END);
        }

        // The local build is deleted only after the help check, so "--help --clean" exits without
        // deleting anything.
        if (argsAsList.contains(PARAM_CLEAN)) {
            LocalBuild.deleteCurrent();
        }

        if (log.isDebugEnabled()) {
            log.debug("\nConfiguration: {}\n", config.toString());
            log.debug("\nCurrent working folder: {}\n", folderContents(config));
        }

        if (argsAsList.contains(PARAM_DETECT)) {
            // The static detectOnly is set before detection runs, and the detection result becomes
            // the process exit code.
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
                // A 409 status is reported with its own message and LIMITS_EXCEEDED, without going
                // through the generic IOException report below.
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

    private static void dumpArgsIfDebug(List<String> args) {
        if (!log.isDebugEnabled()) {
            return;
        }
        log.debug("Received {} args: ", args.size());
        for (String arg : args) {
            log.debug("- [{}]", arg);
        }
    }

    private static String folderContents(Configuration config) {
        // SimpleDateFormat is not thread-safe, so a new instance is created on every call.
        final SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
        final StringBuilder sb = new StringBuilder();
        try {
            sb.append("path=");
            sb.append(config.getClientFolder());
            File[] files = config.getClientFolder().listFiles();
            sb.append(", files=");
            sb.append(CollectionFunctions.length(files));
            sb.append(", status=");
            // listFiles returns null when the folder cannot be listed or is not a directory; this
            // is reported as "fail" and no entries are printed.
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

    private static void parseFlags(String[] args) {
        boolean changed = false;
        for (String arg : args) {
            String flagString = loadParamValue(PARAM_FLAGS, arg, null, String.class);
            if (flagString != null) {
                changed = parseFlagString(flagString, System.getProperties());
            }
        }
        Set<String> set = CollectionFunctions.asSet(args);
        // Only the exact "--oss" argument enables OSS authentication.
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
        // The marker is the hex form of the current nanoTime, so it is unlikely to appear in user
        // input and holds only hex digits, which replaceAll treats literally. A doubled comma
        // becomes the marker before the split and is turned back into a single comma after it, so
        // "a=1,,2,b=3" yields a=1,2 and b=3.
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

    private static String[] splitByEqual(String flag) {
        final int i = flag.indexOf("=");
        // The split happens at the first '=', so "a=b=c" gives key "a" and value "b=c". A flag
        // with no '=' or ending in '=' is rejected, so a value is never empty before trimming.
        if (i == -1 || i == flag.length() - 1) {
            return null;
        }
        return new String[] { flag.substring(0, i).trim(), flag.substring(i + 1).trim() };
    }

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
        // This must run after the level is set, so the gradle output property follows the
        // effective logging level.
        if (log.isDebugEnabled()) {
            System.setProperty("gradle.enable.output", "true");
        }
    }

    /**
     * Prints the detected languages and autofix tools and returns the exit code described below.
     */
    private static int detectPlatforms(Configuration config) {
        final Set<Language> detected = detectSupportedLanguages(config, null, false);
        if (detected.isEmpty()) {
            Tty.println("Codebase NOT supported", Tty.NEWLINE);
            return 0;
        }
        // The result is a bit mask used as the exit code: 0 means no language detected (autofix is
        // then not checked), 1 means languages only, and 3 means languages plus autofix.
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

    private static boolean isAutofixRequested(List<String> args) {
        for (String arg : args) {
            if (arg.startsWith(PARAM_AUTOFIX)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs the full exception and prints a one-line summary on stderr, adding the message only
     * when it is not null.
     */
    private static void handleIOException(IOException ex) {
        log.error("Unexpected exception!", ex);
        final StringBuilder userMessage = new StringBuilder();
        // The class is compared exactly, so only a plain ServerIOException reads "Operation
        // denied"; any subclass is reported as an unexpected error with its class name.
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

    private static Configuration loadConfiguration(String... args) {
        try {
            // An IllegalArgumentException from turning the arguments into properties or from
            // building the configuration ends with CONFIG_ERROR.
            final Map<String, String> argsAsProperties = asProperties(args);
            log.debug("args properties: {}", argsAsProperties);
            final Map<String, String> proxyProperties = HttpClientFactory.extractSystemProxyProperties();
            log.debug("proxy properties: {}", proxyProperties);
            final Configuration config = ConfigFactory.create(Configuration.class, proxyProperties,
                    System.getProperties(), argsAsProperties);
            return config;
        } catch (IllegalArgumentException ex) {
            log.debug("Unexpected error loading the configuration", ex);
            System.err.println("Unexpected error loading the configuration:");
            System.err.println(ex.getMessage());
            Sys.exit(Sys.Reason.CONFIG_ERROR);
            // Java needs a value on every path, even after Sys.exit.
            return null;
        }
    }

}
