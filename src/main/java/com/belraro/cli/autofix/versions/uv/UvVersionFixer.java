/*
 * Applies version-upgrade advice from a stability report to uv-managed Python projects found under
 * a build's project folder. process backs up every manifest and lockfile, then runs each upgrade
 * tier the strategy allows. Within a tier it builds each project's dependency tree, finds the
 * advised name and version, and asks the build's uv tool to add the new version. It then checks
 * whether the main manifest changed as well. Depending on the fixing mode, changed files are
 * renamed to fix files, kept live, turned into per-change PR files, or restored, and the backups
 * are deleted at the end. UvProject is reloaded after each in-place change so later tiers see the
 * rewritten files.
 */
package com.belraro.cli.autofix.versions.uv;

import com.google.common.io.Files;
import com.belraro.cli.Configuration;
import com.belraro.cli.autofix.Autofixer;
import com.belraro.cli.autofix.PRInfo;
import com.belraro.cli.autofix.versions.AbstractVersionsFixer;
import com.belraro.cli.builds.LocalBuild;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;
import com.belraro.common.concepts.bare.reports.BareStabilitySingleReport;
import com.belraro.common.concepts.bare.tools.BareDependencyTreeNavigator;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.io.FileFinder;
import com.belraro.servers.dependency.ScanResult;
import com.belraro.servers.dependency.python.uv.UvDependencyGenerator;
import com.belraro.servers.dependency.python.uv.UvLockFile;
import com.belraro.servers.dependency.python.uv.UvRunner;
import com.belraro.servers.dependency.python.uv.UvTomlFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This performs update of the manifest for Uv projects.
 *
 */
public class UvVersionFixer extends AbstractVersionsFixer {

    /**
     * Language tag given to every Change the maker creates in this class.
     */
    private static final Language THE_LANGUAGE = Language.python;

    private static final BareDependency EMPTY_TREE = BareDependency.createFakeRoot(Collections.emptyList());

    /**
     * Pairs a manifest path with the copy made by Autofixer.createBackup, so restoreBackups can
     * copy it back and destroyBackups can delete the copy.
     */
    static final class FileBackup {
        public final File originalFile;
        public final File backup;

        public FileBackup(final File originalFile, File backup) {
            this.originalFile = originalFile;
            this.backup = backup;
        }
    }

    /**
     * Mutable holder for one folder's manifest and lockfile. reload replaces the parsed objects in
     * place, and the change flag can only be set, never cleared.
     */
    static final class UvProject {
        public UvTomlFile tomlFile;
        public UvLockFile lockfile;

        private boolean isUnchanged = true;

        public UvProject(final UvTomlFile tomlFile, final UvLockFile lockfile) {
            this.tomlFile = tomlFile;
            this.lockfile = lockfile;
        }

        /**
         * Manifest first, then lockfile; this is the list that gets backed up and logged.
         */
        public List<File> files() {
            return Arrays.asList(tomlFile.file(), lockfile.file());
        }

        /**
         * Re-parses both files from the same paths, so anyone holding this UvProject sees what uv
         * wrote to disk.
         */
        public void reload() throws IOException {
            tomlFile = new UvTomlFile(tomlFile.file());
            lockfile = new UvLockFile(lockfile.file());
        }

        public void markAsChanged() {
            isUnchanged = false;
        }

        public boolean hasChanges() {
            return !isUnchanged;
        }

        /**
         * The lockfile's folder stands for the project's folder, because loadUvProject builds both
         * files in the same folder.
         */
        public File folder() {
            return lockfile.folder();
        }
    }

    /**
     * Read only by supports; process uses the configuration passed to it instead.
     */
    private final Configuration config;

    public UvVersionFixer(Configuration config) {
        this.config = config;
    }

