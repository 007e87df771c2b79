/*
 * Runs the program with --autofix in a child process against a StandIn server that is given
 * versions.json and advisory files for rust, dotnet, ruby and php. Each test then checks the
 * printed change list, the rewritten manifest and lock files, and the printed dependency tree. The
 * server is built once per class from a copy of stubs/server/data in the static shared folder,
 * while each test gets a fresh project folder (dir) and user home (home). Every test builds its
 * project with project() and runs autofix(), which always puts --autofix first and --report-tree
 * last, then reads files back with read().
 */
package com.belraro.cli;

import static com.belraro.cli.CliProcess.assertLines;
import static com.belraro.cli.CliProcess.read;
import static com.belraro.cli.CliProcess.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * `--autofix` against the stand-in on small projects with one vulnerable and one
 * outdated dependency each, for composer, bundler, cargo and dotnet, read back from the files. The
 * stand-in's data adds versions and advisories for these languages. Nothing reaches a registry:
 * cargo resolves from a vendored directory, composer from path repositories.
 */
class AutofixOtherTest {

  @TempDir
  static File shared;
  /**
   * Made anew for each test method; every project is written under it by name.
   */
  @TempDir
  File dir;
  /**
   * Per-test user home handed to CliProcess, so files that one run writes under its home cannot
   * reach another test.
   */
  @TempDir
  File home;

  /**
   * Shared by all tests: started before the first one and closed after the last.
   */
  static StandIn server;

  @BeforeAll
  static void startStandIn() throws IOException {
    // The copy keeps the repository's stubs/server/data unchanged while versions.json is
    // overwritten and advisories are added below.
    File data = new File(shared, "data");
    FileUtils.copyDirectory(new File("stubs/server/data"), data);
    // Each language maps a package to its known versions, lowest first, and the expected upgrades
    // pick from these lists. For example, time 0.1.43 must move to 0.1.45 and not to 0.2.0, and
    // itoa 1.0.9 must move to 1.0.11.
    write(data, "versions.json", "{\"rust\": {\"time\": [\"0.1.43\", \"0.1.45\", \"0.2.0\"], \"itoa\": [\"1.0.9\", \"1.0.11\", \"1.1.0\"]},"
        + "\"dotnet\": {\"Newtonsoft.Json\": [\"12.0.2\", \"12.0.3\", \"13.0.1\"], \"Serilog\": [\"2.10.0\", \"2.10.1\", \"2.12.0\"],"
        + "\"Polly\": [\"7.2.0\", \"7.2.1\"]},"
        + "\"ruby\": {\"rack\": [\"2.2.8\", \"2.2.9\", \"3.0.0\"], \"racc\": [\"1.7.3\", \"1.7.4\", \"1.8.0\"]},"
        + "\"php\": {\"guzzlehttp/guzzle\": [\"7.5.0\", \"7.5.1\", \"7.8.0\"], \"monolog/monolog\": [\"2.9.1\", \"2.9.2\", \"3.0.0\"]}}");
    // Each row holds a language, a package and a half-open range. [0.1.0,0.1.44) covers time
    // 0.1.43 but not 0.1.45, so 0.1.45 is reported as the security fix. Packages without a row
    // (itoa, Serilog, racc, monolog) are only outdated and come out as stability.
    String[][] advisories = { { "rust", "time", "[0.1.0,0.1.44)" }, { "dotnet", "Newtonsoft.Json", "[1.0.0,12.0.3)" },
        { "dotnet", "Polly", "[7.0.0,7.2.1)" },
        { "ruby", "rack", "[2.2.0,2.2.9)" }, { "php", "guzzlehttp/guzzle", "[7.0.0,7.5.1)" } };
    // Files t0 to t4 get ids that differ only in their last digit, i, so each advisory stays
    // distinct.
    for (int i = 0; i < advisories.length; i++)
      write(data, "advisories/t" + i + ".json", "{\"id\": \"00000000-0000-4000-8000-00000000005" + i + "\", \"source\": \"TEST\","
          + "\"library\": {\"name\": \"" + advisories[i][1] + "\", \"language\": \"" + advisories[i][0] + "\"},"
          + "\"description\": \"test advisory\", \"severity\": \"HIGH\", \"cvss\": 8.0, \"links\": [],"
          + "\"versionRange\": \"" + advisories[i][2] + "\"}");
    server = new StandIn(data);
  }

