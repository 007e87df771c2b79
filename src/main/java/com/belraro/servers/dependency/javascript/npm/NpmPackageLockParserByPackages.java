/*
 * Builds a dependency tree from the flat "packages" section of a package-lock.json. Its keys are
 * install paths such as node_modules/a/node_modules/b, and the empty key stands for the project
 * itself. parse streams the file once: the object under each path becomes an Entry, stored in a
 * production or development map under both its package name and the name parsed from its path,
 * while the root Entry is held apart. Workspace globs on the root then pull matching folder
 * entries in as root dependencies. The tree is built recursively from the root by looking
 * dependency names up in the maps, and is returned with the maps in a LockResultByPackages.
 */
package com.belraro.servers.dependency.javascript.npm;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.servers.dependency.DependencyGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpmPackageLockParserByPackages {
    private static final Logger log = LoggerFactory.getLogger(NpmPackageLockParserByPackages.class);
    private static final String NODE_MODULES_MARKER = "node_modules/";

    public NpmPackageLockParserByPackages() {
    }

    /**
     * Returns null when the file has no empty-key entry, including when it has no "packages"
     * section. Workspaces are resolved before the root tree is built because they add names to the
     * root's dependency list and switch matched entries to root behaviour.
     */
    public LockResult parse(File rootFolder, File packageLockFile) throws IOException {
        Map<String, Entry> keyToEntryPrd = new HashMap<>();
        Map<String, Entry> keyToEntryDev = new HashMap<>();
        Entry rootEntry = null;

        try (JsonReader reader = new JsonReader(new BufferedReader(new FileReader(packageLockFile)))) { // NOSONAR
            rootEntry = process(reader, keyToEntryPrd, keyToEntryDev);
        }

        if (log.isDebugEnabled()) {
            dumpEntries("Production entries:", keyToEntryPrd.values());
            dumpEntries("Development entries:", keyToEntryDev.values());
        }
        if (rootEntry == null) {
            return null;  // no root package found in package-lock.json
        }
        if (rootEntry.workspaces != null) {
            resolveWorkspaces(rootEntry, keyToEntryPrd, keyToEntryDev);
        }

        BareDependency root = rootEntry.getBare(keyToEntryPrd, keyToEntryDev, new HashSet<>());
        updateLocations(root, rootFolder, packageLockFile);
        return new LockResultByPackages(root, rootEntry.license, keyToEntryPrd, keyToEntryDev);
    }

    private void updateLocations(BareDependency root, File rootFolder, File packageLockFile) {
        String path = DependencyGenerator.asRelativeForFile(rootFolder, packageLockFile);
        DependencyGenerator.updateAllLocations(Collections.singleton(root), Collections.singleton(path));
    }

    private void resolveWorkspaces(Entry rootEntry, Map<String, Entry> keyToEntryPrd,
                                   Map<String, Entry> keyToEntryDev) {
        for (String workspace : rootEntry.workspaces) {
            PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + workspace);
            for (Entry entry : keyToEntryPrd.values()) {
                Path path = Paths.get(entry.iden);
                if (matcher.matches(path)) {
                    if (rootEntry.prdDepes == null) {
                        rootEntry.prdDepes = new ArrayList<>();
                    }
                    rootEntry.prdDepes.add(entry.name);
                    entry.root = true;
                    log.info("Added workspace entry {} ", entry);
                }
            }
        }
        BareDependency bare = rootEntry.computeBare(keyToEntryPrd, keyToEntryDev, new HashSet<>());
        log.info("New root entry after workspace computation: {}", bare);
        if (log.isDebugEnabled()) {
            BareDumper.dump("Root with workspaces", CollectionFunctions.asSet(bare));
        }
    }

    private void dumpEntries(String title, Collection<Entry> values) {
        log.debug(title);
        values.stream()
                .sorted((x, y) -> x.name.compareTo(y.name))
                .forEach(x -> log.debug(" - {}", x));
    }

    /**
     * Only the "packages" member of the top-level object is read, and all others are skipped
     * whole. Returns null when that member is absent or has no empty key.
     */
    private Entry process(JsonReader json, Map<String, Entry> keyToEntryPrd, Map<String, Entry> keyToEntryDev)
            throws IOException {
        Entry root = null;
        json.beginObject();  // Root object
        while (json.hasNext()) {
            String name = json.nextName();
            if (name.equals("packages")) {
                root = processPackages(json, keyToEntryPrd, keyToEntryDev);
            } else {
                GsonFunctions.skipSingleElement(json);
            }
        }

        return root;
    }

    /**
     * Reads each member through parseEntry and closes that member's object here, because
     * parseEntry opens it but leaves it open. A registry URL in resolved reduces to the package
     * name, so a later copy of a package already recorded in the same scope is replaced by the
     * recorded Entry. A resolved value naming a recorded path, such as a workspace folder, is
     * handled the same way. Non-root entries go into their scope map under both name and parsed
     * path, and a later entry with the same key replaces the earlier one.
     */
    private Entry processPackages(JsonReader json, Map<String, Entry> keyToEntryPrd,
                                  Map<String, Entry> keyToEntryDev) throws IOException {
        json.beginObject();
        Entry root = null;
        while (json.hasNext()) {
            if (json.peek() == JsonToken.END_OBJECT) {
                json.endObject();
                return null;
            }
            Entry entry = parseEntry(json);
            if (entry.resolved != null) {
                Entry localEntry = entry.findEntry(entry.resolved, keyToEntryPrd, keyToEntryDev);
                if (localEntry != null) {
                    log.debug("Local entry {} was resolved to {}", entry.iden, localEntry.iden);
                    entry = localEntry;
                }
            }
            if (entry.root) {
                root = entry;
            } else if (entry.dev) {
                keyToEntryDev.put(entry.name, entry);
                keyToEntryDev.put(entry.iden, entry);
                log.debug("Recording entry {} as DEV", entry.name);
            } else if (!entry.dev) {
                keyToEntryPrd.put(entry.name, entry);
                keyToEntryPrd.put(entry.iden, entry);
                log.debug("Recording entry {} as PRD", entry.name);
            }
            json.endObject();
        }
        json.endObject();
        return root;
    }

    private Entry parseEntry(JsonReader json) throws IOException {
        String iden = json.nextName();
        log.debug("Found iden '{}'", iden);
        Entry entry = new Entry();
        entry.iden = parseNameFromIden(iden);

        json.beginObject();
        while (json.hasNext()) {
            String name = json.nextName();
            if (name.equals("name")) {
                entry.name = json.nextString();
            } else if (name.equals("version")) {
                entry.version = json.nextString();
            } else if (name.equals("resolved")) {
                entry.resolved = json.nextString();
            } else if (name.equals("dev")) {
                entry.dev = json.nextBoolean();
            } else if (name.equals("license")) {
                entry.license = json.nextString();
            } else if (name.equals("workspaces")) {
                entry.workspaces = collectStringArray(json);
            } else if (name.equals("dependencies")) {
                entry.prdDepes = collectDependencyNames(json);
            } else if (name.equals("devDependencies")) {
                entry.devDepes = collectDependencyNames(json);
            } else {
                GsonFunctions.skipSingleElement(json);
            }
        }

        // The empty key marks the root. Other entries without a "name" field take the name parsed
        // from their key: npm leaves it out of a workspace folder whose name is the package name.
        if ("".equals(iden)) {
            entry.root = true;
            log.debug("Root found: {}", entry);
        } else if (entry.name == null) {
            // A key under node_modules takes its parsed path as the name, and any other path takes
            // its last segment, so packages/x becomes x.
            entry.name = iden.contains(NODE_MODULES_MARKER) ? entry.iden : Paths.get(iden).getFileName().toString();
            log.debug("Entry found: {}", entry);
        }
        return entry;
    }

    private List<String> collectStringArray(JsonReader json) throws IOException {
        List<String> results = new ArrayList<>();
        json.beginArray();
        while (json.hasNext()) {
            String name = json.nextString();
            results.add(name);
        }
        json.endArray();
        return results;
    }

    /**
     * Returns the text after the last node_modules/ in the key, so a scoped package keeps its
     * scope. Keys without that marker, such as workspace folders, come back unchanged, and the
     * empty root key gives null.
     */
    private String parseNameFromIden(String iden) {
        if (iden == null || iden.isEmpty()) {
            return null;
        }
        if (iden.contains(NODE_MODULES_MARKER)) {
            int idx = iden.lastIndexOf(NODE_MODULES_MARKER);
            return iden.substring(idx + NODE_MODULES_MARKER.length());
        } else {
            return iden;
        }
    }

    /**
     * Keeps only the dependency names; the version ranges are read, logged at trace level and
     * dropped, since entries are later looked up by name alone.
     */
    private List<String> collectDependencyNames(JsonReader json) throws IOException {
        List<String> results = new ArrayList<>();
        json.beginObject();
        while (json.hasNext()) {
            String name = json.nextName();
            String vers = json.nextString();

            if (log.isTraceEnabled()) {
                log.trace("{}={}", name, vers);
            }

            results.add(name);
        }
        json.endObject();
        return results;
    }

    /**
     * One package object from the lock file, plus its lazily built BareDependency.
     */
    private static class Entry {

        public String resolved;

        public String iden;
        String name;
        String version;
        String license;
        boolean dev;
        boolean root;

        List<String> prdDepes;
        List<String> devDepes;
        List<String> workspaces;

        BareDependency bare;

        @Override
        public String toString() {
            if (workspaces == null) {
                return "[name=" + name +
                        ", iden=" + iden +
                        ", version=" + version +
                        ", dev=" + dev +
                        ", prdDepes=" + prdDepes +
                        ", devDepes=" + devDepes +
                        ", lic=" + license + "]";
            }
            return "[name=" + name +
                    ", iden=" + iden +
                    ", version=" + version +
                    ", dev=" + dev +
                    ", workspaces=" + workspaces +
                    ", prdDepes=" + prdDepes +
                    ", devDepes=" + devDepes +
                    ", lic=" + license + "]";
        }

        /**
         * Caches the first tree that is computed; a null result, which comes from hitting a cycle,
         * is not cached, so a later call from another path computes it again.
         */
        public BareDependency getBare(Map<String, Entry> keyToEntryPrd, Map<String, Entry> keyToEntryDev,
                                      HashSet<String> seen) {
            if (this.bare == null) {
                this.bare = computeBare(keyToEntryPrd, keyToEntryDev, seen);
            }
            return this.bare;
        }

        /**
         * seen holds the names on the current recursion path: a name is added on entry and removed
         * on exit, so a repeated name returns null only along a cycle, not for a package shared by
         * two branches. Example: if a depends on b and b depends on a, computing a reaches b,
         * whose lookup of a returns null, so b is built without a, cached through getBare and
         * reused without a elsewhere. Development names are added before production names, and the
         * LinkedHashSet keeps that order while dropping a repeated dependency.
         */
        private BareDependency computeBare(Map<String, Entry> keyToEntryPrd, Map<String, Entry> keyToEntryDev,
                                           HashSet<String> seen) {

            if (seen.contains(this.name)) {
                log.debug("Recursion detected - name={}, seen={}", this.name, seen);
                return null;
            }
            seen.add(this.name);

            Set<BareDependency> dependencies = new LinkedHashSet<>();

            addChildrens(devDepes, keyToEntryPrd, keyToEntryDev, seen, dependencies);
            addChildrens(prdDepes, keyToEntryPrd, keyToEntryDev, seen, dependencies);

            BareDependency.Scope scope = root ? BareDependency.Scope.root
                    : (dev ? BareDependency.Scope.test : BareDependency.Scope.compile);

            var result = new BareDependency(name, version, scope, false, dependencies);
            log.debug("Created bare dependency: {}", result);
            seen.remove(this.name);
            return result;
        }

        /**
         * Names that match no entry are logged and skipped, and so are entries whose tree is null
         * because building it would close a cycle.
         */
        private void addChildrens(List<String> depes, Map<String, Entry> keyToEntryPrd,
                                  Map<String, Entry> keyToEntryDev, HashSet<String> seen,
                                  Set<BareDependency> dependencies) {
            if (depes == null) {
                return;
            }
            for (String depe : depes) {
                Entry entry = findEntry(depe, keyToEntryPrd, keyToEntryDev);

                if (entry == null) {
                    log.warn("Cannot resolve dependency '{}'", depe);
                    continue;
                }
                BareDependency bare = entry.getBare(keyToEntryPrd, keyToEntryDev, seen);
                if (bare == null) {
                    log.debug("Cannot produce bare dependency from entry '{}' as recursive", entry);
                } else {
                    dependencies.add(bare);
                }
            }
        }

        /**
         * A registry tarball URL is first reduced to a package name. The lookup tries this entry's
         * own scope map, then the other one; a hit in the other map is kept only for root entries,
         * which is how the project and its workspaces reach both production and development
         * packages. For any other entry a cross-scope hit is dropped and null is returned.
         */
        private Entry findEntry(String maybename, Map<String, Entry> keyToEntryPrd, Map<String, Entry> keyToEntryDev) {
            String name;
            if (maybename.startsWith("https://") || maybename.startsWith("http://")) {
                name = parseRegistryName(maybename);
            } else {
                name = maybename;
            }
            Entry entry = this.dev ? keyToEntryDev.get(name) : keyToEntryPrd.get(name);
            if (entry == null) {
                entry = !this.dev ? keyToEntryDev.get(name) : keyToEntryPrd.get(name);
                if (!this.root) {
                    if (entry != null) {
                        log.debug("The subdependency {} of {} was found in the wrong scope: will be discarded", name, this);
                        entry = null;
                    } else {
                        log.debug("The subdependency {} of {} was not found in any scope yet", name, this);
                    }
                }
            }
            return entry;
        }

        private String parseRegistryName(String maybename) {
            String name = maybename;
            try {
                URL url = new URL(maybename);
                String path = url.getPath();
                int end = path.indexOf("/-");
                if (end != -1) {
                    name = path.substring(1, end);
                }
            } catch (MalformedURLException e) {
                log.warn("Cannot parse registry name {}", maybename);
            }
            return name;
        }
    }

    /**
     * Lookup view over the scope maps, whose keys are package names or parsed paths; license holds
     * the root entry's license.
     */
    private static class LockResultByPackages implements LockResult {
        private BareDependency root;
        private String license;
        private Map<String, Entry> keyToEntryPrd;
        private Map<String, Entry> keyToEntryDev;

        private LockResultByPackages(BareDependency root, String license, Map<String, Entry> keyToEntryPrd,
                                     Map<String, Entry> keyToEntryDev) {
            super();
            this.root = root;
            this.license = license;
            this.keyToEntryPrd = keyToEntryPrd;
            this.keyToEntryDev = keyToEntryDev;
        }

        @Override
        public BareDependency root() {
            return root;
        }

        /**
         * Looks the name up in the chosen scope map and accepts the entry when no version is given
         * or when its version string equals the given one exactly; no range matching is done. The
         * result is the entry's cached tree, which is null for an entry whose tree was never built
         * from the root.
         */
        @Override
        public BareDependency findByNameAndVersion(String name, String version, boolean prod) {
            Map<String, Entry> keyToEntry;
            if (prod) {
                keyToEntry = keyToEntryPrd;
            } else {
                keyToEntry = keyToEntryDev;
            }
            Entry entry = keyToEntry.get(name);
            if (entry == null) {
                return null;
            }
            if (version == null || version.equals(entry.version)) {
                return entry.bare;
            }
            return null;
        }

        /**
         * The same lookup, with any version accepted.
         */
        @Override
        public BareDependency findByName(String name, boolean prod) {
            return findByNameAndVersion(name, null, prod);
        }

        @Override
        public String license() {
            return license;
        }

        @Override
        public String toString() {
            return "[root=" + root + ", license=" + license + "]";
        }

    }

}
