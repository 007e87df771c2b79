/*
 * Applies version advice from a java stability report to the Maven pom files found under the build
 * folder. Each pass enabled by the strategy picks one PomFixer: the parent-version changer when
 * the reach is PARENT, otherwise the dependency-version changer, followed by a node adder if
 * package overriding is on. A fixer is run for every pom and every advice through the inherited
 * updateManifest. Advice fixed in any pom is then removed from the report, so later fixers and
 * passes skip it. Edited poms are saved according to the fixing mode, and in fixfiles mode the
 * edited parse is kept so later passes build on it.
 */
package com.belraro.cli.autofix.versions.maven;

import com.belraro.cli.Configuration;
import com.belraro.cli.autofix.Autofixer;
import com.belraro.cli.autofix.versions.AbstractVersionsFixer;
import com.belraro.cli.autofix.versions.VersionsFixer;
import com.belraro.cli.builds.LocalBuild;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;
import com.belraro.common.concepts.bare.reports.BareStabilitySingleReport;
import com.belraro.common.io.FileFinder;
import com.belraro.common.io.FileSource;
import com.belraro.common.tools.maven.PomScanner;
import com.belraro.servers.dependency.java.maven.MavenDependencyGenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MavenVersionsFixer extends AbstractVersionsFixer {

	private static final Logger log = LoggerFactory.getLogger(MavenVersionsFixer.class);

	private final PomScanner scanner = new PomScanner();
	private final FileFinder finder = FileFinder.forMaven();
	/**
	 * In fixfiles mode the live poms are never changed, so each pom is kept here as last edited and
	 * its fix file gathers the changes of every pass and program.
	 */
	private final Map<File, PomScanner.Context> fixedPoms = new HashMap<>();

	@Override
	public List<VersionsFixer.Change> process(Configuration config, LocalBuild build, BareStabilitySingleReport report, Autofixer.Program program) throws IOException {

		if (report.language != Language.java) {
			return NO_CHANGES;
		}

		List<VersionsFixer.Change> changes = new LinkedList<>();
		List<File> files = finder.search(build.getProjectFolder());

		// AGGRESSIVE runs majors, minors and patches in that order, CONSERVATIVE runs minors and
		// patches, and any other strategy runs patches only. Because fixed advice leaves the
		// report, a dependency raised in the majors pass is not touched again by the later passes.
		if (program.strategy == Autofixer.Strategy.AGGRESSIVE) {
			applyChanges(build, report, program, changes, files, FOR_MAJORS);
		}
		if (program.strategy == Autofixer.Strategy.CONSERVATIVE || program.strategy == Autofixer.Strategy.AGGRESSIVE) {
			applyChanges(build, report, program, changes, files, FOR_MINORS);
		}
		applyChanges(build, report, program, changes, files, FOR_PATCHES);

		return changes;
	}

	private void applyChanges(LocalBuild build, BareStabilitySingleReport report, Autofixer.Program program, List<VersionsFixer.Change> changes, List<File> files,
			VersionsFixer.ChangeMaker maker) throws IOException {

		if (program.reach == Autofixer.Reach.PARENT) {
			applyParentChanges(build, report, program, changes, files, maker);
		} else {
			applyDependencyChanges(build, report, program, changes, files, maker);
		}

	}

	private void applyParentChanges(LocalBuild build, BareStabilitySingleReport report, Autofixer.Program program, List<VersionsFixer.Change> changes, List<File> files,
			VersionsFixer.ChangeMaker maker) throws IOException {
		applyChanges(build, report, changes, files, pomParentChanger(maker), program);
	}

	private void applyDependencyChanges(LocalBuild build, BareStabilitySingleReport report, Autofixer.Program program, List<VersionsFixer.Change> changes, List<File> files,
			VersionsFixer.ChangeMaker maker) throws IOException {

		applyChanges(build, report, changes, files, pomChanger(program, maker), program);

		// The adder runs after the changer, so it only sees advice that the changer could not
		// apply in any pom.
		if (program.overridePackages) {
			applyChanges(build, report, changes, files, pomAdder(maker), program);
		}
	}

	private void applyChanges(LocalBuild build, BareStabilitySingleReport report, List<VersionsFixer.Change> allChanges, List<File> files, PomFixer fixer,
			Autofixer.Program program) throws IOException {

		// Advice is collected here and removed only after all files are done, so advice fixed in
		// one pom is still applied to the other poms in the same pass.
		Set<BareStabilityAdvice> toRemove = new HashSet<>();

		for (File file : files) {
			List<VersionsFixer.Change> localChanges = new ArrayList<>();
			// In fixfiles mode the live pom is never changed, so a pom already edited by an
			// earlier pass is reused from fixedPoms; otherwise each file is parsed afresh.
			PomScanner.Context pom = program.fixingMode == Autofixer.Program.Fixing.fixfiles && fixedPoms.containsKey(file)
					? fixedPoms.get(file) : scanner.start(new FileSource(file));

			for (BareStabilityAdvice info : report.versions) {
				boolean updateDone = updateManifest(build, report, fixer, program, file, localChanges, pom, info);

				if (updateDone) {
					toRemove.add(info);
					// In pull-request mode the change has already been saved to the file, so the
					// pom is scanned again before the next advice is tried.
					if (program.isPullRequest()) {
						pom = scanner.start(new FileSource(file));
					}
				}
			}

			if (localChanges.size() > 0) {
				switch (program.fixingMode) {
				case livefiles:
					scanner.save(pom, file);
					localChanges.stream().forEach(c -> c.live());
					log.debug("{} changes were applied to pom file {}", localChanges.size(), file);
					break;
				case fixfiles:
					File dest = Autofixer.asFixfile(file);
					scanner.save(pom, dest);
					fixedPoms.put(file, pom);
					log.debug("{} changes were generated in the fix file {}", localChanges.size(), dest);
					break;
				// Each pull-request change was saved as it was made, so nothing is written here.
				case pullreqs:
					log.debug("{} changes were generated as PR manifest files", localChanges.size());
					break;
				// Covers simulate, where the edits stay in memory and are discarded.
				default:
					log.debug("{} changes were NOT generated anywhere but they will be reported", localChanges.size());
					break;
				}

				allChanges.addAll(localChanges);
			} else {
				log.debug("file {}, no updates", file);
			}
		}

		// Advices fixed in any of the files are removed from the report
		report.versions.removeAll(toRemove);
	}

	/**
	 * Runs the fixer through the inherited updateManifest; the supplier yields the first change
	 * the fixer produced, or null when it produced none.
	 */
	private boolean updateManifest(LocalBuild build, BareStabilitySingleReport report, PomFixer fixer, Autofixer.Program program, File file,
			List<VersionsFixer.Change> localChanges, PomScanner.Context pom, BareStabilityAdvice info) throws IOException {

		return updateManifest(build, program, file, () -> {
			List<VersionsFixer.Change> currentChanges = new ArrayList<>();
			fixer.apply(pom, report.language, info, currentChanges);

			if (!currentChanges.isEmpty()) {
				VersionsFixer.Change change = currentChanges.get(0);
				localChanges.add(change);

				// In pull-request mode the pom is written and the change is marked live
				// immediately.
				if (program.isPullRequest()) {
					scanner.save(pom, file);
					change.live();
				}
				return change;
			}

			return null;
		});
	}

	/**
	 * The count returned by setDependencyVersion goes into the change; for example, a count of 2
	 * gives a change with count 2, and no change is recorded when the count is 0.
	 */
	private PomFixer pomChanger(Autofixer.Program program, VersionsFixer.ChangeMaker changeMaker) {
		return new PomFixer() {

			@Override
			public int apply(PomScanner.Context pom, Language language, BareStabilityAdvice info, List<VersionsFixer.Change> changes) throws IOException {
				int count = 0;
				VersionsFixer.Change change = changeMaker.create(info, pom.file(), language);
				String currentVersion = scanner.getDependencyVersion(pom, info.name);

				if (change.isApplicable(currentVersion)) {
					count = scanner.setDependencyVersion(pom, info.name, change.newVersion, program.overridePackages);
					if (count > 0) {
						changes.add(change.withCount(count));
					}
				}

				return count;
			}
		};
	}

	/**
	 * Adds a dependency node carrying the advice's scope name, or a null scope when the advice has
	 * none.
	 */
	private PomFixer pomAdder(VersionsFixer.ChangeMaker changeMaker) {
		return new PomFixer() {

			@Override
			public int apply(PomScanner.Context pom, Language language, BareStabilityAdvice info, List<VersionsFixer.Change> changes) throws IOException {
				int count = 0;
				VersionsFixer.Change change = changeMaker.create(info, pom.file(), language);
				String currentVersion = scanner.getDependencyVersion(pom, info.name);

				if (change.isApplicable(currentVersion)) {
					count = scanner.addDependencyNode(pom, info.name, change.newVersion, scopeOf(info));
					if (count > 0) {
						changes.add(change.withCount(count));
					}
				}

				return count;
			}

			private String scopeOf(BareStabilityAdvice info) {
				return info.scope == null ? null : info.scope.name();
			}
		};
	}

	/**
	 * Only acts when the pom's parent matches the advised artifact, which is signalled by a
	 * non-null parent version. setParentVersion then receives the new version without the name.
	 */
	private PomFixer pomParentChanger(VersionsFixer.ChangeMaker changeMaker) {
		return new PomFixer() {

			@Override
			public int apply(PomScanner.Context pom, Language language, BareStabilityAdvice info, List<VersionsFixer.Change> changes) throws IOException {
				int count = 0;
				VersionsFixer.Change change = changeMaker.create(info, pom.file(), language);
				String currentVersion = scanner.getParentVersion(pom, info.name);

				if (currentVersion != null && change.isApplicable(currentVersion)) {
					count = scanner.setParentVersion(pom, change.newVersion);
					if (count > 0) {
						changes.add(change.withCount(count));
					}
				}

				return count;
			}

		};
	}

	@Override
	public boolean supports(File folder) throws IOException {
		return MavenDependencyGenerator.supports(folder);
	}

	/**
	 * Edits one parsed pom for one advice, appends at most one change to the list and returns how
	 * many nodes were edited.
	 */
	interface PomFixer {

		int apply(PomScanner.Context pom, Language language, BareStabilityAdvice info, List<VersionsFixer.Change> changes) throws IOException;

	}

}
