/*
 * Builds one dependency tree for a .NET project folder from its project.assets.json. Frameworks
 * come from that file, and each gets its own node map keyed by lowercase name and scope, filled
 * from "project" and then from a matching deps.json when enabled, else from the "targets" section;
 * a repeated package keeps its highest version. The per-framework trees are then merged into a
 * single root, cycles are removed, and optional direct-dependency overrides and runtime-identifier
 * ingestion follow. Last, every node is stamped with the project location.
 */
package com.belraro.servers.dependency.dotnet.generators;

import static com.belraro.common.functions.CollectionFunctions.asSet;
import static com.belraro.common.functions.GsonFunctions.asJsonObject;
import static com.belraro.common.functions.GsonFunctions.getValueUsingPath;
import static com.belraro.common.functions.GsonFunctions.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.common.concepts.bare.tools.BareDependencyTreeNavigator;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.concepts.utils.VersionNumberComparator;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.io.FileFinder;
import com.belraro.servers.dependency.CircularDependencyKiller;
import com.belraro.servers.dependency.ManifestsInfo;
import com.belraro.servers.dependency.dotnet.DotnetConfig;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

public class ByAssetsJson extends AbstractBasicGenerator {

    /**
     * Shared by getBare to decide whether a newly seen version is higher than the one already
     * stored.
     */
    private static final VersionNumberComparator  VERSION_COMPARATOR     = VersionNumberComparator.DEFAULT;

    /**
     * Its flags choose the deps.json route, the direct-dependency override and runtime ingestion
     * in generateDependencies.
     */
    private final DotnetConfig config;

    public ByAssetsJson(Set<ManifestsInfo> manifestsInfo, DotnetConfig config) {
        super(manifestsInfo);
        this.config = config;
    }

    @Override
    public boolean supports(File folder) {
        // Checks only that the file exists; its contents are first read in generateDependencies.
        return assetsJson(folder).exists();
    }

    @Override
    public Outcome generateDependencies(File folder, PathMatcher exclusions, Scope scope) throws JsonSyntaxException, JsonIOException, IOException {
        // The exclusion is checked before the assets file, so an excluded folder reports EXCLUDED
        // even when it has no assets file.
        if (exclusions.matches(folder.toPath())) {
            log().debug("Folder {} excluded", folder);
            return EXCLUDED;
        }

        final File assetsJsonFile = assetsJson(folder);
        if (!assetsJsonFile.exists()) {
            log().info("Assets json file not found: {}", assetsJsonFile);
            return UNSUPPORTED;
        }

        final JsonObject assetsJson = loadAssetsJsonContents(assetsJsonFile);
        final List<Framework> frameworks = getFrameworks(assetsJson);

        log().debug("Frameworks found in assets json file {}: {}", assetsJsonFile, frameworks);

        Map<Framework, Map<String, BareDependency>> allByFramework = new HashMap<>();
        Map<Framework, BareDependency> rootsByFramework = new HashMap<>();

        // Each framework gets a fresh map, so nodes are shared within one framework but not across
        // frameworks until merge.
        for (Framework framework: frameworks) {
            Map<String, BareDependency> all = new HashMap<>();
            BareDependency root = null;
            if (config.dotnetUseDeps()) {
                // The deps.json route returns null when the file is absent or unreadable, or its
                // targets can't be used. Entries it has already put into all stay there and are
                // reused by the fallback below.
                root = loadViaDepsJson(folder, framework, assetsJson, scope, all);
            }
            if (root == null) {
                root = loadViaAssetsJson(framework, assetsJson, scope, all);
            }

            // The keys are rebuilt as name+scope+version, so merge can tell apart the same package
            // at different versions in different frameworks.
            allByFramework.put(framework, updateKeysWithVersions(all));
            rootsByFramework.put(framework, root);
        }

        Set<BareDependency> roots = new HashSet<>();
        // The set holds exactly one merged root, which later steps read back with
        // CollectionFunctions.first.
        roots.add(merge(rootsByFramework, allByFramework, frameworks));

        log().debug("Killing circular dependencies...");
        // Runs before the override and runtime steps, which walk the whole tree from the root.
        CircularDependencyKiller.apply(roots);

        if (log().isDebugEnabled()) {
            BareDumper.dump(folder.toString(), roots, BareDumper.Mode.DUMP_EVERYTHING);
        }
        if (config.directDependencyWinsOverridesEnabled()) {
            applyOverridesViaDirectDependencies(CollectionFunctions.first(roots));
        }
        if (config.runtimeLibsIngestionEnabled()) {
            mergeRuntimeDependencies(roots, assetsJson, frameworks);
        }

        log().debug("Updating locations...");
        // Starts with an empty ancestor set; updateLocations uses it to skip nodes already on the
        // current path.
        updateLocations(roots, computeLocation(folder), new HashSet<>());

        log().debug("Dependencies generated: {}", BareDependency.sizeof(roots));

        return Outcome.success(this, roots);
    }

