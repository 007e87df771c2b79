/*
 * Drives the CLI on small Go, Rust, Ruby, PHP and Perl projects written into a temp folder, and
 * asserts on the printed dependency tree, the exit code and the log lines. Every run goes through
 * cli(), which gives a fresh home and passes RUSTUP_HOME, and most runs use tree(). assertLines
 * checks the expected lines and also checks that no uncaught exception trace appeared. Flags such
 * as composer.binary or go.binary name binaries that do not exist, which forces the no-tool paths.
 * One test runs against a StandIn server so that the tools themselves write the missing lock
 * files.
 */
package com.belraro.cli;

import static com.belraro.cli.CliProcess.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PHP, Go, Rust, Ruby and Perl scans run as a user runs them on small
 * projects, with the real go, cargo, bundle, composer and carton; the locks those tools write when
 * missing; malformed manifests and a missing required tool.
 */
class GoRustRubyPhpPerlScanTest {

  @TempDir
  File dir;
  @TempDir
  File home;

  /**
   * The arguments alternate path and content; each file is written under dir/name, and that folder
   * is returned.
   */
  private File project(String name, String... filesAndContents) throws IOException {
    return write(new File(dir, name), filesAndContents);
  }

  private CliProcess cli() {
    CliProcess cli = new CliProcess(home);
    // cargo is rustup's proxy, which finds its toolchains through the real home
    cli.env.put("RUSTUP_HOME", System.getenv().getOrDefault("RUSTUP_HOME", System.getProperty("user.home") + "/.rustup"));
    return cli;
  }

  private CliProcess tree(File folder, String... args) throws Exception {
    return cli().tree(folder, args);
  }

  private static void assertLines(CliProcess p, String... lines) {
    CliProcess.assertLines(p.output, lines);
    // A leaked stack trace fails the test even when every expected line is present.
    assertTrue(!p.output.contains("Exception in thread"), p.output);
  }

  /**
   * The four %s are name, version, licence and a tail appended after the licence line, so further
   * tables such as [dependencies] go in the last argument.
   */
  static final String RUST_CRATE = "[package]\nname = \"%s\"\nversion = \"%s\"\nedition = \"2021\"\nlicense = \"%s\"\n%s";

  static String crate(String name, String version, String license, String rest) {
    return String.format(RUST_CRATE, name, version, license, rest);
  }

  /**
   * Self-contained: nested go.mod modules (requirements replaced by local modules) give one
   * root each through go mod graph; an advisory on the nested module's path is found under its
   * parent.
   */
  @Test
  void goModules() throws Exception {
    File p = project("go", "go.mod", "module example.com/app\n\ngo 1.19\n\nrequire example.com/lib v1.2.0\n\n"
        + "require example.com/util v0.3.0+incompatible // indirect\n\nreplace example.com/lib => ./lib\n\n"
        + "replace example.com/util => ./util\n",
        "lib/go.mod", "module example.com/lib\n\ngo 1.19\n\nrequire example.com/util v0.3.0+incompatible\n\n"
        + "replace example.com/util => ../util\n",
        "util/go.mod", "module example.com/util\n\ngo 1.19\n");
    // The advisory goes into the temp home's advisory data, which the self-contained run reads.
    // Its range [1.0.0,1.3.0) holds v1.2.0, which is why exit code 1 is expected.
    write(home, ".belraro/data/advisories/go-lib.json", "{\"id\":\"3c0d6a3e-0000-4000-8000-000000000024\",\"source\":\"TEST\","
        + "\"library\":{\"name\":\"example.com/lib\",\"language\":\"golang\"},\"description\":\"lib advisory\","
        + "\"severity\":\"HIGH\",\"cvss\":8.0,\"links\":[],\"versionRange\":\"[1.0.0,1.3.0)\"}");
    CliProcess cli = cli().run(p, "--flags=cli.self-contained=true", "--report-tree", "--report-console");
    assertEquals(1, cli.exitCode, cli.output);
    // The +incompatible suffix of util's version is dropped in the tree, and each nested module
    // also appears as its own root.
    assertLines(cli, "example.com/app  (root)", "+-- example.com/lib v1.2.0 (compile)",
        "    +-- example.com/util v0.3.0 (compile)", "example.com/lib  (root)", "example.com/util  (root)",
        "  >>> example.com/lib v1.2.0 <<<", "    example.com/app@null", "       lib advisory");
  }

