package com.belraro.cli;

import static com.belraro.cli.CliProcess.assertLines;
import static com.belraro.cli.CliProcess.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plain JavaScript scan (--scan-javascript=true) on .js and .html files, with the
 * retire.js repository from the stand-in's proxy and cdnjs unreachable (a closed local port).
 */
class JavascriptScanTest {

  /**
   * Header and body both carry version 1.8.1 and the header names the MIT licence; remoteScan
   * expects jquery 1.8.1 with licence id MIT from this text.
   */
  static final String JQUERY = "/*!\n * jQuery JavaScript Library v1.8.1\n * http://jquery.com/\n *\n"
      + " * Copyright 2012 jQuery Foundation and other contributors\n * Released under the MIT license\n"
      + " * http://jquery.org/license\n */\n(function(window, undefined) {\n"
      + "  var jQuery = function(s) { return new jQuery.fn.init(s); };\n"
      + "  jQuery.fn = jQuery.prototype = { jquery: \"1.8.1\", init: function(s) { this.selector = s; return this; } };\n"
      + "  window.jQuery = window.$ = jQuery;\n})(window);\n";
  /**
   * A flag value, not a whole argument: it is passed through standIn.flags or appended after
   * cli.self-contained=true inside one --flags argument.
   */
  static final String NO_CDNJS = "cdnjs.api.url=http://127.0.0.1:1/";

  /**
   * Static, so it is created once for the class and shared by every test; it holds the site and
   * the empty and loop folders written later.
   */
  @TempDir
  static File dir;
  static File project;
  static StandIn standIn;

  @BeforeAll
  static void setUp() throws IOException {
    project = new File(dir, "site");
    // The same text at a second path, so jquery's locations list both copies plus the page that
    // loads the first one.
    write(project, "js/jquery.js", JQUERY);
    write(project, "vendor/jq/jquery.js", JQUERY);
    write(project, "lib/widget.js", "/*!\n * widget v2.3.0\n * Copyright (c) 2020 Widget Authors\n"
        + " * Licensed under the Apache License, Version 2.0\n */\n(function(){ window.widget = {}; })();\n");
    write(project, "index.html", "<!doctype html>\n<html><head>\n<script src=\"js/jquery.js\"></script>\n"
        + "<script type=\"text/javascript\" src=\"lib/widget.js\"></script>\n</head><body></body></html>\n");
    // YUI by the repository's file name, and by the offline parser only (other case): one advice
    write(project, "js/yui-3.5.0.js", "var a = 1;\n");
    write(project, "vendor/YUI-3.5.0.js", "var b = 2;\n");
    // Serves stubs/server/data unchanged, unlike the autofix tests, which add their own advisories
    // and versions.
    standIn = new StandIn(new File("stubs/server/data"));
  }

  @AfterAll
  static void tearDown() {
    standIn.close();
  }

  /**
   * Walks security.reports, then each language's reports, and returns the first entry whose
   * dependency name equals name exactly, case included; with none it throws AssertionError
   * carrying the whole report, so the failing test shows what was found.
   */
  private static JsonObject securityEntry(JsonObject report, String name) {
    for (JsonElement lang : report.getAsJsonObject("security").getAsJsonArray("reports"))
      for (JsonElement e : lang.getAsJsonObject().getAsJsonArray("reports"))
        if (e.getAsJsonObject().getAsJsonObject("dependency").get("name").getAsString().equals(name))
          return e.getAsJsonObject();
    throw new AssertionError(name + " not in " + report);
  }

  /**
   * Keeps the array's order, so comparing with List.of also checks the order of the locations.
   */
  private static List<String> strings(JsonElement array) {
    List<String> res = new ArrayList<>();
    array.getAsJsonArray().forEach(x -> res.add(x.getAsString()));
    return res;
  }

  /**
   * Remote: jquery 1.8.1 found in both copies and through the HTML page, its advices uploaded with
   * every location; licences read from the headers. On the console, each advice with the CVSS the
   * service gives it.
   */
  @Test
  void remoteScan(@TempDir File home) throws Exception {
    File json = new File(home, "report.json");
    CliProcess cli = new CliProcess(home);
    cli.env.put("BELRARO_API_TOKEN", "standin-test-token-1");
    cli.run(project, "--scan-javascript=true", standIn.flags(NO_CDNJS), "--report-json=" + json, "--report-console=nocolor,security");
    // Ten possible advices over four components: jquery, widget and YUI in the site, counted once
    // each however many files hold them.
    assertTrue(cli.output.contains("Uploading information - 10 possible advices found, 4 components found..."), cli.output);
    assertTrue(cli.output.contains(">>> jquery 1.8.1 <<<") && cli.output.contains("CVSS: ") && !cli.output.contains("NullPointerException"), cli.output);

    JsonObject report = JsonParser.parseString(Files.readString(json.toPath())).getAsJsonObject();
    JsonObject jquery = securityEntry(report, "jquery");
    assertEquals("1.8.1", jquery.getAsJsonObject("dependency").get("version").getAsString());
    // All six advices of jquery 1.8.1 end up in a single entry, although three locations are
    // involved.
    assertEquals(6, jquery.getAsJsonArray("advices").size());
    assertEquals(List.of("/index.html", "/js/jquery.js", "/vendor/jq/jquery.js"), strings(jquery.get("locations")));
    // Both YUI files, the lower-case and the upper-case name, end up in one entry rather than two.
    assertEquals(List.of("/js/yui-3.5.0.js", "/vendor/YUI-3.5.0.js"), strings(securityEntry(report, "YUI").get("locations")));

    String licensing = report.getAsJsonObject("licensing").toString();
    assertTrue(licensing.contains("\"name\":\"jquery\",\"version\":\"1.8.1\",\"warnings\":[],\"violations\":[],"
        + "\"licenses\":[{\"id\":\"MIT\""), licensing);
    assertTrue(licensing.contains("\"name\":\"widget\",\"version\":\"2.3.0\",\"warnings\":[],\"violations\":[],"
        + "\"licenses\":[{\"id\":\"APACHE-2.0\""), licensing);
  }

