/*
 * Upgrades Python dependencies in Poetry projects according to the stability advice in a report.
 * process finds every folder holding a Poetry manifest and lock file and backs those files up. It
 * then runs passes for majors, minors and patches according to the strategy. In each pass, a
 * dependency tree is built from the manifest and lock file, each advised name@version is looked up
 * in it, and the poetry tool is asked to add the new version. The fixing mode decides whether the
 * edits become fix files, live edits, PR files or a simulation. Backups are restored where needed
 * and always deleted at the end.
 */
package com.belraro.cli.autofix.versions.poetry;

import com.google.common.io.Files;
import com.belraro.cli.Configuration;
import com.belraro.cli.autofix.Autofixer;
import com.belraro.cli.autofix.PRInfo;
import com.belraro.cli.autofix.versions.AbstractVersionsFixer;
import com.belraro.cli.autofix.versions.VersionsFixer;
import com.belraro.cli.builds.LocalBuild;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;
import com.belraro.common.concepts.bare.reports.BareStabilitySingleReport;
import com.belraro.common.concepts.bare.tools.BareDependencyTreeNavigator;
import com.belraro.common.io.FileFinder;
import com.belraro.servers.dependency.python.poetry.PoetryDependencyGenerator;
import com.belraro.servers.dependency.python.poetry.PoetryLockFile;
import com.belraro.servers.dependency.python.poetry.PoetryRunner;
import com.belraro.servers.dependency.python.poetry.PoetryTomlFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class PoetryVersionFixer extends AbstractVersionsFixer {

	/**
	 * Tags every Change this class creates, for both the lock file and the manifest.
	 */
	private static final Language THE_LANGUAGE = Language.python;

	/**
	 * A fake root with no children, shared by all instances; applyChanges overwrites it before
	 * use.
	 */
	private static final BareDependency EMPTY_TREE = BareDependency.createFakeRoot(Collections.emptyList());

	/**
	 * Pairs an edited file with its backup copy. originalFile is rebuilt from the parent folder
	 * and name, so it names the same path.
	 */
	static final class FileBackup {
		public final File originalFile;
		public final File backup;

		public FileBackup(File originalFile, File backup) {
			this.originalFile = originalFile;
			this.backup = backup;
		}
	}

	/**
	 * One folder's manifest and lock file. reload replaces both fields, so callers must read them
	 * again after a reload rather than keep the old objects.
	 */
	static final class PoetryProject {

		public PoetryTomlFile mainManifest;
		public PoetryLockFile lockfile;

		/**
		 * Starts true; only markAsChanged flips it and nothing resets it, so a project stays
		 * marked once any change succeeds.
		 */
		private boolean isUnchanged = true;

		public PoetryProject(PoetryTomlFile mainManifest, PoetryLockFile lockfile) {
			this.mainManifest = mainManifest;
			this.lockfile = lockfile;
		}

		/**
		 * Manifest first, lock file second; backups and log messages follow this order.
		 */
		public List<File> files() {
			return Arrays.asList(mainManifest.file(), lockfile.file());
		}

		/**
		 * Re-parses both files from disk after poetry has rewritten them; otherwise later lookups
		 * would see the old content.
		 */
		public void reload() throws IOException {
			this.mainManifest = new PoetryTomlFile(mainManifest.file());
			this.lockfile = new PoetryLockFile(lockfile.file());
		}

		public void markAsChanged() {
			this.isUnchanged = false;
		}

		public boolean hasChanges() {
			return !isUnchanged;
		}

		public File folder() {
			return lockfile.folder();
		}
	}

	private final Configuration config;

	public PoetryVersionFixer(Configuration config) {
		this.config = config;
	}

	@Override
	public List<Change> process(Configuration config, LocalBuild build, BareStabilitySingleReport report,
			Autofixer.Program program) throws IOException {

		if (report.language != Language.python)
			return NO_CHANGES;

		if (poetry(build) == null) {
			log.info("Poetry was not used in this analysis - cannot autofix");
			return NO_CHANGES;
		}

		List<PoetryProject> poetryProjects = loadPoetryProject(config, build.getProjectFolder());
		if (poetryProjects.isEmpty()) {
			log.info("No Poetry files found in project folder {}", build.getProjectFolder());
			return NO_CHANGES;
		}
		log.info("Poetry manifests found in folder {}: {}", build.getProjectFolder(), manifestFiles(poetryProjects));

		// Backups are taken before any pass edits files, so save can put the originals back.
		List<FileBackup> manifestsBackup = createBackups(manifestFiles(poetryProjects));

		LinkedList<Change> changes = new LinkedList<Change>();

		// AGGRESSIVE runs all three passes, CONSERVATIVE runs minors and patches, and any other
		// strategy runs patches only. Each pass sees the files as the previous pass left them, so
		// advice already satisfied by a major upgrade no longer matches its old version later.
		try {
			if (program.strategy == Autofixer.Strategy.AGGRESSIVE)
				applyChanges(build, report, changes, poetryProjects, FOR_MAJORS, program);

			if (program.strategy == Autofixer.Strategy.CONSERVATIVE || program.strategy == Autofixer.Strategy.AGGRESSIVE)
				applyChanges(build, report, changes, poetryProjects, FOR_MINORS, program);

			applyChanges(build, report, changes, poetryProjects, FOR_PATCHES, program);

			if (!changes.isEmpty())
				save(poetryProjects, manifestsBackup, changes, program);
		} finally {
			// Runs even on failure; any restoring has already happened inside save, so only the
			// backup copies are removed here.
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
			backups.add(new FileBackup(new File(manifest.getParentFile(), manifest.getName()), //
					Autofixer.createBackup(manifest)));
		}
		return backups;
	}

	private void save(List<PoetryProject> poetryProjects, List<FileBackup> manifestsBackup,
			LinkedList<Change> changes, Autofixer.Program program) throws IOException {

		// For fixfiles, edited files are renamed to fix-file names and the backups are copied
		// back, so the originals stay in place beside the fix files. Simulate restores without
		// renaming. Livefiles and pullreqs leave the working files as they are; PR edits were
		// already undone one change at a time.
		boolean restoreBackups = false;
		switch (program.fixingMode) {
		case fixfiles:
			restoreBackups = true;
			for (final PoetryProject poetryProject : poetryProjects) {
				if (poetryProject.hasChanges()) {
					File mainManifest = poetryProject.mainManifest.file();
					// The boolean result of renameTo is not checked.
					mainManifest.renameTo(Autofixer.asFixfile(mainManifest));

					File lockfile = poetryProject.lockfile.file();
					lockfile.renameTo(Autofixer.asFixfile(lockfile));
				}
			}
			log.info("{} changes were generated in fix files for manifests {}", changes.size(),
					manifestFiles(poetryProjects.stream().filter(p -> p.hasChanges()).collect(Collectors.toList())));
			break;
		case livefiles:
			changes.stream().forEach(change -> change.live());
			log.info("{} changes were applied live to manifests {}", changes.size(), manifestFiles(poetryProjects));
			break;
		case pullreqs:
			log.info("{} changes were generated in PR files", changes.size());
			break;
		case simulate: {
			log.info("{} changes were NOT generated anywhere but they will be reported", changes.size());
			restoreBackups = true;
			break;
		}
		}
		if (restoreBackups)
			restoreBackups(manifestsBackup);
	}

	private void restoreBackups(List<FileBackup> manifestsBackup) throws IOException {
		for (FileBackup backup : manifestsBackup) {
			// Copies the backup over the original path, replacing whatever poetry wrote there.
			Files.copy(backup.backup, backup.originalFile);
		}
	}

	private List<File> manifestFiles(List<PoetryProject> poetryProjects) {
		List<File> files = new ArrayList<File>();
		for (PoetryProject project : poetryProjects) {
			files.addAll(project.files());
		}
		return files;
	}

	/**
	 * The tree is computed once per project per pass, before the advice loop. Later advice in the
	 * same pass is matched against that tree even after earlier updates have reloaded the project.
	 */
	private void applyChanges(LocalBuild build, BareStabilitySingleReport report, List<Change> allChanges,
			List<PoetryProject> poetryProjects, ChangeMaker maker, Autofixer.Program program) throws IOException {

		Set<BareStabilityAdvice> infos = report.versions;
		for (PoetryProject poetryProject : poetryProjects) {
			// we compute the tree from both the poetry toml (indirectly) and the
			// lock file (directly)
			BareDependency root = EMPTY_TREE;

			// This statement has no effect; the tree below is computed whether or not there is
			// advice.
			if (!infos.isEmpty())
				; // no need to access the file if there are no advices (It's harmless and maybe
					// faster to analyse it though)

			root = getDependencyTree(poetryProject.mainManifest, poetryProject.lockfile);
			for (BareStabilityAdvice info : infos)
				updateDependency(build, poetryProject, root, info, maker, program, allChanges);
		}
	}

	private void updateDependency(LocalBuild build, PoetryProject poetryProject, BareDependency root,
			BareStabilityAdvice info, ChangeMaker maker, Autofixer.Program program, List<Change> allChanges)
			throws IOException {
		// A match needs both the name and the exact advised version. A dependency already moved to
		// another version is therefore skipped.
		BareDependency dependencyOnManifest = findDependencyOnManifest(root, info.name, info.version);
		if (dependencyOnManifest == null) {
			log.debug("Dependency {}@{} not found in manifest {} (it could have been already upgraded)",
					info.name, info.version, poetryProject.lockfile);
			return;
		}

		// The maker decides from the version found in the tree whether its kind of upgrade (major,
		// minor or patch) applies.
		Change change = maker.create(info, poetryProject.lockfile.file(), THE_LANGUAGE);
		if (!change.isApplicable(dependencyOnManifest.version())) {
			log.debug("No change {} to apply here given stability advice {}", change, info);
			return;
		}

		// Pull-request mode produces separate PR files per change; every other mode edits the
		// project files in place.
		if (!Autofixer.Program.Fixing.pullreqs.equals(program.fixingMode))
			change = updateManifests(build, poetryProject, info, maker, change);
		else
			change = updateManifestsForPR(build, poetryProject, info, maker, change);

		if (change != null)
			allChanges.add(change);
	}

	private Change updateManifestsForPR(LocalBuild build, PoetryProject poetryProject, BareStabilityAdvice info,
			ChangeMaker maker, Change change) throws IOException {
		log.debug("Creating files for PR {}", build.currentPR());

		// These per-change backups let each PR start from the state before this change; the
		// finally block restores them after the renames.
		List<FileBackup> filesBackup = createBackups(poetryProject.files());
		change = updateManifests(build, change, poetryProject.lockfile);
		try {
			// null means the poetry add failed. The build check avoids a second PR for a change it
			// already holds. Returning here still runs the finally restore.
			if (change == null || build.hasChange(change)) {
				log.info("Will not generate PR for change {} as already present in the build: {}", change,
						build.getChanges());
				return null; // current change is either faulty or already present
			}

			File mainManifest = poetryProject.mainManifest.file();
			File lockfile = poetryProject.lockfile.file();
			// If the new version shows up in the tree, both files go into the PR and the change
			// counts 2; otherwise only the lock file goes in, with count 1.
			if (didMainManifestChange(poetryProject, change)) {
				mainManifest.renameTo(PRInfo.asPRFile(mainManifest, build.currentPR()));
				lockfile.renameTo(PRInfo.asPRFile(lockfile, build.currentPR()));
				change = addMainManifestChange(info, maker, change, mainManifest);
			} else {
				lockfile.renameTo(PRInfo.asPRFile(lockfile, build.currentPR()));
				change = change.withCount(1);
			}
			generatePRChangeReport(poetryProject.folder(), build.currentPR(), change);
			build.currentPRFinished();
			log.debug("Dependency {}@{} was upgraded to new version {} in PR files. Here is resulting Change {}",
					change.name, change.version, change.newVersion, change);
		} catch (Exception e) {
			log.warn("Unexpected exception while updating manifests for PR!", e);
			return null;
		} finally {
			restoreBackups(filesBackup);
		}
		return change;
	}

	private Change updateManifests(LocalBuild build, PoetryProject poetryProject,
			BareStabilityAdvice info, ChangeMaker maker, Change change) throws IOException {
		// On failure the project is neither reloaded nor marked, so it keeps its old state.
		change = updateManifests(build, change, poetryProject.lockfile);
		if (change != null) {
			if (didMainManifestChange(poetryProject, change)) {
				change = addMainManifestChange(info, maker, change, poetryProject.mainManifest.file());
			} else {
				change = change.withCount(1);
			}

			// Reloading keeps later trees current, and the mark tells save which projects to
			// rename in fixfiles mode.
			poetryProject.reload();
			poetryProject.markAsChanged();

			log.debug("Dependency {}@{} was upgraded to new version {}. Here is resulting Change {}",
					change.name, change.version, change.newVersion, change);
		}
		return change;
	}

	/**
	 * Merges a change for the manifest file into the lock-file change and sets its count to 2.
	 */
	private Change addMainManifestChange(BareStabilityAdvice info, ChangeMaker maker, Change change,
			File mainManifest) {
		Change extraChange = maker.create(info, mainManifest, THE_LANGUAGE);
		change.merge(extraChange);
		change = change.withCount(2);
		return change;
	}

	private boolean didMainManifestChange(PoetryProject poetryProject, Change change) throws IOException {
		PoetryProject aPoetryProject = new PoetryProject(poetryProject.mainManifest, poetryProject.lockfile);
		aPoetryProject.reload();
		BareDependency root = aPoetryProject.lockfile.computeTree(aPoetryProject.mainManifest.getDeclaredDependencies());
		return findDependencyOnManifest(root, change.name, change.newVersion) != null;
	}

	private Change updateManifests(LocalBuild build, Change change, PoetryLockFile poetryLock) {
		// Asks the poetry tool to add name at the new version for this lock file. The returned
		// Result alone decides success.
		Result res = poetry(build).add(change.name, change.newVersion, poetryLock);
		log.info("Attempt to apply change {}@{} to manifest {}: {}", change.name, change.newVersion,
				poetryLock.file(),
				res.success() ? "SUCCESS" : "FAILED - " + res);
		return res.success() ? change : null;
	}

	private PoetryRunner poetry(LocalBuild build) {
		// process treats a null here as Poetry not used in this analysis, and returns before any
		// file is touched.
		return (PoetryRunner) build.getTool("poetry");
	}

	static BareDependency findDependencyOnManifest(BareDependency root, String name, String version)
			throws IOException {
		// A one-element array, because a lambda can only capture effectively final locals.
		BareDependency[] found = new BareDependency[1]; // trick the closure
		BareDependencyTreeNavigator.navigateAndApply(root,
				dep -> {
					// The first match in navigation order stops the walk; with no match, found[0]
					// stays null.
					if (name.equals(dep.name()) && version.equals(dep.version())) {
						found[0] = dep;
						return true; // time to stop
					}
					return false;
				});
		return found[0];
	}

	static BareDependency getDependencyTree(PoetryTomlFile poetryTomlfile, PoetryLockFile manifest)
			throws IOException {
		// Builds the tree from the dependencies declared in the manifest, resolved through the
		// lock file.
		return manifest.computeTree(poetryTomlfile.getDeclaredDependencies());
	}

	private List<PoetryProject> loadPoetryProject(Configuration config, File projectFolder) throws IOException {

		List<PoetryProject> poetryProjects = new ArrayList<PoetryProject>();

		// Each folder the scan accepts becomes one project, using the file names set in the
		// configuration.
		FileFinder finder = new FileFinder(folder -> hasPeotryManifests(config, folder));
		List<File> folders = finder.scanFolders(projectFolder);

		for (File folder : folders) {
			File mainfile = new File(folder, config.poetryTomlFileName());
			File lockfile = new File(folder, config.poetryLockFileName());
			poetryProjects.add(new PoetryProject(new PoetryTomlFile(mainfile), new PoetryLockFile(lockfile)));
		}
		return poetryProjects;
	}

	private boolean hasPeotryManifests(Configuration config, File folder) {
		return PoetryDependencyGenerator.supports(folder, config);
	}

	@Override
	public boolean supports(File folder) throws IOException {
		return PoetryDependencyGenerator.supports(folder, config);
	}
}