    /**
     * Builds one tree per runtime identifier, indexes the build-time tree by name@version, and
     * grafts runtime children onto matching build-time nodes. The runtime roots themselves are not
     * added to the result.
     */
    private void mergeRuntimeDependencies(Set<BareDependency> roots, final JsonObject assetsJson,
            final List<Framework> frameworks) {
        Set<BareDependency> runtimeRoots = doIngestRuntimeDependencies(assetsJson, frameworks);

        BareDependency root = CollectionFunctions.first(roots);
        ConcurrentMap<String, BareDependency> allBuildTime = collectAllDependencies(root);
        addRuntimeDependenciesWhereMissing(runtimeRoots, allBuildTime);

        // Applied again because the grafts have changed the tree.
        CircularDependencyKiller.apply(root);
    }

    /**
     * Runtime nodes are matched to build-time nodes by lowercase name@version only, ignoring
     * scope. A child is added only when the matched node has no child with the same name@version.
     */
    private void addRuntimeDependenciesWhereMissing(Set<BareDependency> runtimeRoots,
            ConcurrentMap<String, BareDependency> allBuildTime) {
        List<BareDependency> runtimeDependencies = new ArrayList<>();
        runtimeRoots.forEach(root -> {
            runtimeDependencies.addAll(root.dependencies());
        });
        BareDependencyTreeNavigator.navigateAndApply(runtimeDependencies, dep -> {
            BareDependency parent = allBuildTime.get(asKey(dep.name(), dep.version()));
            if (parent != null) {
                for (BareDependency child : dep.dependencies()) {
                    if (isNewChild(parent, child.name(), child.version())) {
                        addSafe(parent, child);
                    }
                }
            }
            return false;
        });
    }

    /**
     * Replaces the parent's child set with a new HashSet holding the old children plus the new
     * one, so an equal child collapses into the existing entry.
     */
    private void addSafe(BareDependency parent, BareDependency child) {
        Set<BareDependency> children = new HashSet<>(parent.dependencies());
        children.add(child);
        parent.setDependencies(children);
    }

    /**
     * The first node seen for each name@version becomes the index entry. Later nodes with the same
     * key pass their children into it through addIfNew, so the entry collects the union of their
     * children.
     */
    private ConcurrentMap<String, BareDependency> collectAllDependencies(BareDependency root) {
        ConcurrentMap<String, BareDependency> allBuildTime = new ConcurrentHashMap<String, BareDependency>();
        BareDependencyTreeNavigator.navigateAndApply(root.dependencies(), dep -> {
            String key = asKey(dep.name(), dep.version());
            if (!allBuildTime.containsKey(key)) {
                allBuildTime.put(key, dep);
            } else {
                BareDependency bareDependency = allBuildTime.get(key);
                for (BareDependency child : dep.dependencies()) {
                    addIfNew(bareDependency, child);
                }
            }
            return false;
        });
        return allBuildTime;
    }