  @AfterAll
  static void stopStandIn() {
    // Closes the server started in startStandIn, after every test of the class has run.
    server.close();
  }

  private File project(String name, String... filesAndContents) throws IOException {
    // Writes the path/content pairs under dir/name and returns that folder.
    return write(new File(dir, name), filesAndContents);
  }

  private CliProcess autofix(File folder, String... args) throws Exception {
    // A fresh CliProcess per run. CliProcess removes any inherited BELRARO_API_TOKEN and then adds
    // env, so this token is the one the child sees.
    CliProcess cli = new CliProcess(home);
    cli.env.put("BELRARO_API_TOKEN", "standin-test-token-1");
    // cargo is rustup's proxy, which finds its toolchains through the real home
    cli.env.put("RUSTUP_HOME", System.getenv().getOrDefault("RUSTUP_HOME", System.getProperty("user.home") + "/.rustup"));
    // Keeps cargo off the network, so it must resolve from the vendored sources.
    cli.env.put("CARGO_NET_OFFLINE", "true");
    // Two extra slots: --autofix first, then the caller's arguments in order, then --report-tree
    // last. With args {a, b} the result is {--autofix, a, b, --report-tree}.
    String[] all = new String[args.length + 2];
    all[0] = "--autofix";
    System.arraycopy(args, 0, all, 1, args.length);
    all[all.length - 1] = "--report-tree";
    return cli.run(folder, all);
  }

  /**
   * Checks that the count line matches the number of expected change lines, that each line is
   * printed, and that the rebuild message appears. Two lines, for example, require 'Changes
   * applied: 2'.
   */
  private static void assertApplied(CliProcess cli, String... lines) {
    // The trailing newline keeps 'Changes applied: 2' from also matching a count such as 20.
    assertTrue(cli.output.contains("Changes applied: " + lines.length + "\n"), cli.output);
    assertLines(cli.output, lines);
    assertTrue(cli.output.contains("Autofix applied, will run the build again."), cli.output);
  }

