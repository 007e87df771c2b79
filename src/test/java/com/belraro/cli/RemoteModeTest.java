/*
 * Runs the command line against a StandIn server started per test from the data folder, then
 * checks exit codes and console text. It also reads what the server recorded about each build
 * through its /_test endpoints. The npm project is written once into a static folder and shared.
 * home is a new folder for every test method, so no authorization or state written by one run
 * reaches another test. Each server is closed by try-with-resources, except in
 * serviceStoppedWhilePolling, which stops it on purpose.
 */
package com.belraro.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * remote analysis, authorization, the build lifecycle and publishing, run as a
 * user runs them against the stand-in service (stubs/server/standin.py).
 */
class RemoteModeTest {

  /**
   * A relative path, resolved against the working directory the tests run from.
   */
  static final File DATA = new File("stubs/server/data");
  /**
   * The token the StandIn data accepts; any other value, such as "wrong-token", counts as no
   * authorization.
   */
  static final String TOKEN = "standin-test-token-1";

  /** An npm project: lodash 4.17.15 (one HIGH advisory in the stand-in data) as a dev dependency, and an MIT LICENSE. */
  @TempDir
  static File project;
  /**
   * An instance field, so JUnit gives each test method a new folder.
   */
  @TempDir
  File home;

  @BeforeAll
  static void makeProject() throws Exception {
    Files.writeString(new File(project, "package.json").toPath(),
        "{\"name\":\"demo\",\"version\":\"1.0.0\",\"devDependencies\":{\"lodash\":\"4.17.15\"}}");
    Files.writeString(new File(project, "package-lock.json").toPath(),
        "{\"name\":\"demo\",\"version\":\"1.0.0\",\"lockfileVersion\":2,\"requires\":true,\"packages\":{"
            + "\"\":{\"name\":\"demo\",\"version\":\"1.0.0\",\"devDependencies\":{\"lodash\":\"4.17.15\"}},"
            + "\"node_modules/lodash\":{\"version\":\"4.17.15\",\"dev\":true}},"
            + "\"dependencies\":{\"lodash\":{\"version\":\"4.17.15\",\"dev\":true}}}");
    Files.writeString(new File(project, "LICENSE").toPath(),
        "MIT License\n\nPermission is hereby granted, free of charge, to any person obtaining a copy of this software.\n");
  }

  /**
   * A new process object per call, carrying the accepted token in its environment.
   */
  private CliProcess withToken() {
    CliProcess p = new CliProcess(home);
    p.env.put("BELRARO_API_TOKEN", TOKEN);
    return p;
  }

  /**
   * All builds the server has recorded, as a JSON array.
   */
  private static JsonArray builds(StandIn s) throws Exception {
    return JsonParser.parseString(s.get("/_test/builds")).getAsJsonArray();
  }

  /**
   * The last recorded build. JsonArray.get(-1) throws when no build was recorded.
   */
  private static JsonObject lastBuild(StandIn s) throws Exception {
    JsonArray b = builds(s);
    return b.get(b.size() - 1).getAsJsonObject();
  }

  /** uploads, start, polling, full report, outcome; exit bits from the command-line minimums; --scopes. */
  @Test
  void remoteAnalysisScoresAndExitBits() throws Exception {
    try (StandIn s = new StandIn(DATA)) {
      // The licensing minimum of 101 can never be met by a score of at most 100. Exit 7 is 1+2+4,
      // one bit per failed check: security (1), stability (2), licensing (4).
      CliProcess p = withToken().run(project, s.flags(), "--project-url=https://example.org/demo", "--scopes=all",
          "--min-stability=100", "--min-licensing=101", "--report-console=nocolor");
      assertEquals(7, p.exitCode, p.output);
      assertTrue(p.output.contains("- security:\t80\t(minimum: 90)") && p.output.contains("- stability:\t99\t(minimum: 100)")
          && p.output.contains("Failed checks: [security, stability, licensing]")
          && p.output.contains("lodash: command injection through the template function."), p.output);
      JsonObject b = lastBuild(s);
      // The uploaded "/dependencies" entry lists the project root "/", and a "/licenses" upload
      // must be present too.
      assertEquals("[\"/\"]", b.getAsJsonObject("files").get("/dependencies").toString());
      assertTrue(b.getAsJsonObject("files").has("/licenses"), b.toString());
      // --scopes=all is sent once per check.
      assertEquals("all,all,all", b.getAsJsonObject("start").get("scopes").getAsString());
      assertEquals("FAIL", b.get("outcome").getAsString());
    }
  }