    @Override
    public List<Change> process(Configuration config, LocalBuild build, BareStabilitySingleReport report,
            Autofixer.Program program) throws IOException {
        // Any early return here happens before backups are made, so no file is touched.
        if (report.language != Language.python) {
            return NO_CHANGES;
        }

        if (uv(build) == null) {
            log.info("Uv was not used in this analysis - cannot autofix");
            return NO_CHANGES;
        }

        List<UvProject> uvProjects = loadUvProject(config, build.getProjectFolder());
        if (uvProjects.isEmpty()) {
            log.info("No Uv files found in project folder {}", build.getProjectFolder());
            return NO_CHANGES;
        }

        log.info("Uv manifests found in folder {}: {}", build.getProjectFolder(), manifestFiles(uvProjects));

        // Backups are taken once, before any tier runs. This lets fixfiles and simulate modes put
        // back the original contents after all tiers have edited the files.
        List<FileBackup> manifestsBackup = createBackups(manifestFiles(uvProjects));
        LinkedList<Change> changes = new LinkedList<>();
        try {
            // Tiers run from largest to smallest: AGGRESSIVE runs majors, minors and patches,
            // CONSERVATIVE runs minors and patches, and any other strategy runs only patches. Each
            // tier works on the files as earlier tiers left them on disk.
            if (program.strategy == Autofixer.Strategy.AGGRESSIVE) {
                applyChanges(build, report, changes, uvProjects, FOR_MAJORS, program);
            }
            if (program.strategy == Autofixer.Strategy.CONSERVATIVE || program.strategy == Autofixer.Strategy.AGGRESSIVE) {
                applyChanges(build, report, changes, uvProjects, FOR_MINORS, program);
            }
            applyChanges(build, report, changes, uvProjects, FOR_PATCHES, program);

            // When no advice was applied, save is skipped and no fixing-mode handling happens.
            if (!changes.isEmpty()) {
                save(uvProjects, manifestsBackup, changes, program);
            }
        } finally {
            // Runs even when a tier throws, so the backup copies are always deleted; in that case
            // the originals are not copied back.
            destroyBackups(manifestsBackup);
        }

        return changes;
    }

    private void destroyBackups(List<FileBackup> manifestsBackup) {
        for (FileBackup fileBackup : manifestsBackup) {
            fileBackup.backup.delete();
        }
    }

    private List<FileBackup> createBackups(List<File> manifestFiles) throws IOException {
        List<FileBackup> backups = new ArrayList<>(manifestFiles.size());
        for (File manifest : manifestFiles) {
            // originalFile is rebuilt from parent and name, so it points at the same path as the
            // manifest.
            backups.add(new FileBackup(new File(manifest.getParentFile(), manifest.getName()),
                    Autofixer.createBackup(manifest)));
        }
        return backups;
    }

    private void save(List<UvProject> uvProjects, List<FileBackup> manifestsBackup, LinkedList<Change> changes,
            Autofixer.Program program) throws IOException {
        boolean restoreBackups = false;

        // fixfiles renames the edited files of changed projects to fixfile names and then restores
        // the backups, so the originals stay as they were beside the fix files. livefiles keeps
        // the edits and marks each change live. pullreqs needs nothing more because PR files were
        // written per change. simulate only restores.
        switch (program.fixingMode) {
            case fixfiles:
                restoreBackups = true; // restore yes
                // Now we need to rename the output manifest to the fixfile
                // In effect, the original manifest will be left untouched
                for (UvProject uvProject : uvProjects) {
                    // Projects without changes keep their files in place; restoring copies
                    // identical content back over them.
                    if (uvProject.hasChanges()) {
                        // Take the manifest and rename it to a fixfile
                        File mainManifest = uvProject.tomlFile.file();
                        mainManifest.renameTo(Autofixer.asFixfile(mainManifest));
                        File lockfile = uvProject.lockfile.file();
                        lockfile.renameTo(Autofixer.asFixfile(lockfile));
                    }
                }
                log.info("{} changes were generated in fix files for manifests {}", changes.size(),
                        manifestFiles(uvProjects.stream().filter(p -> p.hasChanges()).collect(Collectors.toList())));
                break;
            case livefiles:
                // No file operations needed here as the manifests have been left updated anyway
                changes.stream().forEach(change -> change.live());
                log.info("{} changes were applied live to manifests {}", changes.size(),
                        manifestFiles(uvProjects));
                break;
            case pullreqs:
                // all changes have already been done for the pull requests to be opened.
                log.info("{} changes were generated in PR files", changes.size());
                break;
            case simulate:
                log.info("{} changes were NOT generated anywhere but they will be reported", (changes.size()));
                // Since we are simulating the fixes, we need to restore the backup files
                restoreBackups = true;
                break;
        }

        // Restoring runs after the renames, so in fixfiles mode the original paths get their
        // pre-fix contents again while the fix files keep the edits.
        if (restoreBackups)
            restoreBackups(manifestsBackup);
    }

