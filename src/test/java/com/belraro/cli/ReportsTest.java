/*
 * Checks every file report against three command-line runs made once in @BeforeAll on the same
 * Maven project "p" and one StandIn server. The runs go in a fixed order: remote writes every
 * report, the account then gains a feature, mistakes writes reports with one bad path per family,
 * and contained runs without the server. The tests only read the files these runs left and their
 * console output; pdfReportIsTheServicesAloneSelfContained alone starts a fourth run.
 */
package com.belraro.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file reports, from real runs on one Maven project with a
 * vulnerable (jackson-databind 2.9.10 against the stand-in's sample advisory), an outdated
 * (commons-lang 2.4) and a licensed (the MIT root) dependency. The project is analysed once
 * against the stand-in with every report, once more after the account gets the "threadfix"
 * feature (with one harmless mistake per report family), and once self-contained.
 */
class ReportsTest {

  private static final String POM = String.join("\n",
      "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">",
      "  <modelVersion>4.0.0</modelVersion>",
      "  <groupId>demo</groupId>",
      "  <artifactId>demo</artifactId>",
      "  <version>1.0</version>",
      "  <licenses><license><name>MIT</name></license></licenses>",
      "  <dependencies>",
      "    <dependency>",
      "      <groupId>com.fasterxml.jackson.core</groupId>",
      "      <artifactId>jackson-databind</artifactId>",
      "      <version>2.9.10</version>",
      "    </dependency>",
      "    <dependency>",
      "      <groupId>commons-lang</groupId>",
      "      <artifactId>commons-lang</artifactId>",
      "      <version>2.4</version>",
      "    </dependency>",
      "  </dependencies>",
      "</project>", "");
  private static final String SELF_CONTAINED = "--flags=cli.self-contained=true";

  @TempDir
  static File home;
  @TempDir
  static File temp;
  /** Named "p", a name that occurs inside "/pom.xml". */
  static File project;

  /**
   * Shared by all tests and closed once in stop().
   */
  private static StandIn server;
  /** Every report, with the tree in the JSON one; the account lacks "threadfix". */
  private static CliProcess remote;
  /** ThreadFix with the feature, JUnit of one section, and a harmless mistake per family. */
  private static CliProcess mistakes;
  /**
   * The self-contained run; it gets no server flags.
   */
  private static CliProcess contained;

  @BeforeAll
  static void analyse() throws Exception {
    project = new File(temp, "p");
    project.mkdirs();
    Files.writeString(new File(project, "pom.xml").toPath(), POM);
    server = new StandIn(new File("stubs/server/data"));
    // Report paths are relative to the project folder, where read() looks. The extra flag puts the
    // dependency tree into the JSON report, and the five SBOM names each ask for a different
    // format.
    remote = run(server.flags("cli.param.report.tree.included=true"), "--report-json=out/report.json",
        "--report-gitlab=out/gl.json", "--report-file=out/report.html", "--report-junit=out/junit.xml",
        "--report-pdf=out/report.pdf", "--report-threadfix=out/none-tfx.json", "--report-sarif=out/r.sarif",
        "--report-sbom=out/a.cdx.json,out/b.cdx.xml,out/c.csv,out/d.pdf,out/e.json");
    // Enabled after the remote run, so remote lacks the feature and only mistakes has it.
    assertEquals(200, server.post("/_test/features", "[\"threadfix\"]"));
    // Every "pom.xml/..." path puts a report under a regular file, so it cannot be created.
    // "out/bom.txt" has a name no SBOM format matches, and "licence" is not a JUnit section.
    mistakes = run(server.flags(), "--report-threadfix=out/tfx.json", "--report-junit=out/security.xml,security,licence",
        "--report-json=pom.xml/report.json", "--report-gitlab=pom.xml/gl.json", "--report-file=pom.xml/report.html",
        "--report-pdf=pom.xml/report.pdf", "--report-sarif=pom.xml/r.sarif", "--report-sbom=pom.xml/a.cdx.json,out/bom.txt");
    contained = run(SELF_CONTAINED, "--report-json=sc/report.json", "--report-threadfix=sc/tfx.json", "--report-sbom=sc/a.cdx.json");
  }

  @AfterAll
  static void stop() {
    // server is null when the project could not be written before the server started.
    if (server != null)
      server.close();
  }

  /**
   * Every run uses the accepted token and the same shared home.
   */
  private static CliProcess run(String... args) throws Exception {
    CliProcess p = new CliProcess(home);
    p.env.put("BELRARO_API_TOKEN", "standin-test-token-1");
    return p.run(project, args);
  }

  private static String read(String path) throws Exception {
    return Files.readString(new File(project, path).toPath());
  }

  private static JsonObject json(String path) throws Exception {
    return JsonParser.parseString(read(path)).getAsJsonObject();
  }

  /**
   * A PDF is recognised by its "%PDF" header alone.
   */
  private static boolean isPdf(String path) throws Exception {
    return read(path).startsWith("%PDF");
  }

  /** The online report url, the line after "Full report available at:". */
  private static String reportUrl() {
    // Splits on any line break and takes the line after the exact "Full report available at: "
    // line, trailing space included.
    List<String> lines = Arrays.asList(remote.output.split("\\R"));
    return lines.get(lines.indexOf("Full report available at: ") + 1).trim();
  }

  /** The remote runs fail the security minimum (exit 1) whatever their report paths. */
  private static void assertRemoteRunsEnded() {
    // Exit 1 is the security bit alone, reached whatever report paths fail.
    assertEquals(1, remote.exitCode, remote.output);
    assertEquals(1, mistakes.exitCode, mistakes.output);
  }

  @Test
  void jsonReportHoldsScoresOutcomeAdvicesAndTree() throws Exception {
    assertRemoteRunsEnded();
    JsonObject report = json("out/report.json");
    assertEquals("FAIL", report.get("outcome").getAsString());
    assertTrue(report.getAsJsonObject("scores").get("security").getAsInt() < 90, report.toString());
    assertTrue(report.get("security").toString().contains("CVE-2020-10672"), report.toString());
    // The JSON report's url must be the same one printed on the console.
    assertEquals(reportUrl(), report.get("url").getAsString());
    assertTrue(report.has("ref") && report.getAsJsonObject("tree").has("java"), report.toString());
    assertTrue(mistakes.output.contains("Unable to generate report file at pom.xml/report.json"), mistakes.output);
  }

  @Test
  void jsonReportWorksSelfContained() throws Exception {
    // Self-contained, the run still fails the security minimum.
    assertEquals(1, contained.exitCode, contained.output);
    JsonObject report = json("sc/report.json");
    assertTrue(report.getAsJsonObject("project").has("uuid") && report.has("ref"), report.toString());
    assertTrue(report.get("security").toString().contains("jackson-databind"), report.toString());
  }

  @Test
  void gitlabReportListsVulnerabilitiesAndDependencyFiles() throws Exception {
    JsonObject report = json("out/gl.json");
    assertEquals("dependency_scanning", report.getAsJsonObject("scan").get("type").getAsString());
    JsonObject vulnerability = report.getAsJsonArray("vulnerabilities").get(0).getAsJsonObject();
    assertEquals("CVE-2020-10672", vulnerability.getAsJsonArray("identifiers").get(0).getAsJsonObject().get("name").getAsString());
    assertEquals("com.fasterxml.jackson.core:jackson-databind",
        vulnerability.getAsJsonObject("location").getAsJsonObject("dependency").getAsJsonObject("package").get("name").getAsString());
    assertEquals("/pom.xml", vulnerability.getAsJsonObject("location").get("file").getAsString());
    JsonObject manifest = report.getAsJsonArray("dependency_files").get(0).getAsJsonObject();
    assertEquals("/pom.xml", manifest.get("path").getAsString());
    assertTrue(manifest.get("dependencies").toString().contains("commons-lang:commons-lang"), report.toString());
    // The message breaks the line before the path.
    assertTrue(mistakes.output.contains("Unable to generate Gitlab report file at \npom.xml/gl.json"), mistakes.output);
  }

  @Test
  void htmlReportLinksToTheOnlineReport() throws Exception {
    assertTrue(read("out/report.html").contains("href=\"" + reportUrl() + "\""), read("out/report.html"));
    assertTrue(mistakes.output.contains("Unable to generate report file at pom.xml/report.html"), mistakes.output);
  }

  @Test
  void junitReportHasATestCasePerFindingOfTheChosenSections() throws Exception {
    // Without a section list, the JUnit report holds the security, stability and licensing suites.
    String all = read("out/junit.xml");
    assertTrue(all.contains("id=\"java.security\"") && all.contains("id=\"java.stability\"")
        && all.contains("id=\"java.licensing\""), all);
    assertTrue(all.contains("HIGH vulnerability (CVE-2020-10672)") && all.contains("commons-lang:commons-lang v2.4: minor update available")
        && all.contains("demo:demo v1.0: MIT"), all);
    // "licence" is no section: it is skipped with a warning, and security alone is written
    String security = read("out/security.xml");
    assertTrue(security.contains("CVE-2020-10672") && !security.contains("java.stability") && !security.contains("java.licensing"), security);
    assertTrue(mistakes.output.contains("Cannot understand section 'licence'"), mistakes.output);
  }

  @Test
  void pdfReportIsTheServicesFile() throws Exception {
    assertTrue(isPdf("out/report.pdf"));
    assertTrue(mistakes.output.contains("Unable to generate report file at pom.xml/report.pdf"), mistakes.output);
  }

  @Test
  void pdfReportIsTheServicesAloneSelfContained() throws Exception {
    // A separate run: exit 241 is -15 as an 8-bit code, and no PDF may be written.
    CliProcess p = run(SELF_CONTAINED, "--report-pdf=sc/report.pdf");
    assertEquals(241, p.exitCode, p.output);
    assertTrue(p.output.contains("This client cannot perform the operation requested\nNot available: generate report file"), p.output);
    assertFalse(new File(project, "sc/report.pdf").exists());
  }

  @Test
  void threadfixReportNeedsTheAccountFeature() throws Exception {
    String noFeature = "We are sorry but your account does not include support for ThreadFix";
    assertTrue(remote.output.contains(noFeature), remote.output);
    assertFalse(new File(project, "out/none-tfx.json").exists());
    // the local account of a self-contained run has no features either
    assertTrue(contained.output.contains(noFeature), contained.output);
    assertFalse(new File(project, "sc/tfx.json").exists());

    // Only the mistakes run, made after the feature was enabled, writes this report; its first
    // finding is jackson-databind.
    JsonObject finding = json("out/tfx.json").getAsJsonArray("findings").get(0).getAsJsonObject();
    assertEquals("com.fasterxml.jackson.core:jackson-databind", finding.getAsJsonObject("dependencyDetails").get("library").getAsString());
    String mappings = finding.get("mappings").toString();
    assertTrue(mappings.contains("\"CWE\",\"value\":\"502\"") && mappings.contains("\"CVE\",\"value\":\"CVE-2020-10672\""), mappings);
  }

  @Test
  void sbomReportsComeInTheFormatTheirNamesAsk() throws Exception {
    JsonObject cdx = json("out/a.cdx.json");
    assertEquals("CycloneDX", cdx.get("bomFormat").getAsString());
    assertTrue(cdx.get("components").toString().contains("pkg:maven/com.fasterxml.jackson.core/jackson-databind@2.9.10"), cdx.toString());
    assertTrue(read("out/b.cdx.xml").contains("<purl>pkg:maven/commons-lang/commons-lang@2.4</purl>"), read("out/b.cdx.xml"));
    // The CSV quotes every field: language, group:artifact, version.
    assertTrue(read("out/c.csv").contains("\"java\",\"commons-lang:commons-lang\",\"2.4\""), read("out/c.csv"));
    assertTrue(isPdf("out/d.pdf"));
    assertTrue(json("out/e.json").get("components").toString().contains("jackson-databind"), read("out/e.json"));

    assertTrue(mistakes.output.contains("Unable to generate SBOM report file at pom.xml/a.cdx.json")
        && mistakes.output.contains("out/bom.txt is not a valid file name"), mistakes.output);
    assertTrue(contained.output.contains("Unable to generate SBOM report file at sc/a.cdx.json"), contained.output);
  }

  @Test
  void sarifResultsAreLocatedInTheManifestLines() throws Exception {
    JsonObject run = json("out/r.sarif").getAsJsonArray("runs").get(0).getAsJsonObject();
    JsonArray rules = run.getAsJsonObject("tool").getAsJsonObject("driver").getAsJsonArray("rules");
    // The 1-based line of jackson-databind's <dependency> element, 8 for POM.
    int jacksonLine = Arrays.asList(POM.split("\n")).indexOf("    <dependency>") + 1;
    boolean vulnerable = false;
    for (JsonElement e : run.getAsJsonArray("results")) {
      JsonObject result = e.getAsJsonObject();
      // Every result's ruleId must be one of the driver's rules.
      assertTrue(rules.toString().contains("\"id\":\"" + result.get("ruleId").getAsString() + "\""), result.toString());
      JsonObject location = result.getAsJsonArray("locations").get(0).getAsJsonObject().getAsJsonObject("physicalLocation");
      assertEquals("pom.xml", location.getAsJsonObject("artifactLocation").get("uri").getAsString());
      // Only the jackson-databind vulnerability has its line checked; other results need only
      // point at pom.xml.
      if (result.toString().contains("jackson-databind@2.9.10 is vulnerable")) {
        vulnerable = true;
        assertEquals(jacksonLine, location.getAsJsonObject("region").get("startLine").getAsInt());
      }
    }
    // Fails if no result named the vulnerable jackson-databind at all.
    assertTrue(vulnerable, run.toString());
    assertTrue(mistakes.output.contains("Unable to generate Sarif report file at \npom.xml/r.sarif"), mistakes.output);
  }
}