  /**
   * A workspace whose members are found by a wildcard, resolved against its Cargo.lock; the
   * licence step needs the unreachable registry and is only logged.
   */
  @Test
  void rustWorkspace() throws Exception {
    // The three %s are name, version and the rest of the entry; the two workspace crates get
    // dependency lists instead of the registry source line.
    String pkg = "[[package]]\nname = \"%s\"\nversion = \"%s\"\n%s\n";
    String reg = "source = \"registry+https://github.com/rust-lang/crates.io-index\"\n";
    File p = project("ws", "Cargo.toml", "[workspace]\nmembers = [\"crates/*\"]\n",
        "crates/core/Cargo.toml", "[package]\nname = \"ws-core\"\nversion = \"0.3.0\"\n\n[dependencies]\n"
            + "serde = { version = \"1.0\", features = [\"derive\"] }\n",
        "crates/cli/Cargo.toml", "[package]\nname = \"ws-cli\"\nversion = \"0.3.0\"\n\n[dependencies]\n"
            + "itoa = \"1.0.9\"\n\n[dev-dependencies]\nsmallvec = \"1.11\"\n",
        "Cargo.lock", "version = 3\n\n" + String.format(pkg, "itoa", "1.0.9", reg)
            + String.format(pkg, "serde", "1.0.190", reg + "dependencies = [\n \"serde_derive\",\n]\n")
            + String.format(pkg, "serde_derive", "1.0.190", reg) + String.format(pkg, "smallvec", "1.11.1", reg)
            + String.format(pkg, "ws-cli", "0.3.0", "dependencies = [\n \"itoa\",\n \"smallvec\",\n]\n")
            + String.format(pkg, "ws-core", "0.3.0", "dependencies = [\n \"serde\",\n]\n"));
    CliProcess cli = tree(p);
    // The unreachable registry must not change the exit code.
    assertEquals(0, cli.exitCode, cli.output);
    // smallvec is only a dev-dependency of ws-cli, hence its (test) scope.
    assertLines(cli, "- rust: - loaded entry crates/cli...", "- rust: - loaded entry crates/core...",
        "- rust: collected local license declarations...", "ws-core 0.3.0 (root)", "+-- serde 1.0.190 (compile)",
        "    +-- serde_derive 1.0.190 (compile)", "ws-cli 0.3.0 (root)", "+-- itoa 1.0.9 (compile)",
        "+-- smallvec 1.11.1 (test)");
  }

  /** A package beside an empty workspace table is scanned as a single crate. */
  @Test
  void rustPackageWithEmptyWorkspace() throws Exception {
    // The empty [workspace] table sits between the licence line and [dependencies], inside the
    // tail argument of crate().
    File p = project("single", "Cargo.toml", crate("app", "0.1.0", "MIT", "\n[workspace]\n\n[dependencies]\nitoa = \"1.0\"\n"),
        "Cargo.lock", "version = 3\n\n[[package]]\nname = \"app\"\nversion = \"0.1.0\"\ndependencies = [\n \"itoa\",\n]\n\n"
            + "[[package]]\nname = \"itoa\"\nversion = \"1.0.9\"\nsource = \"registry+https://github.com/rust-lang/crates.io-index\"\n");
    CliProcess cli = tree(p);
    assertEquals(0, cli.exitCode, cli.output);
    // Only one root is expected, because the workspace table adds no members.
    assertLines(cli, "app 0.1.0 (root)", "+-- itoa 1.0.9 (compile)");
  }

