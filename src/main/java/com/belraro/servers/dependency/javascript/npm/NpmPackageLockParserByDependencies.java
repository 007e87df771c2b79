/*
 * Builds a dependency tree from the nested "dependencies" section of a package-lock.json. parse
 * streams the file once: processRoot and the recursive processDepencencies create one Entry per
 * JSON object and register it, by name-and-version key, in a production or development map,
 * merging repeated keys. parse then links each registered Entry to its nested children and to its
 * "requires" names, which are looked up by package name. It keeps under the root only the
 * dependencies that no other root dependency reaches, and returns the maps inside a LockResultV1
 * for later lookups.
 */
package com.belraro.servers.dependency.javascript.npm;

import com.google.gson.stream.JsonReader;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.servers.dependency.CircularDependencyKiller;
import com.belraro.servers.dependency.DependencyGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser for package-lock.json
 */
@NotThreadSafe
public class NpmPackageLockParserByDependencies {
    private static final Logger log = LoggerFactory.getLogger(NpmPackageLockParserByDependencies.class);

    public NpmPackageLockParserByDependencies() {
    }

    public LockResult parse(File rootFolder, File packageLockFile) throws IOException {
        Map<String, Entry> keyToEntryPrd = new HashMap<>();
        Map<String, Entry> keyToEntryDev = new HashMap<>();
        Entry root;
        try (JsonReader reader = new JsonReader(new BufferedReader(new FileReader(packageLockFile)))) { // NOSONAR
            root = processRoot(reader, keyToEntryPrd, keyToEntryDev);
        }
        // Must come before any bare() call: loadBare reads isRoot once and the result is cached,
        // so setting the flag later would leave the root with a non-root scope.
        root.isRoot = true;

        // Keyed by name only, so all versions of one package collapse to a single Entry here;
        // development entries are loaded second and replace production entries of the same name.
        HashMap<String, Entry> nameToEntry = new HashMap<>();
        loadNamesToEntry(nameToEntry, keyToEntryPrd);
        loadNamesToEntry(nameToEntry, keyToEntryDev);

        // The root sits in the production map, so this pass also gives the root BareDependency
        // every top-level package as a dependency, which findDirectDependencies then trims.
        processEntries(keyToEntryPrd.values(), nameToEntry);
        processEntries(keyToEntryDev.values(), nameToEntry);

        Set<BareDependency> directs = findDirectDependencies(root.bare, nameToEntry);
        root.bare.setDependencies(directs);
        CircularDependencyKiller.apply(root.bare);

        // Path of the lock file relative to rootFolder, passed with the whole tree to
        // updateAllLocations.
        String path = DependencyGenerator.asRelativeForFile(rootFolder, packageLockFile);
        DependencyGenerator.updateAllLocations(Collections.singleton(root.bare), Collections.singleton(path));

        return new LockResultV1(root.bare, keyToEntryPrd, keyToEntryDev);
    }

    /**
     * The last write wins for a repeated name, so with two versions of one package only the one
     * iterated later stays.
     */
    private void loadNamesToEntry(HashMap<String, Entry> nameToEntry, Map<String, Entry> keyToEntry) {
        for (var e : keyToEntry.values()) {
            nameToEntry.put(e.name, e);
        }
    }

    private void processNameToEntries(HashMap<String, Entry> nameToEntry) {
        processEntries(nameToEntry.values(), nameToEntry);
    }

    /**
     * Adds to each entry's BareDependency the BareDependency of every nested child and of every
     * required name found in nameToEntry; names that are not found are only logged. Calling bare()
     * here also creates and caches the BareDependency of every registered entry, which the
     * LockResultV1 lookups later read directly from the field.
     */
    private void processEntries(Collection<Entry> entries, HashMap<String, Entry> nameToEntry) {
        for (Entry entry : entries) {
            BareDependency bare = entry.bare();
            for (Entry child : entry.children) {
                if (child.bare() != null)
                    bare.addDependency(child.bare());
            }
            for (String require : entry.requires) {
                Entry child = nameToEntry.get(require);
                if (child == null) {
                    log.debug("Unresolved 'require' in packages.lock: {}", require);
                } else {
                    if (child.bare() != null) {
                        bare.addDependency(child.bare());
                    }
                }
            }
        }
    }