    private void restoreBackups(List<FileBackup> manifestsBackup) throws IOException {
        for (FileBackup backup : manifestsBackup) {
            // Guava's Files.copy overwrites the destination with the backup's bytes.
            Files.copy(backup.backup, backup.originalFile);
        }
    }

    private List<File> manifestFiles(List<UvProject> uvProjects) {
        List<File> files = new ArrayList<>();
        for (UvProject project : uvProjects) {
            files.addAll(project.files());
        }
        return files;
    }

    private void applyChanges(LocalBuild build, BareStabilitySingleReport report, List<Change> allChanges,
            List<UvProject> uvProjects, ChangeMaker maker, Autofixer.Program program) throws IOException {
        // Every advice in the report is tried against every project; updateDependency skips
        // projects that do not contain the advised name and version.
        Set<BareStabilityAdvice> infos = report.versions;

        for (UvProject uvProject : uvProjects) { // One dependency tree for each Uv project
            BareDependency root = EMPTY_TREE;
            if (!infos.isEmpty()) {
            }
            // The tree is rebuilt for each project in each tier, so a tier sees upgrades that
            // earlier tiers applied and reloaded.
            root = getDependencyTree(uvProject.tomlFile, uvProject.lockfile);
            for (BareStabilityAdvice info : infos) {
                updateDependency(build, uvProject, root, info, maker, program, allChanges);
            }
        }
    }

    private void updateDependency(LocalBuild build, UvProject uvProject, final BareDependency root,
            BareStabilityAdvice info,
            ChangeMaker maker, Autofixer.Program program, List<Change> allChanges) throws IOException {
        // The match needs exact equality of both name and version. Advice whose version is no
        // longer in the tree, for example because an earlier tier already upgraded it, is skipped.
        BareDependency dependencyOnManifest = findDependencyOnManifest(root, info.name, info.version);
        if (dependencyOnManifest == null) {
            // This could happen because this is a "bulk" advice - i.e. apply to all
            // dependencies of same name.
            // If the Uv file contains multiple entries for that library but only one of the
            // versions is vulnerable, then
            // only one change will get applied. As a side effect, this will prevent future
            // advice from being applied,
            // as this code will no longer see those advice (the entries were removed). But
            // this is acceptable, sicne the
            // root jobs will have be done.
            log.debug("Dependency {}@{} not found in manifest {} (it could have been already upgraded)", info.name,
                    info.version, uvProject.lockfile);
            return;
        }

        // The change targets the lockfile, and isApplicable is judged against the version actually
        // found in the tree rather than the advised one.
        Change change = maker.create(info, uvProject.lockfile.file(), THE_LANGUAGE);
        if (!change.isApplicable(dependencyOnManifest.version())) {
            log.debug("No change {} to apply here given stability advice {}", change, info);
            return;
        }

        // Every mode except pullreqs edits the files in place and reloads the project. pullreqs
        // writes separate PR files for each change and then restores the originals.
        if (!Autofixer.Program.Fixing.pullreqs.equals(program.fixingMode)) {
            change = updateManifests(build, uvProject, info, maker, change);
        } else {
            change = updateManifestsForPR(build, uvProject, info, maker, change);
        }

        // A null change means uv failed or the PR was skipped, and nothing is recorded.
        if (change != null) {
            allChanges.add(change);
        }
    }

