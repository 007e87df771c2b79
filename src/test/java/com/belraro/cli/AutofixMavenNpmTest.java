package com.belraro.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Autofix of maven, npm and yarn projects against the stand-in
 * service, its modes and the pull-request files, run as a user runs them. Each project (under
 * src/test/resources/autofix) has a vulnerable and an outdated dependency; the stand-in's data is
 * stubs/server/data plus the advisories and versions of src/test/resources/autofix/data. npm and
 * yarn (yarn 1, `npm install -g yarn`) reach the npm registry.
 */
class AutofixMavenNpmTest {

  static final File RES = new File("src/test/resources/autofix");

  @TempDir
  static File data;
  static StandIn standIn;

  @TempDir
  File dir;
  @TempDir
  File home;

  @BeforeAll
  static void startStandIn() throws Exception {
    copy(new File("stubs/server/data"), data);
    copy(new File(RES, "data/advisories"), new File(data, "advisories"));
    JsonObject versions = JsonParser.parseString(read(new File(data, "versions.json"))).getAsJsonObject();
    JsonObject more = JsonParser.parseString(read(new File(RES, "data/versions.json"))).getAsJsonObject();
    for (String lang : more.keySet()) {
      if (!versions.has(lang))
        versions.add(lang, new JsonObject());
      more.getAsJsonObject(lang).entrySet().forEach(e -> versions.getAsJsonObject(lang).add(e.getKey(), e.getValue()));
    }
    Files.writeString(new File(data, "versions.json").toPath(), versions.toString());
    standIn = new StandIn(data);
  }

  @AfterAll
  static void stopStandIn() {
    standIn.close();
  }

