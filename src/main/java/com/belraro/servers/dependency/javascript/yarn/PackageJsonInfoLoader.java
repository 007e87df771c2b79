/*
 * Reads a package.json from a directory into a PackageJsonInfo holding its name, version,
 * production dependencies and development dependencies. When the file declares workspaces and the
 * NpmConfig allows them, it does more. It turns the workspace patterns into absolute "glob:"
 * patterns, keeps the matching folders that hold a package.json, and loads each one the same way.
 * It then adds each named and versioned workspace to the root as a production dependency flagged
 * as a workspace. Workspace patterns come from either an array under "workspaces" or an object
 * holding that array under "packages". PackageJsonInfo then turns the loaded data into
 * BareDependency or YarnDependency values.
 */
package com.belraro.servers.dependency.javascript.yarn;

import static com.belraro.common.functions.GsonFunctions.asJsonArray;
import static com.belraro.common.functions.GsonFunctions.asJsonObject;
import static com.belraro.common.functions.GsonFunctions.asString;
import static com.belraro.common.functions.GsonFunctions.getValueUsingPath;
import static com.belraro.common.functions.GsonFunctions.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.io.FileFinder;
import com.belraro.servers.dependency.javascript.npm.NpmConfig;
import com.belraro.servers.dependency.javascript.npm.NpmLockDependencyGenerator;