    /**
     * For each runtime in project/runtimes, looks up targets under "<framework key>/<runtime>".
     * Frameworks without that key are skipped, and a runtime matching no framework produces no
     * root at all.
     */
    private Set<BareDependency> doIngestRuntimeDependencies(final JsonObject assetsJson, final List<Framework> frameworks) {
        Set<BareDependency> roots = new HashSet<>();
        List<String> runtimes = loadRuntimes(assetsJson);
        log().debug("Attempting to ingest runtime dependencies given runtimes:- {} and frameworks:- {}", runtimes, frameworks);
        for (String runtime : runtimes) {
            Map<Framework, BareDependency> rootsByFramework = new HashMap<>();
            Map<Framework, Map<String, BareDependency>> allByFramework = new HashMap<>();
            List<Framework> runtimeTargetFramework = new ArrayList<>();
            for (Framework framework : frameworks) {
                final String frameworkPlusRID = toRuntimeID(framework, runtime);
                JsonObject frameworkObj = asJsonObject(getValueUsingPath(assetsJson, "targets", frameworkPlusRID));
                if (frameworkObj != null) {
                    log().debug("Ingesting runtime dependencies given RID {}", frameworkPlusRID);
                    runtimeTargetFramework.add(framework);
                    ingestRuntimeTree(assetsJson, rootsByFramework, allByFramework, framework, frameworkObj);
                } else {
                    log().debug("Unexpected - could not find runtime identified framework `{}` in targets", frameworkPlusRID);
                }
            }
            if (!runtimeTargetFramework.isEmpty()) {
                // Unlike the main path, these maps stay keyed by name+scope, so merge matches
                // nodes across frameworks regardless of version.
                BareDependency root = merge(rootsByFramework, allByFramework, runtimeTargetFramework);
                // For example, project "MyApp" and runtime "win-x64" give the root name "MyApp
                // win-x64 (runtime)".
                root.updateName(root.name() + " " + runtime + " (runtime)");

                CircularDependencyKiller.apply(root);

                if (log().isDebugEnabled()) {
                    BareDumper.dump("Runtime dependencies for runtime `" + runtime + "`:", asSet(root),
                            BareDumper.Mode.DUMP_EVERYTHING);
                }
                roots.add(root);
            }
        }

        return roots;
    }

    private void ingestRuntimeTree(final JsonObject assetsJson, Map<Framework, BareDependency> rootsByFramework,
            Map<Framework, Map<String, BareDependency>> allByFramework, Framework framework, JsonObject frameworkObj) {
        // Every library in the runtime target is ingested with the runtime package scope, whatever
        // scope the caller requested.
        BareDependency root = ingestRoot(asJsonObject(getValueUsingPath(assetsJson, "project")), BareDependency.Scope.placeholder);
        Map<String, BareDependency> all = new HashMap<>();
        for (Entry<String, JsonElement> library : frameworkObj.entrySet()) {
            ingestDependency(all, library.getKey(), library.getValue().getAsJsonObject(), forPackage(BareDependency.Scope.runtime));
        }
        // Libraries that no other library lists as a child are hung directly under the root.
        attachOrphanedDependencies(all, root);

        rootsByFramework.put(framework, root);
        allByFramework.put(framework, all);
    }

    private String toRuntimeID(Framework framework, String runtime) {
        // Joins the framework key and the runtime identifier with a slash, matching the nested
        // target keys.
        return framework.asTargetsKey() + "/" + runtime;
    }

    private List<String> loadRuntimes(JsonObject assetsJson) {
        JsonElement runtimesObj = getValueUsingPath(assetsJson, "project", "runtimes");
        if (runtimesObj != null) {
            // Runtime identifiers are the keys of project/runtimes, in JSON order; the list is
            // empty when that object is absent.
            return new ArrayList<>(runtimesObj.getAsJsonObject().keySet());
        }
        return Collections.emptyList();
    }

    /**
     * Tracks, per package key, the shallowest node seen, the level it was seen at, and how many
     * times the key occurred in the tree.
     */
    private static class BareWithLevel {
        public BareDependency bare;
        public int minLevel;
        public int count;

        public BareWithLevel(BareDependency bare, int level) {
            this.bare = bare;
            this.minLevel = level;
            this.count = 1;
        }
    }

