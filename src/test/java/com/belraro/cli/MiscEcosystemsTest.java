package com.belraro.cli;

import static com.belraro.cli.CliProcess.assertTree;
import static com.belraro.cli.CliProcess.write;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Conan, R, Elixir, third-party, Bazel and Yocto scans, run as a
 * user runs them (--no-analysis --report-tree) on small projects, and their malformed manifests.
 */
class MiscEcosystemsTest {

  @TempDir
  File dir;
  @TempDir
  File home;

  private File project(String name, String... filesAndContents) throws IOException {
    return write(new File(dir, name), filesAndContents);
  }

  private CliProcess tree(File folder, String... args) throws Exception {
    return new CliProcess(home).tree(folder, args);
  }

  static final String DESCRIPTION = "Package: myproj\nVersion: 0.1.0\nImports:\n    dplyr (>= 1.0),\n    jsonlite\nLicense: MIT\n";

  /** A conan.lock is read by the program, a node required by two parents under both; only node 0 is the root. */
  @Test
  void conanLock() throws Exception {
    File p = project("conan", "conan.lock", "{\"graph_lock\":{\"nodes\":{"
        + "\"0\":{\"requires\":[\"1\",\"2\",\"4\"],\"path\":\"conanfile.txt\"},"
        + "\"1\":{\"ref\":\"openssl/1.1.1k\",\"requires\":[\"3\"]},"
        + "\"2\":{\"ref\":\"boost/1.76.0@conan/stable\",\"requires\":[\"3\"]},"
        + "\"3\":{\"ref\":\"zlib/1.2.11\"},\"4\":{\"ref\":\"libcurl/7.78.0\",\"requires\":[\"1\"]}}},\"version\":\"0.4\"}");
    assertTree(tree(p), "C/C++ scan - running BelraroConanParser 1.0 locally...", "Project  (root)",
        "+-- boost 1.76.0 (compile)", "+-- libcurl 7.78.0 (compile)", "    +-- openssl 1.1.1k (compile)", "        +-- zlib 1.2.11 (compile)",
        "+-- openssl 1.1.1k (compile)", "    +-- zlib 1.2.11 (compile)");
  }

  /** A lock in the newer format, without graph_lock, is the scan's own failure. */
  @Test
  void conanLockWithoutGraphLock() throws Exception {
    File p = project("conan2", "conan.lock", "{\"version\":\"0.5\",\"requires\":[\"zlib/1.2.11#abc%1700000000.0\"]}");
    CliProcess cli = tree(p);
    assertTrue(cli.output.contains("Execution was unsuccessful: Unable to parse conan lock file " + p + "/conan.lock"), cli.output);
    assertTrue(!cli.output.contains("Exception in thread"), cli.output);
  }

  /** conanfile.txt alone: `conan lock create` (the stand-in) writes the lock the program then reads. */
  @Test
  void conanfileTxtThroughConan() throws Exception {
    File p = project("conantxt", "conanfile.txt", "[requires]\nzlib/1.2.11\nfmt/8.0.1@user/stable\n\n[generators]\ncmake\n");
    CliProcess cli = new CliProcess(home);
    cli.env.put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
    assertTree(cli.tree(p), "Project  (root)", "+-- fmt 8.0.1 (compile)",
        "+-- zlib 1.2.11 (compile)");
    assertTrue(new File(p, "conan.lock").exists());
  }

  /** renv.lock (a package without Requirements too) under the DESCRIPTION's root; renv itself left out. */
  @Test
  void renvLock() throws Exception {
    File p = project("renv", "DESCRIPTION", DESCRIPTION, "renv.lock", "{\"Packages\":{"
        + "\"dplyr\":{\"Package\":\"dplyr\",\"Version\":\"1.0.10\",\"Requirements\":[\"glue\"]},"
        + "\"glue\":{\"Package\":\"glue\",\"Version\":\"1.6.2\"},"
        + "\"renv\":{\"Package\":\"renv\",\"Version\":\"0.16.0\"}}}");
    CliProcess cli = tree(p);
    assertTree(cli, "R dependencies were successfully generated in folder /renv...", "myproj 0.1.0 (root)",
        "+-- dplyr 1.0.10 (compile)", "    +-- glue 1.6.2 (compile)", "+-- jsonlite  (compile)");
    assertTrue(!cli.output.contains("renv 0.16.0"), cli.output);
  }