  private static void copy(File from, File to) throws IOException {
    try (Stream<Path> files = Files.walk(from.toPath())) {
      for (Path p : files.collect(Collectors.toList())) {
        Path dest = to.toPath().resolve(from.toPath().relativize(p));
        if (Files.isDirectory(p))
          Files.createDirectories(dest);
        else
          Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  private static String read(File f) throws IOException {
    return Files.readString(f.toPath());
  }

  private File project(String... resources) throws IOException {
    for (int i = 0; i < resources.length; i += 2)
      copy(new File(RES, resources[i]), new File(dir, resources[i + 1]));
    return dir;
  }

  private CliProcess cli() {
    CliProcess p = new CliProcess(home);
    p.env.put("BELRARO_API_TOKEN", "standin-test-token-1");
    return p;
  }

  private CliProcess run(File folder, String... args) throws Exception {
    return run(cli(), folder, standIn.flags(), args);
  }

  private static CliProcess run(CliProcess p, File folder, String flags, String... args) throws Exception {
    List<String> all = new ArrayList<>(List.of(flags, "--project-url=https://example.org/demo"));
    all.addAll(List.of(args));
    return p.run(folder, all.toArray(new String[0]));
  }

  /** The .prNNN files and change files under the folder, as relative paths, sorted. */
  private static List<String> prFiles(File folder) throws IOException {
    try (Stream<Path> files = Files.walk(folder.toPath())) {
      return files.map(p -> folder.toPath().relativize(p).toString()).filter(n -> n.matches(".*\\.pr\\d+"))
          .sorted().collect(Collectors.toList());
    }
  }

  /** Every pom updated, the transitive httpcore overridden by an added dependency; the build re-run. */
  @Test
  void maven() throws Exception {
    File p = project("maven", ".");
    CliProcess cli = run(p, "--autofix");
    assertTrue(cli.output.contains("Changes applied: 3") && cli.output.contains("Autofix applied, will run the build again.")
        && cli.output.contains("- security:\t100"), cli.output);
    String core = read(new File(p, "core/pom.xml")), app = read(new File(p, "app/pom.xml"));
    assertTrue(core.contains("<version>3.2.2</version>") && core.contains("<version>3.8.2</version>")
        && !core.contains("3.2.1"), core);
    assertTrue(app.contains("<version>3.2.2</version>") && app.contains("<artifactId>httpcore</artifactId>")
        && app.contains("<version>4.4.16</version>") && app.contains("<version>4.5.13</version>"), app);
  }

  /** PARENT reach changes the parent version of a child without its own groupId, and only to the parent's own versions. */
  @Test
  void mavenParent() throws Exception {
    File p = project("parent", ".");
    CliProcess cli = run(p, "--autofix=safe+parent+fixes");
    assertTrue(cli.output.contains("Changes that could be applied: 1")
        && cli.output.contains("dependency org.example:corp-parent version 1.0 would be upgraded to 1.0.1"), cli.output);
    String fix = read(new File(p, "app/pom.xml.fix"));
    assertTrue(fix.contains("<version>1.0.1</version>") && fix.contains("<version>3.8.1</version>"), fix);
    assertEquals(read(new File(RES, "parent/app/pom.xml")), read(new File(p, "app/pom.xml")));
  }

  /** package.json and package-lock.json v1, v2 and v3, the lock's resolved/integrity from npm; a package whose name ends in another's keeps its entry. */
  @Test
  void npm() throws Exception {
    File p = project("npm", ".");
    CliProcess cli = run(p, "--autofix");
    assertTrue(cli.output.contains("Changes applied: 2") && cli.output.contains("- security:\t100"), cli.output);
    for (String v : List.of("v1", "v2", "v3")) {
      String json = read(new File(p, v + "/package.json")), lock = read(new File(p, v + "/package-lock.json"));
      assertTrue(json.contains("\"lodash\": \"4.17.21\"") && json.contains("\"ms\": \"2.1.3\""), json);
      assertTrue(lock.contains("\"resolved\": \"https://registry.npmjs.org/lodash/-/lodash-4.17.21.tgz\"")
          && lock.contains("sha512-v2kDEe57lecTulaDIuNTPy3Ry4gLGJ6Z1O3vE1krgXZNrsQ+LFTGHVxVjcXPs17LhbZVGedAJv8XZ1tvj5FvSg==")
          && lock.contains("\"resolved\": \"https://registry.npmjs.org/ms/-/ms-2.1.3.tgz\"")
          && !lock.contains("4.17.15") && !lock.contains("2.1.2"), v + ": " + lock);
    }
    String v3 = read(new File(p, "v3/package-lock.json"));
    assertTrue(v3.contains("\"resolved\": \"https://registry.npmjs.org/terms/-/terms-1.0.0.tgz\""), v3);
  }

  /** A package-lock.json v1 entry, with the lines of its requires if any. */
  private static String lockEntry(String name, String version, String requires) {
    return "    \"" + name + "\": {\n      \"version\": \"" + version + "\",\n      \"resolved\": \"https://registry.npmjs.org/" + name
        + "/-/" + name + "-" + version + ".tgz\",\n      \"integrity\": \"sha512-x\"" + (requires.isEmpty() ? "" : ",\n      \"requires\": {\n" + requires + "\n      }") + "\n    }";
  }

  /**
   * v1 locks whose new versions require other packages: side-channel's requires come out by name,
   * and node-fetch, whose first requires has no place in its entry, leaves the next entry as it was.
   */
  @Test
  void npmRequiresOfNewVersions() throws Exception {
    String head = "{\n  \"name\": \"demo\",\n  \"version\": \"1.0.0\",\n  \"lockfileVersion\": 1,\n  \"requires\": true,\n  \"dependencies\": {\n";
    CliProcess.write(dir, "a/package.json", "{\"name\":\"a\",\"version\":\"1.0.0\",\"dependencies\":{\"side-channel\":\"1.0.4\"}}",
        "a/package-lock.json", head + lockEntry("side-channel", "1.0.4", "        \"call-bind\": \"^1.0.0\",\n"
            + "        \"get-intrinsic\": \"^1.0.2\",\n        \"object-inspect\": \"^1.9.0\"") + "\n  }\n}\n",
        "b/package.json", "{\"name\":\"b\",\"version\":\"1.0.0\",\"dependencies\":{\"node-fetch\":\"2.6.1\",\"semver\":\"7.3.5\"}}",
        "b/package-lock.json", head + lockEntry("node-fetch", "2.6.1", "") + ",\n"
            + lockEntry("semver", "7.3.5", "        \"lru-cache\": \"^6.0.0\"") + "\n  }\n}\n");
    CliProcess cli = run(dir, "--autofix");
    assertTrue(cli.output.contains("Changes applied: 2"), cli.output);
    String a = read(new File(dir, "a/package-lock.json")), b = read(new File(dir, "b/package-lock.json"));
    assertTrue(a.contains("\"es-errors\": \"^1.3.0\",\n        \"get-intrinsic\": \"^1.2.4\",\n        \"object-inspect\": \"^1.13.1\"\n"), a);
    assertTrue(b.contains("node-fetch-2.6.7.tgz") && b.contains("semver-7.3.5.tgz") && b.contains("\"lru-cache\": \"^6.0.0\""), b);
  }

  /** yarn upgrade name@version on yarn.lock and package.json. */
  @Test
  void yarn() throws Exception {
    File p = project("yarn", ".");
    CliProcess cli = run(p, "--autofix");
    assertTrue(cli.output.contains("Changes applied: 2") && cli.output.contains("- security:\t100"), cli.output);
    String lock = read(new File(p, "yarn.lock"));
    assertTrue(lock.contains("lodash@4.17.21:") && lock.contains("ms@2.1.3:") && !lock.contains("4.17.15"), lock);
    assertTrue(read(new File(p, "package.json")).contains("\"ms\": \"2.1.3\""));
  }

  /** readonly simulates (program 1 reaching vulnerable libraries only) and leaves every file as it was, yarn's package.json too. */
  @Test
  void readonly() throws Exception {
    File p = project("maven", ".", "yarn", "web");
    CliProcess cli = run(p, "--autofix=readonly");
    assertTrue(cli.output.contains("- reach:     will update vulnerable libraries only (vulns)")
        && cli.output.contains("Changes that could be applied: 5")
        && cli.output.contains("dependency lodash version 4.17.15 would be upgraded to 4.17.21")
        && !cli.output.contains("Autofix applied"), cli.output);
    assertEquals(read(new File(RES, "maven/core/pom.xml")), read(new File(p, "core/pom.xml")));
    assertEquals(read(new File(RES, "yarn/yarn.lock")), read(new File(p, "web/yarn.lock")));
    assertEquals(read(new File(RES, "yarn/package.json")), read(new File(p, "web/package.json")));
  }

  /** fixes writes .fix files holding every change of every pass and program; the live files stay. */
  @Test
  void fixes() throws Exception {
    File p = project("maven", ".", "yarn", "web");
    CliProcess cli = run(p, "--autofix=fixes");
    assertTrue(cli.output.contains("Changes that could be applied: 5"), cli.output);
    String core = read(new File(p, "core/pom.xml.fix"));
    assertTrue(core.contains("<version>3.2.2</version>") && core.contains("<version>3.8.2</version>")
        && core.contains("<version>4.4.16</version>"), core);
    assertTrue(read(new File(p, "web/yarn.lock.fix")).contains("lodash@4.17.21:")
        && read(new File(p, "web/package.json.fix")).contains("\"lodash\": \"4.17.21\""));
    assertEquals(read(new File(RES, "maven/core/pom.xml")), read(new File(p, "core/pom.xml")));
    assertEquals(read(new File(RES, "yarn/package.json")), read(new File(p, "web/package.json")));
  }

  /** A program string with majors (an unknown token is ignored). */
  @Test
  void programString() throws Exception {
    File p = project("maven", ".");
    CliProcess cli = run(p, "--autofix=aggressive+all+readonly+bogus");
    assertTrue(cli.output.contains("Running autofix, 1 program\n")
        && cli.output.contains("(aggressive)") && cli.output.contains("(all)")
        && cli.output.contains("dependency junit:junit version 3.8.1 would be upgraded to 4.13.2"), cli.output);
  }

  /** One set of PR files per change and file, no duplicates across programs; change files deleted. */
  @Test
  void pullRequests() throws Exception {
    File p = project("maven", ".");
    CliProcess cli = run(p, "--autofix", "--pullreqs");
    assertTrue(cli.output.contains("Changes applied: 3"), cli.output);
    List<String> prs = prFiles(p);
    assertEquals(10, prs.size(), prs.toString());
    assertTrue(prs.containsAll(List.of("report.json.pr001", "report.json.pr005")) && !prs.contains("report.json.pr006")
        && prs.stream().noneMatch(n -> n.contains(".pr_change.json")), prs.toString());
    // the last PR is program 2's junit one; program 2's commons-collections changes repeat program 1's and make none
    assertTrue(read(new File(p, "report.json.pr005")).contains("\"upgradedTo\": \"3.8.2\""));
    assertTrue(read(new File(p, "core/pom.xml.pr005")).contains("<version>3.8.2</version>"));
    assertEquals(read(new File(RES, "maven/app/pom.xml")), read(new File(p, "app/pom.xml")));
  }

  /** bysln on a fresh solution: one PR per change in a solution, other tools' PRs kept; change files kept on request. */
  @Test
  void pullRequestsBySolution() throws Exception {
    File p = project("sln", ".");
    CliProcess cli = cli();
    cli.env.put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
    cli.env.put("JAVA_TOOL_OPTIONS", "-Dautofix.prs.keepchangefiles=true");
    run(cli, p, standIn.flags(), "--autofix", "--pullreqs=bysln");
    assertTrue(cli.output.contains("Changes applied: 3"), cli.output);
    List<String> prs = prFiles(p);
    assertTrue(prs.containsAll(List.of("pom.xml.pr004", "report.json.pr004", "report.json.pr005",
        "src/App/App.csproj.pr005", "test/App.Tests/App.Tests.csproj.pr005", "src/App/.pr_change.json.pr003"))
        && !prs.contains("src/App/App.csproj.pr001") && !prs.contains("src/App/App.csproj.pr002"), prs.toString());
    assertTrue(read(new File(p, "test/App.Tests/App.Tests.csproj.pr005")).contains("\"Newtonsoft.Json\" Version=\"12.0.4\""));
    assertTrue(read(new File(p, "report.json.pr005")).contains("Shop.sln"));
  }

  /** Harmless mistake: yarn's lock but no yarn for the build to record: the fixer cannot autofix, nothing changes. */
  @Test
  void toolNotRecorded() throws Exception {
    File p = project("yarn", ".");
    CliProcess cli = run(cli(), p, standIn.flags("yarn.binary=" + new File(dir, "no-yarn")), "--autofix");
    assertTrue(cli.output.contains("Sorry, no changes made. Try a different reach or strategy!"), cli.output);
    assertEquals(read(new File(RES, "yarn/yarn.lock")), read(new File(p, "yarn.lock")));
    assertFalse(new File(p, "node_modules").exists());
  }
}
