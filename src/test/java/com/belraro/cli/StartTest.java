/*
 * Runs the program as a separate process for its start-up switches and checks the exit code and
 * printed text of each. Three folders are shared by every test: a home, an empty folder, and a
 * project holding both a pom.xml and a package.json. run() starts a CliProcess with the shared
 * home in the given folder. NO_SERVER sends the remote settings to an unreachable port, to cover
 * the no-connection paths. One test calls Main.parseFlagString directly.
 */
package com.belraro.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program's start, run as a user runs it. */
class StartTest {

  /** Points every remote setting at a closed local port: no server is reachable. */
  private static final String NO_SERVER = "--flags=api.accounts.uri=http://127.0.0.1:9/api/accounts,website.uri=http://127.0.0.1:9/";

  /**
   * Shared by all tests, so the state file that cleanRemovesTheLocalBuildState writes lives here
   * too.
   */
  @TempDir
  static File home;
  @TempDir
  static File empty;
  @TempDir
  static File project;

  @BeforeAll
  static void makeProject() throws Exception {
    Files.writeString(new File(project, "pom.xml").toPath(),
        "<project><modelVersion>4.0.0</modelVersion><groupId>a</groupId><artifactId>b</artifactId><version>1</version></project>");
    Files.writeString(new File(project, "package.json").toPath(), "{\"name\":\"x\",\"version\":\"1.0.0\"}");
  }

  private CliProcess run(File folder, String... args) throws Exception {
    return new CliProcess(home).run(folder, args);
  }

  @Test
  void versionShowsTheBuildId() throws Exception {
    CliProcess p = run(empty, "--version");
    assertEquals(0, p.exitCode);
    // The version is digits and dots, and the build id is two word groups joined by a dash.
    assertTrue(p.output.matches("(?s).*Belraro Client v[0-9.]+, build \\w+-\\w+.*"), p.output);
  }

  @Test
  void tpnListsTheShippedLibraries() throws Exception {
    CliProcess p = run(empty, "--tpn");
    assertEquals(0, p.exitCode);
    assertTrue(p.output.contains("Third-party notices") && p.output.contains("gson"), p.output);
  }

  @Test
  void helpShowsSelfContainedInformation() throws Exception {
    CliProcess p = run(empty, "--help", "--flags=cli.self-contained=true");
    assertEquals(0, p.exitCode);
    assertTrue(p.output.contains("--report-json") && p.output.contains("SCC (Self Contained Client) information"), p.output);
  }

  @Test
  void helpSaysWhenTheCloudCannotBeReached() throws Exception {
    CliProcess p = run(empty, "--help", NO_SERVER);
    assertEquals(0, p.exitCode);
    assertTrue(p.output.contains("unable to connect to the Belraro servers"), p.output);
  }

  @Test
  void detectListsLanguagesAndFixers() throws Exception {
    CliProcess p = run(empty, "--detect", "--folder=" + project);
    // With both a pom.xml and a package.json, java with maven, nodejs and the npm fixer are
    // listed, and this run exits with 3.
    assertEquals(3, p.exitCode);
    assertTrue(p.output.contains("- java (maven)") && p.output.contains("- nodejs") && p.output.contains("- npm"), p.output);

    // Without --folder, the program looks at the empty folder it runs in, finds nothing it
    // supports, and exits with 0.
    p = run(empty, "--detect");
    assertEquals(0, p.exitCode);
    assertTrue(p.output.contains("Codebase NOT supported"), p.output);
  }

  @Test
  void cleanRemovesTheLocalBuildState() throws Exception {
    File state = new File(home, ".belraro/client/build.json");
    state.getParentFile().mkdirs();
    Files.writeString(state.toPath(), "{}");
    // The exit code is not checked; only the removal of the state file matters here.
    run(empty, "--clean", "--detect");
    assertFalse(state.exists());
  }

  @Test
  void debugAndInfoChangeTheLogging() throws Exception {
    assertTrue(run(empty, "--debug", "--version").output.contains("DEBUG Main"));
    String info = run(empty, "--info", "--detect").output;
    assertTrue(info.contains(" INFO ") && !info.contains("DEBUG"), info);
  }

  @Test
  void badValueEndsWithTheConfigurationError() throws Exception {
    CliProcess p = run(empty, "--min-security=abc");
    // The program exits with -8, which the process reports as 248 (-8 & 0xff); the output has the
    // message but no stack trace lines.
    assertEquals(-8 & 0xff, p.exitCode);
    assertTrue(p.output.contains("Unexpected error loading the configuration") && !p.output.contains("\tat "), p.output);
  }

  @Test
  void failGracefullyTurnsAGraceableFailureIntoSuccess() throws Exception {
    CliProcess p = run(project, "--interactive=false", NO_SERVER);
    // Without --fail-gracefully, the failed connection gives a nonzero exit code, while the next
    // run with the same settings exits with 0.
    assertTrue(p.exitCode != 0 && p.output.contains("unable to connect"), p.output);
    assertEquals(0, run(project, "--interactive=false", "--fail-gracefully", NO_SERVER).exitCode);
  }

  @Test
  void flagsSplitOnCommasAndKeepDoubledOnes() {
    Properties props = new Properties();
    // Single commas split the pairs and a doubled comma stays inside the value as one comma:
    // "a=1,,2,b=3" gives a="1,2" and b="3".
    Main.parseFlagString("a=1,,2,b=3", props);
    assertEquals("1,2", props.getProperty("a"));
    assertEquals("3", props.getProperty("b"));
  }
}