import java.io.File;
import java.io.Reader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageJsonInfoLoader {

	private static final Logger log = LoggerFactory.getLogger(PackageJsonInfoLoader.class);

	/**
	 * Supplies the package.json file name and whether workspaces may be processed.
	 */
	private NpmConfig config;

	public PackageJsonInfoLoader(NpmConfig config) {
		this.config = config;
	}

	public PackageJsonInfo load(File dir) {
		File packageJsonFile = new File(dir, config.npmJsonFile());
		// A missing file is not an error: the caller gets the same empty info as on a parse
		// failure.
		if (!packageJsonFile.exists()) {
			log.debug("package.json not found - " + packageJsonFile);
			return PackageJsonInfo.empty();
		}

		// Any exception from reading, parsing or walking the JSON, for example a non-object root
		// or a non-object "dependencies", is caught below and turns into an empty info.
		try (Reader reader = Files.newBufferedReader(packageJsonFile.toPath())) {
			JsonObject json = gson.fromJson(reader, JsonObject.class);

			log.debug("Loading root package JSON info...");
			PackageJsonInfo rootInfo = loadInfo(dir, json);

			// workspacesEnabled is already false when the config disables workspaces (see
			// shouldProcessWorkspaces), so this one test covers both the file and the config.
			if (rootInfo.workspacesEnabled) {
				JsonArray workspaces = getWorkspaces(json);
				if (workspaces != null) {
					final Set<File> workspaceDirs = computeWorkspacesDirs(dir, toSet(workspaces));

					log.debug("Workspaces are enabled, proceeding to load info for workspaces {}", workspaceDirs);
					final Set<PackageJsonInfo> workspacesInfo = loadWorkspacesInfo(workspaceDirs);

					log.debug("Workspaces JSON info loaded {}", workspacesInfo);
					// When no workspace is valid the root is left untouched and keeps its empty
					// workspaces set.
					if (!workspacesInfo.isEmpty())
						updateWithWorkspacesInfo(rootInfo, workspacesInfo);
				}
			}

			return rootInfo;
		} catch (Exception e) {
			log.warn("Unexpected: unable to parse dependencies from package.json file at " + dir, e);
			return PackageJsonInfo.empty();
		}
	}

	/**
	 * Duplicate patterns collapse here; formGlobs later skips any null entry.
	 */
	private Set<String> toSet(JsonArray workspaces) {
		final Set<String> res = new HashSet<String>();

		for (JsonElement elem : workspaces)
			res.add(asString(elem));

		return res;
	}

	/**
	 * PackageJsonDependencyInfo equality ignores isWorkspace. So if the root already lists a
	 * dependency with the same name and version, HashSet.add keeps that existing non-workspace
	 * entry and the workspace flag is lost for it.
	 */
	private void updateWithWorkspacesInfo(PackageJsonInfo rootInfo, Set<PackageJsonInfo> workspacesInfo) {
		log.debug("Adding workspaces as direct production depenendencies...");
		for (PackageJsonInfo workspaceInfo : workspacesInfo) {
			final PackageJsonDependencyInfo workspaceAsDep = new PackageJsonDependencyInfo(workspaceInfo.name,
					workspaceInfo.version, true);
			rootInfo.prodDependencies.add(workspaceAsDep);
			log.debug("Added {}", workspaceAsDep);
		}

		// Replaces the default empty set, so workspaces() and findWorkspaceByIden now see these
		// infos.
		rootInfo.workspaces = workspacesInfo;

		log.debug("Updated root package JSON info with workspaces JSON info: {}", rootInfo);
	}

	/**
	 * Each folder is read on its own, so one unreadable or unparsable workspace is logged and
	 * skipped without stopping the others. Workspaces declared inside a workspace are recorded in
	 * its flag but not expanded here.
	 */
	private Set<PackageJsonInfo> loadWorkspacesInfo(Set<File> workspaceDirs) {
		final Set<PackageJsonInfo> results = new HashSet<>();

		for (File workspace : workspaceDirs) {
			try (Reader reader = Files.newBufferedReader(new File(workspace, config.npmJsonFile()).toPath())) {
				final JsonObject json = gson.fromJson(reader, JsonObject.class);

				log.debug("Loading workspace package JSON info @ {}...", workspace);
				final PackageJsonInfo info = loadInfo(workspace, json);

				if (namedAndVersioned(info))
					results.add(info);
				else
					log.debug(
							"Invalid workspace loaded @ {}, it will be skipped (reason: package.json found within has no `name` and `version`)",
							workspace);
			} catch (Exception e) {
				log.warn("Unexpected: unable to parse dependencies from package.json file at " + workspace, e);
			}
		}

		return results;
	}

	private boolean namedAndVersioned(PackageJsonInfo info) {
		// "Project" is the placeholder PackageJsonInfo stores for a blank name, so this rejects
		// blank-named workspaces, and also any workspace literally named "Project".
		return !"Project".equals(info.name) && !BareDependency.isNullVersion(info.version);
	}

	/**
	 * The result's workspaces set starts empty; only load fills it in, through
	 * updateWithWorkspacesInfo, and only for the root.
	 */
	private PackageJsonInfo loadInfo(File folder, JsonObject json) throws Exception {
		String name = asString(json.get("name"));
		String version = asString(json.get("version"));
		Set<PackageJsonDependencyInfo> prodDeps = parseDependencyInfo(json, "dependencies");
		Set<PackageJsonDependencyInfo> testDeps = parseDependencyInfo(json, "devDependencies");
		PackageJsonInfo info = new PackageJsonInfo(folder, name, version, prodDeps, testDeps,
				shouldProcessWorkspaces(json));

		log.debug("Package JSON info loaded: {}", info);

		return info;
	}

	/**
	 * True only when the JSON declares workspaces in either form and the config enables them.
	 */
	private boolean shouldProcessWorkspaces(JsonObject json) {
		final boolean result = isWorkspacesEnabled(json);

		if (result && !config.workspacesEnabled()) {
			log.debug("Workspaces won't be processed due to configuration requiring this is skipped");
			return false;
		}

		return result;
	}

	public static Set<File> computeWorkspacesDirs(File rootDir, Collection<String> workspacesRawGlobs) {
		final Set<File> workspaceDirs = new HashSet<>();
		final Set<String> workspacesGlobs = formGlobs(rootDir, workspacesRawGlobs);
		final Set<File> maybeWorkspaces = findWorkspaces(rootDir, workspacesGlobs);

		for (File maybeWorkspace : maybeWorkspaces) {
			if (!maybeWorkspace.exists()) {
				log.warn("Discarding {} as it's defined as workspace but it does not exist", maybeWorkspace);
				continue;
			}
			if (!maybeWorkspace.isDirectory()) {
				log.debug("Discarding file @ {} as it's not a workspace folder", maybeWorkspace);
				continue;
			}
			String relativePath = asRelativePath(rootDir, maybeWorkspace);
			if (relativePath.contains("node_modules")) {
				log.debug("Discarding file @ {} as it's an internal folder", maybeWorkspace);
				continue;
			}
			if (!NpmLockDependencyGenerator.packageJsonFile(maybeWorkspace).exists()) {
				log.debug("Discarding workspace folder {} as it does not contain a package.json file", maybeWorkspace);
				continue;
			}
			workspaceDirs.add(maybeWorkspace);
		}

		return workspaceDirs;
	}

	private static String asRelativePath(File root, File subFile) {
		// File.toURI gives a trailing "/" for an existing directory, so /repo and /repo/packages/a
		// relativize to "packages/a/".
		return root.toURI().relativize(subFile.toURI()).getPath();
	}

	private static Set<File> findWorkspaces(File rootDir, final Set<String> workspacesGlobs) {
		// matchesGlobs is the finder's filter; its results are copied into a HashSet, so
		// duplicates collapse.
		final FileFinder finder = new FileFinder(file -> matchesGlobs(file, workspacesGlobs));
		return new HashSet<>(finder.search(rootDir));
	}

	private static boolean matchesGlobs(File file, final Set<String> workspacesGlobs) {
		// The absolute path is used because formGlobs roots every pattern at rootDir's absolute
		// path.
		Path path = Paths.get(file.getAbsolutePath());
		boolean result = false;
		// Stops at the first matching glob; with no globs the result stays false and nothing is
		// kept.
		for (String glob : workspacesGlobs) {
			PathMatcher pathMatcher = FileSystems.getDefault().getPathMatcher(glob);
			result = pathMatcher.matches(path);
			if (result)
				break;
		}
		return result;
	}

	// turns each raw workspace pattern into an absolute "glob:" pattern rooted at rootDir
	private static Set<String> formGlobs(File rootDir, Collection<String> rawGlobs) {
		final Set<String> globs = new HashSet<>();
		for (String rawGlob : rawGlobs) {
			// Example: rootDir /repo and "./apps/" becomes "apps", then "/repo/apps", then
			// "glob:/repo/apps".
			if (rawGlob != null) {
				rawGlob = sanitizeGlob(rawGlob);
				rawGlob = sanitizeGlob(rootDir.getAbsolutePath() + "/" + rawGlob);
				globs.add("glob:" + rawGlob);
			}
		}
		log.debug("Workspaces globs formed {}", globs);
		return globs;
	}

	private static String sanitizeGlob(String glob) {
		// Only one leading "./" and one trailing "/" are removed, so "././a/" becomes "./a".
		String sanitized = glob.replaceFirst("^\\.\\/", "");
		sanitized = sanitized.replaceFirst("\\/$", "");
		return sanitized;
	}

	private boolean isWorkspacesEnabled(JsonObject json) {
		return getWorkspaces(json) != null;
	}

	private JsonArray getWorkspaces(JsonObject json) {
		// The array form wins; the object form is consulted only when the array lookup yields
		// null.
		JsonArray workspaces = getModernWorkspaces(json);
		if (workspaces == null)
			workspaces = getLegacyWorkspaces(json);
		return workspaces;
	}

	private JsonArray getModernWorkspaces(JsonObject json) {
		return asJsonArray(getValueUsingPath(json, "workspaces"));
	}

	// legacy form: "workspaces" is an object holding the array under "packages"
	private JsonArray getLegacyWorkspaces(JsonObject json) {
		JsonElement workspaces = asJsonObject(getValueUsingPath(json, "workspaces"));
		if (workspaces != null) {
			// The "packages" member is read from the object found under "workspaces".
			workspaces = asJsonArray(workspaces.getAsJsonObject().get("packages"));
			if (workspaces != null) {
				log.debug("Detected workspaces through legacy definition.");
				return workspaces.getAsJsonArray();
			}
		}

		return null;
	}

	/**
	 * Maps each key, the package name, to its value read as a string, the declared version range.
	 * A missing property gives an empty mutable set, while a non-object value fails the cast and
	 * throws to the caller.
	 */
	private Set<PackageJsonDependencyInfo> parseDependencyInfo(JsonObject json, String propertyName) {
		Set<PackageJsonDependencyInfo> result = new HashSet<>();
		JsonObject obj = (JsonObject) json.get(propertyName);
		if (obj == null)
			return result;
		for (Entry<String, JsonElement> entry : obj.entrySet()) {
			result.add(new PackageJsonDependencyInfo(entry.getKey(), entry.getValue().getAsString()));
		}
		return result;
	}

	/**
	 * Loaded infos get an empty workspaces set from the public constructor, while empty() passes
	 * null. isEmpty relies on that null, so a loaded but otherwise blank package.json is not
	 * reported as empty.
	 */
	public static class PackageJsonInfo {

		public final String name;
		public final String version;
		public final Set<PackageJsonDependencyInfo> prodDependencies;
		public final Set<PackageJsonDependencyInfo> testDependencies;
		private boolean workspacesEnabled;
		private Set<PackageJsonInfo> workspaces = Collections.emptySet();

		public PackageJsonInfo(File folder, String name, String version, Set<PackageJsonDependencyInfo> prodDeps,
				Set<PackageJsonDependencyInfo> testDeps, boolean workspaceEnabled) {
			this(name, version, prodDeps, testDeps, workspaceEnabled, Collections.emptySet());
		}

		private PackageJsonInfo(String name, String version, Set<PackageJsonDependencyInfo> prodDeps,
				Set<PackageJsonDependencyInfo> testDeps, boolean workspacesEnabled, Set<PackageJsonInfo> workspaces) {
			// Blank or null names become the placeholder "Project", which namedAndVersioned and
			// isEmpty test for.
			this.name = StringFunctions.isEmptyOrWhitespaces(name) ? "Project" : name;
			this.version = version;
			this.prodDependencies = prodDeps == null ? Collections.emptySet() : prodDeps;
			this.testDependencies = testDeps == null ? Collections.emptySet() : testDeps;
			this.workspacesEnabled = workspacesEnabled;
			this.workspaces = workspaces;
		}

		/**
		 * Sets the flag only; it loads nothing.
		 */
		public void enableWorkspaces() {
			this.workspacesEnabled = true;
		}

		public Set<String> prodDependenciesIdens() {
			return asIdens(prodDependencies);
		}

		public Set<String> testDependenciesIdens() {
			return asIdens(testDependencies);
		}

		public Set<String> prodDependenciesNames() {
			return prodDependencies.stream().map(d -> d.name).collect(Collectors.toSet());
		}

		public Set<String> workspacesIdens() {
			if (this.workspaces() == null)
				return Collections.emptySet();
			// Identifiers are built with YarnDotLock.toIden from each workspace's name and
			// version.
			return this.workspaces().stream().map(w -> YarnDotLock.toIden(w.name, w.version))
					.collect(Collectors.toSet());
		}

		public BareDependency root() {
			return toBare(name, version, prodDependencies, testDependencies);
		}

		/**
		 * Non-workspace dependencies are given version "" and the passed scope (compile or test).
		 * Workspace dependencies keep their version and get Scope.root.
		 */
		private BareDependency toBare(String name, String version, Set<PackageJsonDependencyInfo> prodDeps,
				Set<PackageJsonDependencyInfo> testDeps) {
			BareDependency bare = new BareDependency(name, version, Scope.root);
			Set<BareDependency> all = toBares(prodDeps, Scope.compile);
			all.addAll(toBares(testDeps, Scope.test));
			bare.updateDependencies(all);
			return bare;
		}

		private Set<BareDependency> toBares(Set<PackageJsonDependencyInfo> dependencies, Scope scope) {
			Set<BareDependency> result = new HashSet<>();
			for (PackageJsonDependencyInfo dep : dependencies) {
				if (dep.isWorkspace)
					result.add(new BareDependency(dep.name, dep.version, Scope.root));
				else
					result.add(new BareDependency(dep.name, "", scope));
			}
			return result;
		}

		private Set<String> asIdens(Set<PackageJsonDependencyInfo> deps) {
			return deps.stream().map(d -> d.asIden()).collect(Collectors.toSet());
		}

		/**
		 * Unlike root(), takes dependencies the caller has already resolved instead of building
		 * them from the declared lists.
		 */
		public BareDependency createRoot(Set<BareDependency> allDependencies) {
			return new BareDependency(name, version, Scope.root, false, allDependencies);
		}

		/**
		 * Production and development dependencies are merged into one name-to-range map. If a name
		 * appears in both with different ranges, the one iterated last in the HashSet wins, and
		 * that order is unspecified. The resolved URI and integrity are left null.
		 */
		public YarnDependency toYarnDependency() {
			final Map<String, String> dependencies = new HashMap<>();
			Set<PackageJsonDependencyInfo> all = allDeps();
			for (PackageJsonDependencyInfo dep : all)
				dependencies.put(dep.name, dep.version);
			return new YarnDependency(new String[] { YarnDotLock.toIden(this.name, this.version) }, name, version, null,
					null, dependencies);
		}

		private Set<PackageJsonDependencyInfo> allDeps() {
			Set<PackageJsonDependencyInfo> all = new HashSet<>();
			all.addAll(prodDependencies);
			all.addAll(testDependencies);
			return all;
		}

		@Override
		public String toString() {
			return "[name=" + name + ", version=" + version + ", prodDependencies=" + prodDependencies
					+ ", testDependencies=" + testDependencies + ", workspacesEnabled=" + workspacesEnabled
					+ ", workspaces=" + this.workspaces() + "]";
		}

		public static PackageJsonInfo empty() {
			// Yields name "Project", a null version, empty dependency sets and null workspaces,
			// which is exactly what isEmpty checks.
			return new PackageJsonInfo(null, null, null, null, false, null);
		}

		public boolean isEmpty() {
			return "Project".equals(name) && version == null && prodDependencies.isEmpty()
					&& testDependencies.isEmpty() && this.workspaces() == null;
		}

		public PackageJsonInfo findWorkspaceByIden(String iden) {
			// Returns the first workspace whose identifier equals iden, or null when none does.
			return workspaces().stream().filter(w -> YarnDotLock.toIden(w.name, w.version).equals(iden)).findFirst()
					.orElse(null);
		}

		public boolean hasWorkspaces() {
			// Reports the flag, not whether any workspace was loaded, so it stays true when every
			// workspace was discarded.
			return workspacesEnabled;
		}

		public Set<PackageJsonInfo> workspaces() {
			return workspaces;
		}
	}

	/**
	 * Equality and hashing use name and version only; isWorkspace is ignored.
	 */
	public static class PackageJsonDependencyInfo {
		public final String name;
		public final String version;
		public final boolean isWorkspace;

		public PackageJsonDependencyInfo(String name, String version) {
			this(name, version, false);
		}

		public PackageJsonDependencyInfo(String name, String version, boolean isWorkspace) {
			this.name = name;
			this.version = version;
			this.isWorkspace = isWorkspace;
		}

		public String asIden() {
			return YarnDotLock.toIden(name, version);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + ((version == null) ? 0 : version.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PackageJsonDependencyInfo other = (PackageJsonDependencyInfo) obj;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			if (version == null) {
				if (other.version != null)
					return false;
			} else if (!version.equals(other.version))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "PackageJsonDependencyInfo [name=" + name + ", version=" + version + "]";
		}
	}

}