  /** Gemfile.lock's GEM specs nested under the project; bundle must be there even so. */
  @Test
  void rubyGemfileLock() throws Exception {
    // In the lock, gems indented by six spaces belong to the gem above them, so mini_portile2 and
    // racc become children of nokogiri while rack stays at the top level.
    File p = project("ruby", "Gemfile", "source \"https://rubygems.org\"\ngem \"nokogiri\", \">= 1.15\"\ngem \"rack\"\n",
        "Gemfile.lock", "GEM\n  remote: https://rubygems.org/\n  specs:\n    mini_portile2 (2.8.5)\n"
            + "    nokogiri (1.15.4)\n      mini_portile2 (~> 2.8.2)\n      racc (~> 1.4)\n    racc (1.7.3)\n"
            + "    rack (2.2.8)\n\nPLATFORMS\n  ruby\n\nDEPENDENCIES\n  nokogiri (>= 1.15)\n  rack\n\n"
            + "BUNDLED WITH\n   2.3.15\n");
    CliProcess cli = tree(p);
    assertEquals(0, cli.exitCode, cli.output);
    assertLines(cli, "project  (root)", "+-- nokogiri 1.15.4 (compile)",
        "    +-- mini_portile2 2.8.5 (compile)", "    +-- racc 1.7.3 (compile)", "+-- rack 2.2.8 (compile)");
  }

  /** composer.json and composer.lock (prod and dev) read without the composer tool. */
  @Test
  void phpComposerLock() throws Exception {
    File p = project("php", "composer.json", "{\"name\": \"acme/shop\", \"version\": \"1.4.0\", \"license\": \"MIT\"}",
        "composer.lock", "{\"packages\": [{\"name\": \"monolog/monolog\", \"version\": \"2.9.1\", \"license\": [\"MIT\"]},"
            + "{\"name\": \"guzzlehttp/guzzle\", \"version\": \"v7.5.0\"}],"
            + "\"packages-dev\": [{\"name\": \"phpunit/phpunit\", \"version\": \"9.6.13\"}]}");
    // No binary by this name exists, which makes the scan take its no-tooling path.
    CliProcess cli = tree(p, "--flags=composer.binary=no-composer-here");
    assertEquals(0, cli.exitCode, cli.output);
    // The leading v of guzzle's v7.5.0 is dropped, and packages-dev entries get the test scope.
    assertLines(cli, "PHP scan - running (no tooling)  locally...", "acme/shop 1.4.0 (root)",
        "+-- guzzlehttp/guzzle 7.5.0 (compile)", "+-- monolog/monolog 2.9.1 (compile)", "+-- phpunit/phpunit 9.6.13 (test)");
  }

