/*
 * Runs the program end to end on a small Maven project that uses the real mvn and, in most tests,
 * the self-contained flag that analyses offline against shipped advisories. The pom is written
 * once and shared, together with a home folder whose Maven settings point at this machine's local
 * repository. Each test starts a fresh CliProcess in the project folder and checks its exit code
 * and the text it prints or writes: console sections, SARIF, JUnit, tree files and dumps. Because
 * home is static, the advisory folder seeded by one run stays in place for later tests.
 */
package com.belraro.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Maven project scanned with the real mvn and analysed
 * offline against the shipped advisories (self-contained mode), with its console, tree and dump
 * outputs, run as a user runs them.
 */
class SelfContainedMavenTest {

  /**
   * Every run that must analyse offline passes this flag; other --flags pairs can be appended
   * after a comma, as consoleStylesFollowRequestAndTerminal does.
   */
  static final String SC = "--flags=cli.self-contained=true";

  /** jackson-databind 2.12.0 (CVE-2020-36518, shipped) with jackson-core/annotations below it, and junit as a test dependency. */
  @TempDir
  static File project;
  /**
   * Shared by all tests, so the settings.xml from makeProject and anything the program writes
   * under .belraro persist between tests.
   */
  @TempDir
  static File home;

  @BeforeAll
  static void makeProject() throws Exception {
    Files.writeString(new File(project, "pom.xml").toPath(),
        "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion>"
            + "<groupId>com.example</groupId><artifactId>demo</artifactId><version>1.0</version><dependencies>"
            + "<dependency><groupId>com.fasterxml.jackson.core</groupId><artifactId>jackson-databind</artifactId><version>2.12.0</version></dependency>"
            + "<dependency><groupId>junit</groupId><artifactId>junit</artifactId><version>4.13.2</version><scope>test</scope></dependency>"
            + "</dependencies></project>");
    // Must come before any run, or mvn would use an empty repository under the temporary home and
    // download everything again.
    useLocalRepository(home);
  }

  /** mvn runs with the program's user.home: let it reuse this machine's Maven repository instead of downloading again. */
  private static void useLocalRepository(File home) throws Exception {
    new File(home, ".m2").mkdirs();
    Files.writeString(new File(home, ".m2/settings.xml").toPath(), "<settings><localRepository>"
        + new File(System.getProperty("user.home"), ".m2/repository").getAbsolutePath() + "</localRepository></settings>");
  }

  private static int securityScore(String output) {
    // The score sits between tabs on a "- security:" line; if no such line was printed, the
    // assertion fails with the whole output.
    Matcher m = Pattern.compile("- security:\t(\\d+)\t").matcher(output);
    assertTrue(m.find(), output);
    return Integer.parseInt(m.group(1));
  }

  /** The shipped advisory is reported, the score drops, and the exit code follows --min-security; --maven-fast. */
  @Test
  void analysesAgainstShippedAdvisories() throws Exception {
    CliProcess p = new CliProcess(home).run(project, SC, "--report-console=nocolor,security", "--min-security=95");
    // Only the lowest bit is checked: with a score below the minimum of 95 it must be 1, whatever
    // the other bits hold.
    assertEquals(1, p.exitCode & 1, p.output);
    assertTrue(p.output.contains("Security assessment for: java")
        && p.output.contains(">>> com.fasterxml.jackson.core:jackson-databind 2.12.0 <<<")
        && p.output.contains("https://nvd.nist.gov/vuln/detail/CVE-2020-36518"), p.output);
    assertTrue(securityScore(p.output) < 100, p.output);
    // The first self-contained run copies the shipped advisories into the home folder, where the
    // program then reads them.
    assertTrue(new File(home, ".belraro/data/advisories/sample-advisory.json").isFile(), "external folder seeded");

    // The score is still below 100, but with a minimum of 0 the check passes and the exit code is
    // 0, so the threshold alone decides the exit code.
    p = new CliProcess(home).run(project, SC, "--maven-fast", "--min-security=0");
    assertEquals(0, p.exitCode, p.output);
    assertTrue(p.output.contains("Build successful!") && securityScore(p.output) < 100, p.output);
  }