  /**
   * In a workspace root `cargo add` cannot tell which member to change, so the fallback edits
   * the member's Cargo.toml and regenerates Cargo.lock (from the vendored crates); the changes are
   * reported as Rust ones.
   */
  @Test
  void cargo() throws Exception {
    // Member manifest template: the first %s is the crate name, the second is appended text such
    // as a dependencies table.
    String member = "[package]\nname = \"%s\"\nversion = \"0.1.0\"\nedition = \"2021\"\n%s";
    // Source line repeated for both registry packages in the hand-written Cargo.lock.
    String reg = "source = \"registry+https://github.com/rust-lang/crates.io-index\"\n";
    // config.toml replaces crates-io with the vendor directory. The workspace has app, which uses
    // time and itoa, and cli, which has no dependencies. The lock pins time 0.1.43 and itoa 1.0.9.
    File p = project("cargo", ".cargo/config.toml", "[source.crates-io]\nreplace-with = \"vendored\"\n\n[source.vendored]\ndirectory = \"vendor\"\n",
        "Cargo.toml", "[workspace]\nmembers = [\"crates/*\"]\n",
        "crates/app/Cargo.toml", String.format(member, "app", "\n[dependencies]\ntime = \"0.1.43\"\nitoa = \"1.0.9\"\n"),
        "crates/app/src/lib.rs", "", "crates/cli/Cargo.toml", String.format(member, "cli", ""), "crates/cli/src/main.rs", "fn main() {}\n",
        "Cargo.lock", "version = 3\n\n[[package]]\nname = \"app\"\nversion = \"0.1.0\"\ndependencies = [\n \"itoa\",\n \"time\",\n]\n\n"
            + "[[package]]\nname = \"cli\"\nversion = \"0.1.0\"\n\n[[package]]\nname = \"itoa\"\nversion = \"1.0.9\"\n" + reg
            + "\n[[package]]\nname = \"time\"\nversion = \"0.1.43\"\n" + reg);
    // Vendors both the old and the new version of each crate, so the lock can be regenerated
    // offline.
    for (String crate : new String[] { "time-0.1.43", "time-0.1.45", "itoa-1.0.9", "itoa-1.0.11" }) {
      // Splitting on '-' gives name and version only because none of these crate names or versions
      // contains a '-'.
      String[] nv = crate.split("-");
      write(p, "vendor/" + crate + "/Cargo.toml", String.format("[package]\nname = \"%s\"\nversion = \"%s\"\n", nv[0], nv[1]));
      write(p, "vendor/" + crate + "/src/lib.rs", "");
      // Each crate in a cargo directory source carries a .cargo-checksum.json; an empty files map
      // lists no file hashes.
      write(p, "vendor/" + crate + "/.cargo-checksum.json", "{\"files\": {}, \"package\": null}");
    }
    // --report-json writes report.json into the project folder, which is read back at the end.
    CliProcess cli = autofix(p, server.flags(), "--report-json=report.json");
    assertEquals(0, cli.exitCode, cli.output);
    assertTrue(cli.output.contains("cargo ADD upgrade package for time@0.1.45 on folder " + p + " was attemped but failed"), cli.output);
    assertApplied(cli, "- dependency time version 0.1.43 was upgraded to 0.1.45 (security)",
        "- dependency itoa version 1.0.9 was upgraded to 1.0.11 (stability)");
    // Both entries change in place, in their original order, at the end of the app member's
    // manifest.
    assertTrue(read(p, "crates/app/Cargo.toml").endsWith("[dependencies]\ntime = \"0.1.45\"\nitoa = \"1.0.11\"\n"));
    // The tree comes from the rebuild, so it shows the upgraded versions under app as the root.
    assertTrue(cli.output.contains("app 0.1.0 (root)\n+-- itoa 1.0.11 (compile)\n+-- time 0.1.45 (compile)\n"), cli.output);
    // Whitespace is stripped so the check does not depend on how the JSON report is indented.
    String report = read(p, "report.json").replaceAll("\\s", "");
    // The report keeps the old version and adds upgradedTo for the upgraded dependency.
    assertTrue(report.contains("{\"name\":\"time\",\"version\":\"0.1.43\",\"language\":\"rust\",\"upgradedTo\":\"0.1.45\""), report);
  }

  /**
   * A .csproj whose one package brings in the vulnerable Newtonsoft.Json 12.0.2: that package is
   * upgraded (for the reason given) and Newtonsoft.Json 12.0.3 added to the .csproj.
   */
  private void dotnetAutofix(String folder, String name, String version, String newVersion, String reason) throws Exception {
    // project.assets.json lists Newtonsoft.Json 12.0.2 only as a dependency of name/version. The
    // vulnerable package is therefore transitive and absent from the .csproj until autofix adds
    // it.
    File p = project(folder, "App.csproj", "<Project Sdk=\"Microsoft.NET.Sdk\">\n  <ItemGroup>\n"
        + "    <PackageReference Include=\"" + name + "\" Version=\"" + version + "\" />\n  </ItemGroup>\n</Project>\n",
        "obj/project.assets.json", "{\"version\": 3, \"targets\": {\"net6.0\": {\"Newtonsoft.Json/12.0.2\": {\"type\": \"package\"},"
            + "\"" + name + "/" + version + "\": {\"type\": \"package\", \"dependencies\": {\"Newtonsoft.Json\": \"12.0.2\"}}}},"
            + "\"project\": {\"version\": \"1.0.0\", \"restore\": {\"projectName\": \"App\"},"
            + "\"frameworks\": {\"net6.0\": {\"dependencies\": {\"" + name + "\": {\"version\": \"[" + version + ", )\"}}}}}}");
    // Runs with dotnet.restore=false in the server's flags.
    CliProcess cli = autofix(p, server.flags("dotnet.restore=false"));
    assertApplied(cli, "- dependency Newtonsoft.Json version 12.0.2 was upgraded to 12.0.3 (security)",
        "- dependency " + name + " version " + version + " was upgraded to " + newVersion + " (" + reason + ")");
    String csproj = read(p, "App.csproj");
    // The expected elements have no space before '/>', unlike the input. These checks therefore
    // match only elements the program wrote out.
    assertTrue(csproj.contains("<PackageReference Include=\"Newtonsoft.Json\" Version=\"12.0.3\"/>")
        && csproj.contains("<PackageReference Include=\"" + name + "\" Version=\"" + newVersion + "\"/>"), csproj);
  }

