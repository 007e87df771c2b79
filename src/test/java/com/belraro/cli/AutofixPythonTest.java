/*
 * Runs the program with --autofix=conservative+all in a child process against a StandIn server
 * that knows the requests and six versions and holds the CVE-2023-32681 advisory copied from the
 * main resources. Each test then checks the rewritten pipenv, poetry or uv files. autofix() puts
 * stubs/bin first on PATH so those tools resolve there. It also asserts the exit code and the same
 * two change lines for every run, so each test method checks only the files. requests moves to the
 * last listed version, 2.32.3, and six moves to 1.16.0.
 */
package com.belraro.cli;

import static com.belraro.cli.CliProcess.assertLines;
import static com.belraro.cli.CliProcess.read;
import static com.belraro.cli.CliProcess.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * `--autofix=conservative+all` against the stand-in on small pipenv, poetry and uv
 * projects, each with a vulnerable dependency (requests 2.25.0, CVE-2023-32681) and an outdated one
 * (six 1.15.0), read back from the files. PyPI cannot be reached, so pipenv, poetry and uv are the
 * stand-ins in stubs/bin.
 */
class AutofixPythonTest {

  @TempDir
  static File shared;
  @TempDir
  File dir;
  @TempDir
  File home;

  static StandIn server;

  @BeforeAll
  static void startStandIn() throws IOException {
    File data = new File(shared, "data");
    FileUtils.copyDirectory(new File("stubs/server/data"), data);
    // The advisory file is copied unchanged from the main resources into the server's advisories
    // folder.
    FileUtils.copyFile(new File("src/main/resources/advisories/singl/python/CVE-2023-32681.json"),
        new File(data, "advisories/CVE-2023-32681.json"));
    // Only python entries. requests lists 2.31.0 between the old version and the expected one, and
    // the expected lines show that 2.32.3 is picked.
    write(data, "versions.json", "{\"python\": {\"requests\": [\"2.25.0\", \"2.31.0\", \"2.32.3\"], \"six\": [\"1.15.0\", \"1.16.0\"]}}");
    server = new StandIn(data);
  }

  @AfterAll
  static void stopStandIn() {
    server.close();
  }

  private File project(String name, String... filesAndContents) throws IOException {
    return write(new File(dir, name), filesAndContents);
  }

  private CliProcess autofix(File folder, String... args) throws Exception {
    CliProcess cli = new CliProcess(home);
    cli.env.put("BELRARO_API_TOKEN", "standin-test-token-1");
    // stubs/bin goes before the inherited PATH, so its pipenv, poetry and uv are found first.
    cli.env.put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
    String[] all = new String[args.length + 2];
    // The mode flag comes first and server.flags() second, before any extra arguments such as
    // --pullreqs.
    all[0] = "--autofix=conservative+all";
    all[1] = server.flags();
    System.arraycopy(args, 0, all, 2, args.length);
    cli.run(folder, all);
    // Every project here is expected to succeed with the same two upgrades, so the check lives in
    // this helper.
    assertEquals(0, cli.exitCode, cli.output);
    assertLines(cli.output, "Changes applied: 2", "- dependency requests version 2.25.0 was upgraded to 2.32.3 (security)",
        "- dependency six version 1.15.0 was upgraded to 1.16.0 (stability)");
    return cli;
  }

