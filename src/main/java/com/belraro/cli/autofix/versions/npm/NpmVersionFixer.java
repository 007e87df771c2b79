/*
 * Fixes npm dependency versions for nodejs reports. It finds package-lock.json and package.json
 * files under the project folder, skipping folders that contain a yarn or pnpm lock, and groups
 * them by directory into projects. It then applies each advice across all projects in rounds for
 * majors, minors and patches, as the strategy allows. Outside pull-request mode, the in-memory
 * edits accumulate and every file is written once at the end. In pull-request mode, each advice is
 * applied between a backup and a restore of all manifests: the edited files are saved, renamed to
 * PR files and replaced by their backups.
 */
package com.belraro.cli.autofix.versions.npm;

import com.belraro.cli.Configuration;
import com.belraro.cli.autofix.Autofixer;
import com.belraro.cli.autofix.Autofixer.Program;
import com.belraro.cli.autofix.Autofixer.Program.Fixing;
import com.belraro.cli.autofix.PRInfo;
import com.belraro.cli.autofix.versions.AbstractVersionsFixer;
import com.belraro.cli.autofix.versions.VersionsFixer.Change;
import com.belraro.cli.autofix.versions.VersionsFixer.ChangeMaker;
import com.belraro.cli.builds.LocalBuild;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;
import com.belraro.common.concepts.bare.reports.BareStabilitySingleReport;
import com.belraro.common.functions.Exceptional;
import com.belraro.common.io.FileFinder;
import com.belraro.servers.dependency.javascript.npm.NodejsDependencyGenerator;
import com.belraro.servers.dependency.javascript.npm.NpmConfig;
import com.belraro.servers.dependency.javascript.npm.NpmFinder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class NpmVersionFixer extends AbstractVersionsFixer {

	private final NpmFinder finder;

	/**
	 * Pairs the package.json and lock file found in one directory; either may be null, and a null
	 * file simply yields no change.
	 */
	private class NpmProject {

		private NpmDependencyFilePackageJson packageJson;
		private NpmDependencyFilePackageLock packageLock;

		public NpmProject(NpmDependencyFilePackageJson packageJson, NpmDependencyFilePackageLock packageLock) {
			this.packageJson = packageJson;
			this.packageLock = packageLock;
		}

		public Change applyChange(BareStabilityAdvice update, Program program, ChangeMaker changeMaker)
				throws IOException {
			// package.json is overridden only when override was requested and the directory has no
			// lock file, while the lock file gets the flag unchanged; for example, with
			// overridePackages true and both files present, the json gets false and the lock gets
			// true.
			Change one = applyChange(packageJson, update, changeMaker, program.overridePackages && packageLock == null);
			Change two = applyChange(packageLock, update, changeMaker, program.overridePackages);
			return mergeChanges(one, two);
		}

		public void setPackageJson(NpmDependencyFilePackageJson dependencyFile) {
			this.packageJson = dependencyFile;
		}

		public void setPackageLock(NpmDependencyFilePackageLock dependencyFile) {
			this.packageLock = dependencyFile;
		}

		private Change applyChange(NpmDependencyFile dependencyFile, BareStabilityAdvice update,
				ChangeMaker changeMaker, boolean override) throws IOException {
			if (dependencyFile == null) {
				return null;
			}
			return dependencyFile.applyChange(update, changeMaker, override);
		}

		/**
		 * Lists the files that exist in this project, package.json first; these are the files
		 * backed up before a pull-request change.
		 */
		public List<File> getManifestFiles() {
			List<File> manifests = new ArrayList<>();
			if (packageJson != null) {
				manifests.add(packageJson.file);
			}
			if (packageLock != null) {
				manifests.add(packageLock.file);
			}
			return manifests;
		}

		public List<NpmDependencyFile> getDependencyFiles() {
			List<NpmDependencyFile> dependencyFiles = new ArrayList<>();
			if (packageJson != null) {
				dependencyFiles.add(packageJson);
			}
			if (packageLock != null) {
				dependencyFiles.add(packageLock);
			}
			return dependencyFiles;
		}
	}

	private final Configuration config;

	public NpmVersionFixer(Configuration config) {
		this.config = config;
		this.finder = NpmFinder.create(config);
	}

	@Override
	public List<Change> process(Configuration config, LocalBuild build, BareStabilitySingleReport report,
			Program program)
			throws IOException {
		if (report.language != Language.nodejs) {
			return NO_CHANGES;
		}

		// Lock files are created before package.json files, so in the final save each lock is
		// written before its package.json.
		ArrayList<NpmDependencyFile> dependencyFiles = new DependencyFileFactory().create(config,
				build.getProjectFolder(),
				report);
		// Projects are grouped before the emptiness check; an empty file list simply yields no
		// projects.
		List<NpmProject> npmProjects = createProjects(config, dependencyFiles);

		if (dependencyFiles.isEmpty()) {
			log.info("No NPM dependency files found in folder {}", build.getProjectFolder());
			return NO_CHANGES;
		}

		List<Change> changes = new LinkedList<>();

		// AGGRESSIVE runs the majors, minors and patches rounds, CONSERVATIVE runs minors and
		// patches, and any other strategy runs patches only; each round goes over every advice in
		// the report.
		if (program.strategy == Autofixer.Strategy.AGGRESSIVE) {
			applyChanges(build, report, program, changes, npmProjects, FOR_MAJORS);
		}
		if (program.strategy == Autofixer.Strategy.CONSERVATIVE || program.strategy == Autofixer.Strategy.AGGRESSIVE) {
			applyChanges(build, report, program, changes, npmProjects, FOR_MINORS);
		}
		applyChanges(build, report, program, changes, npmProjects, FOR_PATCHES);

		// Pull-request mode already saved each change inside applyChanges, so only the direct mode
		// writes here.
		if (!program.isPullRequest() && changes.size() > 0) {
			save(changes, dependencyFiles, program.fixingMode);
		}

		return changes;
	}

	private List<NpmProject> createProjects(Configuration config, ArrayList<NpmDependencyFile> dependencyFiles) {
		Map<File, NpmProject> projectsToDirs = new HashMap<>();
		for (NpmDependencyFile dependencyFile : dependencyFiles) {
			// Files are grouped by parent directory, so a package.json and a lock file in the same
			// folder end up in one project.
			NpmProject npmProject = projectsToDirs.computeIfAbsent(dependencyFile.file.getParentFile(),
					key -> new NpmProject(null, null));
			if (isPackageJson(config, dependencyFile)) {
				npmProject.setPackageJson((NpmDependencyFilePackageJson) dependencyFile);
			}
			if (isPackageLockJson(config, dependencyFile)) {
				npmProject.setPackageLock((NpmDependencyFilePackageLock) dependencyFile);
			}
		}
		return new ArrayList<>(projectsToDirs.values());
	}

	private boolean isPackageJson(Configuration config, NpmDependencyFile dependencyFile) {
		return config.npmJsonFile().equals(dependencyFile.file.getName());
	}

	private boolean isPackageLockJson(Configuration config, NpmDependencyFile dependencyFile) {
		return config.npmLockFile().equals(dependencyFile.file.getName());
	}

	private void save(List<Change> changes, List<NpmDependencyFile> dependencyFiles, Fixing fixingMode) throws IOException {
		for (NpmDependencyFile dependencyFile : dependencyFiles) {
			// Each file's writer receives only the changes whose locations include that file.
			List<Change> changesByLocation = findChangesByLocation(changes, dependencyFile.file);
			dependencyFile.getWriter().write(changesByLocation, fixingMode);
		}
	}

	private List<Change> findChangesByLocation(List<Change> changes, File location) {
		return changes.stream().filter(c -> c.locations().contains(location)).collect(Collectors.toList());
	}

	/**
	 * When both changes exist, the second is folded into the first, which is mutated and returned;
	 * otherwise whichever one is non-null is returned, or null.
	 */
	private Change mergeChanges(Change one, Change two) {
		if (one != null && two != null) {
			one.merge(two);
			return one;
		}

		if (one != null) {
			return one;
		}

		if (two != null) {
			return two;
		}

		return null;

	}

	/**
	 * In direct mode, the applicator edits the in-memory JSON and its result is returned. In
	 * pull-request mode, every manifest of every project is backed up first. A resulting change
	 * that the build does not already hold is turned into PR files, while a change already present
	 * is dropped and null is returned. The finally block restores every backup, so the live
	 * manifests are back to their backed-up state before the next advice.
	 */
	private Change updateManifests(LocalBuild build, Program program, List<NpmProject> npmProjects,
			Exceptional.Callable<Change, IOException> applicator) {
		Change change = null;

		try {
			if (!program.isPullRequest()) {
				change = applicator.invoke();
			} else {
				log.debug("Creating file for PR {}", build.currentPR());
				Map<File, File> manifestsToBackups = backupManifests(npmProjects);
				try {
					change = applicator.invoke();
					if (change != null && !build.hasChange(change)) {
						performPullRequestChanges(build, change, manifestsToBackups);
					} else {
						log.info("Will not generate PR for change {} as already present in the build: {}", change,
								build.getChanges());
						change = null;
					}
				} catch (Exception e) {
					log.warn("Unexpected!", e);
				} finally {
					for (Map.Entry<File, File> entry : manifestsToBackups.entrySet()) {
						Autofixer.restoreBackup(entry.getKey(), entry.getValue());
					}
				}
			}
		} catch (IOException ex) {
			// An IOException from the backup or from the direct applicator is logged here, and the
			// change value held at that point is returned.
			log.warn("Unexpected exception operating on manifests", ex);
		}
		return change;
	}

	private void performPullRequestChanges(LocalBuild build, Change change, Map<File, File> manifestsToBackups)
			throws IOException {
		for (File manifest : manifestsToBackups.keySet()) {
			if (change.locations().contains(manifest)) {
				// Moves the saved, edited manifest to its PR name; the finally block in
				// updateManifests then restores the backup to this path.
				manifest.renameTo(PRInfo.asPRFile(manifest, build.currentPR()));
				generatePRChangeReport(manifest.getParentFile(), build.currentPR(), change);
			}
		}
		// Runs once per change, even when none of the backed-up manifests appears in the change's
		// locations.
		build.currentPRFinished();
	}

	private Map<File, File> backupManifests(List<NpmProject> npmProjects) throws IOException {
		Map<File, File> manifestsToBackups = new HashMap<>();
		for (NpmProject npmProject : npmProjects) {
			for (File manifest : npmProject.getManifestFiles()) {
				manifestsToBackups.put(manifest, Autofixer.createBackup(manifest));
			}
		}
		return manifestsToBackups;
	}

	private void applyChanges(LocalBuild build, BareStabilitySingleReport report, Program program,
			List<Change> changes, List<NpmProject> npmProjects, ChangeMaker changeMaker) throws IOException {
		// Each advice goes through updateManifests on its own, so in pull-request mode each advice
		// can become a separate PR.
		for (BareStabilityAdvice update : report.versions) {
			Change change = updateManifests(build, program, npmProjects,
					() -> {
						Change candidate = null;
						for (NpmProject npmProject : npmProjects) {
							Change aChange = npmProject.applyChange(update, program, changeMaker);
							// The edits are written to the live files at once, so the renames in
							// performPullRequestChanges move files that already hold the new
							// versions.
							if (program.isPullRequest() && aChange != null) {
								save(Collections.singletonList(aChange), npmProject.getDependencyFiles(),
										Fixing.livefiles);
							}
							// Changes from several projects for the same advice are merged into
							// one candidate, starting from null.
							candidate = mergeChanges(candidate, aChange);
						}
						return candidate;
					});
			if (change != null) {
				changes.add(change);
			}
		}
	}

	@Override
	public boolean supports(File folder) throws IOException {
		// A folder qualifies only when it has neither a yarn nor a pnpm lock and has at least one
		// npm manifest or npm lock file.
		return (!NodejsDependencyGenerator.hasYarnLock(folder, config)
				&& !NodejsDependencyGenerator.hasPnpmLock(folder, config))
				&&
				(NodejsDependencyGenerator.hasNpmJson(folder, config) ||
						NodejsDependencyGenerator.hasNpmLock(folder, config));
	}

	private class DependencyFileFactory {

		public ArrayList<NpmDependencyFile> create(Configuration config, File projectFolder,
				BareStabilitySingleReport report)
				throws IOException {
			ArrayList<NpmDependencyFile> dependencyFiles = new ArrayList<>();

			List<File> lockFiles = collectFiles(config, projectFolder, config.npmLockFile());
			for (File lockFile : lockFiles) {
				dependencyFiles.add(new NpmDependencyFilePackageLock(config, NpmVersionFixer.this.finder, lockFile));
			}

			List<File> jsonFiles = collectFiles(config, projectFolder, config.npmJsonFile());
			for (File jsonFile : jsonFiles) {
				dependencyFiles.add(new NpmDependencyFilePackageJson(config, NpmVersionFixer.this.finder, jsonFile,
						report));
			}

			log.debug("Collected dependency files: {}", dependencyFiles);

			return dependencyFiles;
		}

		private List<File> collectFiles(NpmConfig config, File root, String fileName) {
			// A file is accepted only when its name matches exactly and its own folder has no yarn
			// or pnpm lock; the further exclusions come from addExclusions.
			FileFinder finder = new FileFinder(file -> {
				File folder = file.getParentFile();
				return !NodejsDependencyGenerator.hasYarnLock(folder, config)
						&& !NodejsDependencyGenerator.hasPnpmLock(folder, config)
						&& file.getName().equals(fileName);
			});
			NodejsDependencyGenerator.addExclusions(finder, config);
			return finder.scan(root);
		}

	}

}
