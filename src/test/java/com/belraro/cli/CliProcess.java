/*
 * Starts the program's Main in a child JVM with a chosen working folder, user home and extra
 * environment. It waits up to five minutes and keeps the exit code and the merged stdout and
 * stderr in public fields. Static helpers write and read project files and check printed lines.
 * Each call to run overwrites exitCode and output.
 */
package com.belraro.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs the program as a user does, Main in a child JVM on the test classpath, with
 * its own user.home, in a given folder. The exit code is the process's (so -1 reads 255).
 */
public class CliProcess {

  /**
   * Passed to the child both as user.home and as HOME.
   */
  public final File home;
  /**
   * Added to the child's environment last, so entries here win over inherited ones.
   */
  public final Map<String, String> env = new java.util.HashMap<>();
  public int exitCode;
  public String output;

  public CliProcess(File home) {
    this.home = home;
  }

  public CliProcess run(File workdir, String... args) throws IOException, InterruptedException {
    // The child uses this JVM's own java binary and the test classpath, so it runs the same
    // classes the tests see.
    List<String> cmd = new ArrayList<>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "--add-opens", "java.base/java.time=ALL-UNNAMED", "--add-opens", "java.base/java.io=ALL-UNNAMED",
        "-Duser.home=" + home.getAbsolutePath(), "-Djava.awt.headless=true",
        "-cp", System.getProperty("java.class.path"), Main.class.getName()));
    cmd.addAll(Arrays.asList(args));
    File settings = new File(home, ".m2/settings.xml");
    // mkdirs returns true only when it created the folder, so settings.xml is written once per
    // home and points at the machine's own local repository.
    if (settings.getParentFile().mkdirs()) // Maven runs share the machine's local repository
      Files.writeString(settings.toPath(), "<settings><localRepository>" + System.getProperty("user.home")
          + "/.m2/repository</localRepository></settings>");
    // Output goes to a temporary file rather than a pipe, so the child cannot block on a full
    // buffer while this thread waits.
    File log = File.createTempFile("cli-", ".out");
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(workdir).redirectErrorStream(true)
        .redirectOutput(log).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
    // Drops any inherited token, so only a token set in env reaches the child.
    pb.environment().remove("BELRARO_API_TOKEN");
    pb.environment().put("HOME", home.getAbsolutePath());
    pb.environment().putAll(env);
    Process p = pb.start();
    // On timeout the child is killed and its arguments go into the exception message.
    if (!p.waitFor(5, TimeUnit.MINUTES)) {
      p.destroyForcibly();
      throw new IllegalStateException("the program did not end: " + String.join(" ", args));
    }
    exitCode = p.exitValue();
    output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    log.delete();
    return this;
  }

  /** Runs the program with --no-analysis --report-tree, then the given arguments. */
  public CliProcess tree(File workdir, String... args) throws IOException, InterruptedException {
    // For example, args {--scan-unity} become {--no-analysis, --report-tree, --scan-unity}.
    String[] all = new String[args.length + 2];
    all[0] = "--no-analysis";
    all[1] = "--report-tree";
    System.arraycopy(args, 0, all, 2, args.length);
    return run(workdir, all);
  }

  /** Writes files given as path, content, path, content... under the folder, made even when empty; returns it. */
  static File write(File folder, String... filesAndContents) throws IOException {
    // Strings are read as path/content pairs, so an even count is expected; each file's parent
    // folders are made before it is written.
    folder.mkdirs();
    for (int i = 0; i < filesAndContents.length; i += 2) {
      File f = new File(folder, filesAndContents[i]);
      f.getParentFile().mkdirs();
      Files.writeString(f.toPath(), filesAndContents[i + 1]);
    }
    return folder;
  }

  /**
   * Files.readString decodes the file as UTF-8.
   */
  static String read(File folder, String path) throws IOException {
    return Files.readString(new File(folder, path).toPath());
  }

  /** Asserts that each line, with its line end, is in the output. */
  static void assertLines(String output, String... lines) {
    for (String line : lines)
      assertTrue(output.contains(line + "\n"), line + " missing in\n" + output);
  }

  /** Asserts that the run ended with 0 and printed each line. */
  static void assertTree(CliProcess p, String... lines) {
    assertEquals(0, p.exitCode, p.output);
    assertLines(p.output, lines);
  }
}