    /**
     * Keys ignore version, so every version of one package in one scope shares an entry. For
     * example, Foo 2.0 at level 1 and Foo 1.0 at level 3 give count 2, keeping the 2.0 node. At
     * equal depth the first-seen node stays, and only keys seen more than once are returned.
     */
    private Map<String, BareDependency> findOverrides(BareDependency root) {
        ConcurrentMap<String, BareWithLevel> allDeps = new ConcurrentHashMap<String, BareWithLevel>();
        BareDependencyTreeNavigator.navigateAndApply(root, (bare, level) -> {
            final String key = asLowerCaseKey(bare);
            final BareWithLevel seenBare = allDeps.get(key);
            if (seenBare == null) {
                allDeps.put(key, new BareWithLevel(bare, level));
                log().debug("~~ DirectDependencyWinsOverride: Seen {}@{} for the first time on tree at level {}",
                        bare.name(), bare.version(), level);
            } else {
                seenBare.count++;
                if (level < seenBare.minLevel) {
                    seenBare.bare = bare;
                    seenBare.minLevel = level;
                }
            }
            return false;
        }, BareDependencyTreeNavigator.DEFAULT_MAX_LEVEL);
        Map<String, BareDependency> overrides = allDeps.values().stream()
                .filter(dep -> dep.count > 1)
                .collect(Collectors.toMap(
                        dep -> asLowerCaseKey(dep.bare),
                        dep -> dep.bare));
        return overrides;
    }

    /**
     * Any node whose package has an override at a different version takes that override's version,
     * children and name; nodes already at the override's version are left alone.
     */
    private void applyOverridesViaDirectDependencies(BareDependency root) {
        Map<String, BareDependency> overrides = findOverrides(root);
        BareDependencyTreeNavigator.navigateAndApply(root, dep -> {
            BareDependency override = overrides.get(asLowerCaseKey(dep));
            if (override != null && !override.version().equals(dep.version())) {
                log().debug("~~ DirectDependencyWinsOverride: {} will be overridden to {}@{}", dep, override.name(),
                        override.version());
                dep.updateVersion(override);
                dep.updateDependencies(override);
                dep.updateName(override.name());
            }
            return false;
        });
    }

    private String asLowerCaseKey(BareDependency bare) {
        // Lowercased, so package names differing only in case are treated as one.
        return asKey(bare.name(), bare.scope()).toLowerCase();
    }

    /**
     * Root and direct dependencies are registered first, so the two passes over targets attach to
     * the same map entries before orphans are attached.
     */
    private BareDependency loadViaAssetsJson(Framework framework, JsonObject assetsJson, Scope scope,
            Map<String, BareDependency> all) {
        BareDependency root = ingestRootAndDirectDependencies(all, assetsJson, scope, framework);
        ingestAllDependenciesViaTargets(all, assetsJson, scope, framework);

        attachOrphanedDependencies(all, root);

        return root;
    }

