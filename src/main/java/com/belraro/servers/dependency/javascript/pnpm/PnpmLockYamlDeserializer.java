/*
 * Jackson deserializer that turns a pnpm lock file tree into a PnpmLockYaml. It first stores
 * lockfileVersion in a thread-local, because the helpers that split package keys and read direct
 * dependencies switch formats through isLockV5(). It then walks the top-level fields. Direct
 * dependencies and devDependencies become compile and test entries. Packages and snapshots keys
 * are split into name and version with their children. Importers become workspace entries, named
 * and versioned from the package.json info given to the constructor.
 */
package com.belraro.servers.dependency.javascript.pnpm;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.servers.dependency.javascript.yarn.PackageJsonInfoLoader;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PnpmLockYamlDeserializer extends StdDeserializer<PnpmLockYaml> {

	private static final Logger log = LoggerFactory.getLogger(PnpmLockYamlDeserializer.class);

	static final String rootWorkspaceNameID = ".";

	/**
	 * Keys are importer paths. With the no-arg constructor this map is empty, so every importer is
	 * named by its path.
	 */
	private Map<String, PackageJsonInfoLoader.PackageJsonInfo> pathsToWorkspaces;

	/**
	 * Set once per deserialize call and read by isLockV5. Being thread-local, concurrent calls on
	 * different threads that share this instance each see their own version.
	 */
	private ThreadLocal<String> lockfileVersion = new ThreadLocal<String>();

	protected PnpmLockYamlDeserializer() {
		this(Collections.emptyMap());
	}

	protected PnpmLockYamlDeserializer(Map<String, PackageJsonInfoLoader.PackageJsonInfo> pathToWorkspaces) {
		super(PnpmLockYaml.class);
		this.pathsToWorkspaces = pathToWorkspaces;
	}

	@Override
	public PnpmLockYaml deserialize(JsonParser p, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {

		JsonNode mainObj = p.getCodec().readTree(p);

		// Must run before the field loop, because lockfileVersion may follow the sections whose
		// parsing depends on isLockV5.
		lockfileVersion.set(getLockfileVersion(mainObj));

		Set<DependencyEntry> dependencies = new HashSet<>();
		Set<DependencyEntry> packages = new HashSet<>();
		Set<DependencyEntry> snapshots = new HashSet<>(); // if lock v9
		Map<String, DependencyEntry> workspaces = new HashMap<>(); // the root workspace is among them

		Iterator<Map.Entry<String, JsonNode>> fields = mainObj.fields();

		// Top-level keys other than the five below are ignored, so a missing section leaves its
		// collection empty.
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> entry = fields.next();

			if ("dependencies".equals(entry.getKey())) {
				dependencies.addAll(getEntriesList(entry.getValue(), BareDependency.Scope.compile));
			} else if ("devDependencies".equals(entry.getKey())) {
				dependencies.addAll(getEntriesList(entry.getValue(), BareDependency.Scope.test));
			} else if ("snapshots".equals(entry.getKey())) {
				snapshots.addAll(getEntriesListWithChildren(entry.getValue()));
			} else if ("packages".equals(entry.getKey())) {
				packages.addAll(getEntriesListWithChildren(entry.getValue()));
			} else if ("importers".equals(entry.getKey())) {
				workspaces.putAll(computeWorkspaces(entry.getValue()));
			}
		}

		return new PnpmLockYaml(lockfileVersion.get(), dependencies, packages, workspaces, snapshots);
	}

	private String getLockfileVersion(JsonNode mainObj) {
		Iterator<Map.Entry<String, JsonNode>> fields;
		String version = null;
		fields = mainObj.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> entry = fields.next();
			if ("lockfileVersion".equals(entry.getKey())) {
				// Numeric and string values both come back as text, such as "5.4" or "9.0". A
				// missing key leaves null.
				version = entry.getValue().asText(null);
				break;
			}
		}
		log.debug("lock file version detected: {}", version);
		return version;
	}

	private Map<String, DependencyEntry> computeWorkspaces(JsonNode allWorkspaces) {
		Map<String, DependencyEntry> workspaces = new HashMap<>();
		// Name-to-version lookup that serves importers with unknown paths and also fixes the
		// versions of dependencies on other workspaces.
		Map<String, String> workspacesToVersions = computeWorkspacesToVersions(pathsToWorkspaces);

		Iterator<Map.Entry<String, JsonNode>> fields = allWorkspaces.fields();

		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> entry = fields.next();
			String path = entry.getKey();

			PackageJsonInfoLoader.PackageJsonInfo ws = pathsToWorkspaces.get(path);

			String name;
			String version;
			// A known path takes name and version from package.json. Otherwise the path itself is
			// the name, e.g. ".", with version "--" unless a package of that name is known.
			if (ws != null) {
				name = ws.name;
				version = ws.version;
			} else {
				name = path;
				version = workspacesToVersions.getOrDefault(name, "--");
			}
			JsonNode json = allWorkspaces.get(path);
			// Keyed by name, so two importers that resolve to the same name leave only the last
			// one iterated.
			workspaces.put(name, createWorkspace(name, version, json, workspacesToVersions));
		}
		return workspaces;
	}

	private DependencyEntry createWorkspace(String name, String version, JsonNode wsJson,
			Map<String, String> workspacesToVersions) {

		Set<DependencyEntry> dependencies = new HashSet<>();

		dependencies.addAll(getEntriesListOfWorkspace(wsJson.get("dependencies"), BareDependency.Scope.compile,
				workspacesToVersions));

		dependencies.addAll(getEntriesListOfWorkspace(wsJson.get("devDependencies"), BareDependency.Scope.test,
				workspacesToVersions));

		// A package listed in both dependencies and devDependencies collapses to one map entry,
		// whichever iterates last.
		Map<String, DependencyEntry> children = asMapByName(dependencies);
		return new DependencyEntry(name, version, children, false, true);
	}

	private Map<String, DependencyEntry> asMapByName(Set<DependencyEntry> dependencies) {
		Map<String, DependencyEntry> res = new HashMap<>();
		for (DependencyEntry dep : dependencies) {
			res.put(dep.name, dep);
		}
		return res;
	}

	private Map<String, String> computeWorkspacesToVersions(Map<String, PackageJsonInfoLoader.PackageJsonInfo> pathsToWorkspaces) {
		Map<String, String> res = new HashMap<>();
		for (PackageJsonInfoLoader.PackageJsonInfo pkgInfo : pathsToWorkspaces.values()) {
			res.put(pkgInfo.name, pkgInfo.version);
		}
		return res;
	}

	private Set<DependencyEntry> getEntriesListWithChildren(JsonNode allDepObj) {
		Set<DependencyEntry> deps = new HashSet<>();

		Iterator<Map.Entry<String, JsonNode>> fields = allDepObj.fields();

		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> entry = fields.next();

			Map<String, String> nameToVersion = parseNameAndVersion(entry.getKey());

			if (!nameToVersion.isEmpty()) {
				Map.Entry<String, String> nameToVersionEntry = CollectionFunctions.first(nameToVersion.entrySet());

				deps.add(new DependencyEntry(nameToVersionEntry.getKey(), nameToVersionEntry.getValue(),
						getChildren(entry.getValue()), getBoolOrDefault(entry.getValue(), "dev", false)));
			} else {
				log.warn("Skipping malformed raw package entry -> `{}`", entry.getKey());
			}
		}
		return deps;
	}

	private Map<String, DependencyEntry> getChildren(JsonNode jsonObj) {
		Map<String, DependencyEntry> children = new HashMap<>();
		JsonNode childrenObj = jsonObj.get("dependencies");

		if (childrenObj != null) {
			Iterator<Map.Entry<String, JsonNode>> fields = childrenObj.fields();

			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> entry = fields.next();

				String name = entry.getKey();
				String version = sanitizeVersion(entry.getValue().asText());
				boolean isDev = getBoolOrDefault(entry.getValue(), "dev", false);

				children.put(name, new DependencyEntry(name, version, isDev));
			}
		}
		return children;
	}

	private boolean getBoolOrDefault(JsonNode jsonObj, String key, boolean defVal) {
		JsonNode res = jsonObj.get(key);
		if (res != null)
			return res.asBoolean();
		return defVal;
	}

	private Set<DependencyEntry> getEntriesList(JsonNode directDepsObj, BareDependency.Scope scope) {
		Set<DependencyEntry> deps = new HashSet<>();

		// JsonNode.get returns null for a missing section, and this yields an empty set, e.g. for
		// a workspace without devDependencies.
		if (directDepsObj == null)
			return deps;

		Iterator<Map.Entry<String, JsonNode>> fields = directDepsObj.fields();

		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> entry = fields.next();
			String unsafeVersion = null;

			if (isLockV5()) {
				unsafeVersion = entry.getValue().asText();
			} else // after v5 the version is a nested field
			{
				JsonNode node = entry.getValue();
				if (node.has("version")) {
					unsafeVersion = node.get("version").asText();
				}
			}
			String version = sanitizeVersion(unsafeVersion);
			// Scope survives only as a dev flag, true for test. Direct entries carry no children.
			deps.add(new DependencyEntry(entry.getKey(), version, Collections.emptyMap(),
					BareDependency.Scope.test.equals(scope)));
		}
		return deps;
	}

	private Set<DependencyEntry> getEntriesListOfWorkspace(JsonNode directDepsObj, BareDependency.Scope scope,
			Map<String, String> workspacesToVersions) {
		// sets proper versions for workspace dependencies

		Set<DependencyEntry> entries = getEntriesList(directDepsObj, scope);
		for (DependencyEntry entry : entries) {
			// If package.json info maps "lib" to "1.0.0", a dependency named "lib" gets "1.0.0" in
			// place of the lock file text.
			String version = workspacesToVersions.get(entry.name);
			if (version != null)
				entry.version = version;
		}
		return entries;
	}

	/*
	 * @return a single-entry map of name to version, or an empty map
	 */
	private Map<String, String> parseNameAndVersion(String nameVersionStr) {
		int indexOfVersion; // position of the version separator
		// In v5 the last slash splits name from version even for scoped names. Later formats
		// search for '@'.
		if (isLockV5())
			indexOfVersion = nameVersionStr.lastIndexOf('/');
		else
			indexOfVersion = indexOfVersionSeparator(nameVersionStr, '@');

		if (indexOfVersion != -1) {
			String version = sanitizeVersion(nameVersionStr.substring(indexOfVersion + 1));
			String name = extractName(nameVersionStr, indexOfVersion);
			return CollectionFunctions.asMap(name, version);
		}
		return Collections.emptyMap();
	}

	private String extractName(String nameVersionStr, int indexOfVersion) {
		// For "/@babel/core/7.20.0" the last slash is at 12, giving "@babel/core".
		if (nameVersionStr.charAt(0) == '/') // leading slash is not part of the name
		{
			return nameVersionStr.substring(1, indexOfVersion);
		}
		return nameVersionStr.substring(0, indexOfVersion);
	}

	private int indexOfVersionSeparator(String nameVersionStr, char separator) { // post lock v5
		int indx = nameVersionStr.indexOf(separator);
		if (indx == -1)
			return indx;

		while (!nameVersionStr.substring(indx + 1).matches("^\\d+\\..*")) {
			int currIndx = nameVersionStr.substring(indx + 1).indexOf(separator);
			if (currIndx == -1)
				break;
			indx += currIndx + 1;
		}
		return indx;
	}

	private boolean isLockV5() {
		// A null version becomes "null", so it counts as post-v5, while "5.4" counts as v5.
		return Objects.toString(lockfileVersion.get()).startsWith("5");
	}

	private String sanitizeVersion(String version) {
		// anything after the first underscore is dropped
		int indexOfFirstUnderscore = version.indexOf('_');
		if (indexOfFirstUnderscore != -1)
			version = version.substring(0, indexOfFirstUnderscore);

		// 1.2.3(react@18.1.0) should be read as 1.2.3
		int indexOfFirstBracket = version.indexOf('(');
		// The result is the text before the earliest '_' or '('. For example, "1.2.3(x_y)" first
		// becomes "1.2.3(x" and then "1.2.3".
		if (indexOfFirstBracket != -1)
			version = version.substring(0, indexOfFirstBracket);

		return version;
	}
}
