package com.belraro.cli;

import static com.belraro.cli.CliProcess.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Node.js scans run as a user runs them on small projects: package-lock.json v1, v2 and
 * v3 (dev dependencies, a workspace), yarn.lock, pnpm-lock.yaml, a package.json without lock (npm
 * install writes it: needs the npm registry), node_modules with --process-nodemodules, and a
 * malformed lock.
 */
class NodejsScanTest {

  @TempDir
  File dir;
  @TempDir
  File home;

  static final String ROOT_JSON = "{\"name\":\"demo\",\"version\":\"1.0.0\",%s"
      + "\"dependencies\":{\"debug\":\"^2.6.0\"},\"devDependencies\":{\"left-pad\":\"1.3.0\"}}";
  static final String WS_JSON = "{\"name\":\"wsa\",\"version\":\"0.1.0\",\"dependencies\":{\"ms\":\"2.1.3\"}}";
  static final String V1_DEPS = "\"dependencies\":{\"debug\":{\"version\":\"2.6.9\",\"requires\":{\"ms\":\"2.0.0\"}},"
      + "\"left-pad\":{\"version\":\"1.3.0\",\"dev\":true},\"ms\":{\"version\":\"2.0.0\"}%s}";

  private File project(String name, String... filesAndContents) throws IOException {
    return write(new File(dir, name), filesAndContents);
  }

  private CliProcess tree(File folder, String... args) throws Exception {
    return new CliProcess(home).tree(folder, args);
  }

  private static void assertLines(CliProcess p, String... lines) {
    CliProcess.assertLines(p.output, lines);
    assertTrue(!p.output.contains("Exception in thread"), p.output);
  }

  static final String[] DEMO_TREE = { "demo 1.0.0 (root)", "+-- debug 2.6.9 (compile)", "    +-- ms 2.0.0 (compile)",
      "+-- left-pad 1.3.0 (test)" };

  @Test
  void packageLockV1() throws Exception {
    File p = project("v1", "package.json", String.format(ROOT_JSON, ""), "package-lock.json",
        "{\"name\":\"demo\",\"version\":\"1.0.0\",\"lockfileVersion\":1,\"requires\":true," + String.format(V1_DEPS, "") + "}");
    CliProcess cli = tree(p);
    assertLines(cli, DEMO_TREE);
    assertLines(cli, "- npm: npm dependencies successfully generated from lockfile in folder /v1...");
  }

  /** v2 is read by its "dependencies" section, where the workspace is a file: link. */
  @Test
  void packageLockV2WithWorkspace() throws Exception {
    File p = project("v2", "package.json", String.format(ROOT_JSON, "\"workspaces\":[\"packages/*\"],"),
        "packages/wsa/package.json", WS_JSON, "package-lock.json",
        "{\"name\":\"demo\",\"version\":\"1.0.0\",\"lockfileVersion\":2,\"requires\":true,\"packages\":{},"
            + String.format(V1_DEPS, ",\"wsa\":{\"version\":\"file:packages/wsa\",\"requires\":{\"ms\":\"2.1.3\"},"
                + "\"dependencies\":{\"ms\":{\"version\":\"2.1.3\"}}}")
            + "}");
    assertLines(tree(p), "demo 1.0.0 (root)", "+-- wsa 0.1.0 (root)", "wsa 0.1.0 (root)", "+-- ms 2.1.3 (compile)",
        "+-- left-pad 1.3.0 (test)");
  }