  /**
   * Self-contained, where the analysis makes a security report only: SARIF and JUnit
   * hold the security findings and no invented stability or licensing ones; autofix finds no safe
   * versions and changes nothing; the exit code is the security check's.
   */
  @Test
  void sarifJunitAndAutofixWithSecurityReportOnly(@TempDir File out) throws Exception {
    File sarif = new File(out, "r.sarif"), junit = new File(out, "j.xml");
    // Autofix runs with the failing security check; with no safe version found, the exit code
    // stays exactly 1.
    CliProcess p = new CliProcess(home).run(project, SC, "--maven-fast", "--report-sarif=" + sarif, "--report-junit=" + junit, "--autofix");
    assertEquals(1, p.exitCode, p.output);
    assertTrue(p.output.contains("Sorry, no changes made.") && p.output.contains("Failed checks: [security]"), p.output);
    String text = Files.readString(sarif.toPath());
    assertTrue(text.contains("\"text\": \"com.fasterxml.jackson.core:jackson-databind@2.12.0 is vulnerable (CVE-2020-36518)\"")
        && !text.contains("[stability]") && !text.contains("[licensing]"), text);
    text = Files.readString(junit.toPath());
    // The JUnit report holds one suite for java.security, counting the advisory as both one error
    // and one failure.
    assertTrue(text.contains("<testsuite errors=\"1\" failures=\"1\" id=\"java.security\"") && text.contains("(CVE-2020-36518)")
        && !text.contains("stability") && !text.contains("licensing"), text);
  }

  /** advisories dropped into ~/.belraro/data/advisories are loaded; a malformed one is reported and skipped. */
  @Test
  void loadsExternalAdvisoriesAndSkipsMalformedOnes(@TempDir File other) throws Exception {
    // A separate home, so the extra files stay out of the shared home and do not reach the other
    // tests.
    useLocalRepository(other);
    File external = new File(other, ".belraro/data/advisories");
    external.mkdirs();
    // The range [2.12.0,2.12.1) includes 2.12.0, so this advisory matches the jackson-core version
    // that jackson-databind pulls in.
    Files.writeString(new File(external, "local.json").toPath(), "{\"id\": \"11111111-2222-3333-4444-555555555555\","
        + " \"library\": {\"name\": \"com.fasterxml.jackson.core:jackson-core\", \"language\": \"java\"},"
        + " \"description\": \"LOCAL advisory on jackson-core\", \"severity\": \"MEDIUM\", \"cvss\": 5.0,"
        + " \"links\": [{\"type\": \"INFO\", \"url\": \"https://example.com/local\"}], \"versionRange\": \"[2.12.0,2.12.1)\"}");
    // Truncated JSON: reading it must fail, and the run must go on without it.
    Files.writeString(new File(external, "broken.json").toPath(), "{ \"id\": \"broken\", \"library\": ");
    // Exit 0 shows the broken file does not stop the run, and the output still holds the shipped
    // advisory beside the local one.
    CliProcess p = new CliProcess(other).run(project, SC, "--report-console=nocolor,security", "--min-security=0");
    assertEquals(0, p.exitCode, p.output);
    assertTrue(p.output.contains(">>> com.fasterxml.jackson.core:jackson-core 2.12.0 <<<")
        && p.output.contains("LOCAL advisory on jackson-core") && p.output.contains("CVE-2020-36518"), p.output);
    assertTrue(p.output.contains("Error trying to read advice from file " + new File(external, "broken.json")), p.output);
  }

  /** The dependency tree with scopes, and no analysis at all (a console report has no security section to show). */
  @Test
  void noAnalysisPrintsOnlyTheTree() throws Exception {
    // Runs without the self-contained flag; with --no-analysis, no advisory source is consulted at
    // all.
    CliProcess p = new CliProcess(home).run(project, "--no-analysis", "--report-tree", "--report-console");
    assertEquals(0, p.exitCode, p.output);
    // Each level is indented four spaces under "+-- ", and hamcrest-core takes the test scope of
    // junit, which pulls it in.
    assertTrue(p.output.contains("com.example:demo 1.0 (root)\n"
        + "+-- com.fasterxml.jackson.core:jackson-databind 2.12.0 (compile)\n"
        + "    +-- com.fasterxml.jackson.core:jackson-annotations 2.12.0 (compile)\n"
        + "    +-- com.fasterxml.jackson.core:jackson-core 2.12.0 (compile)\n"
        + "+-- junit:junit 4.13.2 (test)\n"
        + "    +-- org.hamcrest:hamcrest-core 1.3 (test)\n"), p.output);
    assertFalse(p.output.contains("CVE-") || p.output.contains("Final results"), p.output);
  }

