/*
 * Turns the JSON output of npm list into a BareDependency tree. A caller first obtains getGobbler,
 * which captures output into a new temporary file, and then calls root, which closes the gobbler
 * and parses that file. Packages are deduplicated by name and version key: repeated occurrences
 * merge their children into the first entry seen. A second pass then links each entry to the
 * canonical entries of its children, so a package shared by many parents becomes one node. root
 * returns null if getGobbler was never called.
 */
package com.belraro.servers.dependency.javascript.npm;

import com.google.gson.stream.JsonReader;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.common.system.Shell;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpmListParser {

	private static final Logger log = LoggerFactory.getLogger(NpmListParser.class);

	/**
	 * Set together by getGobbler; each call creates a new temporary file and replaces the previous
	 * pair.
	 */
	private File json;
	private Shell.ToFileGobbler gobbler;

	public Shell.ToFileGobbler getGobbler() throws IOException {
		json = File.createTempFile("belraro", ".json");
		gobbler = new Shell.ToFileGobbler(json);
		return gobbler;
	}

	public BareDependency root() throws IOException {
		if (gobbler == null) {
			return null;
		}
		ensureClosed(gobbler);
		Map<String, Entry> keyToEntry = new HashMap<>();
		final Entry root;
		try (JsonReader reader = new JsonReader(new BufferedReader(new FileReader(json)))) {
			root = process(reader, keyToEntry);
		}
		root.isRoot = true;
		log.debug("Loaded root entry: {} ", root);
		// A second pass is needed because children were parsed as separate Entry objects. Only
		// once every key is in the map can each child be swapped for its canonical entry.
		int count = processKeyToEntries(keyToEntry);
		log.debug("Processed {} entries", count);
		return root.bare();
	}

	private int processKeyToEntries(Map<String, Entry> keyToEntry) {
		log.debug("Loaded {} entries", keyToEntry.size());
		int count = 0;
		for (Map.Entry<String, Entry> e : keyToEntry.entrySet()) {
			Entry entry = e.getValue();

			log.debug("Processing entry {}", e);

			// Every child was registered in keyToEntry under its key while parsing, so the lookup
			// finds it. The child node added is the canonical entry's cached BareDependency,
			// shared by all parents.
			BareDependency bare = entry.bare();
			for (Entry child : entry.dependencies) {
				Entry realChild = keyToEntry.get(child.key());
				bare.addDependency(realChild.bare());
			}

			count++;

		}
		return count;
	}

	/**
	 * The root defaults to name "Project" and version "--" when the output lacks those fields;
	 * unrecognised fields are skipped. The root is put into the map only after its children are
	 * parsed.
	 */
	private Entry process(JsonReader json, Map<String, Entry> keyToEntry) throws IOException {
		final Entry root = new Entry();
		root.name = "Project";
		root.isRoot = true;

		json.beginObject();
		while (json.hasNext()) {
			String name = json.nextName();
			if (name.equals("name")) {
				root.name = json.nextString();
				continue;
			}

			if (name.equals("version")) {
				root.version = json.nextString();
				continue;
			}

			if (name.equals("dependencies")) {
				processDepencencies(json, root.dependencies, keyToEntry);
				continue;
			}
			GsonFunctions.skipSingleElement(json);
		}
		keyToEntry.put(root.key(), root);

		return root;
	}

	/**
	 * Each property name is the package name unless the object carries its own "name". Nested
	 * "dependencies" recurse into the same map, so deduplication spans all depths.
	 */
	private void processDepencencies(JsonReader json, Set<Entry> children, Map<String, Entry> keyToEntry)
			throws IOException {
		json.beginObject();
		while (json.hasNext()) {
			final Entry local = new Entry();
			local.name = json.nextName();

			json.beginObject();
			while (json.hasNext()) {
				String name = json.nextName();

				if (name.equals("name")) {
					local.name = json.nextString();
					continue;
				}

				if (name.equals("resolved")) {
					local.resolved = json.nextString();
					continue;
				}

				if (name.equals("version")) {
					local.version = json.nextString();
					continue;
				}

				if (name.equals("dependencies")) {
					processDepencencies(json, local.dependencies, keyToEntry);
					continue;
				}
				GsonFunctions.skipSingleElement(json);
			}
			// The parent keeps this parsed object even when an equal key already exists;
			// processKeyToEntries later replaces it by the canonical entry.
			children.add(local);
			json.endObject();

			Entry current = keyToEntry.get(local.key());

			if (current == null) {
				keyToEntry.put(local.key(), local);
				log.debug("Loaded entry {}", local);
			} else {
				// Merging adds the duplicate's children to the first entry and drops that entry's
				// cached node, so it is rebuilt with the merged children.
				current.merge(local);
				log.debug("Merged entry {} from local {}", current, local);
			}
		}

		json.endObject();
	}

	/**
	 * Entry does not override equals or hashCode, so the children sets compare by identity and can
	 * hold several objects with the same name and version. A missing version defaults to "--".
	 */
	static class Entry implements Comparable<Entry> {

		Boolean isRoot = Boolean.FALSE;
		String name;
		String version = "--";
		String resolved;
		Set<Entry> dependencies = new HashSet<>();

		BareDependency bare;

		@Override
		public String toString() {
			String depstring = dependencies.stream().map(d -> d.name + "@" + d.version)
					.collect(Collectors.joining(", "));
			return "[name=" + name + ", version=" + version + ", dependencies=" + depstring + ", hash=" + hashCode()
					+ ", bare=" + Objects.hashCode(bare) + "]";
		}

		public void merge(Entry local) {
			this.dependencies.addAll(local.dependencies);
			this.bare = null;
		}

		public String key() {
			return BareDependency.createKey(name, version);
		}

		public BareDependency bare() {
			if (bare == null) {
				bare = loadBare();
			}
			return bare;
		}

		/**
		 * The root and any package whose resolved value starts with "file:" (for example
		 * "file:packages/a") get root scope; all others get compile.
		 */
		public BareDependency loadBare() {
			BareDependency.Scope scope;
			if (isRoot || isWorkspace()) {
				scope = BareDependency.Scope.root;
			} else {
				scope = BareDependency.Scope.compile;
			}
			return new BareDependency(name, version, scope);
		}

		private boolean isWorkspace() {
			return resolved != null && resolved.startsWith("file:");
		}

		/**
		 * Compares strings lexically, by name and then version, so version "10.0.0" sorts before
		 * "9.0.0".
		 */
		@Override
		public int compareTo(Entry other) {
			int diff = name.compareTo(other.name);
			if (diff == 0) {
				diff = version.compareTo(other.version);
			}
			return diff;
		}

	}

	/**
	 * Tolerates null, and any failure while closing is only logged at debug level, so parsing
	 * still goes ahead.
	 */
	private static void ensureClosed(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (Exception any) {
			log.debug("Weird...", closeable);
		}
	}
}
