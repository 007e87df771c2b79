/*
 * Builds an npm project's dependency tree by merging the direct dependencies parsed from
 * package.json with the resolved entries of its package lock. collectDependencyTree is the single
 * entry point. It reads the lock through the injected parser and puts the package.json path onto
 * matching lock entries. It then overwrites each direct dependency's version, children and
 * locations with the lock's, spreads test and then compile scope down each chain, and removes
 * cycles. The results stay in mutable fields read through dependencies() and
 * dependenciesByScope(), so the getters reflect only the last collection. In workspace mode, the
 * root's root-scoped children are swapped for their lock counterparts and also exposed under
 * provided scope.
 */
package com.belraro.servers.dependency.javascript.npm;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.servers.dependency.CircularDependencyKiller;
import com.belraro.servers.dependency.DependencyFunctions;
import com.belraro.servers.dependency.DependencyGenerator;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances keep per-call results in fields, so one instance must not be shared between threads.
 */
@NotThreadSafe
public class NpmLockDependencyGenerator {

    private static final Logger log = LoggerFactory.getLogger(NpmLockDependencyGenerator.class);

    /**
     * After collection this holds only the package.json root, whose direct children are the
     * rewritten dependencies; before it, the set is empty.
     */
    private Set<BareDependency> dependencies = new HashSet<>();
    /**
     * Maps root scope to the dependencies set and, in workspace mode with at least one workspace,
     * provided scope to the workspace entries.
     */
    private Map<Scope, Set<BareDependency>> dependenciesByScope = new HashMap<>();
    private NpmPackageLockParser lockParser;


    public NpmLockDependencyGenerator(NpmPackageLockParser packageLockParser) {
        lockParser = packageLockParser;
    }

    
    /**
     * Mutates packageJsonRoot in place and makes it the only element of dependencies. The lock is
     * read from localFolder, while rootFolder is only used to make location paths relative.
     */
    public void collectDependencyTree(final File rootFolder, final File localFolder, BareDependency packageJsonRoot,
                                      boolean workspaces) throws IOException {

        if (log.isDebugEnabled()) {
            log.debug("Dependencies for provided root:");
            BareDumper.dump("==Dependencies", CollectionFunctions.asSet(packageJsonRoot));
        }

        LockResult lockResult = lockParser.read(rootFolder, localFolder);
        // Must run before the direct dependencies are updated, because those copy the lock
        // entries' locations, which then already start with the package.json path.
        addPackageJsonLocation(rootFolder, localFolder, packageJsonRoot, lockResult);

        // Built before the root's dependencies are replaced below; a workspace is any direct child
        // that has root scope.
        Map<String, BareDependency> workspacesToName = getWorkspacesToName(packageJsonRoot);

        Set<BareDependency> rootDependencies;
        if (workspaces) {
            // Replace the workspaces in the map with the matching entries found in the lock tree
            updateWorkspacesToName(workspacesToName, lockResult.root());
            rootDependencies = updateDirectDependencies(packageJsonRoot.dependencies(), lockResult, workspacesToName);
        } else {
            rootDependencies = updateDirectDependencies(packageJsonRoot.dependencies(), lockResult);
        }

        // The test pass runs before the compile pass, so a node reached from both a test and a
        // compile direct dependency ends up compile. Workspace entries have root scope and start
        // neither pass.
        packageJsonRoot.updateDependencies(adjustScopes(rootDependencies));
        dependencies = new HashSet<>(Arrays.asList(packageJsonRoot));

        // Runs on the same set that prepareDependenciesByScope stores under root scope, so both
        // getters see the tree after cycle removal.
        CircularDependencyKiller.apply(dependencies);
        if (workspaces) {
            // Holds the lock-side entries that updateWorkspacesToName put into the map, or the
            // package.json entry for any workspace the lock lacks.
            dependenciesByScope = prepareDependenciesByScopeForWorkspaces(new HashSet<>(workspacesToName.values()));
        } else {
            dependenciesByScope = prepareDependenciesByScope();
        }
    }

