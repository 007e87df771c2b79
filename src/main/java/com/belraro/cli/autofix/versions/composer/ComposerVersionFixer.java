/*
 * Applies PHP dependency upgrades from a stability report by editing the require section of
 * composer.json. The file is parsed once into a JSON tree that every pass shares. Each majors,
 * minors or patches pass, chosen by strategy, builds a ComposerFixer that walks all advice entries
 * and runs each edit inside updateManifests. In normal mode the edits stay in the tree, are
 * written once at the end, and then the lock file is deleted. In pull request mode each edit is
 * written with a lock generated by composer. Both files are renamed to pull request files, then
 * the originals and the require section are restored.
 */
package com.belraro.cli.autofix.versions.composer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belraro.cli.Configuration;
import com.belraro.cli.autofix.Autofixer;
import com.belraro.cli.autofix.Autofixer.Program;
import com.belraro.cli.autofix.Autofixer.Strategy;
import com.belraro.cli.autofix.PRInfo;
import com.belraro.cli.autofix.versions.AbstractVersionsFixer;
import com.belraro.cli.autofix.versions.VersionsFixer.Change;
import com.belraro.cli.autofix.versions.VersionsFixer.ChangeMaker;
import com.belraro.cli.builds.LocalBuild;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;
import com.belraro.common.concepts.bare.reports.BareStabilitySingleReport;
import com.belraro.common.functions.Exceptional;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.Reporter;
import com.belraro.servers.dependency.php.composer.ComposerDependencyGenerator;
import com.belraro.servers.dependency.php.composer.ComposerRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComposerVersionFixer extends AbstractVersionsFixer {

  private static final Logger log = LoggerFactory.getLogger(ComposerVersionFixer.class);  

  @Override
  public List<Change> process(Configuration config, LocalBuild build, BareStabilitySingleReport report, Program program) throws IOException {
    if (report.language != Language.php) return NO_CHANGES;
    

    BuildTool tool = build.getTool("composer");
    // A build without the composer tool gets no changes at all. This holds even in normal mode,
    // where the runner is not used.
    if (tool == null) {
      log.error("Unexpected: composer tool not loaded - no fixes will be applied");
      return NO_CHANGES;  
    }
    ComposerRunner composerRunner = (ComposerRunner) tool;

    List<Change> changes = new LinkedList<>();
    File composer = new File(build.getProjectFolder(), config.composerJsonFile());
    // composer.json is parsed once, and every pass edits this same object, so outside pull request
    // mode later passes see the requirements set by earlier ones.
    JsonObject contents = loadFile(composer);

    if (program.strategy == Strategy.AGGRESSIVE) {
      applyChanges(build, report, program, composerRunner, config, composer, changes, contents, FOR_MAJORS);
    }
    if (program.strategy == Strategy.CONSERVATIVE || program.strategy == Strategy.AGGRESSIVE) {
      applyChanges(build, report, program, composerRunner, config, composer, changes, contents, FOR_MINORS);
    }

    applyChanges(build, report, program, composerRunner, config, composer, changes, contents, FOR_PATCHES);

    // Pull request changes already went to their own files, so only normal mode saves the tree
    // here.
    if (!program.isPullRequest() && changes.size() > 0) {
      save(changes, contents, composer, program.fixingMode);
      File lock = new File(build.getProjectFolder(), config.composerLockFile());
      // The old lock file is removed once composer.json holds the new requirements.
      lock.delete();
    }
    return changes;
  }

  private JsonObject loadFile(File file) throws IOException {
    try (Reader reader = new BufferedReader(new FileReader(file))) {
      return GsonFunctions.gson.fromJson(reader, JsonObject.class);
    } catch (IOException e) {
      log.warn("Unexpected! Unable to read "+file.getName()+" file", e);
      throw new IOException("Unexpected! Unable to read composer.json file");
    }
  }

  public void save(List<Change> changes, JsonObject contents, File composer, Program.Fixing fixingMode) throws IOException {
    // Also called by applyChangeNow for a single change in livefiles mode.
    new ComposerVersionWriter(composer, contents).write(changes, fixingMode);
  }

  private JsonObject applyChanges(LocalBuild build, BareStabilitySingleReport report, Program program, ComposerRunner composerRunner, Configuration config, File composer, List<Change> changes, JsonObject contents, ChangeMaker maker) throws IOException {
    // Each pass gets a new fixer but the same tree, so the returned object is the one passed in.
    ComposerFixer fixer = new ComposerFixer(contents, maker, program, composerRunner, config);
    return fixer.applyChanges(build, report, composer, changes);
  }


  /**
   * Returns true only when the applicator produced a change. In pull request mode that change must
   * also be new to the build, and its files must have been renamed into a pull request.
   */
  private boolean updateManifests(LocalBuild build, Program program, File composerDotJson, File composerDotLock, Exceptional.Callable<Change, IOException> applicator) {
    Change change = null;

    try {
      if (!program.isPullRequest()) {
        // Normal mode runs the edit directly, and its result stays in the shared tree.
        change = applicator.invoke();
      } else {
        log.debug("Creating file for PR {}", build.currentPR());

        File composerBackup = Autofixer.createBackup(composerDotJson);
        File lockfileBackup = Autofixer.createBackup(composerDotLock);
        try {
          change = applicator.invoke();
          // An empty result or a change the build already holds creates no pull request and counts
          // as not done.
          if (change != null && !build.hasChange(change)) {
            composerDotJson.renameTo(PRInfo.asPRFile(composerDotJson, build.currentPR()));
            composerDotLock.renameTo(PRInfo.asPRFile(composerDotLock, build.currentPR()));
            generatePRChangeReport(composerDotJson.getParentFile(), build.currentPR(), change);
            build.currentPRFinished();
          } else {
            log.info("Will not generate PR for change {} as already present in the build: {}", change, build.getChanges());
            change = null;  // We set to null because this change will not be returned
          }
        } catch (Exception ex) {
          log.warn("Unexpected!", ex);
        } finally {
          // Restoring both files returns the project to its state before this change, ready for
          // the next advice entry.
          Autofixer.restoreBackup(composerDotJson, composerBackup);
          Autofixer.restoreBackup(composerDotLock, lockfileBackup);
        }
      }
    } catch (IOException ex) {
      log.warn("Unexpected exception operating on manifests " + composerDotJson + " and " + composerDotLock, ex);
    }

    return change != null;
  }

  /**
   * Holds one pass's change maker together with the shared tree, which it edits in place.
   */
  class ComposerFixer {
    private ChangeMaker changeMaker;
    private JsonObject contents;
    private Program program;
    private ComposerRunner composer;
    private Configuration config;

    public ComposerFixer(JsonObject contents, ChangeMaker changeMaker, Program program, ComposerRunner composer, Configuration config) throws IOException {
      this.changeMaker = changeMaker;
      this.contents = contents;
      this.program = program;
      this.composer = composer;
      this.config = config;
    }

    public JsonObject applyChanges(LocalBuild build, BareStabilitySingleReport report, File composerDotJson, List<Change> changes) throws IOException {
      Set<BareStabilityAdvice> infos = report.versions;
      for (BareStabilityAdvice info : infos) {
        List<Change> currentChanges = new ArrayList<>();
        File composerDotLock = new File(composerDotJson.getParentFile(), config.composerLockFile());
        // In pull request mode the require object is deep-copied before the edit and put back
        // afterwards, so each pull request changes only its own package. In normal mode the edits
        // accumulate.
        JsonElement requireBackup = program.isPullRequest() && contents.has("require") ? contents.get("require").deepCopy() : null;
        boolean updateDone = updateManifests(build, program, composerDotJson, composerDotLock, () -> {
          updateDependency(info, currentChanges, composerDotJson, report.language);

          // updateDependency adds at most one change, so only the first entry is taken.
          Change change = !currentChanges.isEmpty() ? currentChanges.get(0) : null;
          if (program.isPullRequest() && change != null) {
            // If lock generation fails this returns null, and updateManifests then reports nothing
            // done.
            change = applyChangeNow(composerDotJson, change, info); // Updating lockfile for PR then
            return change;
          }
          return change;
        });

        if (requireBackup != null) {
          contents.add("require", requireBackup);
        }
        // The entry's changes are kept only when updateManifests succeeded. A change whose pull
        // request was not created is dropped.
        if (updateDone) {
          changes.addAll(currentChanges);
        }
      }

      return contents;
    }

    private Change applyChangeNow(File composerDotJson, Change change, BareStabilityAdvice info) throws IOException {
      // The single change is written to composer.json in livefiles mode before composer runs.
      save(Collections.singletonList(change), contents, composerDotJson, Program.Fixing.livefiles);
      File composerDotLock = new File(composerDotJson.getParentFile(), config.composerLockFile());
      // The lock is deleted before composer runs, so no old lock is left in the folder.
      Result res = updateLockfile(composerDotJson, composerDotLock);
      if (res.success()) {
        // A change built from the new lock file is merged in, and the change is then marked live.
        change.merge(changeMaker.create(info, composerDotLock, Language.php));
        change.live();
      } else {
        log.warn("Failed to generate lock for change {} (reason: {})- this change will be skipped!", change, res.errorText());
        change = null;
      }

      return change;
    }

    private Result updateLockfile(File composerDotJson, File composerDotLock) throws IOException {
      composerDotLock.delete();
      return composer.generateDependencies(composerDotJson.getParentFile(), Reporter.DEBUG_REPORTER);
    }

    private void updateDependency(BareStabilityAdvice info, List<Change> changes, File composer, Language language
    ) throws IOException {
      Change change = changeMaker.create(info, composer, language);
      // A missing entry or a "*" constraint gives null. For example, "monolog/monolog": "*" counts
      // as having no version, yet it still takes the update branch because the key exists.
      String currentVersion = getCurrentVersion(info);

      if (change.isApplicable(currentVersion)) {
        // Expects composer.json to contain a require object.
        JsonObject require = contents.get("require").getAsJsonObject();
        if (require.get(info.name) != null) {
          updateProperty(change);
        } else if (program.overridePackages) {
          addProperty(change);
        } else {
          // A package not listed in require, with overridePackages off, yields no change.
          change = null;
        }
        if (change != null) {
          changes.add(change.withCount(1));
        }
      }
    }

    private String getCurrentVersion(BareStabilityAdvice info) {
      JsonObject jsonObject = contents.get("require").getAsJsonObject();
      String version = GsonFunctions.asString(jsonObject.get(info.name));
      if (version != null && !"*".equals(version)) return version;
      return null;
    }

    protected void updateProperty(Change change) {
      // The old entry is removed before the new version is added under the same name.
      contents.get("require").getAsJsonObject().remove(change.name);
      contents.get("require").getAsJsonObject().addProperty(change.name, change.newVersion);
    }

    private void addProperty(Change change) {
      contents.get("require").getAsJsonObject().addProperty(change.name, change.newVersion);
    }
  }

  @Override
  public boolean supports(File folder) throws IOException {
    return ComposerDependencyGenerator.supports(folder);
  } 
}