  /**
   * The outdated PackageReference is updated and the vulnerable transitive package added to
   * the .csproj that brings it in (there is no dotnet SDK to restore, so the rebuild reads the
   * same project.assets.json).
   */
  @Test
  void dotnet() throws Exception {
    // Serilog has no advisory, so its move from 2.10.0 to 2.10.1 is reported as stability.
    dotnetAutofix("dotnet", "Serilog", "2.10.0", "2.10.1", "stability");
  }

  /** One report that both adds a package to the .csproj and updates another: both are saved. */
  @Test
  void dotnetAddAndUpdateInOneReport() throws Exception {
    // Polly 7.2.0 falls in the advisory range [7.0.0,7.2.1), so both changes here are security
    // ones.
    dotnetAutofix("dotnet2", "Polly", "7.2.0", "7.2.1", "security");
  }

  /** The versions in Gemfile.lock's specs are updated, not those of a gem whose name ends in another's; the rebuild reads them. */
  @Test
  void bundler() throws Exception {
    // jrack ends in 'rack' and sits next to rack in the lock, so a replacement that matched on the
    // end of a name would change the wrong line.
    File p = project("ruby", "Gemfile", "source \"https://rubygems.org\"\ngem \"jrack\"\ngem \"rack\"\ngem \"racc\"\n",
        "Gemfile.lock", "GEM\n  remote: https://rubygems.org/\n  specs:\n    jrack (1.0.0)\n    racc (1.7.3)\n    rack (2.2.8)\n\n"
            + "PLATFORMS\n  ruby\n\nDEPENDENCIES\n  jrack\n  racc\n  rack\n\nBUNDLED WITH\n   2.3.15\n");
    CliProcess cli = autofix(p, server.flags());
    assertEquals(0, cli.exitCode, cli.output);
    assertApplied(cli, "- dependency rack version 2.2.8 was upgraded to 2.2.9 (security)",
        "- dependency racc version 1.7.3 was upgraded to 1.7.4 (stability)");
    // jrack keeps 1.0.0 while racc and rack change, and the order of the specs is kept.
    assertTrue(read(p, "Gemfile.lock").contains("  specs:\n    jrack (1.0.0)\n    racc (1.7.4)\n    rack (2.2.9)\n\n"));
    // Two spaces between 'project' and '(root)' mean the root is printed with no version.
    assertTrue(cli.output.contains("project  (root)\n+-- jrack 1.0.0 (compile)\n+-- racc 1.7.4 (compile)\n+-- rack 2.2.9 (compile)\n"), cli.output);
  }

  /** A composer project resolved from path repositories only, its lock written by composer. */
  private File composerProject(String name) throws Exception {
    File p = project(name, "composer.json", "{\n    \"name\": \"acme/shop\",\n    \"license\": \"MIT\",\n    \"require\": {\n"
        + "        \"guzzlehttp/guzzle\": \"7.5.0\",\n        \"monolog/monolog\": \"2.9.1\"\n    },\n"
        + "    \"repositories\": [{\"type\": \"path\", \"url\": \"pkgs/*\"}, {\"packagist.org\": false}]\n}\n");
    // Both the old and the new version of each package are offered, so an upgrade can resolve.
    // Each folder name is the entry with '/' and ':' turned into '-'; for example,
    // guzzlehttp/guzzle:7.5.1 becomes pkgs/guzzlehttp-guzzle-7.5.1.
    for (String pkg : new String[] { "guzzlehttp/guzzle:7.5.0", "guzzlehttp/guzzle:7.5.1", "monolog/monolog:2.9.1", "monolog/monolog:2.9.2" }) {
      String[] nv = pkg.split(":");
      write(p, "pkgs/" + pkg.replaceAll("[/:]", "-") + "/composer.json",
          "{\"name\": \"" + nv[0] + "\", \"version\": \"" + nv[1] + "\", \"license\": \"MIT\"}");
    }
    // update with --no-install writes composer.lock without installing packages. Its output is
    // discarded and only the exit code is checked.
    Process composer = new ProcessBuilder("composer", "update", "--no-interaction", "--no-install", "--no-audit").directory(p)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    // Closing stdin means composer reads end of input if it asks anything.
    composer.getOutputStream().close();
    assertEquals(0, composer.waitFor());
    return p;
  }