  /** minimums from the command line first, then the stricter of account and build thresholds; account scopes. */
  @Test
  void minimumsFromAccountAndBuildThresholds() throws Exception {
    try (StandIn s = new StandIn(DATA)) {
      // The account asks security 100 and stability 50; its thresholds ask stability 100.
      // --min-security=80 overrides the security value, and stability takes the stricter 100.
      s.post("/_test/account-config", "{\"minimumScores\":{\"security\":100,\"stability\":50},"
          + "\"analysisScopes\":{\"security\":\"all\"},"
          + "\"thresholds\":{\"minSecurityScore\":0,\"minStabilityScore\":100,\"minLicensingScore\":0}}");
      CliProcess p = withToken().run(project, s.flags(), "--project-url=https://example.org/demo", "--min-security=80",
          "--report-console=none");
      // Exit 2 is the stability bit alone: stability 99 misses 100, while security 80 meets 80.
      assertEquals(2, p.exitCode, p.output);
      assertTrue(p.output.contains("  - security:  80\n  - stability: 100\n  - licensing: 0")
          && p.output.contains("  - security:  all components") && p.output.contains("- security:\t80\t(minimum: 80)"),
          p.output);
    }
  }

  /** without an authorization and not interactive, exit -1; a wrong token is no authorization; --fail-gracefully gives 0. */
  @Test
  void noAuthorizationWhenNotInteractive() throws Exception {
    try (StandIn s = new StandIn(DATA)) {
      CliProcess p = new CliProcess(home).run(project, s.flags(), "--project-url=https://example.org/demo",
          "--interactive=false");
      // 255 is -1 as an 8-bit process exit code.
      assertEquals(255, p.exitCode, p.output);
      assertTrue(p.output.contains("I cannot find a valid authorization on this machine."), p.output);
      CliProcess q = new CliProcess(home);
      q.env.put("BELRARO_API_TOKEN", "wrong-token");
      q.run(project, s.flags(), "--project-url=https://example.org/demo", "--interactive=false", "--fail-gracefully");
      assertEquals(0, q.exitCode, q.output);
      assertTrue(q.output.contains("I cannot find a valid authorization on this machine."), q.output);
      // Neither run may have started a build on the server.
      assertEquals(0, builds(s).size());
    }
  }

  /** --oss gets the OSS account and an OSS build, whose access token authorizes the rest. */
  @Test
  void ossBuild() throws Exception {
    try (StandIn s = new StandIn(DATA)) {
      // No token in the environment: --oss alone must obtain authorization.
      CliProcess p = new CliProcess(home).run(project, s.flags(), "--project-url=https://example.org/demo", "--oss",
          "--report-console=none");
      assertEquals(0, p.exitCode, p.output);
      assertTrue(p.output.contains("Attempting OSS authorization...") && p.output.contains("OSS build allowed")
          && p.output.contains("classified as opensource") && p.output.contains("- security:\t100"), p.output);
      assertTrue(lastBuild(s).get("oss").getAsBoolean());
    }
  }

  /** --start-only starts a build and exits; the next run (not concurrent) picks it up, polls it to the end and writes its SARIF report. */
  @Test
  void startOnlyThenPickUp() throws Exception {
    // The build must still be running when the second run starts, which is what the delay option
    // is for.
    try (StandIn s = new StandIn(DATA, "--delay", "8")) {
      CliProcess p = withToken().run(project, s.flags(), "--project-url=https://example.org/demo", "--start-only",
          "--concurrent-mode=false");
      assertEquals(0, p.exitCode, p.output);
      assertTrue(p.output.contains("As you specified \"--start-only\" I am exiting now"), p.output);
      File sarif = new File(p.home, "r.sarif");
      // The same process object is reused; run overwrites its exitCode and output.
      p.run(project, s.flags(), "--project-url=https://example.org/demo", "--concurrent-mode=false", "--report-console=none",
          "--report-sarif=" + sarif);
      assertEquals(0, p.exitCode, p.output);
      assertTrue(p.output.contains("A running build is found!") && p.output.contains("- security:\t100"), p.output);
      assertTrue(sarif.exists(), p.output);
      // A single recorded build shows that the second run picked up the first build instead of
      // starting another.
      assertEquals(1, builds(s).size());
    }
  }

  /** --local=false uploads the build files; --force and the --project-* settings reach the server. */
  @Test
  void buildFilesAndProjectSettings() throws Exception {
    try (StandIn s = new StandIn(DATA)) {
      CliProcess p = withToken().run(project, s.flags(), "--local=false", "--force", "--project-url=https://example.org/x",
          "--project-branch=dev", "--project-commit=abc123", "--project-key=key1", "--project-tags=t1,t2",
          "--report-console=none");
      assertEquals(0, p.exitCode, p.output);
      assertTrue(p.output.contains("- uploading build file " + new File(project, "package.json")), p.output);
      JsonObject b = lastBuild(s);
      // The npm manifest is filed under the "/poms" key.
      assertEquals("[\"package.json\"]", b.getAsJsonObject("files").get("/poms").toString());
      assertEquals("true", b.getAsJsonObject("start").get("force").getAsString());
      JsonObject scm = b.getAsJsonObject("scm");
      // The five values are joined with "|" so one assertion compares them all.
      assertEquals("https://example.org/x|dev|abc123|key1|t1,t2", scm.get("url").getAsString() + "|"
          + scm.get("branch").getAsString() + "|" + scm.get("commit").getAsString() + "|"
          + scm.get("projectKey").getAsString() + "|" + scm.get("tags").getAsString());
    }
  }

