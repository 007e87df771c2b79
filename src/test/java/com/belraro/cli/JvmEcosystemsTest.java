/*
 * Runs the CLI on small Gradle, Ant, Clojure and Scala projects and checks the printed tree, the
 * exit code and the log lines. It also checks that files the scans edit or add are restored or
 * removed afterwards. Tests that need a real gradle, ant with ivy, lein or mvn are skipped through
 * assumeTrue when onPath does not find them. Kotlin scripts, deps.edn and sbt use the scripts in
 * stubs/bin by putting STUBS_PATH first. All tests share one static home, seeded once before them,
 * while each test gets its own project folder.
 */
package com.belraro.cli;

import static com.belraro.cli.CliProcess.read;
import static com.belraro.cli.CliProcess.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Gradle, Ant (with and without Ivy), Clojure and Scala scans run as a user runs them
 * (--no-analysis --report-tree, and once self-contained) on small projects, and their harmless
 * mistakes. Debian's gradle, ant + ivy, leiningen and maven resolve against Maven Central; a test
 * needing one is skipped only when it is absent. Kotlin build scripts, `clojure -Spom` and sbt go
 * through the stand-ins in stubs/bin.
 */
class JvmEcosystemsTest {

  /**
   * Shared by every test in the class, unlike dir.
   */
  @TempDir
  static File home;
  @TempDir
  File dir;

  /**
   * stubs/bin comes before the inherited PATH, so its scripts shadow any installed tool of the
   * same name.
   */
  static final String STUBS_PATH = new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH");

  @BeforeAll
  static void seedHome() throws Exception {
    // one run seeds the advisories folder, so later runs in parallel do not race on it
    new CliProcess(home).run(home, "--version");
  }

  private File project(String name, String... filesAndContents) throws IOException {
    return write(new File(dir, name), filesAndContents);
  }

  /**
   * Looks for an executable file with that exact name in each PATH entry, in order, and stops at
   * the first one found.
   */
  private static boolean onPath(String tool) {
    for (String p : System.getenv("PATH").split(File.pathSeparator))
      if (new File(p, tool).canExecute())
        return true;
    return false;
  }

  @Test
  void gradleMultiProjectSelfContained() throws Exception {
    assumeTrue(onPath("gradle"), "Debian's gradle is not installed");
    // The root script sets group and version for all projects, so each subproject root prints as
    // its name followed by 2.0.
    String root = "allprojects {\n    group = 'org.shop'\n    version = '2.0'\n}\nsubprojects {\n"
        + "    apply plugin: 'java'\n    repositories { mavenCentral() }\n}\n";
    // settings.gradle includes api and app; app depends on api as a project and adds gson and a
    // test-only junit.
    File folder = project("shop", "settings.gradle", "include 'api', 'app'\n", "build.gradle", root,
        "api/build.gradle", "dependencies {\n    compile 'org.apache.logging.log4j:log4j-core:2.14.1'\n}\n",
        "app/build.gradle", "dependencies {\n    compile project(':api')\n    compile 'com.google.code.gson:gson:2.10.1'\n"
            + "    testCompile 'junit:junit:4.13.2'\n}\n");

    CliProcess cli = new CliProcess(home).run(folder, "--flags=cli.self-contained=true", "--report-tree");

    assertEquals(1, cli.exitCode, cli.output); // log4j-core 2.14.1 fails the security check
    assertTrue(cli.output.contains("Failed checks: [security]"), cli.output);
    assertTrue(cli.output.contains("api 2.0 (root)\n+-- org.apache.logging.log4j:log4j-core 2.14.1 (compile)\n"
        + "    +-- org.apache.logging.log4j:log4j-api 2.14.1 (compile)\n"), cli.output);
    assertTrue(cli.output.contains("app 2.0 (root)\n"), cli.output);
    // app's dependency on project :api prints api as a nested node marked root.
    assertTrue(cli.output.contains("+-- api 2.0 (root)\n"), cli.output);
    assertTrue(cli.output.contains("+-- com.google.code.gson:gson 2.10.1 (compile)\n"), cli.output);
    assertTrue(cli.output.contains("+-- junit:junit 4.13.2 (test)\n    +-- org.hamcrest:hamcrest-core 1.3 (test)\n"), cli.output);
    assertEquals(root, read(folder, "build.gradle"), "the all_dependencies task is taken out again");
  }