  /**
   * v3, analysed self-contained: npm leaves "name" out of a workspace folder's entry when it is the
   * folder's name, and the workspace's own dependencies (here the only path to debug) still count.
   */
  @Test
  void packageLockV3WithWorkspaceAnalysed() throws Exception {
    File p = project("v3", "package.json",
        "{\"name\":\"demo\",\"version\":\"1.0.0\",\"workspaces\":[\"packages/*\"],\"devDependencies\":{\"left-pad\":\"1.3.0\"}}",
        "packages/wsa/package.json", "{\"name\":\"wsa\",\"version\":\"0.1.0\",\"dependencies\":{\"debug\":\"2.6.9\"}}",
        "package-lock.json", "{\"name\":\"demo\",\"version\":\"1.0.0\",\"lockfileVersion\":3,\"requires\":true,\"packages\":{"
            + "\"\":{\"name\":\"demo\",\"version\":\"1.0.0\",\"workspaces\":[\"packages/*\"],\"devDependencies\":{\"left-pad\":\"1.3.0\"}},"
            + "\"node_modules/debug\":{\"version\":\"2.6.9\",\"dependencies\":{\"ms\":\"2.0.0\"}},"
            + "\"node_modules/left-pad\":{\"version\":\"1.3.0\",\"dev\":true},\"node_modules/ms\":{\"version\":\"2.0.0\"},"
            + "\"node_modules/wsa\":{\"resolved\":\"packages/wsa\",\"link\":true},"
            + "\"packages/wsa\":{\"version\":\"0.1.0\",\"dependencies\":{\"debug\":\"2.6.9\"}}}}");
    write(home, ".belraro/data/advisories/debug.json", "{\"id\":\"3c0d6a3e-0000-4000-8000-000000000018\",\"source\":\"TEST\","
        + "\"library\":{\"name\":\"debug\",\"language\":\"nodejs\"},\"description\":\"debug advisory\","
        + "\"severity\":\"HIGH\",\"cvss\":7.5,\"links\":[],\"versionRange\":\"[2.0.0,3.1.0)\"}");
    CliProcess cli = new CliProcess(home).run(p, "--flags=cli.self-contained=true", "--report-tree",
        "--report-console=nocolor");
    assertLines(cli, "demo 1.0.0 (root)", "+-- left-pad 1.3.0 (test)", "+-- wsa 0.1.0 (root)", "wsa 0.1.0 (root)",
        "+-- debug 2.6.9 (compile)", "    +-- ms 2.0.0 (compile)", "  >>> debug 2.6.9 <<<", "       debug advisory");
    assertTrue(cli.output.contains("Failed checks: [security]"), cli.output);
  }

  @Test
  void yarnLock() throws Exception {
    File p = project("yarn", "package.json", String.format(ROOT_JSON, ""), "yarn.lock",
        "# THIS IS AN AUTOGENERATED FILE. DO NOT EDIT THIS FILE DIRECTLY.\n# yarn lockfile v1\n\n\n"
            + "debug@^2.6.0:\n  version \"2.6.9\"\n  resolved \"https://registry.yarnpkg.com/debug/-/debug-2.6.9.tgz\"\n"
            + "  dependencies:\n    ms \"2.0.0\"\n\n"
            + "left-pad@1.3.0:\n  version \"1.3.0\"\n  resolved \"https://registry.yarnpkg.com/left-pad/-/left-pad-1.3.0.tgz\"\n\n"
            + "ms@2.0.0:\n  version \"2.0.0\"\n  resolved \"https://registry.yarnpkg.com/ms/-/ms-2.0.0.tgz\"\n");
    CliProcess cli = tree(p);
    assertLines(cli, DEMO_TREE);
    assertLines(cli, "- npm: yarn dependencies successfully generated from yarn lockfile in folder /yarn...");
  }

  /** A workspace's test dependency pulls in packages that are another workspace's own: those stay compile. */
  @Test
  void yarnWorkspaceTestDependencyOfProdPackages() throws Exception {
    File p = project("yarnws", "package.json",
        "{\"name\":\"root\",\"version\":\"1.0.0\",\"private\":true,\"workspaces\":[\"packages/*\"]}", "packages/a/package.json",
        "{\"name\":\"a\",\"version\":\"1.0.0\",\"dependencies\":{\"lodash\":\"^4.17.21\"},\"devDependencies\":{\"jest-lite\":\"^1.0.0\"}}",
        "packages/b/package.json", "{\"name\":\"b\",\"version\":\"1.0.0\",\"dependencies\":{\"ms\":\"^2.0.0\"}}", "yarn.lock",
        "# yarn lockfile v1\n\n\njest-lite@^1.0.0:\n  version \"1.0.0\"\n  dependencies:\n    lodash \"^4.17.21\"\n    ms \"^2.0.0\"\n\n"
            + "lodash@^4.17.21:\n  version \"4.17.21\"\n\nms@^2.0.0:\n  version \"2.1.3\"\n");
    assertLines(tree(p), "b 1.0.0 (root)", "+-- ms 2.1.3 (compile)", "+-- jest-lite 1.0.0 (test)",
        "    +-- lodash 4.17.21 (compile)", "+-- lodash 4.17.21 (compile)");
  }