    private void addPackageJsonLocation(File rootFolder, File localFolder, BareDependency packageJsonRoot, LockResult packageLockResult) {
        // Only compile and test entries are matched; the root and workspaces have root scope and
        // are skipped. The package.json path goes first and the LinkedHashSet drops repeats, e.g.
        // existing locations [a, package.json] become [package.json, a].
        final String packageJsonPath = DependencyGenerator.asRelativeForFile(rootFolder, NpmLockDependencyGenerator.packageJsonFile(localFolder));

        // recursively visit each dependency from the JSON and update the corresponding entries in the LOCK with that location
        DependencyFunctions.forEachDependencyInTree(packageJsonRoot, fromJson -> {
            boolean prod;
            if (fromJson.scope() == Scope.compile) {
                prod = true;
            } else if (fromJson.scope() == Scope.test) {
                prod = false;
            } else {
                return;
            }

            // Matched by name alone, in the prod or dev part of the lock chosen by the
            // package.json scope; a miss only logs a warning.
            BareDependency fromLock = packageLockResult.findByName(fromJson.name(), prod);
            if (fromLock != null) {
                Set<String> locations = new LinkedHashSet<>();
                locations.add(packageJsonPath);
                locations.addAll(fromLock.locations());

                fromLock.updateLocations(locations);
            } else {
                log.warn("Unable to find package json dependency {} from parsed lock tree", fromJson);
            }
        });
    }

    /**
     * Returns the same set it was given, after both scope passes.
     */
    private Set<BareDependency> adjustScopes(Set<BareDependency> dependencies) {
        adjustScopes(dependencies, Scope.test);
        adjustScopes(dependencies, Scope.compile);
        return dependencies;
    }

    /**
     * Only direct dependencies whose own scope equals the given one start a recursive update; the
     * others and their subtrees are untouched by this pass.
     */
    private void adjustScopes(Set<BareDependency> dependencies, Scope scope) {
        // If a dependency has the given scope, set its whole chain to that scope
        for (BareDependency dependency : dependencies) {
            if (dependency.scope() == scope) {
                log.debug("Adjusting {} scope of dependency chain {}", scope, dependency);
                DependencyFunctions.updateScopeRecursively(dependency, scope);
            }
        }
    }

    /**
     * Each workspace name is searched in the whole lock tree. A hit is updated with updateVersion,
     * given the package.json entry, is set to root scope and replaces the map value. Replacing the
     * value of an existing key does not change the map's structure, so iterating keySet meanwhile
     * is fine. Names not found keep their package.json entry.
     */
    private void updateWorkspacesToName(Map<String, BareDependency> workspacesToName, BareDependency completeTree) {
        for (String workspaceName : workspacesToName.keySet()) {
            BareDependency lockfileWorkspace = findDependency(completeTree.dependencies(), workspaceName);
            if (lockfileWorkspace != null) {
                lockfileWorkspace.updateVersion(workspacesToName.get(workspaceName));
                lockfileWorkspace.updateScope(Scope.root);
                workspacesToName.put(workspaceName, lockfileWorkspace);
            }
        }
    }

    /**
     * Depth-first and pre-order: a node's own name is checked before its children, and siblings
     * follow set iteration order. Returns null when no name matches.
     */
    private BareDependency findDependency(Set<BareDependency> dependencies, String name) {
        for (BareDependency depe : dependencies) {
            if (name.equals(depe.name())) {
                return depe;
            }

            BareDependency found = findDependency(depe.dependencies(), name);
            if (found != null) {
                return found;
            }
        }

        return null;
    }


    /**
     * A workspace name takes the lock-side entry from the map and skips lookup. Every other
     * dependency is updated in place from its lock match. It is kept even without a match, with
     * its package.json version and children.
     */
    private Set<BareDependency> updateDirectDependencies(Set<BareDependency> dependencies, LockResult lockResult, Map<String, BareDependency> workspacesToName) {
        Set<BareDependency> newDependencies = new HashSet<>();
        for (BareDependency dependency : dependencies) {
            if (workspacesToName.containsKey(dependency.name())) {
                newDependencies.add(workspacesToName.get(dependency.name()));
            } else {
                BareDependency lockDependency = findDependencyWithBackup(lockResult, dependency);
                if (lockDependency != null) {
                    dependency.updateVersion(lockDependency.version());
                    dependency.updateDependencies(lockDependency.dependencies());
                    dependency.updateLocations(lockDependency.locations());
                } else {
                    log.warn("Cannot find dependency {} in lockfile", dependency);
                }
                newDependencies.add(dependency);
            }
        }
        return newDependencies;
    }

