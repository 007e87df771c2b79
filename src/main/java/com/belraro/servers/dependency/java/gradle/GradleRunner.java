/*
 * Runs Gradle in a project folder and turns its console output into dependencies and a pass or
 * fail result. Before each run, the group and version are read from the build file and handed to
 * the parser, and a Groovy build file gets a config directive appended once. The shell command is
 * the Gradle launcher followed by the configured parameters. One gobbler feeds each output line
 * both to the parser and to the failure tracking. The shared failed flag and errorText buffer are
 * reset at the start of each dependency run and filled by that gobbler while the process runs.
 */
package com.belraro.servers.dependency.java.gradle;

import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.Reporter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@ThreadSafe
@Scope("singleton")
@Profile("dependencies")
public class GradleRunner {

  private static final String BUILD_GRADLE_KTS = "build.gradle.kts";
  private static final String BUILD_GRADLE_STD = "build.gradle";

  /**
   * The Groovy name comes first, so when a folder has both build files, findGradleFile returns
   * build.gradle.
   */
  private static final String[] BUILD_GRADLE_NAMES =
      new String[] {BUILD_GRADLE_STD, BUILD_GRADLE_KTS};

  public static final String ENABLE_OUTPUT_SYSPROP = "gradle.enable.output";
  /**
   * Read once at class load; Boolean.getBoolean is true only when the system property is set to
   * "true", ignoring case.
   */
  private static final Boolean ENABLE_GRADLE_OUTPUT =
      Boolean.getBoolean(ENABLE_OUTPUT_SYSPROP);
  private static final Path GRADLE_DEBUG_OUTPUT =
      new File(new File(System.getProperty("java.io.tmpdir")), "gradle.output").toPath();

  private static final Logger log = LoggerFactory.getLogger(GradleRunner.class);
  private final Shell shell;
  private final GradleConfig config;

  // set when the gradle output reports a build failure
  private boolean failed;
  /**
   * Collects the message lines that Gradle prints after "* What went wrong" or on lines starting
   * with "error"; computeResult returns it as the failure text.
   */
  private StringBuilder errorText;

  @Autowired
  public GradleRunner(Shell shell, GradleConfig config) {
    this.shell = shell;
    this.config = config;
  }

  public Result generateDependencies(
      File root, File workingDirectory, GradleDependencyParser parser, Reporter reporter)
      throws IOException {
    Gradle gradle = Gradle.findAny(workingDirectory, config, shell);
    return generateDependencies(root, workingDirectory, gradle, parser, reporter);
  }

  public Result generateDependencies(
      File root, File workingDirectory, Gradle gradle, GradleDependencyParser parser, Reporter reporter)
      throws IOException {
    // The folder must be readable and must not be a plain file; otherwise the
    // FileNotFoundException at the end is thrown.
    if (workingDirectory.canRead() && !workingDirectory.isFile()) {
        File gradleFile = findGradleFile(workingDirectory);
        if (gradleFile == null)
            throw new FileNotFoundException("Unable to find " + gradleFile);

        // The group and version go to the parser before any Gradle output is ingested.
        loadGroupFromBuildGradle(gradleFile, parser);

        // Patching happens before exec, so the Gradle run sees the appended directive.
        patchBuildGradleIfNecessary(gradleFile);

        if (ENABLE_GRADLE_OUTPUT)
            log.info("Gradle output available at {}", GRADLE_DEBUG_OUTPUT);
        else
            log.info("Gradle output not generated");

        // Both are reset here because the gobbler built by options writes to them during the run.
        failed = false;
        errorText = new StringBuilder();

        log.info("Ingestion started for file {}", gradleFile);

        int exitCode =
                shell.exec(
                        commands(workingDirectory, gradle, isGradleBuildKts(gradleFile)),
                        options(workingDirectory, parser))
                .waitFor();

        String relativePath = DependencyGenerator.asRelativeForFile(root, gradleFile);
        // Each dependency the parser collected is tagged with the build file path relative to
        // root, as its single location.
        DependencyGenerator.updateAllLocations(parser.dependencies(), Collections.singleton(relativePath));

        log.info("Ingestion finished for file {} with exit code {}", gradleFile, exitCode);

        return computeResult(exitCode);
    }
    throw new FileNotFoundException("Cannot read from folder " + workingDirectory);
  }

  public List<BareDependency> getSubprojects(File workingDirectory, GradleDependencyParser parser)
      throws IOException {

    // Only errorText is reset here; the exit code alone decides the warning, and the parser's
    // collected dependencies are returned whether or not listing succeeded.
    errorText = new StringBuilder();

    Gradle gradle = Gradle.findAny(workingDirectory, config, shell);
    int exitCode =
        shell.exec(
                commands(gradle, config.gradleListProjectsParameters()),
                options(workingDirectory, parser))
            .waitFor();

    if (exitCode != 0) {
      log.warn("Unexpected: failed to list projects!");
      log.debug("Failed to list projects with error: {}", errorText.toString());
    }

    return new ArrayList<>(parser.dependencies());
  }

