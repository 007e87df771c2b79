/*
 * Holds the sections of a parsed pnpm lock file and, on construction, merges the importer
 * workspaces into its flat sets. The constructor adds the root workspace's direct dependencies
 * into dependencies. It also adds every other workspace entry into snapshots or packages,
 * depending on the lock file version. These additions change the sets passed in. entries() returns
 * whichever of those two sets received the workspaces.
 */
package com.belraro.servers.dependency.javascript.pnpm;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PnpmLockYaml {

  private static final Logger log = LoggerFactory.getLogger(PnpmLockYaml.class);

  public String lockfileVersion;
  public Set<DependencyEntry> dependencies;
  public Set<DependencyEntry> packages;
  public Set<DependencyEntry> snapshots; // used from lock file version 9 onwards
  public Map<String, DependencyEntry> workspaces;

  private boolean isv9plus;

  public PnpmLockYaml(String lockfileVersion, Set<DependencyEntry> dependencies, Set<DependencyEntry> packages,
      Map<String, DependencyEntry> workspaces, Set<DependencyEntry> snapshots) {
    this.lockfileVersion = lockfileVersion;
    this.dependencies = dependencies;
    this.packages = packages;
    this.snapshots = snapshots;
    this.workspaces = workspaces;
    // A null or non-numeric version falls back to 0.0 and counts as pre-v9. For example, "9.0"
    // gives true, while "6.0" or "5.4" gives false.
    this.isv9plus = asDouble(lockfileVersion, 0.0D) >= 9.0D;

    addRootWorkspaceDependenciesToDependencies();
    if (isv9plus)
      addWorkspacesToSnapshots(this.workspaces);
    else
      addWorkspacesToPackages(this.workspaces);
  }

  public boolean isIsv9plus() {
    return isv9plus;
  }

  private void addRootWorkspaceDependenciesToDependencies() {
    // The root is looked up under the name "." in the name-keyed workspaces map. Without it,
    // dependencies keeps only the lock file's top-level entries.
    DependencyEntry root = workspaces.get(".");
    if (root == null) {
      log.warn("No root workspace in lock file version v9+");
      return;
    }
    dependencies.addAll(root.dependencies.values());
  }

  private double asDouble(String text, double defaultValue) {
    try {
      return Double.parseDouble(text);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  private void addWorkspacesToPackages(Map<String, DependencyEntry> workspaces) {
    // Only entries flagged as workspaces, other than the root, are added here. The root's
    // dependencies were already merged into dependencies.
    packages.addAll(workspaces.values().stream().filter(ws -> ws.isWorkspace && !".".equals(ws.name)) // root workspace is not added here
        .collect(Collectors.toSet()));
  }

  private void addWorkspacesToSnapshots(Map<String, DependencyEntry> workspaces) {
    snapshots.addAll(workspaces.values().stream().filter(ws -> ws.isWorkspace && !".".equals(ws.name)) // root workspace is not added here
        .collect(Collectors.toSet()));
  }

  @Override
  public String toString() {
    return "[lockfileVersion=" + lockfileVersion + ", dependencies=" + dependencies + ", packages=" + packages
        + ", workspaces=" + workspaces + "]";
  }

  public boolean isEmpty() {
    return lockfileVersion == null && workspaces.isEmpty() && dependencies.isEmpty() && packages.isEmpty();
  }

  /**
   * Uses the same version test as the constructor, so callers get the set the workspaces were
   * merged into.
   */
  public Set<DependencyEntry> entries() {
    if (isv9plus)
      return snapshots;
    return packages;
  }
}