    /**
     * Each change gets its own PR. The project's files are backed up, uv adds the version, the
     * results are renamed to PR files for the build's current PR, and the backups are copied back
     * so the next change starts from the unmodified files. The project is neither reloaded nor
     * marked as changed here.
     */
    private Change updateManifestsForPR(LocalBuild build, UvProject uvProject, BareStabilityAdvice info,
            ChangeMaker maker, Change change) throws IOException {
        log.debug("Creating files for PR {}", build.currentPR());
        // The change has to be used to update both the main manifest and the lockfile
        List<FileBackup> filesBackup = createBackups(uvProject.files());
        change = updateManifests(build, change, uvProject.lockfile);
        // Now change the files extension
        try {
            // Also guards against a null change from a failed uv call; duplicates the build
            // already holds produce no PR.
            if (change != null && !build.hasChange(change)) {
                // Take the files (lockfile and main manifest) and rename them to PR files
                File mainManifest = uvProject.tomlFile.file();
                File lockfile = uvProject.lockfile.file();
                // If the main manifest changed too, both files become PR files and the change
                // counts 2; otherwise only the lockfile is renamed and the count is 1.
                if (didMainManifestChange(uvProject, change)) {
                    mainManifest.renameTo(PRInfo.asPRFile(mainManifest, build.currentPR()));
                    lockfile.renameTo(PRInfo.asPRFile(lockfile, build.currentPR()));
                    // Update the change as it merged against the main manifest as well
                    change = addMainManifestChange(info, maker, change, mainManifest);
                } else {
                    lockfile.renameTo(PRInfo.asPRFile(lockfile, build.currentPR()));
                    change = change.withCount(1);
                }
                // The report goes into the project's folder under the current PR's identity, after
                // the PR files exist.
                generatePRChangeReport(uvProject.folder(), build.currentPR(), change);

                // Reached only after the PR files and report are written, so a skipped or failed
                // change never finishes the current PR.
                build.currentPRFinished();
                log.debug("Dependency {}@{} was upgraded to new version {} in PR files. Here is resulting Change {}",
                        change.name, change.version, change.newVersion, change);
            } else {
                log.info("Will not generate PR for change {} as already present in the build: {}", change,
                        build.getChanges());
                change = null;
            }

        } catch (Exception e) {
            // A failure while renaming or reporting drops only this change instead of aborting the
            // whole run; the finally block still restores the files.
            log.warn("Unexpected exception while updating manifests for PR!", e);
            change = null;
        } finally {
            // Runs on every path. Because the renames moved the edited files away, this puts the
            // original manifest and lockfile back at their paths.
            restoreBackups(filesBackup);
        }
        return change;
    }

    private Change updateManifests(LocalBuild build, UvProject uvProject, BareStabilityAdvice info,
            ChangeMaker maker, Change change) throws IOException {
        // The edited files stay on disk; what happens to them afterwards is decided by save and
        // the backups taken in process.
        change = updateManifests(build, change, uvProject.lockfile);
        if (change != null) {
            // Since there was a change, we must reload the tree given that we have at least
            // the lockfile was updated.
            // Now, again, if the main manifest was also change as a consequence, then we
            // add its changes and reload the tree once more.
            if (didMainManifestChange(uvProject, change)) {
                change = addMainManifestChange(info, maker, change, uvProject.tomlFile.file());
            } else {
                change = change.withCount(1);
            }
            // Reloading before the next tier means its tree is computed from the files uv just
            // rewrote.
            uvProject.reload();
            // Marks the project so that fixfiles mode renames its files to fix files.
            uvProject.markAsChanged();

            log.debug("Dependency {}@{} was upgraded to new version {}. Here is resulting Change {}", change.name,
                    change.version, change.newVersion, change);
        }
        return change;
    }

    /**
     * Folds a second change, aimed at the main manifest, into the lockfile change and sets the
     * count to 2 to show that both files were touched.
     */
    private Change addMainManifestChange(BareStabilityAdvice info, ChangeMaker maker, Change change,
            File mainManifest) {
        Change extraChange = maker.create(info, mainManifest, THE_LANGUAGE);
        change.merge(extraChange);
        change = change.withCount(2);
        return change;
    }