    /**
     * A root dependency counts as direct only when its name-and-version key is not reached below
     * any root dependency. Example: the root has a and b, and a requires b; walking a collects b's
     * key, so only a is returned. Collecting into a map under the same key drops duplicates.
     */
    private Set<BareDependency> findDirectDependencies(BareDependency root, HashMap<String, Entry> nameToEntry) {
        HashSet<String> seen = new HashSet<>();
        Set<String> requires = new HashSet<>();

        for (BareDependency dependency : root.dependencies()) {
            collectAllRequires(dependency, requires, seen);
        }
        log.debug("Num of requires: {}", requires.size());

        Map<String, BareDependency> directs = new HashMap<>();

        for (BareDependency dependency : root.dependencies()) {
            String key = BareDependency.createKey(dependency.name(), dependency.version());
            if (!requires.contains(key)) {
                directs.put(key, dependency);
            }
        }
        log.debug("New direct dependencies: {}", directs);
        return new HashSet<>(directs.values());
    }

    /**
     * Adds the key of every dependency below parent, at any depth, to requires. seen holds the
     * keys already expanded and is shared by all calls from findDirectDependencies, so each
     * subtree is walked once even when several root dependencies reach it.
     */
    private void collectAllRequires(BareDependency parent, Set<String> requires, Set<String> seen) {
        String key = BareDependency.createKey(parent.name(), parent.version());
        if (!seen.add(key)) {
            return; // Prevent infinite recursion in the presence of circular dependency
        }
        for (BareDependency depe : parent.dependencies()) {
            key = BareDependency.createKey(depe.name(), depe.version());
            requires.add(key);
            collectAllRequires(depe, requires, seen);
        }
    }

    /**
     * Reads the top-level object; only name, version, dev and dependencies are used, and every
     * other member is skipped whole. The root is named "Project" when the file has no name, and
     * its version stays "--" when the file has none.
     */
    private Entry processRoot(JsonReader json, Map<String, Entry> keyToEntryPrd, Map<String, Entry> keyToEntryDev)
            throws IOException {
        Entry root = new Entry();
        root.name = "Project";
        json.beginObject();
        while (json.hasNext()) {
            String name = json.nextName();
            if (name.equals("name")) {
                root.name = json.nextString();

            } else if (name.equals("version")) {
                root.version = json.nextString();

            } else if (name.equals("dev")) {
                root.dev = json.nextBoolean();

            } else if (name.equals("dependencies")) {
                processDepencencies(json, root.children, keyToEntryPrd, keyToEntryDev);

            } else {
                GsonFunctions.skipSingleElement(json);
            }
        }

        // Registering the root lets processEntries attach the top-level children to it like any
        // other entry.
        keyToEntryPrd.put(root.key(), root);

        return root;
    }

    /**
     * Each member name is the package name, overridden by an inner name field when one is present.
     * Nested dependencies recurse into the same two maps, so entries at any depth are registered.
     * An entry whose key already exists in its scope map is merged into the existing one.
     */
    private void processDepencencies(JsonReader json, Set<Entry> children, Map<String, Entry> keyToEntryPrd,
                                     Map<String, Entry> keyToEntryDev) throws IOException {

        json.beginObject();
        while (json.hasNext()) {

            Entry local = new Entry();
            local.name = json.nextName();
            json.beginObject();
            while (json.hasNext()) {
                String name = json.nextName();
                if (name.equals("name")) {
                    local.name = json.nextString();

                } else if (name.equals("version")) {
                    local.version = json.nextString();

                } else if (name.equals("dev")) {
                    local.dev = json.nextBoolean();

                } else if (name.equals("bundled")) {
                    local.bundled = json.nextBoolean();

                } else if (name.equals("dependencies")) {
                    processDepencencies(json, local.children, keyToEntryPrd, keyToEntryDev);

                } else if (name.equals("requires")) {
                    processRequires(json, local.requires);

                } else {
                    GsonFunctions.skipSingleElement(json);
                }
            }
            // The new object is added even when it is merged below, so children may hold an Entry
            // that is not the one kept in the map.
            children.add(local);
            json.endObject();

            // The map is chosen by the entry's dev flag, so the same name and version may be
            // stored once in each map.
            Map<String, Entry> keyToEntry = local.dev ? keyToEntryDev : keyToEntryPrd;
            Entry current = keyToEntry.get(local.key());
            if (current == null) {
                keyToEntry.put(local.key(), local);
                log.debug("Loaded entry {}", local);

            } else {
                current.merge(local);
                log.debug("Merged entry {} from local {}", current, local);
            }

        }
        json.endObject();
    }

    /**
     * Only the required names are kept; the version ranges are read, logged at trace level and
     * dropped, because requires are resolved by name alone.
     */
    private void processRequires(JsonReader json, Set<String> requires) throws IOException {
        json.beginObject();
        while (json.hasNext()) {

            String name = json.nextName();
            String vers = json.nextString();

            if (log.isTraceEnabled()) {
                log.trace("{}={}", name, vers);
            }

            requires.add(name);
        }
        json.endObject();
    }