  /** composer.json's require is updated and the lock removed; the rebuild's composer install writes it anew. */
  @Test
  void composer() throws Exception {
    File p = composerProject("php");
    CliProcess cli = autofix(p, server.flags());
    assertEquals(0, cli.exitCode, cli.output);
    assertApplied(cli, "- dependency guzzlehttp/guzzle version 7.5.0 was upgraded to 7.5.1 (security)",
        "- dependency monolog/monolog version 2.9.1 was upgraded to 2.9.2 (stability)");
    // Both require entries change in place and keep their order and indentation.
    assertTrue(read(p, "composer.json").contains("\"guzzlehttp/guzzle\": \"7.5.1\",\n        \"monolog/monolog\": \"2.9.2\"\n"));
    assertTrue(cli.output.contains("acme/shop  (root)\n+-- guzzlehttp/guzzle 7.5.1 (compile)\n+-- monolog/monolog 2.9.2 (compile)\n"), cli.output);
  }

  /**
   * With --pullreqs: each change gets its own composer.json.prNNN and a composer.lock.prNNN
   * regenerated by composer; the project's own files stay as they were.
   */
  @Test
  void composerPullRequests() throws Exception {
    File p = composerProject("phppr");
    // Saved before the run to show that pull-request mode leaves the project's own files
    // unchanged.
    String json = read(p, "composer.json"), lock = read(p, "composer.lock");
    CliProcess cli = autofix(p, server.flags(), "--pullreqs");
    assertEquals(json, read(p, "composer.json"));
    assertEquals(lock, read(p, "composer.lock"));
    // the vulnerable one first (its program runs first), then the outdated one
    String[] guzzle = { read(p, "composer.json.pr001"), read(p, "composer.lock.pr001") };
    String[] monolog = { read(p, "composer.json.pr002"), read(p, "composer.lock.pr002") };
    // The PR manifest is the original with only guzzle's quoted version replaced; replacing
    // '"7.5.0"' touches just that value.
    assertEquals(json.replace("\"7.5.0\"", "\"7.5.1\""), guzzle[0], cli.output);
    // Each lock holds the path url of the changed package's new version and of the other package's
    // old one, so each PR carries exactly one change.
    assertTrue(guzzle[1].contains("\"url\": \"pkgs/guzzlehttp-guzzle-7.5.1\"") && guzzle[1].contains("\"url\": \"pkgs/monolog-monolog-2.9.1\""), guzzle[1]);
    assertEquals(json.replace("\"2.9.1\"", "\"2.9.2\""), monolog[0], cli.output);
    assertTrue(monolog[1].contains("\"url\": \"pkgs/guzzlehttp-guzzle-7.5.0\"") && monolog[1].contains("\"url\": \"pkgs/monolog-monolog-2.9.2\""), monolog[1]);
  }

  /** A harmless mistake: composer was not used by the scan (no tool recorded), so autofix changes nothing. */
  @Test
  void toolNotRecorded() throws Exception {
    File p = composerProject("phpnotool");
    String json = read(p, "composer.json");
    // Points composer.binary at a name that does not exist, so the scan runs without tooling.
    CliProcess cli = autofix(p, server.flags("composer.binary=no-composer-here"));
    // Expects exit code 1 with the 'no changes' message. The check for 'Exception' keeps a thrown
    // error from passing as this outcome.
    assertEquals(1, cli.exitCode, cli.output);
    assertTrue(cli.output.contains("PHP scan - running (no tooling)  locally...")
        && cli.output.contains("Sorry, no changes made. Try a different reach or strategy!"), cli.output);
    assertEquals(json, read(p, "composer.json"));
    // The lock made by composerProject is still present, so autofix did not remove it.
    assertTrue(new File(p, "composer.lock").isFile());
    assertFalse(cli.output.contains("Exception"), cli.output);
  }
}
