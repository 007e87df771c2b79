/*
 * Starts the Python server script as a child process on a port it picks itself, so tests can point
 * the program's remote settings at a local service. The constructor blocks until the script prints
 * its "listening on" line and takes the port from it. url() and flags() build addresses and the
 * --flags value from that port, post() and get() let a test call the server directly, and close()
 * ends the process, so the class is meant for try-with-resources.
 */
package com.belraro.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: starts the stand-in analysis service (stubs/server/standin.py) on a free localhost
 * port with a data folder, and gives the --flags that point the program at it.
 */
public class StandIn implements AutoCloseable {

  /**
   * The python3 child; it lives until close() is called.
   */
  private final Process process;
  /**
   * Known once the constructor returns, and fixed from then on.
   */
  public final int port;

  /**
   * Port 0 makes the script pick a free port and report it; the script path is relative, so the
   * tests must run from the folder that holds stubs/. Any extra arguments go to the script after
   * the data folder.
   */
  public StandIn(File data, String... extra) throws IOException {
    java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of("python3",
        new File("stubs/server/standin.py").getAbsolutePath(), "--port", "0", "--data", data.getAbsolutePath()));
    cmd.addAll(java.util.List.of(extra));
    // stderr is thrown away so the child never blocks on a full error pipe that nobody reads.
    process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
    // readLine returns null if the script exits before printing, e.g. when python3 fails at start;
    // both that and any other first line end in an IOException.
    if (line == null || !line.startsWith("listening on "))
      throw new IOException("the stand-in did not start: " + line);
    // For "listening on 40123" this gives port 40123.
    port = Integer.parseInt(line.substring("listening on ".length()).trim());
  }

  public String url(String path) {
    return "http://127.0.0.1:" + port + path;
  }

  /** The --flags value that points every service setting at the stand-in, plus extra k=v pairs. */
  public String flags(String... extra) {
    // Each service setting is a key=url pair joined by commas; extra pairs are appended with the
    // same separator, so flags("x=1") ends in ",x=1".
    String f = "api.accounts.uri=" + url("/api/accounts") + ",api.builds.uri=" + url("/api/builds")
        + ",api.reports.uri=" + url("/api/reports") + ",api.artifacts.uri=" + url("/api/artifacts")
        + ",api.projects.uri=" + url("/api/projects") + ",api.licenses.uri=" + url("/api/licenses")
        + ",api.tokens.uri=" + url("/api/tokens") + ",api.dependencies.uri=" + url("/api/dependency")
        + ",server.proxy.uri=" + url("/api/proxy") + ",server.proxy.legacy.uri=" + url("/proxy")
        + ",web.report.urlstring=" + url("/projects/?pid=") + ",website.uri=" + url("/auth_cli.html");
    for (String e : extra)
      f += "," + e;
    return "--flags=" + f;
  }

  /** A test's own call, e.g. post("/_test/features", "[\"threadfix\"]"). */
  public int post(String path, String json) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream()) {
      out.write(json.getBytes(StandardCharsets.UTF_8));
    }
    // Only the status is returned; the response body is never read.
    return c.getResponseCode();
  }

  /** A test's own GET, e.g. get("/_test/builds"): the body. */
  public String get(String path) throws IOException {
    // Reads the whole body as UTF-8; an error status makes openStream throw an IOException instead
    // of returning a body.
    try (java.io.InputStream in = new URL(url(path)).openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Override
  public void close() {
    // Asks the process to end and does not wait for it to exit.
    process.destroy();
  }
}
