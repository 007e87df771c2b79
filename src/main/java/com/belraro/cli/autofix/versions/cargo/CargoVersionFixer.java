/*
 * Upgrades Rust crates named in a stability report by asking cargo to move each package to its
 * advised version. It finds the lock and manifest files whose names come from CargoConfig, backs
 * every one up, then runs majors, minors and patches passes as the strategy allows. In normal mode
 * cargo's edits stay in the project files. In pull request mode each successful upgrade is renamed
 * into pull request files and the originals are restored. Simulate mode restores all backups at
 * the end, and the backups are deleted whatever happens.
 */
package com.belraro.cli.autofix.versions.cargo;

import com.google.common.io.Files;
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
import com.belraro.common.io.FileFinder;
import com.belraro.servers.dependency.rust.CargoConfig;
import com.belraro.servers.dependency.rust.CargoRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CargoVersionFixer extends AbstractVersionsFixer {

  /**
   * Supplies the lock and manifest file names used for lookup, backups, per-change files and the
   * support check.
   */
  private final CargoConfig config;

  public CargoVersionFixer(CargoConfig config) {
    this.config = config;
  }  

  @Override
  public List<Change> process(Configuration config, LocalBuild build, BareStabilitySingleReport report, Program program) throws IOException {
    if (report.language != Language.rust) return NO_CHANGES;
    
    // Files are matched by either configured name. Upgrades themselves always run against the
    // project folder given by the build.
    List<File> manifests = findAllManifests(config, build.getProjectFolder());
    if (manifests.size() == 0) {
      log.info("No cargo manifests found in folder {}", build.getProjectFolder());
      return NO_CHANGES;
    }
    log.info("Cargo manifests found in folder {}: {}", build.getProjectFolder(), manifests);

    List<Change> changes = new LinkedList<>();
    // Backups are taken before any pass so simulate mode can undo every cargo edit. Their order
    // matches manifests, and restoreBackups pairs the two lists by index.
    List<File> backups = createBackups(manifests);
    try {
      if (program.strategy == Strategy.AGGRESSIVE) {
        applyChanges(build, report, program, changes, FOR_MAJORS);
      }
      if (program.strategy == Strategy.CONSERVATIVE || program.strategy == Strategy.AGGRESSIVE) {
        applyChanges(build, report, program, changes, FOR_MINORS);
      }
      applyChanges(build, report, program, changes, FOR_PATCHES);
    } finally {
      // The nested finally deletes the backups even if restoring one of them throws.
      try {
        // Only simulate reverts the files. Other modes keep cargo's edits on disk.
        if (program.fixingMode == Program.Fixing.simulate) restoreBackups(manifests, backups);
      } finally {
        destroyBackups(backups);
      }
    }
    return changes;
  }


  private void restoreBackups(List<File> manifests, List<File> backups) throws IOException {
    for (int i = 0; i < manifests.size(); i++) {
      File manifest = manifests.get(i);
      File backup = backups.get(i);
      // Copies each backup over the manifest at the same index.
      Files.copy(backup, manifest);
    }
  }

  private void applyChanges(LocalBuild build, BareStabilitySingleReport report, Program program, List<Change> changes, ChangeMaker maker) throws IOException {
    Set<BareStabilityAdvice> infos = report.versions;
    for (BareStabilityAdvice info : infos) {
      updateDependency(build, info, maker, changes, program);
    }
  }

  private void updateDependency(LocalBuild build, BareStabilityAdvice info, ChangeMaker changeMaker, List<Change> changes, Program program) throws IOException {
    // The change is described against the lock file in the project folder, whichever manifests
    // were found.
    Change change = changeMaker.create(info, lockFile(build.getProjectFolder()), Language.rust);
    if (!change.isAvailable()) {
      log.debug("Change not available: {}", change);
      return;
    }
    // The downgrade check looks at the changes collected so far in this call, including those from
    // earlier passes.
    if (change.isDowngrade(changes)) {
      log.debug("Change {} is a downgrade - skipped", change);
      return;
    }

    if (!program.isPullRequest()) {    // Normal fixmode
      change = updateLock(build, build.getProjectFolder(), info, change);
    } else {  // Pull request fixmode
      change = updateLockForPR(build, build.getProjectFolder(), info, change);
    }
    if (change != null) {
      if (program.fixingMode == Program.Fixing.livefiles) change.live();  // Ensuring change is not reverted
      changes.add(change.withCount(1));
    }
  }

  private Change updateLockForPR(LocalBuild build, File folder, BareStabilityAdvice info, Change change) throws IOException {
    log.debug("Creating file for PR {}", build.currentPR());

    // The lock and manifest files are both backed up for each change, so every pull request starts
    // from the files as they stood before it.
    File lockFile = lockFile(folder);
    File tomlFile = tomlFile(folder);
    File lockBackup = Autofixer.createBackup(lockFile);
    File tomlBackup = Autofixer.createBackup(tomlFile);
    try {
      change = updateLock(build, folder, info, change);

      // A failed upgrade, or a change the build already holds, produces no pull request and is
      // dropped.
      if (change != null && !build.hasChange(change)) {
        // A file counts as changed only when its modification time is later than its backup's. The
        // renamed file becomes the pull request file, and the finally block puts the original
        // back.
        if (isFileChanged(lockFile, lockBackup)) lockFile.renameTo(PRInfo.asPRFile(lockFile, build.currentPR()));
        if (isFileChanged(tomlFile, tomlBackup)) tomlFile.renameTo(PRInfo.asPRFile(tomlFile, build.currentPR()));

        generatePRChangeReport(folder, build.currentPR(), change);
        build.currentPRFinished();
      } else {
        log.info("Will not generate PR for change {} as already present in the build: {}", change, build.getChanges());
        change = null;  // We set to null because this change will not be returned
      }
    } catch (Exception ex) {
      // Failures are logged, not propagated, and both backups are still restored in finally.
      log.warn("Unexpected!", ex);
    } finally {
      Autofixer.restoreBackup(lockFile, lockBackup);
      Autofixer.restoreBackup(tomlFile, tomlBackup);
    }
    return change;
  }

  private boolean isFileChanged(File source, File backup) {
    return source.lastModified() > backup.lastModified();
  }

  private Change updateLock(LocalBuild build, File folder, BareStabilityAdvice info, Change change) {
    CargoRunner runner = cargo(build);
    // Only this package is upgraded. A failed cargo result turns the change into null, so it is
    // never recorded.
    Result result = runner.upgradePackage(folder, info.name, change.newVersion);
    log.info("Attempt to apply change {}@{} to folder {}: {}", info.name, change.newVersion, folder, result.success() ? "SUCCESS" : "FAILED - " + result);

    return result.success() ? change : null;
  }

  private CargoRunner cargo(LocalBuild build) {
    // The build must have a tool registered under the name cargo, and it must be a CargoRunner.
    return (CargoRunner) build.getTool("cargo");
  }

  private void destroyBackups(List<File> backupManifests) {
    for (File manifest : backupManifests) {
      manifest.delete();
    }
  }

  private List<File> createBackups(List<File> sourceManifests) throws IOException {
    log.debug("Creating backup files of manifests {}", sourceManifests);

    List<File> backups = new ArrayList<>();
    for (File source : sourceManifests) {
      backups.add(Autofixer.createBackup(source));
    }
    return backups;
  }

  private List<File> findAllManifests(CargoConfig config, File clientFolder) {
    FileFinder finder = new FileFinder(f -> f.getName().equals(config.cargoLockFilename()) || f.getName().equals(config.cargoTomlFilename()));
    return finder.scan(clientFolder);
  }

  @Override
  public boolean supports(File folder) throws IOException {
    // Support needs both the manifest and the lock file directly in the given folder.
    return tomlFile(folder).exists() && lockFile(folder).exists();
  }

  private File lockFile(File folder) {
    return new File(folder, config.cargoLockFilename());
  }

  private File tomlFile(File folder) {
    return new File(folder, config.cargoTomlFilename());
  }   
}