  /** pnpm lock v9 with a workspace of its own (pnpm-workspace.yaml). */
  @Test
  void pnpmLock() throws Exception {
    File p = project("pnpm", "package.json", String.format(ROOT_JSON, ""), "pnpm-workspace.yaml",
        "packages:\n  - \"packages/*\"\n", "packages/wsa/package.json", WS_JSON, "pnpm-lock.yaml",
        "lockfileVersion: '9.0'\n\nimporters:\n\n  .:\n    dependencies:\n      debug:\n        specifier: ^2.6.0\n"
            + "        version: 2.6.9\n    devDependencies:\n      left-pad:\n        specifier: 1.3.0\n        version: 1.3.0\n\n"
            + "  packages/wsa:\n    dependencies:\n      ms:\n        specifier: 2.1.3\n        version: 2.1.3\n\n"
            + "packages:\n\n  debug@2.6.9:\n    resolution: {integrity: sha512-x}\n\n  left-pad@1.3.0:\n"
            + "    resolution: {integrity: sha512-x}\n\n  ms@2.0.0:\n    resolution: {integrity: sha512-x}\n\n"
            + "  ms@2.1.3:\n    resolution: {integrity: sha512-x}\n\n"
            + "snapshots:\n\n  debug@2.6.9:\n    dependencies:\n      ms: 2.0.0\n\n  left-pad@1.3.0: {}\n\n"
            + "  ms@2.0.0: {}\n\n  ms@2.1.3: {}\n");
    CliProcess cli = tree(p);
    assertLines(cli, DEMO_TREE);
    assertLines(cli, "wsa 0.1.0 (root)", "+-- ms 2.1.3 (compile)");
  }

  /** Two folders, each with its own pnpm lock: both are kept. */
  @Test
  void pnpmLocksInTwoFolders() throws Exception {
    String lock = "lockfileVersion: '9.0'\n\nimporters:\n\n  .:\n    dependencies:\n      %1$s:\n        specifier: %2$s\n"
        + "        version: %2$s\n\npackages:\n\n  %1$s@%2$s:\n    resolution: {integrity: sha512-x}\n\n"
        + "snapshots:\n\n  %1$s@%2$s: {}\n";
    File p = project("pnpm2", "a/package.json", "{\"name\":\"a\",\"version\":\"1.0.0\",\"dependencies\":{\"debug\":\"2.6.9\"}}",
        "a/pnpm-lock.yaml", String.format(lock, "debug", "2.6.9"), "b/package.json",
        "{\"name\":\"b\",\"version\":\"2.0.0\",\"dependencies\":{\"ms\":\"2.1.3\"}}", "b/pnpm-lock.yaml",
        String.format(lock, "ms", "2.1.3"));
    assertLines(tree(p), "a 1.0.0 (root)", "+-- debug 2.6.9 (compile)", "b 2.0.0 (root)", "+-- ms 2.1.3 (compile)");
  }

  /** No lock: npm install (npm registry) writes package-lock.json, which is then read. */
  @Test
  void packageJsonWithoutLock() throws Exception {
    File p = project("nolock", "package.json",
        "{\"name\":\"demo\",\"version\":\"1.0.0\",\"dependencies\":{\"debug\":\"2.6.9\"},\"devDependencies\":{\"left-pad\":\"1.3.0\"}}");
    CliProcess cli = tree(p);
    assertLines(cli, DEMO_TREE);
    assertTrue(new File(p, "package-lock.json").exists());
  }

  @Test
  void processNodeModules() throws Exception {
    File p = project("nm", "node_modules/debug/package.json", "{\"name\":\"debug\",\"version\":\"2.6.9\"}",
        "node_modules/debug/node_modules/ms/package.json", "{\"name\":\"ms\",\"version\":\"2.0.0\"}",
        "node_modules/left-pad/package.json", "{\"name\":\"left-pad\",\"version\":\"1.3.0\"}",
        "node_modules/@babel/core/package.json", "{\"name\":\"@babel/core\",\"version\":\"7.24.0\"}",
        "node_modules/broken/package.json", "{\"name\":\"broken\",\"version\":");
    CliProcess cli = tree(p, "--process-nodemodules");
    assertLines(cli, "- node-modules: Ingested 5 dependencies from folder /nm/node_modules...", "nm  (placeholder)",
        "+-- @babel/core 7.24.0 (compile)", "+-- debug 2.6.9 (compile)", "    +-- ms 2.0.0 (compile)", "+-- left-pad 1.3.0 (compile)");
  }

  /** A workspace root has no npm install fallback: the program's own message. */
  @Test
  void malformedLock() throws Exception {
    File p = project("bad", "package.json", String.format(ROOT_JSON, "\"workspaces\":[\"packages/*\"],"),
        "packages/wsa/package.json", WS_JSON, "package-lock.json", "{ \"name\": \"demo\", \"lockfileVersion\": 3, \"packages\": {");
    CliProcess cli = tree(p);
    assertLines(cli, "Execution was unsuccessful: Unable to parse packages.lock in folder /bad",
        "Uploading dependencies information - 0 found...");
    assertEquals(0, cli.exitCode, cli.output);
  }
}