  /**
   * The pinned requests is changed in the Pipfile and relocked (`pipenv lock`); six = "*"
   * leaves the Pipfile as it is, so its Pipfile.lock entry is rewritten (version, index, the new
   * version's hashes in place of all the old ones; its markers kept) and synced. requests-toolbelt,
   * whose name holds "requests", keeps its own line.
   */
  @Test
  void pipenv() throws Exception {
    // requests-toolbelt follows requests directly in both Pipfile and lock, the case a name-prefix
    // match would get wrong.
    File p = project("pipenv-app", "Pipfile", "[[source]]\nurl = \"https://pypi.org/simple\"\nverify_ssl = true\nname = \"pypi\"\n\n"
            + "[packages]\nrequests = \"==2.25.0\"\nrequests-toolbelt = \"==0.9.1\"\nsix = \"*\"\n\n[requires]\npython_version = \"3.11\"\n",
        "Pipfile.lock", "{\n    \"_meta\": {\"hash\": {\"sha256\": \"00\"}, \"pipfile-spec\": 6, \"requires\": {}, \"sources\": []},\n"
            + "    \"default\": {\n"
            + "        \"requests\": {\n            \"hashes\": [\n                \"sha256:aa01\",\n                \"sha256:aa02\"\n"
            + "            ],\n            \"index\": \"pypi\",\n            \"version\": \"==2.25.0\"\n        },\n"
            + "        \"requests-toolbelt\": {\n            \"hashes\": [\n                \"sha256:cc01\"\n"
            + "            ],\n            \"index\": \"pypi\",\n            \"version\": \"==0.9.1\"\n        },\n"
            + "        \"six\": {\n            \"hashes\": [\n                \"sha256:bb01\",\n                \"sha256:bb02\"\n"
            + "            ],\n            \"index\": \"pypi\",\n            \"markers\": \"python_version >= '3.7'\",\n"
            + "            \"version\": \"==1.15.0\"\n        }\n    },\n"
            + "    \"develop\": {}\n}\n");
    autofix(p);

    String pipfile = read(p, "Pipfile");
    // six stays "*", so only its lock entry can carry the new version.
    assertTrue(pipfile.contains("requests = \"==2.32.3\"\nrequests-toolbelt = \"==0.9.1\"\nsix = \"*\"\n"), pipfile);
    String text = read(p, "Pipfile.lock");
    // Parsed with Gson and narrowed to the default section, so the checks do not depend on
    // formatting.
    JsonObject lock = JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("default");
    assertEquals("==2.32.3", lock.getAsJsonObject("requests").get("version").getAsString(), text);
    JsonObject six = lock.getAsJsonObject("six");
    assertEquals("==1.16.0", six.get("version").getAsString(), text);
    assertEquals("python_version >= '3.7'", six.get("markers").getAsString(), text);
    assertEquals("pypi", six.get("index").getAsString(), text);
    // Exactly one hash and none of the old bb0 ones, so the old hashes were replaced rather than
    // added to.
    assertEquals(1, six.getAsJsonArray("hashes").size(), text);
    assertFalse(text.contains("sha256:bb0"), text);
  }