  @Test
  void gradleKotlinScript() throws Exception {
    assumeTrue(onPath("gradle"), "Debian's gradle is not installed");
    File folder = project("kts", "build.gradle.kts", "plugins {\n    java\n}\ngroup = \"com.example\"\nversion = \"0.2\"\n"
        + "repositories { mavenCentral() }\ndependencies {\n    implementation(\"com.google.code.gson:gson:2.10.1\")\n"
        + "    testImplementation(\"junit:junit:4.13.2\")\n}\n");
    CliProcess cli = new CliProcess(home);
    // gradle is found on the real PATH by assumeTrue, but this run uses STUBS_PATH, so the Kotlin
    // script goes through the stub script.
    cli.env.put("PATH", STUBS_PATH);

    cli.tree(folder);

    assertEquals(0, cli.exitCode, cli.output);
    // Scopes follow the Kotlin configurations: implementation keeps its own name, and
    // testImplementation shows as test.
    assertTrue(cli.output.contains("com.example 0.2 (root)\n+-- com.google.code.gson:gson 2.10.1 (implementation)\n"
        + "+-- junit:junit 4.13.2 (test)\n    +-- org.hamcrest:hamcrest-core 1.3 (test)\n"), cli.output);
  }

  @Test
  void gradleBuildFileThatDoesNotParse() throws Exception {
    assumeTrue(onPath("gradle"), "Debian's gradle is not installed");
    // The dependencies block is never closed, so the build file cannot compile.
    String broken = "apply plugin: 'java'\ndependencies {\n    compile 'com.google.code.gson:gson:2.10.1'\n";
    File folder = project("broken", "build.gradle", broken);

    CliProcess cli = new CliProcess(home).tree(folder);

    // 250 is -6 as an unsigned byte exit status, that is 256 - 6.
    assertEquals(250, cli.exitCode, cli.output); // -6, analysis failed
    assertTrue(cli.output.contains("Execution was unsuccessful: Could not compile build file"), cli.output);
    // A failed run must leave the build file byte for byte as written.
    assertEquals(broken, read(folder, "build.gradle"));
  }

  @Test
  void antWithIvy() throws Exception {
    // Skipped unless ant is on PATH and ivy.jar is at the path the build file loads it from.
    assumeTrue(onPath("ant") && new File("/usr/share/java/ivy.jar").isFile(), "Debian's ant and ivy are not installed");
    String build = "<project name=\"sample\" default=\"resolve\" xmlns:ivy=\"antlib:org.apache.ivy.ant\">\n"
        + "    <taskdef uri=\"antlib:org.apache.ivy.ant\" resource=\"org/apache/ivy/ant/antlib.xml\" classpath=\"/usr/share/java/ivy.jar\"/>\n"
        + "    <target name=\"resolve\"><ivy:retrieve/></target>\n</project>\n";
    // junit maps the private test conf to its default conf, which shows up as the test scope.
    File folder = project("ivy", "build.xml", build, "ivy.xml", "<ivy-module version=\"2.0\">\n"
        + "  <info organisation=\"org.example\" module=\"sample\"/>\n"
        + "  <configurations><conf name=\"default\"/><conf name=\"test\" visibility=\"private\"/></configurations>\n"
        + "  <dependencies>\n    <dependency org=\"commons-lang\" name=\"commons-lang\" rev=\"2.6\" conf=\"default\"/>\n"
        + "    <dependency org=\"junit\" name=\"junit\" rev=\"4.13.2\" conf=\"test->default\"/>\n  </dependencies>\n</ivy-module>\n");

    CliProcess cli = new CliProcess(home).tree(folder);

    assertEquals(0, cli.exitCode, cli.output);
    // The two log lines must follow each other directly, joined by a single newline.
    assertTrue(cli.output.contains("Java scan - running Ant locally...\n- ant: Running Ant/Ivy libraries scan..."), cli.output);
    assertTrue(cli.output.contains("org.example:sample  (root)\n"), cli.output);
    assertTrue(cli.output.contains("+-- commons-lang:commons-lang 2.6 (compile)\n"), cli.output);
    assertTrue(cli.output.contains("+-- junit:junit 4.13.2 (test)\n    +-- org.hamcrest:hamcrest-core 1.3 (test)\n"), cli.output);
    assertEquals(build, read(folder, "build.xml"), "the report target is taken out again");
  }

