/*
 * Merges the dependencies found in the cpanfile with those in the cpanfile snapshot. The cpanfile
 * versions are first normalized: "==X" becomes X, a plain version is kept, and anything else is
 * replaced by "--". The snapshot tree is then the base. Each cpanfile dependency that is absent
 * anywhere in it is added to the root, and one already present takes the cpanfile version when
 * that version is newer. Without a snapshot, the cpanfile result is returned alone. The static
 * helpers split hyphenated declared names into a module name and a version.
 */
package com.belraro.servers.dependency.perl;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.StringFunctions;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses cpan project manifest files: cpanfile and cpansnapshot.
 * All of the other project manifests will be discarded.
 * The parse order is reversed, the latter in first part: cpansnapshot, cpanfile.
 */
public class CpanParser implements PerlManifestParser {

  /**
   * Matches e.g. "1.2", "v5.10", "0.28_01" and "1.0-TRIAL", but not "Moose" or a bare "v", since
   * at least one digit or dot must follow the optional v.
   */
  static final Pattern PERL_PACKAGE_VERSION = Pattern.compile("^v?[\\d\\.]+(_|-)?[a-zA-Z0-9]*$");

  private static final Logger log = LoggerFactory.getLogger(CpansnapshotParser.class);

  private CpanfileParser cpanParser;

  private CpansnapshotParser snapParser;

  public CpanParser(PerlConfig config) {
    this.cpanParser = new CpanfileParser(config);
    this.snapParser = new CpansnapshotParser(config);
  }

  @Override
  public MetaInfo parse(File folder) {
    // Neither manifest present gives null rather than an empty result.
    if (!this.supports(folder)) {
      return null;
    }

    try {
      MetaInfo infoSnap = snapParser.parse(folder);
      log.debug("Snapshot dependencies: {}", infoSnap);

      MetaInfo infoCpan = cpanParser.parse(folder);
      log.debug("Cpanfile dependencies: {}", infoCpan);

      // Normalization mutates the cpanfile dependencies in place before they are merged.
      if (infoCpan != null) {
        updateDependenciesVersions(infoCpan);
      }

      MetaInfo info = null;
      if (infoSnap != null) {
        info = infoSnap;
        // Now let's compare with infoCpan and see if there's something that we should
        // know about
        // (e.g. a "newer version" selected for the requirement)
        if (infoCpan != null) {
          for (BareDependency proposal : infoCpan.root.dependencies()) {
            // The lookup walks the whole snapshot tree depth-first by name, so a transitive match
            // counts as present.
            BareDependency current = findDependency(infoSnap.root.dependencies(), proposal);
            if (current == null) {
              log.debug("Added dependency from cpanfile missing from snapshot: {}", proposal);
              // Additions go onto the snapshot's own root, so the returned info is infoSnap
              // mutated in place.
              infoSnap.root.addDependency(proposal);
            } else {
              // Let's check the version
              String selectedVersion = CpansnapshotParser.selectNewestVersion(current.version(), proposal.version());
              // Example: current "1.0" and proposal "1.2" select "1.2", which equals the proposal
              // and differs from current, so current becomes "1.2"; if current were newer, nothing
              // changes.
              if (selectedVersion != null && selectedVersion.equals(proposal.version())
                  && !selectedVersion.equals(current.version())) {
                log.debug("Version of {} updated to {} from cpanfile", proposal.name(), selectedVersion);
                current.updateVersion(selectedVersion);
              }
            }
          }
        }
      } else {
        // we don't have infoSnap. cpanfile is the only thing we've got
        info = infoCpan;
      }

      return info;

    } catch (Exception ex) {
      log.warn("Unexpected exception parsing cpans in folder " + folder, ex);
      return null;
    }
  }

  @Override
  public File originalManifest() {
    // The cpanfile is preferred; each sub-parser reports a manifest only after it has parsed one
    // successfully.
    File manifest = this.cpanParser.originalManifest();
    if (manifest == null) {
      manifest = this.snapParser.originalManifest();
    }
    return manifest;
  }

  private void updateDependenciesVersions(MetaInfo infoCpan) {
    log.debug("Checking dependencies to apply version adjustments...");
    for (BareDependency dep : infoCpan.root.dependencies()) {
      log.debug("Checking:- {}", dep);
      // Examples: "== 1.5" becomes "1.5", "0.28" is kept, and ">= 1.0" or a null version becomes
      // "--".
      if (isSpecificVersionRange(dep)) {
        log.debug("Specific version range syntax detected on {}, proceeding to infer the version...", dep);
        String newVersion = inferSpecificVersion(dep);
        dep.updateVersion(newVersion);
        log.debug("Dependency {} was updated with newly inferred version {}", dep, newVersion);
      } else {
        // Vague version ranges are cleared by setting an invalid version
        log.debug("Detected vague version range {} on {}; it will be cleared.", dep.version(), dep);
        dep.updateVersion("--");
      }
    }
  }

  private String inferSpecificVersion(BareDependency dep) {
    return dep.version().replace("==", "").trim();
  }

  private boolean isSpecificVersionRange(BareDependency dep) {
    return dep.version() != null && (dep.version().startsWith("==") || isVersion(dep.version()));
  }

  private BareDependency findDependency(Set<BareDependency> dependencies, BareDependency bare) {
    for (BareDependency depe : dependencies) {
      if (depe.name().equals(bare.name()))
        return depe;
      BareDependency maybe = findDependency(depe.dependencies(), bare);
      if (maybe != null)
        return maybe;
    }
    return null;
  }

  public boolean supports(File folder) {
    return cpanParser.supports(folder) || isSnapshotPresent(folder);
  }

  public boolean isSnapshotPresent(File folder) {
    return snapParser.supports(folder);
  }

  static boolean isVersion(String text) {
    return !StringFunctions.isEmpty(text) && PERL_PACKAGE_VERSION.matcher(text).matches();
  }

  /**
   * Parts up to the first version-like part form the name and every later part forms the version,
   * e.g. "Foo-Bar-v1.0-TRIAL" gives Foo::Bar with version "1.0-TRIAL". "Foo-Bar" has no version
   * part and "1.0-Foo" has no name part, so both return null.
   */
  public static BareDependency parseDependencyFromDeclaredName(String name) {
    String[] parts = name.split("-");

    List<String> nameParts = new LinkedList<>();
    int i = 0;
    for (; i < parts.length && !isVersion(parts[i]); i++) {
      nameParts.add(parts[i]);
    }

    List<String> versionParts = new LinkedList<>();
    for (; i < parts.length; i++) {
      versionParts.add(parts[i]);
    }

    if (nameParts.isEmpty() || versionParts.isEmpty())
      return null;
    else
      return new BareDependency(String.join("::", nameParts), toVersion(versionParts),
          BareDependency.Scope.compile);
  }

  private static String toVersion(List<String> versionParts) {
    String version = String.join("-", versionParts);
    // Strips a single leading "v", so "v1.2" becomes "1.2".
    if (version.startsWith("v")) {
      version = version.substring(1);
    }
    return version;
  }

}
