/*
 * Checks the folder and scanner filters by running the program against one shared project with
 * three roots. The project is built once before all tests: an npm root at the top, a second npm
 * root in client/, and a composer root at the top. Each test passes its filters to scan(), which
 * adds the tree-only switches and requires exit code 0. assertScanned then checks which of the
 * three root lines appear in the printed tree.
 */
package com.belraro.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * --exclude-folders, --include-folders, --exclude-roots, --enabled-scanners and
 * --scan-X=false on a folder with two ecosystems: npm projects "web" (root folder) and "sample"
 * (client/), and a composer project "acme/app" (root folder).
 */
class ScanFiltersTest {

  /**
   * Static, so the three-root project is made once in makeProject and shared read-only by every
   * test, while each test gets a fresh home folder.
   */
  @TempDir
  static File project;
  @TempDir
  File home;

  /**
   * Root lines as the tree prints them, name then version then "(root)"; composer.json gives no
   * version, so the composer line has two spaces between name and "(root)".
   */
  static final String WEB = "web 1.0.0 (root)", SAMPLE = "sample 0.1.0 (root)", PHP = "acme/app  (root)";

  @BeforeAll
  static void makeProject() throws Exception {
    // Both npm roots get a package.json and a matching package-lock.json, so each is picked up as
    // its own root with one dependency.
    npm(project, "web", "1.0.0", "lodash", "4.17.15");
    File client = new File(project, "client");
    client.mkdirs();
    npm(client, "sample", "0.1.0", "left-pad", "1.3.0");
    Files.writeString(new File(project, "composer.json").toPath(), "{\"name\":\"acme/app\",\"require\":{\"monolog/monolog\":\"1.0.0\"}}");
    Files.writeString(new File(project, "composer.lock").toPath(),
        "{\"packages\":[{\"name\":\"monolog/monolog\",\"version\":\"1.0.0\",\"license\":[\"MIT\"]}],\"packages-dev\":[]}");
  }

  /**
   * Writes a lockfileVersion 2 lock that holds both the "packages" map, with the root under the
   * empty key, and the older "dependencies" map, both naming the same single dependency and
   * version as package.json.
   */
  private static void npm(File dir, String name, String version, String dep, String depVersion) throws Exception {
    String head = "\"name\":\"" + name + "\",\"version\":\"" + version + "\"";
    String deps = "\"dependencies\":{\"" + dep + "\":\"" + depVersion + "\"}";
    Files.writeString(new File(dir, "package.json").toPath(), "{" + head + "," + deps + "}");
    Files.writeString(new File(dir, "package-lock.json").toPath(), "{" + head + ",\"lockfileVersion\":2,\"requires\":true,"
        + "\"packages\":{\"\":{" + head + "," + deps + "},\"node_modules/" + dep + "\":{\"version\":\"" + depVersion + "\"}},"
        + "\"dependencies\":{\"" + dep + "\":{\"version\":\"" + depVersion + "\"}}}");
  }

  /**
   * Puts the fixed switches first and the filters after them, e.g. scan("--exclude-roots=sample")
   * runs with ["--no-analysis", "--report-tree", "--exclude-roots=sample"]; the output is the
   * assertion message so a failing run shows what was printed.
   */
  private CliProcess scan(String... filters) throws Exception {
    String[] args = new String[filters.length + 2];
    args[0] = "--no-analysis";
    args[1] = "--report-tree";
    System.arraycopy(filters, 0, args, 2, filters.length);
    CliProcess p = new CliProcess(home).run(project, args);
    assertEquals(0, p.exitCode, p.output);
    return p;
  }

  private static void assertScanned(CliProcess p, boolean web, boolean sample, boolean php) {
    assertEquals(web, p.output.contains(WEB), p.output);
    assertEquals(sample, p.output.contains(SAMPLE), p.output);
    assertEquals(php, p.output.contains(PHP), p.output);
  }

  @Test
  void excludeFoldersAndScanFalse() throws Exception {
    CliProcess p = scan("--exclude-folders=client", "--scan-php=false");
    assertScanned(p, true, false, false);
    // The skip message shows the folder from the project folder's own name down, not as an
    // absolute path.
    assertTrue(p.output.contains("skipping folder /" + project.getName() + "/client as excluded"), p.output);
  }

  @Test
  void includeFoldersAndEnabledScanners() throws Exception {
    // Including only client/ leaves the "sample" root, and leaving php out of the enabled scanners
    // would drop the composer root even if its folder were scanned.
    assertScanned(scan("--include-folders=client", "--enabled-scanners=java,nodejs"), false, true, false);
  }

  @Test
  void excludeRoots() throws Exception {
    // Roots are excluded by project name, not by folder, so only "sample" goes while both
    // top-level roots stay.
    assertScanned(scan("--exclude-roots=sample"), true, false, true);
  }

  /** --folder=. is the folder the program runs in, every folder below it scanned. */
  @Test
  void currentFolder() throws Exception {
    // CliProcess runs in the project folder, so "." is that folder, and client/ below it is
    // scanned too.
    assertScanned(scan("--folder=."), true, true, true);
  }
}