  /**
   * META.json named root over cpanfile and cpanfile.snapshot (exact cpanfile version wins),
   * a META.yml in a subfolder, and a cpanfile without versions completed from local/cache.
   */
  @Test
  void perlManifests() throws Exception {
    // Moo is required at 0 in META.json and at >= 2.0 in the cpanfile, and it comes out at the
    // snapshot's 2.004004. Try::Tiny is pinned with == 0.30 against the snapshot's 0.28, and the
    // pin wins.
    File p = project("perl", "META.json", "{\"name\": \"My-App\", \"version\": \"1.02\", \"license\": [\"perl_5\"],"
        + "\"prereqs\": {\"runtime\": {\"requires\": {\"Moo\": \"0\"}}}}",
        "cpanfile", "requires 'Try::Tiny', '== 0.30';\nrequires 'Moo', '>= 2.0';\nrequires 'JSON::PP';\n",
        "cpanfile.snapshot", "# carton snapshot format: version 1.0\nDISTRIBUTIONS\n  Moo-2.004004\n"
            + "    pathname: H/HA/HAARG/Moo-2.004004.tar.gz\n    requirements:\n      Role::Tiny 2.000001\n"
            + "  Role-Tiny-2.001004\n    pathname: H/HA/HAARG/Role-Tiny-2.001004.tar.gz\n    requirements:\n"
            + "      ExtUtils::MakeMaker 0\n  Try-Tiny-0.28\n    pathname: E/ET/ETHER/Try-Tiny-0.28.tar.gz\n",
        "tools/META.yml", "---\nname: My-Tools\nversion: 0.5\nlicense: artistic_2\nrequires:\n  Path::Tiny: 0.104\n",
        "cached/cpanfile", "requires 'Try::Tiny';\n",
        "cached/local/cache/authors/id/E/ET/ETHER/Try-Tiny-0.31.tar.gz", "");
    // With snapshot generation off, the run reads the cpanfile.snapshot written above.
    CliProcess cli = tree(p, "--flags=perl.generate.cpansnapshot=false");
    assertEquals(0, cli.exitCode, cli.output);
    // JSON::PP has no version anywhere, so its line shows an empty version between two spaces.
    assertLines(cli, "My-App 1.02 (root)", "+-- Moo 2.004004 (compile)", "    +-- Role::Tiny 2.001004 (compile)",
        "+-- Try::Tiny 0.30 (compile)", "+-- JSON::PP  (compile)", "My-Tools 0.5 (root)", "+-- Path::Tiny 0.104 (compile)",
        "Project  (root)", "+-- Try::Tiny 0.31 (compile)");
  }

  /**
   * Against the stand-in service: cargo generate-lockfile, bundle lock,
   * composer install (a path repository) and carton install write the missing locks the program
   * then reads; the Rust and PHP licences reach the report.
   */
  @Test
  void missingLocksAreWrittenByTheTools() throws Exception {
    // mylib and checker are path dependencies, checker only for tests, and helper is reached
    // through mylib; each crate gets an empty src/lib.rs.
    File p = project("nolocks", "Cargo.toml", crate("app", "0.1.0", "MIT",
        "\n[dependencies]\nmylib = { path = \"mylib\", version = \"0.2\" }\n\n[dev-dependencies]\nchecker = { path = \"checker\" }\n"),
        "src/lib.rs", "", "mylib/src/lib.rs", "", "checker/src/lib.rs", "", "helper/src/lib.rs", "",
        "mylib/Cargo.toml", crate("mylib", "0.2.1", "Apache-2.0 OR MIT", "\n[dependencies]\nhelper = { path = \"../helper\" }\n"),
        "helper/Cargo.toml", crate("helper", "1.0.3", "BSD-3-Clause", ""),
        "checker/Cargo.toml", crate("checker", "0.5.0", "Zlib", ""),
        "Gemfile", "gem \"irb\"\n",
        "composer.json", "{\"name\": \"acme/tool\", \"license\": \"MIT\", \"require\": {\"acme/util\": \"*\"},"
            + "\"repositories\": [{\"type\": \"path\", \"url\": \"pkgs/util\"}, {\"packagist.org\": false}]}",
        "pkgs/util/composer.json", "{\"name\": \"acme/util\", \"version\": \"0.7.1\", \"license\": \"BSD-2-Clause\"}",
        "perl/cpanfile", "requires 'Carp';\nrequires 'File::Spec', '3.0';\n");
    try (StandIn server = new StandIn(new File("stubs/server/data"))) {
      CliProcess cli = cli();
      cli.env.put("BELRARO_API_TOKEN", "standin-test-token-1");
      // A licensing minimum of 0 with only the licensing section printed lets the licences be
      // checked in the output without their score deciding the exit code.
      cli.run(p, server.flags(), "--min-licensing=0", "--report-tree", "--report-console=licensing");
      assertEquals(0, cli.exitCode, cli.output);
      assertLines(cli, "- rust: generating Cargo.lock...", "app 0.1.0 (root)", "+-- checker 0.5.0 (test)",
          "+-- mylib 0.2.1 (compile)", "    +-- helper 1.0.3 (compile)",
          "project  (root)", "acme/tool  (root)", "+-- acme/util 0.7.1 (compile)",
          "- perl: Generating cpan snapshot file using carton on folder /nolocks/perl...", "+-- File::Spec 3.0 (compile)");
      // irb's version depends on what bundle resolves, so the pattern accepts any digits and dots
      // and only requires reline as its first child.
      assertTrue(cli.output.matches("(?s).*\\n\\+-- irb [0-9.]+ \\(compile\\)\\n    \\+-- reline .*"), cli.output);
      // The licence expression Apache-2.0 OR MIT is listed as two licences separated by a comma.
      assertTrue(cli.output.matches("(?s).*mylib +0\\.2\\.1 +Apache-2\\.0, MIT\\n.*"), cli.output);
      assertTrue(cli.output.matches("(?s).*acme/util +0\\.7\\.1 +BSD-2-Clause\\n.*"), cli.output);
    }
    // The lock files must still be on disk after the run, including the snapshot carton writes
    // under perl/.
    for (String lock : new String[] { "Cargo.lock", "Gemfile.lock", "composer.lock", "perl/cpanfile.snapshot" })
      assertTrue(new File(p, lock).isFile(), lock);
  }