  /** A DESCRIPTION alone: renv cannot run here, so the imports come back as a partial result, two on one line as well. */
  @Test
  void rDescriptionOnly() throws Exception {
    assertTree(tree(project("rdesc", "DESCRIPTION", DESCRIPTION)), "Execution only partially successful: ",
        "Number of dependencies found (partial): 2", "myproj 0.1.0 (root)", "+-- dplyr  (compile)", "+-- jsonlite  (compile)");
    assertTree(tree(project("rdesc2", "DESCRIPTION", DESCRIPTION.replace("dplyr (>= 1.0),", "dplyr (>= 1.0), glue,"))),
        "+-- dplyr  (compile)", "+-- glue  (compile)", "+-- jsonlite  (compile)");
  }

  /** mix.exs gives the root and direct dependencies, mix.lock the versions and children. */
  @Test
  void mix() throws Exception {
    File p = project("mix", "mix.exs", "defmodule App.MixProject do\n  use Mix.Project\n  @version \"0.1.0\"\n"
        + "  def project do\n    [\n      app: :my_app,\n      version: @version,\n      deps: deps()\n    ]\n  end\n"
        + "  defp deps do\n    [\n      {:plug, \"~> 1.10\"},\n      # {:oldlib, \"~> 1.0\"}\n    ]\n  end\nend\n",
        "mix.lock", "%{\n"
        + "  \"mime\": {:hex, :mime, \"1.6.0\", \"aa\", [:mix], [], \"hexpm\", \"bb\"},\n"
        + "  \"plug\": {:hex, :plug, \"1.10.0\", \"cc\", [:mix], [{:mime, \"~> 1.0\", [hex: :mime, repo: \"hexpm\", optional: false]}], \"hexpm\", \"dd\"},\n"
        + "}\n");
    CliProcess cli = tree(p);
    assertTree(cli, "=== Dependencies for language erlang ===", "my_app 0.1.0 (root)", "+-- plug 1.10.0 (compile)",
        "    +-- mime 1.6.0 (compile)");
    assertTrue(!cli.output.contains("oldlib"), cli.output);
  }

  /** maven_jar artifacts of WORKSPACE (UTF-8 text beyond ASCII too) and .bzl files, one root per file. */
  @Test
  void bazel() throws Exception {
    File p = project("bazel", "WORKSPACE", "# Café — workspace\nmaven_jar(\n    name = \"guava\",\n    artifact = \"com.google.guava:guava:20.0\",\n"
        + "    sha1 = \"89507701249388e1ed5ddcf8c41f4ce1be7831ef\",\n)\n",
        "third_party/deps.bzl", "def deps():\n    maven_jar(name = \"junit\", artifact = \"junit:junit:4.12\", sha1 = \"2973d150\")\n");
    assertTree(tree(p, "--scan-bazel"), "=== Dependencies for language java ===", "WORKSPACE  (root)", "+-- com.google.guava:guava 20.0 (compile)",
        "third_party/deps.bzl  (root)", "+-- junit:junit 4.12 (compile)");
  }

  /** A license.manifest, packages grouped under their recipe's own package, under the machine folder. */
  @Test
  void yocto() throws Exception {
    File p = project("yocto", "licenses/qemux86/license.manifest",
        "PACKAGE NAME: openssl\nPACKAGE VERSION: 1.1.1k\nRECIPE NAME: openssl\nLICENSE: OpenSSL\n\n"
        + "PACKAGE NAME: libssl1.1\nPACKAGE VERSION: 1.1.1k\nRECIPE NAME: openssl\nLICENSE: OpenSSL\n\n"
        + "PACKAGE NAME: zlib\nPACKAGE VERSION: 1.2.11\nRECIPE NAME: zlib\nLICENSE: Zlib\n");
    assertTree(tree(p, "--scan-yocto"), "=== Dependencies for language cpp ===", "qemux86  (root)",
        "+-- openssl 1.1.1k (compile)", "    +-- libssl1.1 1.1.1k (compile)", "+-- zlib 1.2.11 (compile)");
  }

