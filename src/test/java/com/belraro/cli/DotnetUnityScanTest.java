package com.belraro.cli;

import static com.belraro.cli.CliProcess.assertLines;
import static com.belraro.cli.CliProcess.assertTree;
import static com.belraro.cli.CliProcess.write;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * .NET and Unity scans run as a user runs them (--no-analysis --report-tree) on
 * small projects, and their harmless mistakes. There is no dotnet SDK here: runs without the
 * stand-in (stubs/bin/dotnet) turn restore off; the .sln runs need it for `dotnet sln list`.
 * DLLs and plugins are read with exiftool (Debian's libimage-exiftool-perl).
 */
class DotnetUnityScanTest {

  @TempDir
  File dir;
  @TempDir
  File home;

  static final String NO_RESTORE = "--flags=dotnet.restore=false";

  static final String CSPROJ = "<Project Sdk=\"Microsoft.NET.Sdk\"><PropertyGroup><TargetFramework>net6.0</TargetFramework>"
      + "</PropertyGroup></Project>\n";

  /** A project.assets.json: targets keyed "name/version" per framework, direct ones under project.frameworks. */
  static String assets(String project, String targetsKey, String targets, String alias, String directs) {
    return "{\"version\":3,\"targets\":{\"" + targetsKey + "\":{" + targets + "}},\"project\":{\"version\":\"1.0.0\","
        + "\"restore\":{\"projectName\":\"" + project + "\"},\"frameworks\":{\"" + alias + "\":{\"dependencies\":{" + directs + "}}}}}";
  }

  static final String APP_ASSETS = assets("App", "net6.0", "\"Newtonsoft.Json/12.0.3\":{\"type\":\"package\"},"
      + "\"Serilog/2.10.0\":{\"type\":\"package\"},"
      + "\"Serilog.Sinks.Console/4.0.1\":{\"type\":\"package\",\"dependencies\":{\"Serilog\":\"2.10.0\"}}",
      "net6.0", "\"Newtonsoft.Json\":{\"version\":\"[12.0.3, )\"},\"Serilog.Sinks.Console\":{\"version\":\"[4.0.1, )\"}");

  static final String TESTS_ASSETS = assets("App.Tests", ".NETCoreApp,Version=v6.0",
      "\"xunit/2.4.1\":{\"type\":\"package\",\"dependencies\":{\"xunit.core\":\"2.4.1\"}},\"xunit.core/2.4.1\":{\"type\":\"package\"}",
      "net6.0", "\"xunit\":{\"version\":\"[2.4.1, )\"}");

  static final String SLN = "Microsoft Visual Studio Solution File, Format Version 12.00\n"
      + "Project(\"{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}\") = \"App\", \"src\\App\\App.csproj\", \"{11111111-1111-1111-1111-111111111111}\"\nEndProject\n"
      + "Project(\"{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}\") = \"App.Tests\", \"test\\App.Tests\\App.Tests.csproj\", \"{22222222-2222-2222-2222-222222222222}\"\nEndProject\n";

  static final String UNITY_MANIFEST = "{\"dependencies\":{\"com.unity.textmeshpro\":\"3.0.6\",\"com.unity.test-framework\":\"1.1.33\"}}";

  private File project(String name, String... filesAndContents) throws IOException {
    return write(new File(dir, name), filesAndContents);
  }

  /** Copies the small PE file (version info only) from the test resources. */
  private static void dll(File folder, String path) throws IOException {
    File f = new File(folder, path);
    f.getParentFile().mkdirs();
    try (InputStream in = DotnetUnityScanTest.class.getResourceAsStream("/dotnet/Acme.Widgets.dll")) {
      Files.copy(in, f.toPath());
    }
  }

  private CliProcess tree(File folder, String... args) throws Exception {
    return new CliProcess(home).tree(folder, args);
  }

  private CliProcess treeWithDotnetStandIn(File folder) throws Exception {
    CliProcess cli = new CliProcess(home);
    cli.env.put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
    return cli.tree(folder);
  }

  /** A .csproj with obj/project.assets.json, analysed self-contained: the tree and the bundled advisory. */
  @Test
  void assetsJsonSelfContained() throws Exception {
    File p = project("app", "App.csproj", CSPROJ, "obj/project.assets.json", APP_ASSETS);
    CliProcess cli = new CliProcess(home).run(p, "--flags=cli.self-contained=true,dotnet.restore=false", "--report-tree");
    assertTrue(cli.output.contains("- security:\t80\t"), cli.output);
    assertLines(cli.output, "App 1.0.0 (root)", "+-- Newtonsoft.Json 12.0.3 (compile)",
        "+-- Serilog.Sinks.Console 4.0.1 (compile)", "    +-- Serilog 2.10.0 (compile)");
  }

  /** packages.config under the root named in the project file. */
  @Test
  void packagesConfig() throws Exception {
    File p = project("legacy", "Legacy.csproj", "<Project><PropertyGroup><AssemblyName>Legacy</AssemblyName></PropertyGroup></Project>",
        "packages.config", "<packages><package id=\"Newtonsoft.Json\" version=\"12.0.3\" /><package id=\"log4net\" version=\"2.0.8\" /></packages>");
    assertTree(tree(p, NO_RESTORE), "Legacy  (root)", "+-- log4net 2.0.8 (compile)", "+-- Newtonsoft.Json 12.0.3 (compile)");
  }

  /** A packages folder, name and version read from each entry's name. */
  @Test
  void packagesFolder() throws Exception {
    File p = project("pkgs", "packages/Newtonsoft.Json.12.0.3/Newtonsoft.Json.nuspec", "<package/>",
        "packages/log4net.2.0.8/log4net.nuspec", "<package/>");
    assertTree(tree(p, NO_RESTORE), "Project  (root)", "+-- log4net 2.0.8 (compile)", "+-- Newtonsoft.Json 12.0.3 (compile)");
  }

  /** paket.dependencies with paket.lock, children by indentation; a restriction and a GITHUB section left out. */
  @Test
  void paket() throws Exception {
    File p = project("paket", "paket.dependencies", "source https://api.nuget.org/v3/index.json\nnuget Serilog.Sinks.Console\n",
        "paket.lock", "NUGET\n  remote: https://api.nuget.org/v3/index.json\n    Serilog (2.10) - restriction: || (>= net45) (>= netstandard2.0)\n"
            + "    Serilog.Sinks.Console (4.0.1)\n      Serilog (>= 2.10)\nGITHUB\n  remote: fsharp/FAKE\n"
            + "    src/app/FakeLib/Globbing/Globbing.fs (0341a2e614eb2a7f34607cec914eb0ed83ce9add)\n");
    CliProcess cli = tree(p, NO_RESTORE);
    assertTree(cli, "Generating .NET dependencies using Paket files...", "\n+-- Serilog 2.10 (compile)",
        "+-- Serilog.Sinks.Console 4.0.1 (compile)", "    +-- Serilog 2.10 (compile)");
    assertTrue(!cli.output.contains("Globbing"), cli.output);
  }

  /** A .sln with a source and a test project, listed and restored by dotnet (the stand-in). */
  @Test
  void solution() throws Exception {
    File p = project("sln", "Shop.sln", SLN, "src/App/App.csproj", CSPROJ, "src/App/obj/project.assets.json", APP_ASSETS,
        "test/App.Tests/App.Tests.csproj", CSPROJ, "test/App.Tests/obj/project.assets.json", TESTS_ASSETS);
    assertTree(treeWithDotnetStandIn(p), ".NET scan - running dotnet 0.0.0-standin locally...", "App 1.0.0 (root)",
        "+-- Newtonsoft.Json 12.0.3 (compile)", "    +-- Serilog 2.10.0 (compile)", "App.Tests 1.0.0 (root)",
        "+-- xunit 2.4.1 (test)", "    +-- xunit.core 2.4.1 (test)");
  }

  /** A solution whose restore fails is reported as failed, not scanned with what is left. */
  @Test
  void solutionWhoseRestoreFails() throws Exception {
    File p = project("slnfail", "Shop.sln", SLN, "src/App/App.csproj", CSPROJ, "src/App/obj/project.assets.json", APP_ASSETS,
        "test/App.Tests/App.Tests.csproj", CSPROJ);
    CliProcess cli = treeWithDotnetStandIn(p);
    assertTrue(cli.output.contains("Overall execution was unsuccessful: \nNo valid manifest file found"), cli.output);
    assertTrue(cli.output.contains("Uploading dependencies information - 0 found..."), cli.output);
    assertTrue(!cli.output.contains("=== Dependencies for language dotnet ==="), cli.output);
  }

  /** --process-dlls, a DLL named and versioned from its version info (exiftool). */
  @Test
  void dlls() throws Exception {
    File p = project("dlls");
    dll(p, "bin/Acme.Widgets.dll");
    assertTree(tree(p, "--process-dlls"), "Project  (root)", "+-- dll:Acme.Widgets 2.1.0.0 (compile)");
  }

  /** Packages/manifest.json with packages-lock.json, children from the lock. */
  @Test
  void unityLock() throws Exception {
    File p = project("game", "Packages/manifest.json", UNITY_MANIFEST, "Packages/packages-lock.json", "{\"dependencies\":{"
        + "\"com.unity.ext.nunit\":{\"version\":\"1.0.6\",\"depth\":1,\"source\":\"registry\",\"dependencies\":{}},"
        + "\"com.unity.test-framework\":{\"version\":\"1.1.33\",\"depth\":0,\"source\":\"registry\",\"dependencies\":{\"com.unity.ext.nunit\":\"1.0.6\"}},"
        + "\"com.unity.textmeshpro\":{\"version\":\"3.0.6\",\"depth\":0,\"source\":\"registry\",\"dependencies\":{}}}}");
    assertTree(tree(p, "--scan-unity"), "Unity scan - running BelraroUnityParser 1.0 locally...", "game  (root)",
        "+-- com.unity.test-framework 1.1.33 (compile)", "    +-- com.unity.ext.nunit 1.0.6 (compile)",
        "+-- com.unity.textmeshpro 3.0.6 (compile)");
  }

  /** manifest.json without its lock: the direct packages, as a partial result, of the unity ecosystem as from a lock. */
  @Test
  void unityManifestWithoutLock() throws Exception {
    File p = project("nolock", "Packages/manifest.json", UNITY_MANIFEST);
    assertTree(tree(p, "--scan-unity"), "Execution only partially successful: ", "Lockfile not found", "nolock  (root)",
        "+-- com.unity.textmeshpro 3.0.6 (compile)");
    File json = new File(home, "report.json");
    new CliProcess(home).run(p, "--scan-unity", "--flags=cli.self-contained=true,cli.param.report.tree.included=true", "--report-json=" + json);
    String report = Files.readString(json.toPath());
    assertTrue(report.split("\"ecosystem\": \"unity\"", -1).length == 3, report);
  }

  /** --process-unity-plugins on Assets/Plugins: a package.json and a native library. */
  @Test
  void unityPlugins() throws Exception {
    File p = project("plugins", "Assets/Plugins/Analytics/package.json", "{\"name\":\"com.acme.analytics\",\"version\":\"1.4.2\",\"license\":\"MIT\"}");
    dll(p, "Assets/Plugins/x86/Acme.Widgets.dll");
    assertTree(tree(p, "--scan-unity", "--process-unity-plugins"), "Unity-Plugins  (placeholder)",
        "+-- unity-plugin:Acme.Widgets 2.1.0.0 (compile)", "+-- unity-plugin:com.acme.analytics 1.4.2 (compile)");
  }
}