    /**
     * Works on a copy so the caller's UvProject keeps its parsed objects. The copy re-reads both
     * files, resolves the manifest's declared dependencies through the lockfile, and returns true
     * when the change's name at its new version appears anywhere in that tree.
     */
    private boolean didMainManifestChange(UvProject uvProject, Change change) throws IOException {
        // Create a fresh project representation and reload the tree from the lockfile
        UvProject aUvProject = new UvProject(uvProject.tomlFile, uvProject.lockfile);
        aUvProject.reload();
        ScanResult result = aUvProject.lockfile.computeTree(aUvProject.tomlFile.getDeclaredDependencies());
        BareDependency root = CollectionFunctions.first(result.getDependencies());

        // and look for the dependency in the tree, if so, then it did change
        return findDependencyOnManifest(root, change.name, change.newVersion) != null;
    }

    private Change updateManifests(LocalBuild build, Change change, UvLockFile uvLock) {
        // Runs uv add for the new version in the lockfile's folder, passing null as the third
        // argument. Success returns the same change object; failure logs the Result and returns
        // null.
        Result res = uv(build).add(change.name, change.newVersion, null, uvLock.file().getParentFile());
        log.info("Attempt to apply change {}@{} to manifest {}: {}", change.name, change.newVersion, uvLock.file(),
                res.success() ? "SUCCESS" : "FAILED - " + res);
        return res.success() ? change : null;
    }

    private UvRunner uv(LocalBuild build) {
        // Gives null when the build has no tool registered as "uv"; process checks for this before
        // doing anything else.
        return (UvRunner) build.getTool("uv");
    }

    static BareDependency findDependencyOnManifest(BareDependency root, String name, String version)
            throws IOException {
        // A one-element array lets the lambda record a match; the method returns null when no node
        // matched.
        BareDependency[] found = new BareDependency[1];
        BareDependencyTreeNavigator.navigateAndApply(root, dep -> {
            if (name.equals(dep.name()) && version.equals(dep.version())) {
                found[0] = dep;
                return true;
            } else {
                return false;
            }
        });
        return found[0];
    }

    static BareDependency getDependencyTree(UvTomlFile uvTomlfile, UvLockFile manifest) throws IOException {
        ScanResult result = manifest.computeTree(uvTomlfile.getDeclaredDependencies());
        // The first dependency of the scan result is taken as the tree root.
        return CollectionFunctions.first(result.getDependencies());
    }

    /**
     * Scans the project folder, skipping dot folders, for folders that hasManifests accepts. Each
     * such folder yields a UvProject built from the configured manifest and lockfile names, and
     * building the file objects may throw IOException.
     */
    private List<UvProject> loadUvProject(Configuration config, File projectFolder) throws IOException {
        List<UvProject> uvProjects = new ArrayList<>();
        FileFinder finder = new FileFinder(folder -> hasManifests(config, folder));
        finder.excludeDotFolders(true);
        List<File> folders = finder.scanFolders(projectFolder);
        for (File folder : folders) {
            File mainfile = new File(folder, config.uvTomlFileName());
            File lockfile = new File(folder, config.uvLockFileName());
            uvProjects.add(new UvProject(new UvTomlFile(mainfile), new UvLockFile(lockfile)));
        }
        return uvProjects;
    }

    private boolean hasManifests(Configuration config, File folder) {
        // A folder named "." is exempt, so a project folder given as "." is still scanned even
        // though its name starts with a dot.
        if (!folder.getName().equals(".") && (folder.isHidden() || folder.getName().startsWith("."))) {
            log.debug("Skipping folder '{}' as it's hidden", folder);
            return false;
        }
        return UvDependencyGenerator.supports(folder, config);
    }

    @Override
    public boolean supports(File folder) throws IOException {
        // Uses the configuration given to the constructor, not the one passed to process.
        return UvDependencyGenerator.supports(folder, config);
    }

}
