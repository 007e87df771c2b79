/*
 * Runs the CocoaPods, SwiftPM and Dart scans on small projects written into a fresh folder for
 * each test, and checks the dependency tree or message they print. project() writes the files,
 * given as alternating name and content, into a named subfolder. tree() runs a CliProcess with a
 * fresh home on that folder, and assertTree checks the output against the expected lines.
 */
package com.belraro.cli;

import static com.belraro.cli.CliProcess.assertTree;
import static com.belraro.cli.CliProcess.write;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CocoaPods, SwiftPM and Dart/Flutter scans run as a user runs them
 * (--no-analysis --report-tree) on small projects; neither pod, swift nor dart is installed here.
 */
class SwiftDartScanTest {

  @TempDir
  File dir;
  @TempDir
  File home;

  /**
   * The root name in both Package.resolved tests comes from name: "Weather" here, not from the
   * resolved file.
   */
  static final String PACKAGE_SWIFT = "// swift-tools-version:5.5\nimport PackageDescription\n\nlet package = Package(\n"
      + "    name: \"Weather\",\n    dependencies: [\n"
      + "        .package(url: \"https://github.com/Alamofire/Alamofire.git\", from: \"5.6.0\")\n    ]\n)\n";

  /**
   * http is a main dependency and lints a dev one; the lock tests expect these as compile and
   * test.
   */
  static final String PUBSPEC = "name: weather_app\nversion: 1.2.0\ndependencies:\n  http: ^1.1.0\ndev_dependencies:\n  lints: ^2.1.1\n";

  private File project(String name, String... filesAndContents) throws IOException {
    return write(new File(dir, name), filesAndContents);
  }

  private CliProcess tree(File folder) throws Exception {
    return new CliProcess(home).tree(folder);
  }

  /** Podfile with Podfile.lock: DEPENDENCIES under the root, each pod's own dependencies below it. */
  @Test
  void cocoapods() throws Exception {
    // No name or version is given anywhere, so the root line is "Project" followed by two spaces;
    // SDWebImage/Core is both its own pod and a child of SDWebImage, and is expected nested under
    // SDWebImage.
    File p = project("pods", "Podfile", "target 'Shop' do\n  pod 'Alamofire', '~> 5.6'\n  pod 'SDWebImage', '~> 5.15'\nend\n",
        "Podfile.lock", "PODS:\n  - Alamofire (5.6.4)\n  - SDWebImage (5.15.5):\n    - SDWebImage/Core (= 5.15.5)\n"
            + "  - SDWebImage/Core (5.15.5)\n\nDEPENDENCIES:\n  - Alamofire (~> 5.6)\n  - SDWebImage (~> 5.15)\n\nCOCOAPODS: 1.12.1\n");
    assertTree(tree(p), "Swift scan - running Belraro Podfile.lock Resolver 1.0.0 locally...", "Project  (root)",
        "\n+-- Alamofire 5.6.4 (compile)", "\n+-- SDWebImage 5.15.5 (compile)", "    +-- SDWebImage/Core 5.15.5 (compile)");
  }

  /** Package.resolved version 1 (pins under "object"), the root named in Package.swift. */
  @Test
  void swiftPmResolvedV1() throws Exception {
    // Version 1 names each pin by its "package" field, so the tree keeps the spelling "Alamofire".
    File p = project("spm1", "Package.swift", PACKAGE_SWIFT, "Package.resolved", "{\"object\":{\"pins\":["
        + "{\"package\":\"Alamofire\",\"repositoryURL\":\"https://github.com/Alamofire/Alamofire.git\","
        + "\"state\":{\"branch\":null,\"revision\":\"78424be3\",\"version\":\"5.6.4\"}}]},\"version\":1}");
    assertTree(tree(p), "Swift scan - running Belraro Swift Resolver 1.0.1 locally...", "Weather  (root)", "+-- Alamofire 5.6.4 (compile)");
  }

  /** Package.resolved version 2 (top-level pins by identity). */
  @Test
  void swiftPmResolvedV2() throws Exception {
    // Version 2 has no "package" field; the pin is named by its identity, so the tree shows
    // "alamofire" in lower case.
    File p = project("spm2", "Package.swift", PACKAGE_SWIFT, "Package.resolved", "{\"pins\":["
        + "{\"identity\":\"alamofire\",\"kind\":\"remoteSourceControl\",\"location\":\"https://github.com/Alamofire/Alamofire.git\","
        + "\"state\":{\"revision\":\"78424be3\",\"version\":\"5.6.4\"}}],\"version\":2}");
    assertTree(tree(p), "Weather  (root)", "+-- alamofire 5.6.4 (compile)");
  }

  /** Package.swift alone needs swift, which is missing: the program says so instead of failing. */
  @Test
  void packageSwiftWithoutSwift() throws Exception {
    // With no Package.resolved, resolving needs the swift tool, which is missing here, so the
    // program must print its own message.
    CliProcess cli = tree(project("spm0", "Package.swift", PACKAGE_SWIFT));
    assertTrue(cli.output.contains("Sorry, we are not able to detect 'Apple Swift Package Manager' in this environment."), cli.output);
    assertTrue(!cli.output.contains("NullPointerException"), cli.output);
  }

  /** pubspec.yaml with pubspec.lock (no dart): main and transitive as compile, dev as test. */
  @Test
  void flutter() throws Exception {
    // Both "direct main" and "transitive" map to compile, and "direct dev" maps to test.
    File p = project("flutter", "pubspec.yaml", PUBSPEC, "pubspec.lock", "packages:\n"
        + "  http:\n    dependency: \"direct main\"\n    source: hosted\n    version: \"1.1.0\"\n"
        + "  http_parser:\n    dependency: transitive\n    source: hosted\n    version: \"4.0.2\"\n"
        + "  lints:\n    dependency: \"direct dev\"\n    source: hosted\n    version: \"2.1.1\"\n");
    assertTree(tree(p), "Dart scan - running Belraro Pub Resolver 1.0.0 locally...", "weather_app 1.2.0 (root)",
        "+-- http 1.1.0 (compile)", "+-- http_parser 4.0.2 (compile)", "+-- lints 2.1.1 (test)");
  }

  /** A malformed Podfile.lock or pubspec.lock ends in the program's own message. */
  @Test
  void malformedLocks() throws Exception {
    // The parenthesis after the version is never closed and the next line is not valid YAML, so
    // reading must fail with the program's message.
    CliProcess pods = tree(project("badpods", "Podfile.lock", "PODS:\n  - Alamofire (5.6.4\n  : : [oops\n"));
    assertTrue(pods.output.contains("Overall execution was unsuccessful: \nUnable to read Podfile.lock: "), pods.output);
    // The version's quote is never closed, so pubspec.lock cannot be parsed.
    CliProcess pub = tree(project("badpub", "pubspec.yaml", PUBSPEC, "pubspec.lock", "packages:\n  http:\n    version: \"1.1.0\n"));
    assertTrue(pub.output.contains("Overall execution was unsuccessful: \nUnable to read pubspec.lock: "), pub.output);
  }
}
