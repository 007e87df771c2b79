/*
 * Runs the CLI against a StandIn server on two identical npm folders that pin lodash 4.17.15,
 * where only one folder carries a .belraro exclusion. It compares the security score and the
 * listed CVE across three runs: exclusions read from the folder, ignored with --ignore-exclusions,
 * and taken from another folder with --external-exclusions. Both projects are written once in
 * @BeforeAll into static temp folders, while each test gets its own home.
 */
package com.belraro.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * .belraro exclusions read and uploaded, --ignore-exclusions and --external-exclusions,
 * against the stand-in service (self-contained analysis does not apply exclusions).
 */
class ExclusionsTest {

  /** Two npm projects with lodash 4.17.15 (CVE-2021-23337 in the stand-in data); only the first has a .belraro excluding it. */
  @TempDir
  static File excluded;
  /**
   * Static like excluded, so makeProjects can write it before any test runs; home below is fresh
   * for each test.
   */
  @TempDir
  static File plain;
  @TempDir
  File home;

  @BeforeAll
  static void makeProjects() throws Exception {
    for (File p : new File[] { excluded, plain }) {
      Files.writeString(new File(p, "package.json").toPath(),
          "{\"name\":\"demo\",\"version\":\"1.0.0\",\"dependencies\":{\"lodash\":\"4.17.15\"}}");
      Files.writeString(new File(p, "package-lock.json").toPath(),
          "{\"name\":\"demo\",\"version\":\"1.0.0\",\"lockfileVersion\":2,\"requires\":true,\"packages\":{"
              + "\"\":{\"name\":\"demo\",\"version\":\"1.0.0\",\"dependencies\":{\"lodash\":\"4.17.15\"}},"
              + "\"node_modules/lodash\":{\"version\":\"4.17.15\"}},\"dependencies\":{\"lodash\":{\"version\":\"4.17.15\"}}}");
    }
    Files.writeString(new File(excluded, ".belraro").toPath(), "{\"exclusions\":{\"security\":{\"cves\":[{\"cve\":"
        + "\"CVE-2021-23337\",\"reason\":\"mitigated\",\"description\":\"templates never come from user input\"}]}}}");
  }

  private CliProcess run(StandIn s, File folder, String... extra) throws Exception {
    CliProcess p = new CliProcess(home);
    p.env.put("BELRARO_API_TOKEN", "standin-test-token-1");
    // The three fixed arguments come first and the extras follow from index 3, so one extra gives
    // an array of length 4.
    String[] args = new String[extra.length + 3];
    args[0] = s.flags();
    args[1] = "--report-console=nocolor,security";
    // With this threshold the excluded run, which scores 100, passes with exit 0, while the
    // unexcluded run at 80 fails.
    args[2] = "--min-security=90";
    System.arraycopy(extra, 0, args, 3, extra.length);
    return p.run(folder, args);
  }

  @Test
  void exclusionsFromTheFolderOrElsewhereOrIgnored() throws Exception {
    try (StandIn s = new StandIn(new File("stubs/server/data"))) {
      CliProcess p = run(s, excluded);
      assertEquals(0, p.exitCode, p.output);
      assertTrue(p.output.contains("- security:\t100\t") && !p.output.contains("CVE-2021-23337"), p.output);
      assertTrue(s.get("/_test/builds").contains("\"/metadata\""));

      p = run(s, excluded, "--ignore-exclusions");
      // Only the low bit is checked, so any odd exit code passes, for example 1 or 3.
      assertEquals(1, p.exitCode & 1, p.output);
      assertTrue(p.output.contains("- security:\t80\t") && p.output.contains(">>> lodash 4.17.15 <<<"), p.output);

      p = run(s, plain, "--external-exclusions=" + excluded.getAbsolutePath());
      assertEquals(0, p.exitCode, p.output);
      assertFalse(p.output.contains("CVE-2021-23337"), p.output);
    }
  }
}