    /**
     * One lock entry with its name, version, scope flags, nested children, required names and a
     * lazily built BareDependency; version defaults to "--" when the lock object has none.
     */
    public static class Entry implements Comparable<Entry> {
        String name;
        String version = "--";
        Boolean dev = Boolean.FALSE;
        Boolean bundled = Boolean.FALSE;
        Boolean optional = Boolean.FALSE;
        Set<Entry> children = new HashSet<>();
        Set<String> requires = new HashSet<>();
        BareDependency bare;
        Boolean isRoot = Boolean.FALSE;

        /**
         * Takes over the other entry's children and drops the cached BareDependency so the next
         * bare() call rebuilds it; name, version, flags and requires of this entry are kept.
         */
        public void merge(Entry local) {
            this.children.addAll(local.children);
            this.bare = null;
        }

        /**
         * Builds the BareDependency on first use and returns the same instance afterwards, until
         * merge clears it. The scope is root for the root entry, test for dev entries and compile
         * otherwise.
         */
        public BareDependency bare() {
            if (this.bare == null) {
                this.bare = loadBare();
            }
            return this.bare;
        }

        public String key() {
            return BareDependency.createKey(name, version);
        }

        private BareDependency loadBare() {
            BareDependency.Scope scope;
            if (isRoot) {
                scope = BareDependency.Scope.root;
            } else {
                scope = dev ? BareDependency.Scope.test : BareDependency.Scope.compile;
            }
            return new BareDependency(name, version, scope);
        }

        @Override
        public String toString() {
            String childrenAsString = children.stream().map(d -> d.name + "@" + d.version)
                    .collect(Collectors.joining(", "));
            String devAsString = this.dev ? "dev" : "prd";
            return "[name=" + name + ", version=" + version + ", " + devAsString + ", children=" + childrenAsString
                    + "]";
        }

        /**
         * Orders by name only, so two versions of one package compare as equal.
         */
        @Override
        public int compareTo(Entry other) {
            return this.name.compareTo(other.name);
        }

        public static Entry forTest(String name, String version) {
            Entry entry = new Entry();
            entry.name = name;
            entry.version = version;
            return entry;
        }
    }

    /**
     * Query view over the two key maps built by parse; it returns the BareDependency already
     * cached on each Entry.
     */
    public static class LockResultV1 implements LockResult {

        private final BareDependency root;
        private final Map<String, Entry> keyToEntryPrd;
        private final Map<String, Entry> keyToEntryDev;

        public LockResultV1(BareDependency root, Map<String, Entry> keyToEntryPrd, Map<String, Entry> keyToEntryDev) {
            super();
            this.root = root;
            this.keyToEntryPrd = keyToEntryPrd;
            this.keyToEntryDev = keyToEntryDev;
        }

        @Override
        public BareDependency root() {
            return root;
        }

        /**
         * Tries the exact name-and-version key first. Failing that, it returns the first entry
         * with that name whose version NpmVersions.isNpmVersionUpgradeable accepts against the
         * given version, scanning in hash map order. Returns null when nothing matches.
         */
        @Override
        public BareDependency findByNameAndVersion(String name, String version, boolean prod) {
            String key = BareDependency.createKey(name, version);
            Map<String, Entry> keyToEntry = prod ? keyToEntryPrd : keyToEntryDev;
            Entry entry = keyToEntry.get(key);
            if (entry == null) {
                entry = searchByNameAndRangeVersion(name, version, keyToEntry);
            }
            return getBare(entry);
        }

        private Entry searchByNameAndRangeVersion(String name, String npmVersion, Map<String, Entry> keyToEntry) {
            for (Entry entry : keyToEntry.values()) {
                if (entry.name.equals(name)) {
                    if (NpmVersions.isNpmVersionUpgradeable(entry.version, npmVersion)) {
                        return entry;
                    }
                }
            }
            return null;
        }

        /**
         * The trailing "@" keeps a name such as a from matching keys that begin with a longer name
         * such as ab. When several keys share the prefix, the one returned depends on hash map
         * order.
         */
        @Override
        public BareDependency findByName(String name, boolean prod) {
            String partialKey = name + "@";
            Map<String, Entry> keyToEntry = prod ? keyToEntryPrd : keyToEntryDev;
            Entry entry = null;
            for (String key : keyToEntry.keySet()) {
                if (key.startsWith(partialKey)) {
                    entry = keyToEntry.get(key);
                    break;
                }
            }
            return getBare(entry);
        }

        /**
         * Reads the field rather than calling bare(), so an entry whose BareDependency was never
         * built, or was cleared, yields null.
         */
        private BareDependency getBare(Entry entry) {
            return entry == null ? null : entry.bare;
        }
    }

}