  /** third-party manifests in two folders, their dependencies split by each one's language. */
  @Test
  void thirdParty() throws Exception {
    File p = project("tpd", "native/third-party-dependency.txt",
        "# native\n[format]\n1\n[name]\nnative-libs\n[version]\n2.0\n[language]\ncpp\n[dependencies]\nzlib/1.2.11\n[license]\nMIT\n",
        "web/third-party-dependency.cfg", "[language]\nnodejs\n[dependencies]\nlodash/4.17.15\njquery\n");
    assertTree(tree(p, "--scan-third-party"), "=== Dependencies for language cpp ===", "native-libs 2.0 (root)",
        "+-- zlib 1.2.11 (compile)", "=== Dependencies for language nodejs ===", "Project  (root)",
        "+-- lodash 4.17.15 (compile)", "+-- jquery  (compile)");
  }

  /** A conan.lock and a cpp third-party manifest analysed self-contained: both uploads of cpp are analysed. */
  @Test
  void twoUploadsOfOneLanguageSelfContained() throws Exception {
    File p = project("cpp2", "conan.lock", "{\"graph_lock\":{\"nodes\":{\"0\":{\"requires\":[\"1\",\"2\"],\"path\":\"conanfile.txt\"},"
        + "\"1\":{\"ref\":\"zlib/1.2.11\"},\"2\":{\"ref\":\"boost/1.76.0\"}}},\"version\":\"0.4\"}",
        "third-party-dependency.txt", "[format]\n1\n[name]\nnative\n[version]\n1.0\n[language]\ncpp\n[dependencies]\nfmt/8.0.1\n");
    CliProcess cli = new CliProcess(home).run(p, "--scan-third-party", "--flags=cli.self-contained=true", "--report-console=nocolor");
    assertTrue(cli.output.contains(">>> zlib 1.2.11 <<<") && cli.output.contains("CVE-2018-25032"), cli.output);
    assertTrue(cli.output.matches("(?s).*Bill of materials for: cpp.*boost +1\\.76\\.0.*fmt +8\\.0\\.1.*zlib +1\\.2\\.11.*"), cli.output);
  }

  /** Malformed conan.lock, renv.lock, mix.lock and third-party manifest: each scanner's own failure message. */
  @Test
  void malformedManifests() throws Exception {
    File p = project("bad", "conan.lock", "{ \"graph_lock\": { \"nodes\": ", "renv.lock", "{\"Packages\": [",
        "mix.exs", "defmodule A.MixProject do\n  def project do\n    [\n      app: :a,\n      version: \"1.0.0\"\n    ]\n  end\n"
            + "  defp deps do\n    [\n      {:plug, \"~> 1.10\"}\n    ]\n  end\nend\n",
        "mix.lock", "  \"plug\": {:hex}\n", "third-party-dependency.txt", "[format]\n2\n[dependencies]\nzlib/1.2.11\n");
    CliProcess cli = tree(p, "--scan-third-party");
    for (String msg : new String[] { "Execution was unsuccessful: Unable to parse conan lock file " + p + "/conan.lock",
        "Execution was unsuccessful: No dependencies detected", "Execution was unsuccessful: Unable to parse mix manifest files",
        "Execution was unsuccessful: parsing failed for manifest " + p + "/third-party-dependency.txt: Invalid file format: '2'" })
      assertTrue(cli.output.contains(msg), msg + " missing in\n" + cli.output);
    assertTrue(!cli.output.contains("Exception in thread"), cli.output);
  }
}