    /**
     * IO errors and Gson parse errors propagate to the caller.
     */
    JsonObject loadAssetsJsonContents(File assetsJson) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(assetsJson.toPath())) {
            data = gson.fromJson(reader, JsonObject.class);
        }
        if (log().isDebugEnabled()) {
            log().debug("Data from {}:\n{}", assetsJson, data);
        }
        return data;
    }

    private BareDependency loadViaDepsJson(File folder, Framework framework, JsonObject assetsJson, Scope scope,
            Map<String, BareDependency> all) {
        // Root and direct dependencies still come from project.assets.json; deps.json supplies
        // only the library graph.
        File depsJsonFile = findDepsJsonFile(folder, framework);
        if (depsJsonFile != null && depsJsonFile.exists()) {
            JsonObject depsJson = loadDepsJsonContents(depsJsonFile);
            if (depsJson == null) {
                // failed to read deps.json => fallback to project.assets.json
                return null;
            }

            BareDependency root = ingestRootAndDirectDependencies(all, assetsJson, scope, framework);

            JsonObject targets = asJsonObject(depsJson.get("targets"));
            if (targets == null) {
                log().warn("Unexpected: targets object in {} is missing", depsJsonFile);
                return null; // fallback to project.assets.json
            }

            JsonObject frameworkObj;
            try {
                // Only the first entry of the deps.json targets is used, whatever its key. Any
                // exception here, such as from a non-object value, causes a fallback.
                frameworkObj = CollectionFunctions.first(targets.entrySet()).getValue().getAsJsonObject();
            } catch(Exception any) {
                log().warn("Unexpected: unable to get framework root in {}", depsJsonFile);
                return null; // fallback to project.assets.json
            }

            // Unlike the targets route, each library is registered and linked to its children in a
            // single pass.
            for (Entry<String, JsonElement> library : frameworkObj.entrySet()) {
                ingestDependency(all, library.getKey(), library.getValue().getAsJsonObject(),
                        forPackage(scope));
            }
            attachOrphanedDependencies(all, root);

            return root;
        }
        return null;
    }

    /**
     * Any read or parse failure is logged and turned into null, which the caller treats as a
     * fallback.
     */
    private JsonObject loadDepsJsonContents(File depsJsonFile) {
        JsonObject deps;
        try {
            try (Reader reader = Files.newBufferedReader(depsJsonFile.toPath())) {
                deps = gson.fromJson(reader, JsonObject.class);
            }
            log().info("Found valid deps.json file at {}", depsJsonFile);
            return deps;
        } catch (Exception any) {
            log().warn("Unexpected while loading from " + depsJsonFile, any);
            return null;
        }
    }

    private File findDepsJsonFile(File folder, Framework framework) {
        FileFinder finder = new FileFinder(f -> {
            // Matches any file whose name ends in "deps.json" and whose parent folder is named
            // exactly like the framework. The first match returned by the scan wins.
            return f.getName().endsWith("deps.json") && f.getParentFile().getName().equals(framework.getName());
        });
        File depsJsonFile = CollectionFunctions.first(finder.scan(folder));
        log().debug("Folder {}, deps.json file: {}", folder, depsJsonFile);
        return depsJsonFile;
    }

    /**
     * Walks the tree depth-first and adds the location to each node's existing set. path holds the
     * current ancestors, so a node met again through a cycle is skipped. A node reachable by
     * several paths is visited more than once, but the set keeps the location only once.
     */
    private void updateLocations(Set<BareDependency> deps, String location, HashSet<BareDependency> path) {
        for (BareDependency dep : deps) {
            if (path.contains(dep)) {
                log().info("Skipping  {}", dep);
                continue;
            }
            Set<String> locations = new HashSet<>();
            locations.addAll(dep.locations());
            locations.add(location);
            dep.updateLocations(locations);
            path.add(dep);
            updateLocations(dep.dependencies(), location, path);
            path.remove(dep);
        }
    }

    /**
     * Keeps the same node objects and changes only their keys.
     */
    private Map<String, BareDependency> updateKeysWithVersions(Map<String,BareDependency> all) {
        Map<String, BareDependency> newAll = new HashMap<>();
        for (BareDependency dep: all.values()) {
            newAll.put(asKey(dep.name(), dep.scope(), dep.version()), dep);
        }
        return newAll;
    }

    /**
     * The first framework receives the merge, starting from a copy of its root; an empty framework
     * list makes get(0) throw. Root children of the other frameworks are added when no child has
     * the same name, scope and version. Then each non-first framework's nodes pass their children
     * to the node under the same key in a union map, where the first framework's node wins on a
     * clash.
     */
    private BareDependency merge(Map<Framework, BareDependency> rootsByFramework,
            Map<Framework, Map<String, BareDependency>> allByFramework, List<Framework> frameworks) {
        Framework receivingFramework = frameworks.get(0);
        BareDependency root = rootsByFramework.get(receivingFramework).copy();
        if (frameworks.size() == 1) {
            return root;
        }
        List<Framework> theRest = frameworks.subList(1, frameworks.size());
        for (Framework framework: theRest) {
            BareDependency otherRoot = rootsByFramework.get(framework);
            for (BareDependency otherRootChild: otherRoot.dependencies()) {
                addIfNew(root, otherRootChild);
            }
        }

        // Looking into all the bares of all the frameworks, just to copy over any bar that is missing
        Map<String, BareDependency> allAcrossFrameworks = new HashMap<String, BareDependency>(
                                                                allByFramework.get(receivingFramework));
        for (Framework framework: theRest) {
            for (Entry<String, BareDependency> entry: allByFramework.get(framework).entrySet()) {
                if (!allAcrossFrameworks.containsKey(entry.getKey())) {
                    allAcrossFrameworks.put(entry.getKey(), entry.getValue());
                }
            }
        }

        // Now looking into each children of each framework, to add to that child any child not yet added
        for (Framework framework: theRest) {
            Map<String, BareDependency> merging = allByFramework.get(framework);
            for (Entry<String, BareDependency> entry: merging.entrySet()) {
                for (BareDependency mergingChild: entry.getValue().dependencies()) {
                    // When only a later framework has the key, the union map holds that
                    // framework's own node, so its children are offered back to itself and nothing
                    // new is added.
                    BareDependency receivingParent = allAcrossFrameworks.get(entry.getKey());
                    addIfNew(receivingParent, mergingChild);
                }
            }
        }
        return root;
    }

    /**
     * Compares name, scope and version, all lowercased, against the existing children.
     */
    private void addIfNew(BareDependency receivingParent, BareDependency merging) {
        if (isNewChild(receivingParent, merging.name(), merging.version(), merging.scope())) {
            receivingParent.addDependency(merging);
        }
    }

    /**
     * This variant ignores scope, so a child differing from an existing one only by scope counts
     * as already present.
     */
    private boolean isNewChild(BareDependency parent, String name, String version) {
        Set<String> childerenAsKeys = new HashSet<>();
        childerenAsKeys = parent.dependencies().stream().
            map(dep -> asKey(dep.name(), dep.version())).
            collect(Collectors.toSet());

        return !childerenAsKeys.contains(asKey(name, version));
    }

    private boolean isNewChild(BareDependency parent, String name, String version, Scope scope) {
        Set<String> childerenAsKeys = new HashSet<>();
        childerenAsKeys = parent.dependencies().stream().
            map(dep -> asKey(dep.name(), dep.scope(), dep.version())).
            collect(Collectors.toSet());

        return !childerenAsKeys.contains(asKey(name, scope, version));
    }

    /**
     * Pairs the i-th non-runtime target key with the i-th project framework alias by position.
     * Both "targets" and "project/frameworks" must be present, or a null dereference follows.
     */
    List<Framework> getFrameworks(JsonObject data) {
        List<Framework> frameworks = new LinkedList<>();
        Map<String, Framework> frameworksByAlias = new HashMap<>();

        JsonObject targetObj = data.get("targets").getAsJsonObject();
        JsonObject projFrameworks = getValueUsingPath(data, "project", "frameworks").getAsJsonObject();

        Set<String> targetFrameworks = minusRuntimeIdentifieds(targetObj.keySet(), data);

        Set<String> projectFrameworks = projFrameworks.keySet();

        // same size in both sets and same order, necessary assumption
        for (int i = 0; i < projectFrameworks.size(); i++) {
            String currentAlias = CollectionFunctions.elementAt(projectFrameworks, i);
            Framework framework = createFramework(
                CollectionFunctions.elementAt(targetFrameworks, i),
                currentAlias
            );
            frameworks.add(framework);
            frameworksByAlias.put(
                currentAlias,
                framework
            );
        }

        // For a framework whose target key had no version, an alias equal to its name that belongs
        // to a different framework has its alias swapped with this one's.
        for (Framework framework : frameworks) {
            if (framework.getVersion() == null) {
                log().debug("Framework {} does not present framework key in targets JSON object in 'FRAMEWORK,Version=vVERSION' notation within the current project.assets.json", framework.getName());
                log().debug("Fixes will be attempted where needed...");

                Framework maybeFaulty = frameworksByAlias.getOrDefault(framework.getName(), null);

                if (maybeFaulty != null && !maybeFaulty.equals(framework)) {
                    log().debug("Found faulty Framework {}", maybeFaulty);

                    String correctAlias = framework.getAlias();
                    framework.setAlias(maybeFaulty.getAlias());
                    maybeFaulty.setAlias(correctAlias);

                    log().debug("Fixed Frameworks {}, {}", framework, maybeFaulty);
                } else {
                    log().debug("No fixes required");
                }

            }
        }

        return frameworks;
    }

    /**
     * Drops target keys ending in any runtime identifier, such as "net6.0/win-x64" for runtime
     * "win-x64". The order of the kept keys is preserved; with no runtimes the input set is
     * returned unchanged.
     */
    private Set<String> minusRuntimeIdentifieds(Set<String> frameworkIds, JsonObject assetsJson) {
        List<String> runtimes = loadRuntimes(assetsJson);
        if (runtimes.isEmpty()) {
            return frameworkIds;
        }
        Set<String> filtered = new LinkedHashSet<>();
        frameworkIds.forEach(frameworkId -> {
            if (runtimes.stream().noneMatch(frameworkId::endsWith)) {
                filtered.add(frameworkId);
            }
        });

        return filtered;
    }

    /**
     * ".NETCoreApp,Version=v6.0" gives name ".NETCoreApp" and version "v6.0", while "net6.0" gives
     * name "net6.0" with a null version. Keys with more than one comma also get a null version.
     */
    private Framework createFramework(String targetFramework, String alias) {
        String[] tokens = targetFramework.split(",");
        String name = tokens[0];
        String version = null;

        // The version part is optional in 'targets' key within 'project.assets.json'
        if (tokens.length == 2) {
            version = tokens[1];
            version = version.substring(version.indexOf("=") + 1);
        }

        return new Framework(name, version, alias);
    }

    /**
     * Any key in all that no node lists as a child (matched by name and scope), other than the
     * root's own key, has its node added under the root.
     */
    private void attachOrphanedDependencies(Map<String, BareDependency> all, BareDependency root) {
        Set<String> names = new HashSet<>(all.keySet());
        for (BareDependency dep : all.values()) {
            for (BareDependency child : dep.dependencies()) {
                String name = asKey(child.name(), child.scope());
                names.remove(name);
            }
        }
        names.remove(asKey(root.name(), root.scope()));
        log().debug("Adding to the root orphaned dependencies {}", names);
        for (String name : names) {
            root.addDependency(all.get(name));
        }
    }

    private void ingestAllDependenciesViaTargets(Map<String, BareDependency> all, JsonObject data, Scope scope,
            Framework framework) {
        JsonObject targets = asJsonObject(data.get("targets"));
        if (targets != null) {
            JsonObject frameworkObj = getTargetsFrameworkObj(framework, targets);
            if (frameworkObj != null) {
                // First pass: registers every dependee from 'targets' (with its highest version),
                // so that they pair with the ones already obtained from 'project'
                ingestAllDependenciesSkippingChildren(all, scope, frameworkObj);

                // Second pass: links each dependee to its children
                ingestAllDependenciesIncludingChildren(all, scope, frameworkObj);
            } else {
                log().warn("Unexpected: targets JSON object in project.assets.json is missing framework {} object entry",
                    framework);
            }
        } else {
            // Missing targets only logs, leaving the tree with the root and its direct
            // dependencies.
            log().warn("Unexpected: targets JSON object in project.assets.json is missing", framework);
        }
    }

    private void ingestAllDependenciesSkippingChildren(Map<String, BareDependency> all, Scope scope,
            JsonObject frameworkObj) {
        for (Entry<String, JsonElement> library : frameworkObj.entrySet()) {
            ingestDependency(all, library.getKey(), library.getValue().getAsJsonObject(),
                             forPackage(scope), true);
        }
    }

    private void ingestAllDependenciesIncludingChildren(Map<String, BareDependency> all, Scope scope,
            JsonObject frameworkObj) {
        for (Entry<String, JsonElement> library : frameworkObj.entrySet()) {
            ingestDependency(all, library.getKey(), library.getValue().getAsJsonObject(),
                             forPackage(scope));
        }
    }

    /**
     * Tries the versioned targets key first, then the framework alias; it returns null when
     * neither matches.
     */
    private JsonObject getTargetsFrameworkObj(Framework framework, JsonObject targets) {
        String frameworkKey = framework.asVersionedTargetsKey();
        JsonObject frameworkObj = asJsonObject(targets.get(frameworkKey));
        if (frameworkObj == null) {
            log().debug("framework JSON object in targets was not found with key {}. Retrying with alias {} as key", 
                    frameworkKey, framework.getAlias());
            frameworkObj = asJsonObject(targets.get(framework.getAlias()));
            if (frameworkObj == null) {
                log().warn("Unexpected: framework JSON object was not found: {}", framework);
            }
        }
        return frameworkObj;
    }

    private void ingestDependency(Map<String, BareDependency> all, String fullname, JsonObject contents,
            Scope scope) {
        ingestDependency(all, fullname, contents, scope, false);
    }

    /**
     * fullname must be "Name/Version" and is split at the first slash; a name without a slash
     * makes substring throw.
     */
    private void ingestDependency(Map<String, BareDependency> all, String fullname, JsonObject contents, Scope scope,
            boolean skipChildrenIngestion) {
        int slashi = fullname.indexOf("/");
        String bareName = fullname.substring(0, slashi);
        String bareVersion = fullname.substring(slashi + 1);

        final BareDependency bare = getBare(all, bareName, bareVersion, scope);

        if (bare != null && !skipChildrenIngestion) {
            // Each child version comes from the "dependencies" value. Children share the parent's
            // scope and go through getBare, so a child seen at a higher version upgrades the
            // shared node.
            JsonObject dependencies = (JsonObject) contents.get("dependencies");
            if (dependencies != null) {
                for (Entry<String, JsonElement> dependency : dependencies.entrySet()) {
                    String name = dependency.getKey();
                    String version = dependency.getValue().getAsString();
                    BareDependency child = getBare(all, name, version, scope);
                    addIfNew(bare, child);
                }
            }
        }
    }

    /**
     * The project version and restore/projectName must both be present; a missing one causes a
     * null dereference.
     */
    private BareDependency ingestRoot(JsonObject assetsJsonProjectObject, Scope scope) {
        String projectVersion = assetsJsonProjectObject.get("version").getAsString();
        String projectName = assetsJsonProjectObject
                .get("restore")
                .getAsJsonObject()
                .get("projectName")
                .getAsString();

        return new BareDependency(projectName, projectVersion, forRoot(scope), false);
    }

    private BareDependency ingestRootAndDirectDependencies(Map<String, BareDependency> all, JsonObject assetsJson,
            Scope scope, Framework framework) {
        JsonObject project = assetsJson.get("project").getAsJsonObject();
        BareDependency root = ingestRoot(project, scope);

        JsonObject frameworksObj = toJsonObject(project.get("frameworks"));
        // The framework's alias must be a key of project/frameworks, or the lookup dereferences
        // null.
        JsonObject frmwrk = frameworksObj.get(framework.getAlias()).getAsJsonObject();

        JsonObject dependencies = toJsonObject(frmwrk.get("dependencies"));
        for (Entry<String, JsonElement> dependency : dependencies.entrySet()) {
            JsonObject content = dependency.getValue().getAsJsonObject();

            String name = dependency.getKey();
            String version = content.get("version").getAsString();
            //Removing square brackets
            version = version.substring(1, version.indexOf(","));

            BareDependency bare = getBare(all, name, version, forPackage(scope));
            addIfNew(root, bare);
        }

        return root;
    }

    /**
     * The key holds no version, so each package has one node per scope. For example, Foo 1.0 then
     * Foo 2.0 leaves one node at 2.0, and a later 1.5 leaves it at 2.0.
     */
    private BareDependency getBare(Map<String, BareDependency> all, String name, String version,
            Scope scope) {
        String key = asKey(name, scope);
        BareDependency bare = all.get(key);
        if (bare == null) {
            bare = newBare(name, version, scope);
            all.put(key, bare);
        } else if (VERSION_COMPARATOR.compare(version, bare.version()) > 0) {
            log().debug("Udpading version of {} to {}", bare, version);
            bare.updateVersion(version);
        }
        return bare;
    }

    private BareDependency newBare(String name, String version, Scope scope) {
        return new BareDependency(name, version, scope, false);
    }

    private String asKey(String name, Scope scope, String version) {
        // For example, Foo at version 1.0 gives the name+scope key followed by "-1.0".
        return asKey(name, scope) + "-" + version.toLowerCase();
    }

    private String asKey(String name, Scope scope) {
        return (name + "@-" + scope).toLowerCase();
    }

    private String asKey(String name, String version) {
        return (name + "@" + version).toLowerCase();
    }

    private JsonObject toJsonObject(JsonElement element) {
        // Yields an empty object when asJsonObject returns null, so callers can loop over it
        // without a null check.
        JsonObject res = asJsonObject(element);
        return res != null ? res : new JsonObject();
    }

    private String computeLocation(File folder) {
        File msproj = findMsprojFile(folder);
        // Uses the path of the file found by findMsprojFile when there is one, else the folder's
        // path.
        return msproj != null ? msproj.getPath() : folder.getPath();
    }

}
