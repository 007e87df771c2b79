/*
 * Runs the --interactive browser sign-in end to end by acting as the browser against a local
 * server started through StandIn. It reserves a free port, configures the flow to listen there,
 * and reads the sign-in page to get the form's target and token. The test posts to that target
 * three times: a foreign Origin, a missing token, then the correct form, and expects a stored
 * authorization only after the last. The program then runs with that file through --auth-file and
 * must report it is authorized.
 */
package com.belraro.cli.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belraro.cli.CliProcess;
import com.belraro.cli.StandIn;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aeonbits.owner.ConfigFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The browser flow of --interactive. No browser can be opened here (headless), so the
 * test plays the browser: the flow's callback server (as BrowserAuthorizationFlow starts it on
 * webserver.port) gets the form the stand-in's sign-in page posts; the stored authorization is
 * then used by the program through --auth-file.
 */
class AuthorizationTest {

  @TempDir
  File home;
  @TempDir
  File project;

  @Test
  void browserCallbackStoresABearerTheProgramUses() throws Exception {
    Files.writeString(new File(project, "package.json").toPath(), "{\"name\":\"demo\",\"version\":\"1.0.0\"}");
    File authFile = new File(home, "auth.json");
    int port;
    // Binds port 0 to learn a free port and closes the socket at once, so the flow can bind the
    // same port.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    try (StandIn s = new StandIn(new File("stubs/server/data"))) {
      // Overrides only the port, the sign-in page address and the authorization file, so the flow
      // listens and writes where the test can check.
      AuthConfig config = ConfigFactory.create(AuthConfig.class, Map.of("webserver.port", String.valueOf(port),
          "website.uri", s.url("/auth_cli.html"), "cli.param.authorization.file", authFile.getPath()));
      String page = s.get("/auth_cli.html?port=" + port);
      // No (?s) flag, so the form's action and the access_token field must be on the same line of
      // the page.
      Matcher m = Pattern.compile("action=\"([^\"]+)\".*name=\"access_token\" value=\"([^\"]+)\"").matcher(page);
      assertTrue(m.find(), page);
      // An empty path gives the server's own base address, which is the Origin the flow accepts.
      String origin = s.url("");

      // Once constructed, the flow listens on the chosen port; the posts below reach it there, and
      // stop() in finally frees the port even when an assertion fails.
      BrowserAuthorizationFlow flow = new BrowserAuthorizationFlow(config);
      String userHome = System.getProperty("user.home");
      // Restored in finally, so later tests see the real home again.
      System.setProperty("user.home", home.getPath()); // where Authorization keeps its default file
      try {
        // A foreign Origin gets 403 and a form without access_token gets 400; these run before the
        // good post, so the missing file proves neither wrote anything.
        assertEquals(403, post(m.group(1), "http://evil.example", "access_token=" + m.group(2)));
        assertEquals(400, post(m.group(1), origin, "other=1"));
        assertTrue(!authFile.exists());
        // HttpClient does not follow redirects by default, so the 302 the flow answers with after
        // storing the token is seen directly.
        assertEquals(302, post(m.group(1), origin, "access_token=" + m.group(2)));
      } finally {
        flow.stop();
        System.setProperty("user.home", userHome);
      }
      assertEquals(m.group(2), Authorization.loadFromAuthFile(authFile).getBearer());

      // The StandIn flags point every service at the local server, and --interactive=false makes
      // the program use the stored file instead of starting a new browser flow.
      CliProcess p = new CliProcess(home).run(project, s.flags(), "--auth-file=" + authFile, "--interactive=false",
          "--project-url=https://example.org/demo", "--local=false", "--report-console=none");
      assertEquals(0, p.exitCode, p.output);
      assertTrue(p.output.contains("Client successfully authorized"), p.output);
    }
  }

  /**
   * Sends a form body with the given Origin header and returns only the status code; the body is
   * discarded.
   */
  private static int post(String url, String origin, String form) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header("Origin", origin)
        .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form))
        .build(), HttpResponse.BodyHandlers.discarding()).statusCode();
  }
}