  /** A malformed go.mod, Cargo.lock, Gemfile.lock, composer.lock and META.json: each scan's own failure. */
  @Test
  void malformedManifests() throws Exception {
    // Each file is broken in a different way: go.mod leaves require ( unclosed, Cargo.lock is not
    // TOML, Gemfile.lock indents rake outside specs, and composer.lock and META.json stop in the
    // middle of an object.
    File p = project("bad", "go.mod", "module example.com/bad\n\nrequire (\n  example.com/x v1\n",
        "Cargo.toml", crate("bad", "0.1.0", "MIT", ""), "Cargo.lock", "this is not toml\n",
        "Gemfile", "gem \"rack\"\n", "Gemfile.lock", "GEM\n  specs:\n    rack (2.2.8)\n  rake (13.0.6)\n",
        "composer.json", "{\"name\": \"acme/bad\"}", "composer.lock", "{\"packages\": [{\"name\": ",
        "META.json", "{\"name\": \"Broken\", \"prereqs\": ");
    // All five failures are expected in one run's output, so one scan failing must not stop the
    // others; the exit code is not checked.
    assertLines(tree(p), "- golang: golang dependencies generation failed!...", "Execution was unsuccessful: go mod graph failed - exit code: 1",
        "- rust: rust dependencies generation failed!...", "- ruby: ruby dependencies generation failed!...",
        "Execution was unsuccessful: Unable to generate dependencies",
        "Execution was unsuccessful: Error in dependecies generation: Can not load malformed file composer.lock",
        "Execution was unsuccessful: Unable to compute root of the project");
  }

  /** Main requires bundle and go, lock or not: without them the run stops with -10. */
  @Test
  void missingRequiredTool() throws Exception {
    // There is only a lock and no Gemfile, yet bundle is still required.
    File ruby = project("rubynotool", "Gemfile.lock", "GEM\n  specs:\n    rack (2.2.8)\n");
    CliProcess cli = tree(ruby, "--flags=bundle.binary=no-bundle-here");
    // 246 is -10 as an unsigned byte exit status, that is 256 - 10.
    assertEquals(246, cli.exitCode, cli.output);
    assertTrue(cli.output.contains("Sorry, we are not able to detect 'bundle' in this environment."), cli.output);
    File go = project("gonotool", "go.mod", "module example.com/x\n\ngo 1.19\n");
    cli = tree(go, "--flags=go.binary=no-go-here");
    assertEquals(246, cli.exitCode, cli.output);
    assertTrue(cli.output.contains("Sorry, we are not able to detect 'golang' in this environment."), cli.output);
  }
}
