package com.belraro.cli;

import com.google.common.io.ByteStreams;
import com.belraro.cli.auth.Authorization;
import com.belraro.cli.builds.MinimumScores;
import com.belraro.cli.contained.ContainedServer;
import com.belraro.cli.http.HttpClientFactory;
import com.belraro.cli.io.Tty;
import com.belraro.cli.remote.RemoteAccount;
import com.belraro.cli.remote.RemoteServer;
import com.belraro.cli.remote.Server;
import com.belraro.cli.remote.ServerIOException;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.StringFunctions;
import com.belraro.servers.dependency.DependencyGenerator;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

  private static final MinimumScores DEFAULT_MINIMUM_SCORES = new MinimumScores(90, 80, 95);
  private static final Logger log = LoggerFactory.getLogger(Main.class);

  private static Properties versionInfo;
  private static Set<Language> systemSupportedLanguages;
  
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

    // In cloud mode the help output ends with a live server ping and authorization attempt, so
    // --help can wait on the network.
    if (config.isSelfContained())
      displaySCCInfo();
    else
      displayCloudInfo(config);
  }

  private static void displayCloudInfo(Configuration config) {
    Server server = new RemoteServer(config, newHttpClient(config));
    Result res = server.ping();
    String baseurl = computeBaseUrl(config.getApiAccountsURI());

    if (!res.success()) {
      Tty.println("WARNING - We were unable to connect to the Belraro servers at " + baseurl);
      Tty.println(res.errorText());
    } else {
      Tty.println("Belraro servers at ", baseurl, " are reachable from this system");

      // Authorization is only tried when the ping succeeded and the server has no credentials yet.
      if (res.success() && server.getAuth() == null) {
        RemoteAccount account = null;
        try {
          Authorization auth = Authorization.load(config, server);
          account = auth.remoteAccount();
          log.info("Account: {}", account);
        } catch (ServerIOException sex) {
          // A 401 is the normal result of missing or bad credentials, so it is logged at debug
          // level only. Other failures are warned about.
          if (sex.status != 401) {
            log.warn("Unexpected exception trying to connect to remote server with authentication", sex);
          } else {
            log.debug("Autentication refused by the server", sex);
          }
        } catch (Exception ex) {
          log.warn("Unexpected exception trying to connect to remote server with authentication", ex);
        }
        // account stays null after any failure, so every error path ends in the "NOT authorizing"
        // message.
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

  private static String computeBaseUrl(URI uri) {
    try {
      return uri.resolve("/").toString();
    } catch (Exception any) {
      return uri.toString();
    }
  }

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

  private static void displayVersion() {
    String edition = "";

    // Reads the JVM system property, not an environment variable.
    if (Boolean.getBoolean("cli.self-contained") == true) {
      edition = "-SCC";
    }
    Tty.println("Belraro Client v", "1.2.27.1", ", build ", getBuildId(), edition);
  }

  private static void displayCopyright() {
    Tty.println(Trademarks.getCopyrightStatement(), Tty.NEWLINE);
  }

  private static void displayTpn() {
    // Dumping TPN (third party notice)
    try (InputStream in = Main.class.getResourceAsStream("/tpn.txt")) {
      ByteStreams.copy(in, System.out);
      // Flushes the raw copy before the Tty output so the two do not interleave out of order.
      System.out.flush();
      Tty.println();
    } catch (Exception any) {
      log.debug("Unexpected", any);
      Tty.println("Something went wrong - please contact support@cli-vendor.example - " + any.getMessage());
    }
  }

  public static Set<Language> detectSupportedLanguages(Configuration config, Server server, boolean stopOnFirst) {

    // Insertion order matters: with stopOnFirst the first passing entry in this order is the only
    // one reported.
    Map<String, Predicate<Configuration>> checks = new LinkedHashMap<>();
    checks.put(Language.java.name(), Main::isJavaScanPossible);
    // Unity projects are reported under the dotnet language.
    checks.put(Language.dotnet.name(), (c) -> isDotnetScanPossible(c) || isUnityScanPossible(c));
    checks.put(Language.nodejs.name(), Main::isNodejsScanPossible);
    checks.put(Language.javascript.name(), Main::isJavascriptScanPossible);
    checks.put(Language.php.name(), Main::isPHPScanPossible);
    checks.put(Language.python.name(), Main::isPythonScanPossible);
    checks.put(Language.ruby.name(), Main::isRubyScanPossible);
    checks.put(Language.rust.name(), Main::isRustScanPossible);
    // The erlang entry is decided by the Elixir check.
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
      Language language = DependencyGenerator.toLanguage(name, null);

      log.debug("{} checking...", name);
      
      Predicate<Configuration> check = checks.get(name);
      // An "any-" check skips the system-support filter, so it runs even when the enabled scanners
      // or the server exclude every language. Other checks only run for languages in the supported
      // set.
      boolean supported = (isAnyLanguage(name) && check.test(config)) || (supportedBySystem.contains(language) && check.test(config));

      log.debug("{} supported: {}", name, supported);

      if (!supported) {
        continue;
      }

      // A passing "any-" check adds every component language, not a single one.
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

  private static Set<Language> getSystemSupportedLanguages(Configuration config, Server server) {
    // The set is computed once and cached for the process. Later calls ignore their config and
    // server arguments, even if these differ.
    if (systemSupportedLanguages == null) {
      log.debug("Detecting supported languages...");
      
      // Without a server, every component language counts as supported by the system.
      Set<Language> supportedBySystem = server == null ? CollectionFunctions.asSet(Language.forComponents()) : server.getSupportedLanguages();
      log.debug("- standard system supported languages: {}", supportedBySystem);
      
      Set<Language> enabledScanners = computeEnabledScanners(config);
      log.debug("- enabled scanners for languages: {}", enabledScanners);
      
      // A non-empty enabled-scanners list replaces the system set rather than narrowing it. An
      // empty one leaves the system set in place.
      Set<Language> supported = CollectionFunctions.isEmpty(enabledScanners) ? supportedBySystem : enabledScanners;
      log.info("Supported languages computed: {}", supported);
      
      systemSupportedLanguages = supported;
    }

    return systemSupportedLanguages;
  }

  /**
   * Names that are not exact enum constant names are dropped without notice. Lookup is
   * case-sensitive, so "Java" is lost while "java" is kept.
   */
  private static Set<Language> computeEnabledScanners(Configuration config) {
    final Set<String> enabledScanners = config.getEnabledScanners();
    return enabledScanners.stream() //
        .map(s -> asLanguage(s, null)) //
        .filter(s -> s != null) //
        .collect(Collectors.toSet());
  }

  /**
   * Any lookup failure, including an unknown or null name, yields defval instead of an exception.
   */
  private static Language asLanguage(String name, Language defval) {
    try {
      return Language.valueOf(name);
    } catch (Exception any) {
      return defval;
    }
  }

  /**
   * Needs versionInfo loaded first. Takes the first 7 characters of the commit: commit
   * "9460cabbf6..." with build number 42 gives "9460cab-42". A hash starting with "@" is treated
   * as an unfilled placeholder and gives "0000". A missing commit gives "-" plus the build number.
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
   * Needs versionInfo loaded with a BuildDate property. A value starting with "@" counts as an
   * unfilled placeholder and is shown as "n/a".
   */
  private static String getBuildDate() {
    String buildTime = versionInfo.getProperty("BuildDate");
    if (buildTime.startsWith("@"))
      buildTime = "n/a";

    return buildTime;
  }

  /**
   * Null or empty text is returned unchanged. Longer text gains "...", so the result can be len +
   * 3 characters long: ("abcdef", 3) gives "abc...".
   */
  private static String truncate(String text, int len) {
    if (StringFunctions.isEmpty(text))
      return text;

    if (text.length() > len)
      text = text.substring(0, len) + "...";
    return text;
  }

  /**
   * After this, the original error stream is closed. Anything later written to System.err, or to a
   * saved reference to the old stream, either appears on standard output or is lost.
   */
  public static void disableAnnoyingJDK9PlusWarning() {
    // redirects standard error to standard output
    System.err.close();
    System.setErr(System.out);
  }

  private static HttpClient newHttpClient(Configuration config) {
    HttpClientFactory factory = new HttpClientFactory();
    if (factory.isProxyConfigured(config)) {
      HttpHost proxy = factory.getProxyHost(config);
      String protocol = proxy.getSchemeName().toUpperCase();
      if (factory.isProxyAuthConfigured(config)) {
        Tty.println(Tty.NEWLINE, "Using ", protocol, " proxy ", proxy);
        // Only the proxy user is echoed. The password is always masked.
        Tty.println("Using authentication for proxy ", config.getHttpProxyUser(), ":", "***", Tty.NEWLINE);
      } else {
        Tty.println(Tty.NEWLINE, "Using ", protocol, " proxy ", proxy, Tty.NEWLINE);
      }
    }

    return factory.newHttpClient(config);
  }

  private static class Modus {
    boolean autofix;
    boolean publish;
    boolean analysis;
    boolean pullreqs;

    @Override
    public String toString() {
      return "[autofix=" + autofix + ", publish=" + publish + ", analysis=" + analysis + ", pullreqs=" + pullreqs
          + "]";
    }

    public static Modus create(List<String> argsAsList) {
      Modus mode = new Modus();
      // --no-analysis forces every other mode off, whatever other flags are present.
      mode.analysis = !argsAsList.contains("--no-analysis");

      if (!mode.analysis) {
        mode.autofix = false;
        mode.publish = false;
        mode.pullreqs = false;
      } else {
        mode.autofix = isAutofixRequested(argsAsList);
        // Requires an exact argument match.
        mode.publish = argsAsList.contains("--publish-to-public");
        // Matches a substring anywhere in the joined argument list, so "--pullreqs=value" or any
        // argument containing "--pullreqs" also enables it.
        mode.pullreqs = argsAsList.toString().contains("--pullreqs");
      }
      log.debug("CLI modus: {}", mode);
      return mode;
    }
  }
}
