/*
 * Applies the version upgrades in a Python stability report to a pipenv project's Pipfile and
 * Pipfile.lock. process chooses which change makers run from the strategy, builds a PipenvProject
 * from whichever manifests exist, and has it apply each advised version in turn. Every advice
 * passes through updateManifests. Outside pull-request mode it just applies the edit. In
 * pull-request mode it backs up both manifests, applies the edit, renames the edited files to PR
 * files and then restores the backups. Within a project the Pipfile is edited first and pipenv
 * relocks from it; the lockfile is edited after that.
 */
package com.belraro.cli.autofix.versions.pipenv;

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
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;
import com.belraro.common.concepts.bare.reports.BareStabilitySingleReport;
import com.belraro.common.functions.Exceptional;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.Reporter;
import com.belraro.servers.dependency.python.PythonConfig;
import com.belraro.servers.dependency.python.PythonDependencyGenerator;
import com.belraro.servers.dependency.python.pipenv.PipenvRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipenvVersionFixer extends AbstractVersionsFixer {
	static final Logger log = LoggerFactory.getLogger(PipenvVersionFixer.class);

	/**
	 * Holds the project's two manifests and the pipenv runner that relocks and syncs them in
	 * rootFolder. Either manifest is null when its file is absent, so every use checks for null
	 * first; updateManifests and backupManifests read the public fields directly.
	 */
	public class PipenvProject {

		public DependencyFilePipfile pipfile;
		public DependencyFilePipfileDotLock lockfile;

		private PipenvRunner pipenv;
		private File rootFolder;

		public PipenvProject(PipenvRunner pipenv, File rootFolder, DependencyFilePipfile pipfile,
				DependencyFilePipfileDotLock lockfile) {
			this.pipenv = pipenv;
			this.pipfile = pipfile;
			this.lockfile = lockfile;
			this.rootFolder = rootFolder;
		}

		/**
		 * Each advice is applied on its own, wrapped by updateManifests, so pull-request mode gets
		 * its own backup and restore per advice. A null result (nothing matched, relock failed, or
		 * the change is already in the build) is dropped, so the list can be shorter than
		 * report.versions.
		 */
		public List<Change> applyChanges(LocalBuild build, BareStabilitySingleReport report, ChangeMaker changeMaker,
				Program program) throws IOException {

			List<Change> changes = new ArrayList<>();

			for (BareStabilityAdvice update : report.versions) {
				Change change = updateManifests(build, program, this, () -> {
					return applyChange(update, changeMaker, program);
				});

				if (change != null) {
					changes.add(change);
				}
			}

			return changes;
		}

		/**
		 * If the Pipfile edit fails to relock, the method returns null and the lockfile is not
		 * touched for this advice. Otherwise the Pipfile change absorbs the lockfile that pipenv
		 * rewrote and any direct lockfile edit, so one Change covers every file it touched.
		 */
		private Change applyChange(BareStabilityAdvice update, ChangeMaker changeMaker, Program program)
				throws IOException {

			Change changeForPipfile = null;
			Change changeForLockfile = null;

			if (pipfile != null) {
				// The backup must be taken before the edit so that the restore below can undo a
				// Pipfile whose relock failed.
				pipfile.backup();
				changeForPipfile = applyChange(pipfile, update, changeMaker, program);

				if (changeForPipfile != null) {
					// this is logic for python applied given that the changes were made
					BareResult result = pipenv.generatePipenvLockFromPipfile(rootFolder, Reporter.DEBUG_REPORTER);

					// Problems with changing the Pipfile.lock file?
					if (!result.success()) {
						pipfile.restoreBackup();
						log.warn("{}. Unable to upgrade {} to version {}. This change will be skipped.",
								result.errorText(), changeForPipfile.name, changeForPipfile.newVersion);
						return null;
					}

					// merge the changes for the lockfile so the returned change contains everything
					if (lockfile != null) {
						// pipenv has just rewritten the lock on disk, so it is reloaded here; the
						// lockfile edit further down then works on the relocked content and not on
						// the stale copy.
						lockfile.load();
						changeForPipfile.merge(changeMaker.create(update, lockfile.file(), Language.python));
					}
				}
			}

			if (lockfile != null) {
				changeForLockfile = applyChange(lockfile, update, changeMaker, program);

				// this is logic for python applied given that the changes were made
				if (changeForLockfile != null) {
					// Only a lockfile that really changed triggers a sync of the installed
					// dependencies against it.
					pipenv.syncronizeDependencies(rootFolder, lockfile.file().getName(), Reporter.DEBUG_REPORTER);
				}
			}

			return mergeChanges(changeForPipfile, changeForLockfile);
		}

		/**
		 * The file is saved only when the advice produced a change; the packages in
		 * program.overridePackages are passed through to the dependency file.
		 */
		private Change applyChange(DependencyFile depFile, BareStabilityAdvice update, ChangeMaker changeMaker,
				Program program) throws IOException {
			Change change = depFile.applyChange(update, changeMaker, program.overridePackages);
			if (change != null) {
				depFile.save(change);
			}
			return change;
		}

		/**
		 * Folds two optional changes into one. Both non-null: the first absorbs the second and is
		 * returned. Exactly one non-null: that one is returned. Neither: null.
		 */
		private Change mergeChanges(Change one, Change two) {
			if (one != null && two != null) {
				one.merge(two);
				return one;
			} else if (one != null) {
				return one;
			} else if (two != null) {
				return two;
			} else {
				return null;
			}
		}

		@Override
		public String toString() {
			File pipfile = this.pipfile != null ? this.pipfile.file() : null;
			File lockfile = this.lockfile != null ? this.lockfile.file() : null;
			return "PipenvProject [ pipfile=" + pipfile + ", lockfile=" + lockfile + " ]";
		}
	}

	private final PythonConfig config;

	public PipenvVersionFixer(PythonConfig config) {
		this.config = config;
	}

	@Override
	public List<Change> process(Configuration config, LocalBuild build, BareStabilitySingleReport report,
			Program program) throws IOException {
		// Reports for any language other than Python are ignored.
		if (report.language != Language.python) {
			return NO_CHANGES;
		}

		BuildTool tool = build.getTool("pipenv");
		if (tool == null) {
			log.error("Build tool not loaded - this should not happen - won't be able to apply fixes");
			return NO_CHANGES;
		}

		List<Change> changes = new LinkedList<>();

		PipenvProjectFactory dependencyFileFactory = new PipenvProjectFactory(tool);
		PipenvProject pipenvProjectManifest = dependencyFileFactory.create(config, build.getProjectFolder());

		// Aggressive runs majors, minors, then patches; conservative runs minors then patches; any
		// other strategy runs patches only. The passes run in this order on the same project, so
		// outside pull-request mode each pass sees the files the earlier passes left.
		if (program.strategy == Strategy.AGGRESSIVE) {
			changes.addAll(pipenvProjectManifest.applyChanges(build, report, FOR_MAJORS, program));
		}

		if (program.strategy == Strategy.CONSERVATIVE || program.strategy == Strategy.AGGRESSIVE) {
			changes.addAll(pipenvProjectManifest.applyChanges(build, report, FOR_MINORS, program));
		}

		changes.addAll(pipenvProjectManifest.applyChanges(build, report, FOR_PATCHES, program));
		return changes;
	}

	@Override
	public boolean supports(File folder) throws IOException {
		return PythonDependencyGenerator.hasPipfile(folder, config);
	}

	/**
	 * Builds a project that holds only the manifests whose presence checks pass, with file names
	 * taken from config.
	 */
	private class PipenvProjectFactory {
		private final BuildTool tool;

		public PipenvProjectFactory(BuildTool tool) {
			this.tool = tool;
		}

		public PipenvProject create(Configuration config, File projectFolder) throws IOException {
			DependencyFilePipfile pipfile = null;
			if (PythonDependencyGenerator.hasPipfile(projectFolder, config)) {
				pipfile = new DependencyFilePipfile(config, new File(projectFolder, config.pipFile()));
			}
			DependencyFilePipfileDotLock lockfile = null;
			if (PythonDependencyGenerator.hasPipfileLock(projectFolder, config)) {
				lockfile = new DependencyFilePipfileDotLock(config, new File(projectFolder, config.pipLockFile()));
			}
			// The tool loaded under "pipenv" is cast to PipenvRunner; the cast throws if it is any
			// other type.
			return new PipenvProject((PipenvRunner) tool, projectFolder, pipfile, lockfile);
		}
	}

	/**
	 * Because the finally block restores every backup, each advice in pull-request mode starts
	 * from the original manifests. A null change, or one the build already has, yields no PR. An
	 * IOException from taking the backups is caught by the outer handler, which logs it and
	 * returns null.
	 */
	private Change updateManifests(LocalBuild build, Program program, PipenvProject projectManifest,
			Exceptional.Callable<Change, IOException> applicator) {
		Change change = null;
		try {
			if (!program.isPullRequest()) {
				change = applicator.invoke();
			} else {
				log.debug("Creating file for PR {}", build.currentPR());
				Map<File, File> manifestsToBackups = backupManifests(projectManifest);

				try {
					change = applicator.invoke();
					if (change == null || build.hasChange(change)) {
						log.info("Will not generate PR for change {} as already present in the build: {}", change,
								build.getChanges());
						change = null;
					} else {
						performPullRequestChanges(build, change, manifestsToBackups);
					}

				} catch (Exception e) {
					log.warn("Unexpected!", e);

				} finally {

					for (Entry<File, File> entry : manifestsToBackups.entrySet()) {
						Autofixer.restoreBackup(entry.getKey(), entry.getValue());
					}
				}

			}
		} catch (IOException ex) {
			log.warn("Unexpected exception operating on manifest " + projectManifest, ex);
		}

		return change;
	}

	/**
	 * Only the manifests that the change lists among its locations are renamed to the PR file name
	 * for build.currentPR(), each with a change report written in its folder. The PR is marked
	 * finished even when none of them matched.
	 */
	private void performPullRequestChanges(LocalBuild build, Change change, Map<File, File> manifestsToBackups)
			throws IOException {

		for (File manifest : manifestsToBackups.keySet()) {
			if (change.locations().contains(manifest)) {
				// info about the generate pr files to be cleaned up
				manifest.renameTo(PRInfo.asPRFile(manifest, build.currentPR()));
				generatePRChangeReport(manifest.getParentFile(), build.currentPR(), change);
			}
		}

		build.currentPRFinished();
	}

	/**
	 * Maps each existing manifest to the backup that Autofixer.createBackup made of it; the map is
	 * empty when neither file exists.
	 */
	private Map<File, File> backupManifests(PipenvProject projectManifest) throws IOException {
		Map<File, File> manifestsToBackups = new HashMap<>();

		if (projectManifest.pipfile != null) {
			manifestsToBackups.put(projectManifest.pipfile.file(),
					Autofixer.createBackup(projectManifest.pipfile.file()));
		}

		if (projectManifest.lockfile != null) {
			manifestsToBackups.put(projectManifest.lockfile.file(),
					Autofixer.createBackup(projectManifest.lockfile.file()));
		}

		return manifestsToBackups;
	}

	/**
	 * Splits a sample Pipfile line on "=" and prints the first three-part and the first two-part
	 * dotted number in each token. For the sample the tokens are "gunicorn ", a space and a quote,
	 * and 19.9.0 followed by a quote; only the last matches, so it prints 19.9.0 and then 19.9.
	 */
	public static void main(String[] args) {
		String line = "gunicorn = \"==19.9.0\"";
		System.out.println("cerco..");

		StringTokenizer st = new StringTokenizer(line, "=");
		while (st.hasMoreElements()) {
			String stringa = (String) st.nextElement();
			Pattern VERSION_PATTERN1 = Pattern.compile("\\d+\\.\\d+\\.\\d+");
			Matcher m = VERSION_PATTERN1.matcher(stringa);

			if (m.find())
				System.out.println(m.group().replace("'", ""));

			Pattern VERSION_PATTERN2 = Pattern.compile("\\d+\\.\\d+");
			Matcher m2 = VERSION_PATTERN2.matcher(stringa);

			if (m2.find())
				System.out.println(m2.group().replace("'", ""));
		}

	}
}