  public GradleConfig getConfig() {
    return config;
  }

  private void loadGroupFromBuildGradle(File gradleFile, GradleDependencyParser parser)
      throws IOException {
    String[] groups = new String[2];   // [0] inside allprojects, [1] elsewhere

    String[] versions = new String[2];    // [0] inside allprojects, [1] elsewhere

    try (BufferedReader reader = Files.newBufferedReader(gradleFile.toPath())) {
      String line;

      // True from the line whose first token is "allprojects" until the first line inside it that
      // starts with "}". That line ends the whole scan, so nothing after the allprojects block is
      // read.
      boolean allProjects = false;
      while ((line = reader.readLine()) != null) {
        String[] tokens = line.trim().split("\\s+");
        if (tokens.length == 0) continue;

        /* REVISIT: This assumes that the allProjects keyword is on one line, this may break for some
         * source bases.
         * Additional code would be necessary in order to track brackets and make sure everything is
         * parsed correctly.
         * Also this code doesn't take into account subprojects but that's ok because it's job here
         * is to find the root
         * group. In that case it's ok to use only obvious places to find groups and versions.
         */
        if ("allprojects".equalsIgnoreCase(tokens[0])) allProjects = true;
        else if (allProjects && "}".equals(tokens[0])) {
          allProjects = false;
          break;
        }

        // Values seen inside allprojects go to slot 0 and the others to slot 1. The slot 0 value
        // is preferred below. For example, group "a" at top level and "b" inside allprojects gives
        // group "b".
        if ("group".equalsIgnoreCase(tokens[0]))
          groups[allProjects ? 0 : 1] = collectValue(line, tokens, "group");
        else if ("version".equalsIgnoreCase(tokens[0]))
          versions[allProjects ? 0 : 1] =collectValue(line, tokens, "version");
      }
    }

    String group = groups[0] != null ? groups[0] : groups[1];
    if (group != null) {
      log.debug("Setting group \"{}\"", group);
      parser.setGroup(group);
    }

    String version = versions[0] != null ? versions[0] : versions[1];
    if (version != null) {
      log.debug("Setting version \"{}\"", version);
      parser.setVersion(version);
    }

  }

  private String collectValue(String line, String[] tokens, String debugIden) {
      if (log.isDebugEnabled())
          log.debug("{} identified: {}", debugIden, Arrays.asList(tokens));
      String text;
      try {
        // Takes the last whitespace token and drops its first and last characters, e.g. version
        // '1.0' gives tokens [version, '1.0'] and yields 1.0. Any exception, such as a
        // one-character token, turns into a warning and null.
        text = tokens[tokens.length - 1];
        // FIXME: This is unsafe, the last token might not contain the actual version but something
        // else such as a comment
        text = text.substring(1, text.length() - 1);
      } catch (Exception ex) {
        log.warn("Unable to identify {} from line: \"{}\"", debugIden, line);
        text = null;
      }
      return text;
  }

  private void patchBuildGradleIfNecessary(File gradleFile) throws IOException {
    if (isGradleBuildKts(gradleFile)) {
        log.debug("Gradle file {} is KTS - no patches required!", gradleFile);
    } else if (!isBuildGradlePatched(gradleFile)) {
        log.debug("Patching gradle file {}...", gradleFile);
        patchBuildGradle(gradleFile);
    } else {
      log.debug("Gradle file {} already patched!", gradleFile);
    }
  }

  private boolean isBuildGradlePatched(File gradleFile) throws IOException {
    String content = new String(Files.readAllBytes(gradleFile.toPath()));
    return content.contains(config.gradleDependencyDirective());
  }

  private void patchBuildGradle(File gradleFile) throws IOException {
    // The file is opened in append mode, and the directive is preceded by a newline so it starts
    // on its own line.
    try (BufferedWriter writer = new BufferedWriter(new FileWriter(gradleFile, true))) {
      writer.newLine();
      writer.write(config.gradleDependencyDirective());
    }
  }

  private Result computeResult(int exitCode) {
    // Success needs both exit code 0 and no "build failed" line in the output. The failure text
    // may be empty if no error lines were captured.
    if (!this.failed && exitCode == 0) return BareResult.asSuccess();
    else {
      return BareResult.asFailure(errorText.toString());
    }
  }