    /**
     * Try to find the dependency by using its scope (it should be correct), else use the opposite scope and hope to find a valid version
     */
    private BareDependency findDependencyWithBackup(LockResult lock, BareDependency dependency) {
        // Any scope other than compile, test included, is looked up first in the dev part of the
        // lock.
        boolean prod = dependency.scope() == Scope.compile;

        BareDependency res = findDependencyViaLock(lock, dependency, prod);

        if (res == null) {
            // in case of failure, retry with the opposite scope (prod -> dev and vice-versa)
            res = findDependencyViaLock(lock, dependency, !prod);
            log.info("Dependency found with inverted scope: {}", res);
        }
        return res;
    }

    /***
     * Looks up the dependency in the lockfile by name and version when the version looks valid, otherwise by name only.
     * @param lock      The lockfile
     * @param dependency   The dependency to resolve
     * @param prod Whether the dependency should be found as prod (true) or dev (false)
     */
    private BareDependency findDependencyViaLock(LockResult lock, BareDependency dependency, boolean prod) {
        BareDependency res;

        // A declared '1.2.0' is matched by name and version, while a range such as '^1.2.0' fails
        // the digit check and is matched by name only.
        if (isValidVersion(dependency)) {
            res = lock.findByNameAndVersion(dependency.name(), dependency.version(), prod);
        } else {
            res = lock.findByName(dependency.name(), prod);
        }

        return res;
    }

    private boolean isValidVersion(BareDependency dependency) {
        // a version is considered valid only if it starts with a digit
        try {
            // An empty version that gets past hasVersion makes charAt throw, and the catch returns
            // false.
            return dependency.hasVersion() && Character.isDigit(dependency.version().charAt(0));
        } catch (Exception any) {
            // Something went wrong, so this is probably an invalid version
            log.warn("Invalid version: '{}'", dependency.version());
            return false;
        }
    }

    /**
     * Same lookup and in-place update as the workspace overload, with no workspace substitution.
     */
    private Set<BareDependency> updateDirectDependencies(Set<BareDependency> dependencies, LockResult lockResult) {
        Set<BareDependency> newDependencies = new HashSet<>();
        for (BareDependency dependency : dependencies) {
            BareDependency lockDependency = findDependencyWithBackup(lockResult, dependency);
            if (lockDependency != null) {
                dependency.updateVersion(lockDependency.version());
                dependency.updateDependencies(lockDependency.dependencies());
                dependency.updateLocations(lockDependency.locations());
            } else {
                log.warn("Cannot find dependency {} in lockfile", dependency);
            }
            newDependencies.add(dependency);
        }
        return newDependencies;
    }

    private Map<String, BareDependency> getWorkspacesToName(BareDependency bareRoot) {
        Map<String, BareDependency> workspacesToName = new HashMap<>();

        // If two root-scoped children share a name, the map keeps whichever the set yields last.
        final Set<BareDependency> workspaces = bareRoot.dependencies().stream()
            .filter(dep -> Scope.root.equals(dep.scope()))
            .collect(Collectors.toSet());

        for (BareDependency workspace : workspaces) {
            workspacesToName.put(workspace.name(), workspace);
        }
        return workspacesToName;
    }

    private Map<Scope, Set<BareDependency>> prepareDependenciesByScopeForWorkspaces(Set<BareDependency> workspaces) {
        Map<Scope, Set<BareDependency>> depsByScope = prepareDependenciesByScope();
        // The provided key is added only when there is at least one workspace, so it never maps to
        // an empty set.
        if (!workspaces.isEmpty()) {
            depsByScope.put(Scope.provided, workspaces);
        }
        return depsByScope;
    }

    private Map<Scope, Set<BareDependency>> prepareDependenciesByScope() {
        Map<Scope, Set<BareDependency>> depsByScope = new HashMap<>();
        // Stores the field's set itself, not a copy, so this must run after dependencies has been
        // assigned.
        depsByScope.put(Scope.root, dependencies);
        return depsByScope;
    }

    public Set<BareDependency> dependencies() {
        return dependencies;
    }

    public Map<Scope, Set<BareDependency>> dependenciesByScope() {
        return dependenciesByScope;
    }

    public static final boolean supports(File folder) {
        // Only the lock file is checked; package.json is not required here.
        return NpmLockDependencyGenerator.packageLockFile(folder).exists();
    }

    public static File packageLockFile(File folder) {
        return new File(folder, "package-lock.json");
    }

    public static File packageJsonFile(File folder) {
        return new File(folder, "package.json");
    }
}