  /**
   * In pull-request mode: each upgrade is one `poetry add --lock` on the original files, kept as
   * pyproject.toml.prNNN and poetry.lock.prNNN (both, as the main manifest changed too) with its
   * report; the project's own files stay as they were, and requests, outdated as well as
   * vulnerable, gets one PR only.
   */
  @Test
  void poetryPullRequests() throws Exception {
    // requests is a plain string and six an inline table, so both forms of a dependency entry must
    // be rewritten.
    String toml = "[tool.poetry]\nname = \"app\"\nversion = \"0.1.0\"\n\n"
        + "[tool.poetry.dependencies]\npython = \"^3.8\"\nrequests = \"2.25.0\"\nsix = {version = \"1.15.0\", optional = false}\n";
    // requests depends on idna, which has no versions on the server and is left as it is.
    String lock = "[[package]]\nname = \"idna\"\nversion = \"2.10\"\ndescription = \"\"\noptional = false\npython-versions = \"*\"\n"
        + "files = [\n    {file = \"idna-2.10.tar.gz\", hash = \"sha256:cc01\"},\n]\n\n"
        + "[[package]]\nname = \"requests\"\nversion = \"2.25.0\"\ndescription = \"\"\noptional = false\npython-versions = \"*\"\n"
        + "files = [\n    {file = \"requests-2.25.0.tar.gz\", hash = \"sha256:aa01\"},\n]\n\n[package.dependencies]\nidna = \">=2.5,<3\"\n\n"
        + "[[package]]\nname = \"six\"\nversion = \"1.15.0\"\ndescription = \"\"\noptional = false\npython-versions = \"*\"\n"
        + "files = [\n    {file = \"six-1.15.0.tar.gz\", hash = \"sha256:bb01\"},\n]\n\n"
        + "[metadata]\nlock-version = \"2.0\"\npython-versions = \"^3.8\"\ncontent-hash = \"00\"\n";
    File p = project("poetry-app", "pyproject.toml", toml, "poetry.lock", lock);
    autofix(p, "--pullreqs");

    // Pull-request mode must leave the originals exactly equal.
    assertEquals(toml, read(p, "pyproject.toml"));
    assertEquals(lock, read(p, "poetry.lock"));
    String toml1 = read(p, "pyproject.toml.pr001"), toml2 = read(p, "pyproject.toml.pr002");
    // PR 1 changes only requests and PR 2 only six, each starting from the original files.
    assertTrue(toml1.contains("requests = \"2.32.3\"\nsix = {version = \"1.15.0\""), toml1);
    assertTrue(toml2.contains("requests = \"2.25.0\"\nsix = {version = \"1.16.0\""), toml2);
    assertTrue(read(p, "poetry.lock.pr001").contains("name = \"requests\"\nversion = \"2.32.3\""));
    assertTrue(read(p, "poetry.lock.pr002").contains("name = \"six\"\nversion = \"1.16.0\""));
    // Each PR gets its own report beside its files.
    assertTrue(new File(p, "report.json.pr002").isFile());
    // A third lock would mean requests got a second PR for being outdated.
    assertFalse(new File(p, "poetry.lock.pr003").exists());
  }

  /** `uv add name==version` in the project's folder, then uv.lock as uv left it. */
  @Test
  void uv() throws Exception {
    // Both dependencies are exact pins in the dependencies array.
    File p = project("uv-app", "pyproject.toml", "[project]\nname = \"app\"\nversion = \"0.1.0\"\n"
        + "dependencies = [\n    \"requests==2.25.0\",\n    \"six==1.15.0\",\n]\n",
        "uv.lock", "version = 1\nrequires-python = \">=3.8\"\n\n"
            + "[[package]]\nname = \"app\"\nversion = \"0.1.0\"\nsource = { virtual = \".\" }\n"
            + "dependencies = [\n    { name = \"requests\" },\n    { name = \"six\" },\n]\n\n[package.metadata]\n"
            + "requires-dist = [\n    { name = \"requests\", specifier = \"==2.25.0\" },\n    { name = \"six\", specifier = \"==1.15.0\" },\n]\n\n"
            + "[[package]]\nname = \"idna\"\nversion = \"2.10\"\nsource = { registry = \"https://pypi.org/simple\" }\n\n"
            + "[[package]]\nname = \"requests\"\nversion = \"2.25.0\"\nsource = { registry = \"https://pypi.org/simple\" }\n"
            + "dependencies = [\n    { name = \"idna\" },\n]\n"
            + "sdist = { url = \"https://files.pythonhosted.org/packages/requests-2.25.0.tar.gz\", hash = \"sha256:aa01\", size = 1 }\n\n"
            + "[[package]]\nname = \"six\"\nversion = \"1.15.0\"\nsource = { registry = \"https://pypi.org/simple\" }\n");
    autofix(p);

    String toml = read(p, "pyproject.toml");
    // The pins are rewritten in place and keep their order.
    assertTrue(toml.contains("\"requests==2.32.3\",\n    \"six==1.16.0\","), toml);
    String lock = read(p, "uv.lock");
    // Checks the requires-dist specifier, the package entry, the sdist file name and the six entry
    // in uv.lock.
    for (String s : new String[] { "{ name = \"requests\", specifier = \"==2.32.3\" }", "name = \"requests\"\nversion = \"2.32.3\"",
        "requests-2.32.3.tar.gz", "name = \"six\"\nversion = \"1.16.0\"" })
      assertTrue(lock.contains(s), s + " missing in\n" + lock);
  }
}
