/*
 * Upgrades Node.js dependencies in yarn lock files by running yarn's package upgrade for each
 * version advice in a stability report, against every lock file found under the project folder.
 * process checks the report language and that the build used yarn, then backs up each lock
 * together with its sibling package.json. It then runs up to three passes (majors, minors,
 * patches, chosen by strategy), each going applyChanges, then updateDependency, then
 * updateYarnLock or updateYarnLockForPR. A manifest flagged by setChanged decides which files save
 * renames or restores, and the backups are deleted in a finally block.
 */
package com.belraro.cli.autofix.versions.yarn;

import com.google.common.io.Files;
import com.belraro.cli.Configuration;
import com.belraro.cli.autofix.Autofixer;
import com.belraro.cli.autofix.PRInfo;
import com.belraro.cli.autofix.versions.AbstractVersionsFixer;
import com.belraro.cli.autofix.versions.VersionsFixer;
import com.belraro.cli.builds.LocalBuild;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;
import com.belraro.common.concepts.bare.reports.BareStabilitySingleReport;
import com.belraro.common.io.FileFinder;
import com.belraro.servers.dependency.javascript.npm.NodejsDependencyGenerator;
import com.belraro.servers.dependency.javascript.npm.NpmConfig;
import com.belraro.servers.dependency.javascript.yarn.YarnDependency;
import com.belraro.servers.dependency.javascript.yarn.YarnDotLock;
import com.belraro.servers.dependency.javascript.yarn.YarnRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class YarnVersionsFixer extends AbstractVersionsFixer {

    /**
     * Only supports reads this field; process uses the configuration passed to it, which shadows
     * this one.
     */
    private final Configuration config;
    
    public YarnVersionsFixer(Configuration config) {
        this.config = config;
    }

    @Override
    public List<VersionsFixer.Change> process(Configuration config, LocalBuild build, BareStabilitySingleReport report, Autofixer.Program program) throws IOException {
        // Reports for other languages return NO_CHANGES before any file is found or copied.
        if (report.language != Language.nodejs)
            return NO_CHANGES;
        
        // A null tool means the build ran without yarn, so there is no runner to call
        // upgradePackage on.
        if (yarn(build) == null) {
            log.info("Yarn was not used in this analysis - cannot autofix");
            return NO_CHANGES;
        }
        
        List<YarnDotLock> sourceManifests = findAllManifests(config, build.getProjectFolder());
        if (sourceManifests.size() == 0) {
            log.info("No YARN manifests found in folder {}", build.getProjectFolder());
            return NO_CHANGES;
        } else {
            log.info("YARN manifests found in folder {}: {}", build.getProjectFolder(), sourceManifests);
        }
        // Backups are taken before any upgrade runs, so save can restore the original content. The
        // backup list holds the lock and then the package.json beside it (yarn upgrade edits both)
        // for each of sourceManifests in order, and restoreBackups pairs the two lists by index.
        List<File> backupManifests = createBackups(sourceManifests);

        final List<VersionsFixer.Change> changes = new LinkedList<>();
        try {
            // AGGRESSIVE runs majors, minors and patches; CONSERVATIVE runs minors and patches;
            // any other strategy runs patches only. Every pass appends to the same changes list.
            if (program.strategy == Autofixer.Strategy.AGGRESSIVE) {
                applyChanges(build, report, program, changes, sourceManifests, FOR_MAJORS);
            }
            
            if (program.strategy == Autofixer.Strategy.CONSERVATIVE || program.strategy == Autofixer.Strategy.AGGRESSIVE) {
                applyChanges(build, report, program, changes, sourceManifests, FOR_MINORS);
            }
            
            applyChanges(build, report, program, changes, sourceManifests, FOR_PATCHES);

            // With no changes, nothing is renamed, applied or restored, and only the backup
            // deletion in finally runs.
            if (changes.size() > 0) {
                save(sourceManifests, backupManifests, changes, program);
            }
        } catch (IOException | RuntimeException e) {
            // In fixfiles and simulate modes the changed manifests are put back from backups
            // before rethrowing. A restore failure is attached as suppressed so the first
            // exception is the one thrown. livefiles and pullreqs leave files as they are.
            switch (program.fixingMode) {
            case fixfiles:
            case simulate:
                try {
                    restoreBackups(sourceManifests, backupManifests);
                } catch (IOException | RuntimeException restoreError) {
                    e.addSuppressed(restoreError);
                }
                break;
            default:
                break;
            }
            throw e;
        } finally {

            // Backups are deleted even when a pass throws. When a pass throws in fixfiles or
            // simulate mode, the originals are restored before this.
            destroyBackups(backupManifests);
        }

        return changes;
    }

    /**
     * getTool returns the tool registered under the name "yarn", cast to the runner; process
     * treats null as yarn not being used.
     */
    private YarnRunner yarn(LocalBuild build) {
        return (YarnRunner) build.getTool("yarn");
    }
    
    private void destroyBackups(List<File> backupManifests) {
        for (File manifest : backupManifests) {
            manifest.delete();
        }
    }

    /**
     * Adds two entries per manifest, lock first and package.json second, so three manifests give
     * six backup files.
     */
    private List<File> createBackups(List<YarnDotLock> sourceManifests) throws IOException {
        log.debug("Creating backup files of manifests {}", sourceManifests);
        
        List<File> backups = new ArrayList<>();
        for (YarnDotLock manifest : sourceManifests) {
            backups.add(Autofixer.createBackup(manifest.file()));
            backups.add(Autofixer.createBackup(packageJson(manifest)));
        }
        
        return backups;
    }

    /**
     * Scans clientFolder for files named by the configured yarn lock name, skipping the folders
     * the Node.js exclusions add, and wraps each hit as a YarnDotLock.
     */
    private List<YarnDotLock> findAllManifests(NpmConfig config, File clientFolder) {
        FileFinder finder = new FileFinder(config.yarnLockFile());
        NodejsDependencyGenerator.addExclusions(finder, config);

        return finder.scan(clientFolder)
                .stream()
                .map(f -> new YarnDotLock(config, f))
                .collect(Collectors.toList());
    }

    private void save(
            List<YarnDotLock> manifests, 
            List<File> backups,
            List<VersionsFixer.Change> allChanges, 
            Autofixer.Program program) throws IOException {

        boolean restoreBackups = false;

        // fixfiles renames each changed lock and package.json to its fix-file name and then copies
        // the backups back, so originals sit beside the fix files. livefiles calls live on every
        // change. simulate only restores. pullreqs does neither, since PR files were written per
        // change in updateYarnLockForPR.
        switch (program.fixingMode) {
        case fixfiles:
            restoreBackups = true;
            for (int i = 0; i < manifests.size(); i++) {
                YarnDotLock manifest = manifests.get(i);
                if (manifest.hasChanges()) {
                    manifest.file().renameTo(Autofixer.asFixfile(manifest.file()));
                    packageJson(manifest).renameTo(Autofixer.asFixfile(packageJson(manifest)));
                }
            }
            log.info("{} changes were generated in fix files for manifests {}", allChanges.size(), manifests);
            break;

        case livefiles:
            allChanges.stream().forEach(c -> c.live());
            log.info("{} changes were applied live to manifests {}", allChanges.size(), manifests);
            break;

        case simulate:
            log.info("{} changes were NOT generated anywhere but they will be reported", allChanges.size());
            restoreBackups = true;
            break;

        case pullreqs:
            log.info("{} changes were generated as PR", allChanges.size());
            break;
        }

        if (restoreBackups) {
            restoreBackups(manifests, backups);
        }
    }

    /**
     * Only manifests flagged as changed are restored, with their package.json. Index i of the
     * manifests has its backups at 2 * i and 2 * i + 1.
     */
    private void restoreBackups(List<YarnDotLock> manifests, List<File> backups) throws IOException {
        for (int i = 0; i < manifests.size(); i++) {
            YarnDotLock manifest = manifests.get(i);
            if (!manifest.hasChanges()) 
                continue;

            File backup = backups.get(2 * i);
            Files.copy(backup, manifest.file());
            Files.copy(backups.get(2 * i + 1), packageJson(manifest));
        }
    }

    /**
     * The package.json is taken to sit in the same folder as the lock file.
     */
    private File packageJson(YarnDotLock manifest) {
        return new File(manifest.file().getParentFile(), "package.json");
    }

    private void applyChanges(
            LocalBuild build, 
            BareStabilitySingleReport report, 
            Autofixer.Program program, 
            List<VersionsFixer.Change> allChanges, 
            List<YarnDotLock> manifests,
            VersionsFixer.ChangeMaker maker) throws IOException {
        
        Set<BareStabilityAdvice> infos = report.versions;
        
        // Every advice is tried against every manifest, so one advice can produce one change per
        // lock file that holds that dependency at that version.
        for (BareStabilityAdvice info : infos) {
            for (YarnDotLock manifest : manifests) {
                updateDependency(build, manifest, info, maker, allChanges, program);
            }
        }
    }

    private void updateDependency(LocalBuild build, YarnDotLock manifest, BareStabilityAdvice info, VersionsFixer.ChangeMaker changeMaker, List<VersionsFixer.Change> allChanges, Autofixer.Program program) throws IOException {
        // Lookup is by name and the advised current version; null means this lock does not hold
        // that version, which is the normal case for most manifest and advice pairs.
        YarnDependency depe = manifest.getYarnDependency(info.name, info.version);
        if (depe == null) {
            log.debug("Dependency {}@{} not found in manifest {}", info.name, info.version, manifest);
            return;
        }

        // The maker for this pass builds the target change; isAvailable false means there is no
        // target at this level, so yarn is not run.
        VersionsFixer.Change change = changeMaker.create(info, manifest.file(), Language.nodejs);
        if (!change.isAvailable()) {
            log.debug("Change not available: {}", change);
            return;
        }

        // Outside PR mode the lock and package.json are upgraded in place; in PR mode the upgrade
        // is written to PR files and the originals are restored.
        if (!program.isPullRequest()) {
            change = updateYarnLock(build, manifest, info, change);
        } else {
            change = updateYarnLockForPR(build, manifest, info, change);
        }

        if (change != null) {
            manifest.setChanged();
            // The manifest is flagged so save and restoreBackups act on it; each change is counted
            // once for this manifest.
            allChanges.add(change.withCount(1));
        }
    }
    
    /**
     * Backs up both files, runs the upgrade, and if it succeeded and the build does not already
     * hold this change, renames the modified files to PR names, writes the PR report and closes
     * the PR. The finally block restores both originals, so the next advice starts from unmodified
     * files. Exceptions are logged, not rethrown.
     */
    private VersionsFixer.Change updateYarnLockForPR(LocalBuild build, YarnDotLock manifest, BareStabilityAdvice info, VersionsFixer.Change change) throws IOException {
        log.debug("Creating file for PR {}", build.currentPR());
        
        File packageLock = manifest.file();
        File packageJson = new File(packageLock.getParent(), "package.json");

        File packageLockBackup = Autofixer.createBackup(packageLock);
        File packageJsonBackup = Autofixer.createBackup(packageJson);

        try {
            
            change = updateYarnLock(build, manifest, info, change);

            if (change != null && !build.hasChange(change)) {
                packageLock.renameTo(PRInfo.asPRFile(packageLock, build.currentPR()));
                packageJson.renameTo(PRInfo.asPRFile(packageJson, build.currentPR()));
                generatePRChangeReport(packageLock.getParentFile(), build.currentPR(), change);
                build.currentPRFinished();
            } else {
                log.info("Will not generate PR for change {} as already present in the build: {}", change, build.getChanges());
                change = null;
            }
        } catch (Exception e) {
            log.warn("Unexpected!", e);
        } finally {
            Autofixer.restoreBackup(packageLock, packageLockBackup);
            Autofixer.restoreBackup(packageJson, packageJsonBackup);
        }
        return change;
    }

    private VersionsFixer.Change updateYarnLock(LocalBuild build, YarnDotLock manifest, BareStabilityAdvice info, VersionsFixer.Change change) {
        // yarn edits the lock and package.json on disk; the change is returned only when the
        // Result reports success, otherwise null so no change is recorded.
        Result result = yarn(build).upgradePackage(manifest.file(), info.name, change.newVersion);
        log.info("Attempt to apply change {}@{} to manifest {}: {}", 
            info.name, 
            change.newVersion, 
            manifest, 
            result.success() ? "SUCCESS" : "FAILED - " + result);

        return result.success() ? change : null;
    }

    @Override 
    public boolean supports(File folder) throws IOException {
        // A folder is supported only when it holds both a yarn lock and a package.json.
        return NodejsDependencyGenerator.hasYarnLock(folder, config) && NodejsDependencyGenerator.hasNpmJson(folder, config) ;
    }
}