  /**
   * Self-contained, the service's HTTP client is not allowed: the repository comes from the cache
   * in ~/.belraro, and without one the program stops with its message.
   */
  @Test
  void selfContainedFromCache(@TempDir File home) throws Exception {
    CliProcess cli = new CliProcess(home).run(project, "--scan-javascript=true",
        "--flags=cli.self-contained=true," + NO_CDNJS);
    // With no cached repository and no service client, the run stops on the missing
    // jsrepository.json and exits with a non-zero code.
    assertTrue(cli.output.contains("Unexpected error (FileNotFoundException) - " + home.getAbsolutePath()
        + "/.belraro/jsrepository.json (No such file or directory)"), cli.output);
    assertNotEquals(0, cli.exitCode);

    Files.writeString(new File(home, ".belraro/jsrepository.json").toPath(),
        standIn.get("/api/proxy/retirejs/repository/jsrepository.json"));
    Files.writeString(new File(home, ".belraro/jsrepository.json.etag").toPath(), "cached");
    cli.run(project, "--scan-javascript=true", "--flags=cli.self-contained=true," + NO_CDNJS, "--report-tree");
    assertTrue(cli.output.contains("Uploading information - 10 possible advices found, 4 components found..."), cli.output);
    assertLines(cli.output, "=== Dependencies for language javascript ===", "jquery 1.8.1 (compile)",
        "widget 2.3.0 (compile)", "YUI 3.5.0 (compile)");

    // a page without scripts: nothing found, and the scan still ends
    File empty = new File(dir, "empty");
    empty.mkdirs();
    Files.writeString(new File(empty, "index.html").toPath(), "<html><body>hi</body></html>\n");
    // No self-contained flag here, and --no-analysis, so the run must still end with exit code 0
    // when nothing is found.
    cli.run(empty, "--scan-javascript=true", "--flags=" + NO_CDNJS, "--no-analysis");
    assertTrue(cli.output.contains("Uploading information - 0 possible advices found, 0 components found..."), cli.output);
    assertEquals(0, cli.exitCode, cli.output);
  }

  /** A repository download cut short keeps the cached copy's old ETag, so the next run downloads it again. */
  @Test
  void repositoryDownloadCutShort(@TempDir File home) throws Exception {
    // Port 0 lets the system pick a free port; the URL built below reads it back with getAddress.
    HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    cut.createContext("/", x -> {
      x.getResponseHeaders().add("ETag", "\"new\"");
      // Announces 100000 bytes but writes only a few before closing, so the body ends early; a
      // HEAD request gets -1, meaning no body at all.
      x.sendResponseHeaders(200, "HEAD".equals(x.getRequestMethod()) ? -1 : 100000);
      x.getResponseBody().write("{\"jquery\": ".getBytes());
      x.close();
    });
    cut.start();
    try {
      File etag = new File(write(new File(home, ".belraro"), "jsrepository.json", "{}", "jsrepository.json.etag", "old"),
          "jsrepository.json.etag");
      etag.setLastModified(0);
      CliProcess cli = new CliProcess(home);
      cli.env.put("BELRARO_API_TOKEN", "standin-test-token-1");
      cli.run(project, "--scan-javascript=true",
          standIn.flags(NO_CDNJS, "server.proxy.uri=http://127.0.0.1:" + cut.getAddress().getPort() + "/api/proxy"));
      assertTrue(cli.output.contains("Cannot update file " + new File(home, ".belraro/jsrepository.json")), cli.output);
      // The ETag file still reads old, not the server's new value, so a later run does not treat
      // the broken copy as current.
      assertEquals("old", Files.readString(etag.toPath()));
    } finally {
      cut.stop(0);
    }
  }

  /** Two links back to the parent folder and no script: the check of the folder ends with its message. */
  @Test
  void linksToParentFolder(@TempDir File home) throws Exception {
    File b = write(new File(dir, "loop/a/b"), "readme.md", "hi\n");
    // Both links resolve to loop/a, so walking the tree from loop reaches folders it has already
    // visited.
    Files.createSymbolicLink(new File(b, "up1").toPath(), Path.of(".."));
    Files.createSymbolicLink(new File(b, "up2").toPath(), Path.of(".."));
    CliProcess cli = new CliProcess(home).run(new File(dir, "loop"), "--scan-javascript=true", "--no-analysis");
    assertTrue(cli.output.contains("Sorry, we cannot run on this folder!"), cli.output);
  }
}
