/*
 * Applies Ruby dependency upgrades from a stability report to a Bundler file: Gemfile.lock when
 * the project has one, otherwise the Gemfile. Up to three passes run over every advice entry:
 * majors, then minors, then patches, as the strategy allows. All passes share one change list and
 * one dependency file object. Each entry becomes a change that is applied through a callback
 * passed to the inherited updateManifest. Accepted changes are written together in one final save.
 */
package com.belraro.cli.autofix.versions.bundler;

import com.belraro.cli.Configuration;
import com.belraro.cli.autofix.Autofixer.Program;
import com.belraro.cli.autofix.Autofixer.Strategy;
import com.belraro.cli.autofix.versions.AbstractVersionsFixer;
import com.belraro.cli.autofix.versions.VersionsFixer.Change;
import com.belraro.cli.autofix.versions.VersionsFixer.ChangeMaker;
import com.belraro.cli.builds.LocalBuild;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;
import com.belraro.common.concepts.bare.reports.BareStabilitySingleReport;
import com.belraro.servers.dependency.ruby.RubyDependencyGenerator;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundlerVersionFixer extends AbstractVersionsFixer {
  static final Logger log = LoggerFactory.getLogger(BundlerVersionFixer.class);

  @Override
  public List<Change> process(Configuration config, LocalBuild build, BareStabilitySingleReport report, Program program) throws IOException {
    // Reports for any other language get the shared empty result, and no file is opened.
    if (report.language != Language.ruby) return NO_CHANGES;

    List<Change> changes = new LinkedList<>();
    BundlerDependencyFile dependencyFile = new DependencyFileFactory().create(config, build.getProjectFolder());

    // AGGRESSIVE runs all three passes and CONSERVATIVE skips majors. Any other strategy runs only
    // the patch pass.
    if (program.strategy == Strategy.AGGRESSIVE) {
      applyChanges(build, report, program, changes, dependencyFile, FOR_MAJORS);
    }
    if (program.strategy == Strategy.CONSERVATIVE || program.strategy == Strategy.AGGRESSIVE) {
      applyChanges(build, report, program, changes, dependencyFile, FOR_MINORS);
    }

    applyChanges(build, report, program, changes, dependencyFile, FOR_PATCHES);

    // The file is saved only when at least one change was accepted, and the program's fixing mode
    // is passed along.
    if (changes.size() > 0) {
      dependencyFile.save(changes, program.fixingMode);
    }
    return changes;
  }  

  @Override
  public boolean supports(File folder) throws IOException {
    return RubyDependencyGenerator.supports(folder);
  }

  private void applyChanges(
          LocalBuild build,
          BareStabilitySingleReport report,
          Program program,
          List<Change> changes,
          BundlerDependencyFile dependencyFile,
          ChangeMaker maker)
          throws IOException {
    Set<BareStabilityAdvice> infos = report.versions;
    for (BareStabilityAdvice info : infos) {
      updateDependency(build, info, changes, maker, dependencyFile, report.language, program);
    }
  }

  private void updateDependency(
          LocalBuild build,
          BareStabilityAdvice info,
          List<Change> changes,
          ChangeMaker changeMaker,
          BundlerDependencyFile dependencyFile,
          Language language,
          Program program)
          throws IOException {
    // The change is described against the dependency file. It is counted once only if
    // updateManifest reports that the callback applied it.
    Change change = changeMaker.create(info, dependencyFile.file(), language);
    boolean result = updateDependency(build, info, dependencyFile, program, change);
    if (result) changes.add(change.withCount(1));
  }

  private boolean updateDependency(
          LocalBuild build,
          BareStabilityAdvice info,
          BundlerDependencyFile dependencyFile,
          Program program,
          Change change) {
    return updateManifest(
            build,
            program,
            dependencyFile.file(),
            () -> {
              BundlerDependencyFile dependencyFileInUse;
              // In pull request mode each change is made on a copy of the dependency file rather
              // than on the shared object.
              if (program.isPullRequest()) {
                dependencyFileInUse = dependencyFile.copy();
                log.debug(
                        "Fixmode '{}' enabled, will use copy of dependency file {} to allow applying individual temporary changes",
                        program.fixingMode,
                        dependencyFile.file());
              } else {
                dependencyFileInUse = dependencyFile;
              }

              Change appliedChange = null;
              // A missing entry is added only when overridePackages is set. Otherwise the current
              // version is read, and the change applies only if isApplicable accepts that version.
              if (!dependencyFileInUse.isPropertyToChangePresent(change) && program.overridePackages) {
                dependencyFileInUse.addProperty(change);
                appliedChange = change;
              } else {
                String currentVersion = dependencyFileInUse.extractVersion(info);
                if (change.isApplicable(currentVersion)) {
                  // With overridePackages off, an applicable change still needs a version found in
                  // the file. A gem with no extracted version is left alone.
                  if (currentVersion != null || program.overridePackages) {
                    dependencyFileInUse.updateProperty(currentVersion, change);
                    appliedChange = change;
                  }
                }
              }

              if (program.isPullRequest() && appliedChange != null) {
                log.debug(
                        "Pull request fixmode enabled, will temporarily save changes to manifest file {}",
                        dependencyFile.file());
                // The copy is saved with this single change. The combined save of all changes
                // happens back in process.
                dependencyFileInUse.save(change);
              }
              // null tells updateManifest that nothing was applied for this entry.
              return appliedChange;
            });
  }  

  private class DependencyFileFactory {
    public BundlerDependencyFile create(Configuration config, File projectFolder) throws IOException {
      // A lock file takes precedence over the Gemfile. Both file names come from the
      // configuration, resolved against the project folder.
      if (RubyDependencyGenerator.hasGemfileLock(projectFolder)) {
        return new BundlerDependencyGemfileLock(new File(projectFolder, config.gemLockFile()));
      }

      return new BundlerDependencyGemfile(new File(projectFolder, config.gemFile()));
    }
  }  

}