  private String[] commands(File folder, Gradle gradle, boolean isKts) {
    // Kotlin and Groovy build files use separate parameter lists from the config.
    String[] defaultParameters =
        isKts ? config.gradleKtsDependencyParameters() : config.gradleDependencyParameters();

    return commands(gradle, defaultParameters);
  }

  private String[] commands(Gradle gradle, String[] defaultParameters) {
    // Puts the Gradle launcher in front of the parameters, e.g. parameters [a, b] become
    // [launcher, a, b].
    String[] commands = new String[defaultParameters.length + 1];
    System.arraycopy(defaultParameters, 0, commands, 1, defaultParameters.length);
    commands[0] = gradle.getShellCommand();
    return commands;
  }

  private void appendLineToOutputFile(String line) {
    try {
      String text = line + "\n";
      // APPEND needs the file to exist, which options ensures when output is enabled. Write errors
      // are ignored, so debug output never affects the run.
      java.nio.file.Files.write(
          GRADLE_DEBUG_OUTPUT, text.getBytes(), StandardOpenOption.APPEND);
    } catch (IOException e) {
      // do nothing
    }
  }

  private Shell.Options options(File folder, GradleDependencyParser parser) throws IOException {
      // The debug file is deleted and recreated on each call, so it only holds the output of the
      // latest Gradle process.
      if (ENABLE_GRADLE_OUTPUT) {
          File file = GRADLE_DEBUG_OUTPUT.toFile();
          file.delete();
          file.createNewFile();
      }
      // Set by a "* What went wrong" line and cleared by the next blank line. The lines between
      // are trimmed and appended to errorText.
      AtomicBoolean errorOnNextLine = new AtomicBoolean(false);
      LineGobbler gobbler = new LineGobbler() {
          @Override
          public void process(String type, String line) {
              if (ENABLE_GRADLE_OUTPUT) {
                  log.debug("gradle> \"{}\"", line);
                  appendLineToOutputFile(line);
              }
              parser.ingest(line);
              String lcase = line.toLowerCase();
              if (lcase.contains("build failed")) {
                  failed = true;
              } else if (lcase.startsWith("* what went wrong")) {
                errorOnNextLine.set(true);
              } else if (errorOnNextLine.get()) {
                line = line.trim();
                if (line.isEmpty()) {
                  errorOnNextLine.set(false);
                }
                // A line separator follows only the first captured fragment. For example, "Could
                // not resolve x." then "Required by y" gives "Could not resolve x." followed by a
                // separator, then "Required by y" with no separator between later fragments.
                boolean newline = errorText.length() == 0;
                errorText.append(line);
                if (newline) {
                  errorText.append(System.getProperty("line.separator"));
                }
              } else if (line.toLowerCase().startsWith("error")) {
                // Drops the first six characters, the length of "ERROR:", and keeps the trimmed
                // rest.
                errorText.append(line.substring("ERROR:".length()).trim());
              }
          }
      };
      // The same gobbler gets both stdout and stderr, so errors on either stream are tracked.
      return basicOptions()
              .onDirectory(folder)
              .withErrorGobbler(gobbler)
              .withOutputGobbler(gobbler);
  }

  Shell.Options basicOptions() {
    // The child process inherits the current environment, with JAVA_HOME overridden when one is
    // found.
    Shell.Options options = new Shell.Options().withEnvironmentVariables(OS.get().getenv());

    String javaHome = getJavaHome();
    if (javaHome != null) {
      options.withEnvironmentVariable("JAVA_HOME", javaHome);
    }

    return options;
  }

  private String getJavaHome() {
    // The jdk.home system property takes priority over the JAVA_HOME environment variable. If
    // neither is set, the inherited environment is left as is.
    String javaHome = System.getProperty("jdk.home");
    if (javaHome == null) {
      javaHome = System.getenv("JAVA_HOME");
    }
    return javaHome;
  }

  public static final File findGradleFile(File folder) {
          for (String maybename : BUILD_GRADLE_NAMES) {
            File file = new File(folder, maybename);
            if (file.exists()) return file;
          }
          return null;
  }

  public static boolean isGradleBuildFile(File file) {
    // Null or non-file input maps to an empty name, which matches neither build file name. Names
    // are compared in lower case.
    String filename = (file!=null && file.isFile()) ? file.getName().toLowerCase() : "";
      for (String maybename : BUILD_GRADLE_NAMES) {
          if (maybename.equals(filename)) return true;
      }
      return false;
  }

  public static boolean isGradleBuildKts(File file) {
    String filename = (file!=null && file.isFile()) ? file.getName().toLowerCase() : "";
    return BUILD_GRADLE_KTS.equals(filename);
}


  public BuildTool getBuildTool(File folder) {
    return Gradle.findAny(folder, config, shell).getBuildTool();
  }
}