  /** url, branch and commit read from the .git files, and from the git command when the refs are packed. */
  @Test
  void scmInfoFromGit(@TempDir File repo) throws Exception {
    Files.copy(new File(project, "package.json").toPath(), new File(repo, "package.json").toPath());
    // -b names the first branch trunk, which is the branch the run must report.
    git(repo, "init", "-q", "-b", "trunk");
    git(repo, "add", "package.json");
    // The identity is given with -c, so the commit works without any global git configuration.
    git(repo, "-c", "user.name=t", "-c", "user.email=t@localhost", "commit", "-q", "-m", "init");
    git(repo, "remote", "add", "origin", "https://example.org/repo.git");
    // Read while the ref is still a loose file. After pack-refs --all the ref lives only in
    // packed-refs.
    String head = Files.readString(new File(repo, ".git/refs/heads/trunk").toPath()).trim();
    try (StandIn s = new StandIn(DATA)) {
      // Pass 0 uses the loose ref files, pass 1 the packed refs, and both must report the same
      // url, branch and commit.
      for (int i = 0; i < 2; i++) {
        if (i == 1)
          git(repo, "pack-refs", "--all");
        CliProcess p = withToken().run(repo, s.flags(), "--local=false", "--report-console=none");
        assertEquals(0, p.exitCode, p.output);
        JsonObject scm = lastBuild(s).getAsJsonObject("scm");
        assertEquals("https://example.org/repo.git trunk " + head, scm.get("url").getAsString() + " "
            + scm.get("branch").getAsString() + " " + scm.get("commit").getAsString());
      }
    }
  }

  private static void git(File dir, String... args) throws Exception {
    String[] cmd = new String[args.length + 1];
    cmd[0] = "git";
    System.arraycopy(args, 0, cmd, 1, args.length);
    Process g = new ProcessBuilder(cmd).directory(dir).inheritIO().start();
    // The && short-circuits, so exitValue is never called on a process that has not ended within
    // 30 seconds, where it would throw.
    assertTrue(g.waitFor(30, TimeUnit.SECONDS) && g.exitValue() == 0, String.join(" ", cmd));
  }

  /** --publish-to-public prints the project's public URL. */
  @Test
  void publishPrintsThePublicUrl() throws Exception {
    try (StandIn s = new StandIn(DATA)) {
      CliProcess p = withToken().run(project, s.flags(), "--project-url=https://example.org/demo", "--project-branch=rel",
          "--publish-to-public", "--local=false", "--report-console=none");
      assertEquals(0, p.exitCode, p.output);
      // (?s) lets .* cross lines, and \R matches any line break. The URL prefix is quoted
      // literally, followed by a 36-character hex-and-hyphen id and the branch.
      assertTrue(p.output.matches("(?s).*Project published at public accessible url: \\R"
          + java.util.regex.Pattern.quote(s.url("/projects/?pid=")) + "[0-9a-f-]{36}&branch=rel\\R.*"), p.output);
    }
  }

  /** The service going away during polling ends the run with -9 and the program's message, not a hang. */
  @Test
  void serviceStoppedWhilePolling() throws Exception {
    // Not in try-with-resources: the stopper thread closes it while the run is polling, and
    // finally closes it again.
    StandIn s = new StandIn(DATA, "--delay", "120");
    Thread stopper = new Thread(() -> {
      try {
        // Polls every 200 ms until a build exists whose start is recorded. If the server is
        // already gone, builds throws, and the catch leads straight to close.
        while (builds(s).size() == 0 || lastBuild(s).get("start").isJsonNull())
          Thread.sleep(200);
        Thread.sleep(500); // the start's answer reaches the program first
      } catch (Exception e) {
        // the stand-in is closed below in any case
      }
      s.close();
    });
    stopper.start();
    try {
      CliProcess p = withToken().run(project, s.flags(), "--project-url=https://example.org/demo");
      // 247 is -9 as an 8-bit process exit code.
      assertEquals(247, p.exitCode, p.output);
      assertTrue(p.output.contains("Unexpected error (HttpHostConnectException)"), p.output);
    } finally {
      // Closing here as well makes the stopper's next builds call fail, so join returns even when
      // the run ended before the stopper's wait did.
      s.close();
      stopper.join();
    }
  }
}
