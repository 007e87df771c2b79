package com.belraro.cli;

import static com.belraro.cli.CliProcess.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Python scans run as a user runs them (--scan-python, auto-detection) on small
 * projects: Pipfile.lock, requirements.txt (installed by pip into a virtualenv), poetry and uv
 * locks, and jupyter notebooks. PyPI cannot be reached: pip takes its packages from tiny wheels
 * made here (PIP_NO_INDEX, PIP_FIND_LINKS), and PIP_REQUIRE_VIRTUALENV keeps it out of the
 * machine's own site-packages.
 */
class PythonScanTest {

  @TempDir
  static File dir;
  @TempDir
  static File home;
  static File wheels;

  @BeforeAll
  static void makeWheels() throws IOException {
    wheels = new File(dir, "wheels");
    wheel("alpha", "1.0.0", "beta>=2");
    wheel("beta", "1.0.0");
    wheel("beta", "2.1.0");
  }

  /** A pure-python wheel holding one empty module, with its requirements in METADATA. */
  private static void wheel(String name, String version, String... requires) throws IOException {
    String info = name + "-" + version + ".dist-info/";
    StringBuilder metadata = new StringBuilder("Metadata-Version: 2.1\nName: " + name + "\nVersion: " + version + "\n");
    for (String r : requires)
      metadata.append("Requires-Dist: ").append(r).append('\n');
    String[] files = { name + "/__init__.py", "", info + "METADATA", metadata.toString(),
        info + "WHEEL", "Wheel-Version: 1.0\nRoot-Is-Purelib: true\nTag: py3-none-any\n",
        info + "RECORD", name + "/__init__.py,,\n" + info + "METADATA,,\n" + info + "WHEEL,,\n" + info + "RECORD,,\n" };
    wheels.mkdirs();
    File whl = new File(wheels, name + "-" + version + "-py3-none-any.whl");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(whl))) {
      for (int i = 0; i < files.length; i += 2) {
        zip.putNextEntry(new ZipEntry(files[i]));
        zip.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  private static File project(String name, String... filesAndContents) throws IOException {
    return write(new File(dir, name), filesAndContents);
  }

  private static CliProcess cli() {
    CliProcess cli = new CliProcess(home);
    cli.env.put("PIP_NO_INDEX", "1");
    cli.env.put("PIP_FIND_LINKS", wheels.getAbsolutePath());
    cli.env.put("PIP_REQUIRE_VIRTUALENV", "1");
    return cli;
  }

  private static void assertLines(String output, String... lines) {
    CliProcess.assertLines(output, lines);
    assertTrue(!output.contains("Exception"), output);
  }

  /** The tree report in JSON, one line per dependency: indent, name, version, scope, locations. */
  private static String render(JsonElement dependency, String indent) {
    JsonObject d = dependency.getAsJsonObject();
    TreeSet<String> locations = new TreeSet<>();
    d.getAsJsonArray("locations").forEach(l -> locations.add(l.getAsString()));
    StringBuilder s = new StringBuilder(indent + d.get("name").getAsString() + " " + d.get("version").getAsString()
        + " " + d.get("scope").getAsString() + " " + locations + "\n");
    for (JsonElement child : d.getAsJsonArray("dependencies"))
      s.append(render(child, indent + "  "));
    return s.toString();
  }

  /** Pipfile.lock read in Java: default entries compile (a git one too), develop entries test. */
  @Test
  void pipfileLock() throws Exception {
    File p = project("pipenv-app", "Pipfile", "[packages]\nrequests = \"==2.31.0\"\nmylib = {git = \"https://github.com/acme/mylib.git\", ref = \"abc123\"}\n\n"
        + "[dev-packages]\npytest = \"*\"\n",
        "Pipfile.lock", "{\"_meta\": {\"pipfile-spec\": 6, \"requires\": {}, \"sources\": []},\n"
            + "\"default\": {\"requests\": {\"hashes\": [], \"version\": \"==2.31.0\"}, \"urllib3\": {\"version\": \"==2.0.7\"},\n"
            + "  \"mylib\": {\"git\": \"https://github.com/acme/mylib.git\", \"ref\": \"abc123\"}},\n"
            + "\"develop\": {\"pytest\": {\"version\": \"==7.4.3\"}}}\n");
    CliProcess cli = cli().tree(p, "--scan-python");
    assertEquals(0, cli.exitCode, cli.output);
    assertLines(cli.output, "- python: loading dependencies from pipenv lockfile...", "+-- requests 2.31.0 (compile)",
        "+-- urllib3 2.0.7 (compile)", "+-- mylib git::github.com/acme/mylib::abc123 (compile)", "+-- pytest 7.4.3 (test)");
  }

  /**
   * requirements.txt installed by pip into a fresh virtualenv: what pip freeze lists there, the
   * requirement that pulls in its own (beta, the newest that meets alpha's ">=2") included.
   */
  @Test
  void requirementsTxt() throws Exception {
    File p = project("req-app", "requirements.txt", "# pinned\nalpha==1.0.0\n");
    CliProcess cli = cli().tree(p, "--scan-python");
    assertEquals(0, cli.exitCode, cli.output);
    assertLines(cli.output, "req-app  (root)", "+-- alpha 1.0.0 (compile)", "+-- beta 2.1.0 (compile)");
  }

  /**
   * pyproject.toml and poetry.lock: main and dev group, transitive packages from the lock, a quoted
   * dotted name found under its normalised lock name; declared packages are located in both
   * files, the others in the lock.
   */
  @Test
  void poetry() throws Exception {
    File p = project("poetry-app", "pyproject.toml", "[tool.poetry]\nname = \"demo\"\nversion = \"0.3.0\"\n\n"
        + "[tool.poetry.dependencies]\npython = \"^3.9\"\nrequests = \"^2.31\"\n\"zope.interface\" = {version = \"^6.1\"}\n\n"
        + "[tool.poetry.group.dev.dependencies]\npytest = \"^7.4\"\n",
        "poetry.lock", lockPackage("requests", "2.31.0", "certifi = \">=2017.4.17\"\n")
            + lockPackage("certifi", "2023.11.17", "") + lockPackage("zope-interface", "6.1", "")
            + lockPackage("pytest", "7.4.3", "iniconfig = \"*\"\n") + lockPackage("iniconfig", "2.0.0", "")
            + "[metadata]\nlock-version = \"2.0\"\npython-versions = \"^3.9\"\ncontent-hash = \"x\"\n");
    File json = new File(dir, "poetry-tree.json");
    CliProcess cli = cli().run(p, "--scan-python", "--no-analysis", "--report-tree=" + json.getAbsolutePath());
    assertEquals(0, cli.exitCode, cli.output);
    JsonObject report = JsonParser.parseString(Files.readString(json.toPath())).getAsJsonObject();
    String tree = render(report.getAsJsonObject("dependenciesByLaguage").getAsJsonArray("python").get(0), "");
    String both = "[/poetry.lock, /pyproject.toml]";
    assertEquals("demo 0.3.0 root [/pyproject.toml]\n"
        + "  pytest 7.4.3 test " + both + "\n    iniconfig 2.0.0 test [/poetry.lock]\n"
        + "  requests 2.31.0 compile " + both + "\n    certifi 2023.11.17 compile [/poetry.lock]\n"
        + "  zope-interface 6.1 compile " + both + "\n", tree);
  }

  private static String lockPackage(String name, String version, String dependencies) {
    return "[[package]]\nname = \"" + name + "\"\nversion = \"" + version + "\"\ndescription = \"\"\noptional = false\n"
        + "python-versions = \">=3.7\"\nfiles = []\n\n" + (dependencies.isEmpty() ? "" : "[package.dependencies]\n" + dependencies + "\n");
  }

  /** pyproject.toml and uv.lock: [project] dependencies compile, optional ones test. */
  @Test
  void uv() throws Exception {
    File p = project("uv-app", "pyproject.toml", UV_TOML, "uv.lock", UV_LOCK);
    CliProcess cli = cli().run(p, "--scan-python", "--flags=cli.self-contained=true", "--dump=tree");
    String dump = cli.output.substring(cli.output.indexOf("Dependencies tree by 'uv'"));
    assertTrue(dump.contains("+-- certifi@2023.11.17"), cli.output);
    cli = cli().tree(p, "--scan-python");
    assertEquals(0, cli.exitCode, cli.output);
    assertLines(cli.output, "- python: loading dependencies via UV manifests...", "uv-demo 1.2.0 (root)",
        "+-- click 8.1.7 (compile)", "+-- pytest 7.4.3 (test)", "    +-- iniconfig 2.0.0 (test)",
        "+-- requests 2.31.0 (compile)", "    +-- certifi 2023.11.17 (compile)");
  }

  static final String UV_TOML = "[project]\nname = \"uv-demo\"\nversion = \"1.2.0\"\n"
      + "dependencies = [\"requests>=2.31\", \"Click==8.1.7\"]\n\n[project.optional-dependencies]\ntest = [\"pytest>=7\"]\n";
  static final String UV_LOCK = "version = 1\n\n"
      + "[[package]]\nname = \"certifi\"\nversion = \"2023.11.17\"\n\n"
      + "[[package]]\nname = \"click\"\nversion = \"8.1.7\"\n\n"
      + "[[package]]\nname = \"iniconfig\"\nversion = \"2.0.0\"\n\n"
      + "[[package]]\nname = \"pytest\"\nversion = \"7.4.3\"\ndependencies = [{ name = \"iniconfig\" }]\n\n"
      + "[[package]]\nname = \"requests\"\nversion = \"2.31.0\"\ndependencies = [{ name = \"certifi\" }]\n\n"
      + "[[package]]\nname = \"uv-demo\"\nversion = \"1.2.0\"\nsource = { editable = \".\" }\n"
      + "dependencies = [{ name = \"click\" }, { name = \"requests\" }]\n";

  /**
   * --process-notebooks: jupyter nbconvert turns the notebook into a script, pipreqs (the
   * stand-in in stubs/bin where the real one is missing) lists its imports, pipenv locks them and
   * pip installs them into a virtualenv. A pipreqs that fails counts as missing.
   */
  @Test
  void notebooks() throws Exception {
    File p = project("nb-app", "analysis.ipynb", "{\"cells\": [{\"cell_type\": \"code\", \"execution_count\": null,"
        + " \"metadata\": {}, \"outputs\": [], \"source\": [\"import os\\n\", \"import alpha\\n\"]}],"
        + " \"metadata\": {\"license\": \"MIT\", \"language_info\": {\"name\": \"python\"}}, \"nbformat\": 4, \"nbformat_minor\": 4}\n");
    CliProcess cli = cli();
    cli.env.put("PATH", System.getenv("PATH") + ":" + new File("stubs/bin").getAbsolutePath());
    // pipenv takes its hashes from the files it finds rather than from pypi.org when the index is
    // a mirror; and it looks for interpreters under PYENV_ROOT too, which here holds none
    cli.env.put("PIPENV_PYPI_MIRROR", "http://127.0.0.1:9/simple");
    cli.env.put("PYENV_ROOT", new File(home, ".pyenv").getAbsolutePath());
    cli.tree(p, "--scan-python", "--process-notebooks");
    assertEquals(0, cli.exitCode, cli.output);
    assertLines(cli.output, "- python: validating requirements...", "notebook:analysis  (root)",
        "+-- alpha 1.0.0 (compile)", "+-- beta 2.1.0 (compile)");

    File failing = write(new File(home, "failing"), "pipreqs", "#!/bin/sh\nexit 1\n");
    new File(failing, "pipreqs").setExecutable(true);
    cli.env.put("PATH", failing + ":" + System.getenv("PATH"));
    cli.tree(p, "--scan-python", "--process-notebooks");
    assertTrue(cli.output.contains("WARNING - Notebook scan requested but pipreqs cannot be found"), cli.output);
  }

  /**
   * Harmless mistakes end in the program's own messages: a malformed poetry.lock (its parse error,
   * the packages it still holds) and a uv.lock that misses a declared package (a partial scan).
   */
  @Test
  void malformedOrStaleLocks() throws Exception {
    File poetry = project("poetry-bad", "pyproject.toml", "[tool.poetry]\nname = \"bad\"\nversion = \"1.0\"\n\n"
        + "[tool.poetry.dependencies]\nrequests = \"^2.31\"\n", "poetry.lock", "[[package]]\nname = \"requests\"\nversion = \n");
    CliProcess cli = cli().tree(poetry, "--scan-python");
    assertEquals(0, cli.exitCode, cli.output);
    assertTrue(cli.output.contains("Error found parsing file " + new File(poetry, "poetry.lock") + ":"), cli.output);
    assertLines(cli.output, "bad 1.0 (root)", "+-- requests  (compile)");

    File uv = project("uv-stale", "pyproject.toml", UV_TOML.replace("\"Click==8.1.7\"", "\"Click==8.1.7\", \"rich>=13\""),
        "uv.lock", UV_LOCK);
    cli = cli().tree(uv, "--scan-python");
    assertEquals(0, cli.exitCode, cli.output);
    assertLines(cli.output, "Some declared dependencies were not resolved in the lock file - please recreate the lock",
        "uv-demo 1.2.0 (root)", "+-- click 8.1.7 (compile)");
  }
}