  /** The tree written to a text file and to a JSON file, by the name given. */
  @Test
  void treeReportsToTextAndJsonFiles() throws Exception {
    // The report path is relative, so it is resolved against the folder the program runs in, which
    // is the project folder.
    new File(project, "out").mkdirs();
    // The file extension picks the format: .txt gives text, and .json in the next run gives JSON.
    CliProcess p = new CliProcess(home).run(project, "--no-analysis", "--report-tree=out/tree.txt");
    assertTrue(p.output.contains("Tree report (text) generated at 'out/tree.txt'"), p.output);
    assertTrue(Files.readString(new File(project, "out/tree.txt").toPath()).contains("+-- junit:junit 4.13.2 (test)\n"));

    p = new CliProcess(home).run(project, "--no-analysis", "--report-tree=out/tree.json");
    assertTrue(p.output.contains("Tree report (JSON) generated at 'out/tree.json'"), p.output);
    String json = Files.readString(new File(project, "out/tree.json").toPath());
    // (?s) lets .* span lines, and \s* allows any line breaks and indentation between the name,
    // version and scope fields.
    assertTrue(json.matches("(?s).*\"name\": \"org.hamcrest:hamcrest-core\",\\s*\"version\": \"1.3\",\\s*\"scope\": \"test\".*"), json);
  }

  /** --dump=dependencies (one line per component) and --dump=tree (per tool). */
  @Test
  void dumpsDependenciesAndTree() throws Exception {
    // One line per component as "language, name, version, N/A", the root included.
    CliProcess p = new CliProcess(home).run(project, SC, "--maven-fast", "--min-security=0", "--dump=dependencies");
    assertTrue(p.output.contains("Dependencies dump:\njava, com.example:demo, 1.0, N/A\n")
        && p.output.contains("java, org.hamcrest:hamcrest-core, 1.3, N/A\n"), p.output);

    p = new CliProcess(home).run(project, SC, "--maven-fast", "--min-security=0", "--dump=tree");
    // This dump names components as name@version, unlike the console tree's "name version".
    assertTrue(p.output.contains("Dependencies tree by 'maven'")
        && p.output.contains("    +-- org.hamcrest:hamcrest-core@1.3 (test)"), p.output);
  }

  /** sections and looks as asked; with no look given, colour follows the terminal (forced here through jansi). */
  @Test
  void consoleStylesFollowRequestAndTerminal() throws Exception {
    CliProcess p = new CliProcess(home).run(project, SC, "--maven-fast", "--min-security=0", "--report-console=licensing,nocolor");
    assertTrue(p.output.contains("Bill of materials for: java")
        && p.output.contains("com.fasterxml.jackson.core:jackson-databind") && !p.output.contains("Security assessment"), p.output);

    // jansi.mode=force joins the same --flags value after a comma; with colour on, the package
    // name is wrapped in bold and reset escape codes instead of the >>> <<< markers of nocolor
    // output.
    p = new CliProcess(home).run(project, SC + ",jansi.mode=force", "--maven-fast", "--min-security=0", "--report-console=security");
    assertTrue(p.output.contains("\u001b[1mcom.fasterxml.jackson.core:jackson-databind\u001b[0m")
        && !p.output.contains(">>>") && !p.output.contains("Bill of materials"), p.output);
  }

  /** A folder with no supported project: the program's own message and exit code (-3). */
  @Test
  void folderWithoutProject(@TempDir File empty) throws Exception {
    CliProcess p = new CliProcess(home).run(empty, SC);
    // The program exits with -3, and the process reports it as 253, which is -3 & 0xff.
    assertEquals(253, p.exitCode, p.output);
    assertTrue(p.output.contains("Sorry, we cannot run on this folder!"), p.output);
  }
}
