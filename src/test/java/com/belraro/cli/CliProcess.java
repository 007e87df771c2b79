package com.belraro.cli;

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

  public final File home;
  public final Map<String, String> env = new java.util.HashMap<>();
  public int exitCode;
  public String output;

  public CliProcess(File home) {
    this.home = home;
  }

  public CliProcess run(File workdir, String... args) throws IOException, InterruptedException {
    List<String> cmd = new ArrayList<>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "--add-opens", "java.base/java.time=ALL-UNNAMED", "--add-opens", "java.base/java.io=ALL-UNNAMED",
        "-Duser.home=" + home.getAbsolutePath(), "-Djava.awt.headless=true",
        "-cp", System.getProperty("java.class.path"), Main.class.getName()));
    cmd.addAll(Arrays.asList(args));
    File settings = new File(home, ".m2/settings.xml");
    if (settings.getParentFile().mkdirs()) // Maven runs share the machine's local repository
      Files.writeString(settings.toPath(), "<settings><localRepository>" + System.getProperty("user.home")
          + "/.m2/repository</localRepository></settings>");
    File log = File.createTempFile("cli-", ".out");
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(workdir).redirectErrorStream(true)
        .redirectOutput(log).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
    pb.environment().remove("BELRARO_API_TOKEN");
    pb.environment().put("HOME", home.getAbsolutePath());
    pb.environment().putAll(env);
    Process p = pb.start();
    if (!p.waitFor(5, TimeUnit.MINUTES)) {
      p.destroyForcibly();
      throw new IllegalStateException("the program did not end: " + String.join(" ", args));
    }
    exitCode = p.exitValue();
    output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    log.delete();
    return this;
  }
}