  /**
   * Writes a jar whose manifest gets the title and version only when title is not null, plus one
   * entry whose name and content come from the file name, so every jar has distinct bytes. Returns
   * the lowercase hex SHA-1 of the whole file, read back after the stream is closed.
   */
  private static String jar(File file, String title, String version) throws Exception {
    file.getParentFile().mkdirs();
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    if (title != null) {
      manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, title);
      manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
    }
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
      out.putNextEntry(new ZipEntry(file.getName() + ".txt"));
      out.write(file.getName().getBytes());
    }
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath())));
  }

  @Test
  void antJarsResolvedBySha1ThenMetadataThenName() throws Exception {
    // A plain build with no Ivy, whose jars sit in lib and tools; tools is outside the fileset,
    // yet its jar is still expected in the tree.
    File folder = project("jars", "build.xml", "<project name=\"plain\" default=\"compile\">\n"
        + "  <target name=\"compile\"><javac srcdir=\"src\" destdir=\"build\"><classpath><fileset dir=\"lib\"/></classpath></javac></target>\n"
        + "</project>\n");
    // Only core.jar's SHA-1 is registered with the server, so it alone is identified by checksum.
    String sha1 = jar(new File(folder, "lib/core.jar"), null, null);
    // It has no checksum match, so its manifest title and version give widget 4.5.
    jar(new File(folder, "lib/widget.jar"), "Widget", "4.5");
    // With no manifest data and no checksum, only the file name helper-0.3.1 is left to name it.
    jar(new File(folder, "tools/helper-0.3.1.jar"), null, null);
    File data = new File(dir, "data");
    data.mkdirs();
    // A fresh data folder with the tokens file copied in and a single artifact entry.
    Files.copy(new File("stubs/server/data/tokens.txt").toPath(), new File(data, "tokens.txt").toPath());
    // The entry pairs the computed SHA-1 with org.acme:core 1.2, the coordinates expected in the
    // tree.
    Files.writeString(new File(data, "artifacts.json").toPath(),
        "[{\"language\": \"java\", \"name\": \"org.acme:core\", \"version\": \"1.2\", \"sha1\": \"" + sha1 + "\"}]");

    try (StandIn server = new StandIn(data)) {
      CliProcess cli = new CliProcess(home);
      cli.env.put("BELRARO_API_TOKEN", "standin-test-token-1");
      cli.run(folder, server.flags(), "--report-tree");

      assertEquals(0, cli.exitCode, cli.output);
      // The warning is expected together with the three resolved entries below.
      assertTrue(cli.output.contains("Some libraries were not identified!"), cli.output);
      assertTrue(cli.output.contains("Project  (root)\n"), cli.output);
      assertTrue(cli.output.contains("+-- org.acme:core 1.2 (compile)\n"), cli.output);
      assertTrue(cli.output.contains("+-- widget 4.5 (compile)\n"), cli.output);
      assertTrue(cli.output.contains("+-- helper 0.3.1 (compile)\n"), cli.output);
    }
  }

  @Test
  void clojureLeiningen() throws Exception {
    assumeTrue(onPath("lein") && onPath("mvn"), "Debian's leiningen or maven is not installed");
    File folder = project("hello", "project.clj", "(defproject org.example/hello \"0.1.0\"\n"
        + "  :dependencies [[org.clojure/clojure \"1.8.0\"]\n                 [com.google.code.gson/gson \"2.10.1\"]]\n"
        + "  :profiles {:dev {:dependencies [[junit/junit \"4.13.2\"]]}})\n");

    CliProcess cli = new CliProcess(home).tree(folder);

    assertEquals(0, cli.exitCode, cli.output);
    assertTrue(cli.output.contains("Clojure scan - running lein "), cli.output);
    assertTrue(cli.output.contains("org.example:hello 0.1.0 (root)\n"), cli.output);
    assertTrue(cli.output.contains("+-- org.clojure:clojure 1.8.0 (compile)\n"), cli.output);
    assertTrue(cli.output.contains("+-- com.google.code.gson:gson 2.10.1 (compile)\n"), cli.output);
    // The dev profile's dependency comes out in the test scope.
    assertTrue(cli.output.contains("+-- junit:junit 4.13.2 (test)\n    +-- org.hamcrest:hamcrest-core 1.3 (test)\n"), cli.output);
    assertFalse(new File(folder, "pom.xml").exists(), "the generated pom is removed");
  }

  @Test
  void clojureDepsEdnKeepsAnExistingPom() throws Exception {
    assumeTrue(onPath("mvn"), "Debian's maven is not installed");
    String pom = "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n  <modelVersion>4.0.0</modelVersion>\n"
        + "  <groupId>org.mine</groupId>\n  <artifactId>mine</artifactId>\n  <version>3.0</version>\n</project>\n";
    File folder = project("edn", "pom.xml", pom, "deps.edn", "{:paths [\"src\"]\n :deps {org.clojure/clojure {:mvn/version \"1.11.1\"}\n"
        + "        com.google.code.gson/gson {:mvn/version \"2.10.1\"}}\n"
        + " :aliases {:test {:extra-deps {junit/junit {:mvn/version \"4.13.2\"}}}}}\n");
    CliProcess cli = new CliProcess(home);
    cli.env.put("PATH", STUBS_PATH);

    // --scan-java=false leaves the existing pom.xml to the Clojure scan alone.
    cli.tree(folder, "--scan-java=false");

    assertEquals(0, cli.exitCode, cli.output);
    assertTrue(cli.output.contains("Clojure scan - running clojureCLI "), cli.output);
    assertTrue(cli.output.contains("org.mine:mine 3.0 (root)\n"), cli.output);
    assertTrue(cli.output.contains("+-- com.google.code.gson:gson 2.10.1 (compile)\n"), cli.output);
    // clojure 1.11.1 shows its two spec libraries as children.
    assertTrue(cli.output.contains("+-- org.clojure:clojure 1.11.1 (compile)\n    +-- org.clojure:core.specs.alpha 0.2.62 (compile)\n"
        + "    +-- org.clojure:spec.alpha 0.3.218 (compile)\n"), cli.output);
    assertEquals(pom, read(folder, "pom.xml"), "the project's own pom is put back");
  }

  /**
   * %% makes sbt append the Scala binary version, hence the _2.13 suffixes below; cats-core takes
   * its version from the catsVersion val.
   */
  static final String BUILD_SBT = "val catsVersion = \"2.9.0\"\nThisBuild / organization := \"com.example\"\nname := \"Hello\"\n"
      + "version := \"0.1.0\"\nscalaVersion := \"2.13.12\"\n"
      + "libraryDependencies += \"org.typelevel\" %% \"cats-core\" % catsVersion\n"
      + "libraryDependencies += \"org.scalatest\" %% \"scalatest\" % \"3.2.17\" % Test\n";
  /**
   * Compared byte for byte after the run.
   */
  static final String PLUGINS_SBT = "addSbtPlugin(\"com.github.sbt\" % \"sbt-native-packager\" % \"1.9.16\")\n";

  @Test
  void scalaSbt() throws Exception {
    File folder = project("scala", "build.sbt", BUILD_SBT, "project/plugins.sbt", PLUGINS_SBT);
    CliProcess cli = new CliProcess(home);
    cli.env.put("PATH", STUBS_PATH);

    cli.tree(folder);

    assertEquals(0, cli.exitCode, cli.output);
    assertTrue(cli.output.contains("Scala scan - running sbt locally..."), cli.output);
    // The name Hello is reported lowercased and suffixed, as com.example:hello_2.13.
    assertTrue(cli.output.contains("com.example:hello_2.13 0.1.0 (root)\n"), cli.output);
    assertTrue(cli.output.contains("+-- org.scala-lang:scala-library 2.13.12 (compile)\n"), cli.output);
    // cats-core asks for scala-library 2.13.10, evicted by the project's 2.13.12
    assertTrue(cli.output.contains("+-- org.typelevel:cats-core_2.13 2.9.0 (compile)\n    +-- org.typelevel:cats-kernel_2.13 2.9.0 (compile)\n+--"),
        cli.output);
    // No line may mention the evicted version anywhere in the output.
    assertFalse(cli.output.contains("2.13.10"), cli.output);
    assertEquals(PLUGINS_SBT, read(folder, "project/plugins.sbt"), "the dependency-graph plugin is taken out again");
  }

  @Test
  void scalaWithoutSbt() throws Exception {
    File folder = project("nosbt", "build.sbt", BUILD_SBT);
    CliProcess cli = new CliProcess(home);
    // PATH names a folder under dir that is never created, so no tool can be found.
    cli.env.put("PATH", new File(dir, "empty").getAbsolutePath());

    cli.tree(folder);

    assertEquals(246, cli.exitCode, cli.output); // -10, build tool not found
    assertTrue(cli.output.contains("Sorry, we are not able to detect 'sbt' in this environment."), cli.output);
  }
}
