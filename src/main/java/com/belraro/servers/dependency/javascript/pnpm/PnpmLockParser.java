/*
 * Reads a pnpm-lock.yaml into a tree of BareDependency values, using workspace package.json files
 * found through pnpm-workspace.yaml. parse must run before the getters: it loads the workspaces,
 * registers a lock deserializer built from them, and makes one bare per name and version. It then
 * links children to their parents, sets each bare's location to the lock or a workspace
 * package.json, and keeps the top-level dependencies and workspaces. Finally it removes cycles and
 * groups the result by scope. The results stay in fields that the getters return.
 */
package com.belraro.servers.dependency.javascript.pnpm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.tools.BareDependencyTreeNavigator;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.servers.dependency.CircularDependencyKiller;
import com.belraro.servers.dependency.DependencyFunctions;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.javascript.npm.NpmConfig;
import com.belraro.servers.dependency.javascript.yarn.PackageJsonInfoLoader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PnpmLockParser {

	private static final Logger log = LoggerFactory.getLogger(PnpmLockParser.class);

	private NpmConfig config;
	private ObjectMapper mapper;
	private PackageJsonInfoLoader loader;

	/**
	 * Top-level dependencies from the lock; empty until parse runs.
	 */
	private Set<BareDependency> dependencies;
	/**
	 * Workspace bares, null until parse sets this field.
	 */
	private Set<BareDependency> workspaces;
	/**
	 * Maps the root scope to the top-level dependencies and the provided scope to the workspaces;
	 * empty until parse runs.
	 */
	private Map<BareDependency.Scope, Set<BareDependency>> dependenciesByScope;

	public PnpmLockParser(NpmConfig config) {
		this.config = config;
		// One YAML mapper reads both the workspace file and the lock; updateMapper adds the lock
		// deserializer to it.
		this.mapper = new ObjectMapper(new YAMLFactory());
		this.loader = new PackageJsonInfoLoader(this.config);
		this.dependencies = Collections.emptySet();
		this.dependenciesByScope = Collections.emptyMap();
	}

	/**
	 * root is the base for relative location paths and folder holds the lock; workspaces load
	 * first because the lock deserializer is built from them.
	 */
	public void parse(File root, File folder) throws IOException {
		File lock = pnmpLockFile(folder);

		log.debug("Checking if there are workspaces to load...");
		Map<String, PackageJsonInfoLoader.PackageJsonInfo> workspacesByRelativePath = loadWorkspaces(folder);
		updateMapper(workspacesByRelativePath);
		log.debug("Workspaces loaded: {}", workspacesByRelativePath);

		log.debug("Loading lockfile from {}...", lock);
		PnpmLockYaml lockfile = mapper.readValue(lock, PnpmLockYaml.class);
		log.debug("Successfully loaded {} {}", lock.getName(), lockfile);

		log.debug("Collecting all dependencies in lockfile as bares...");
		// Keys are name:version, for example "lodash:4.17.21"; a second entry with the same key
		// replaces the first.
		Map<String, BareDependency> all = new HashMap<>();
		for (DependencyEntry entry : lockfile.entries()) {
			all.put(toKey(entry.name, entry.version), entry.toBare());
		}
		log.debug("Found {} bares: {}", all.size(), all.values());

		log.debug("Generating dependency tree...");
		// This second pass runs after every bare exists, so children can be linked by key whatever
		// order the entries come in.
		for (DependencyEntry entry : lockfile.entries()) {
			BareDependency bare = all.get(toKey(entry));

			for (Map.Entry<String, DependencyEntry> entryChild : entry.dependencies.entrySet()) {
				String childKey = toKey(entryChild.getKey(), entryChild.getValue().version);
				BareDependency child = all.get(childKey);

				// A child whose name and version have no entry in the lock is left out of the
				// tree.
				if (child != null) {
					bare.addDependency(child);
				} else {
					log.debug(
							"Definition for child dependency {} of {}@{}@{} was not found in the entire lockfile; it will be discarded",
							childKey, bare.name(), bare.version(), bare.scope());
				}
			}
		}

		log.debug("Updating dependency locations...");
		updateWorkspaceDependencyLocations(root, lock, workspacesByRelativePath, lockfile, all);

		log.debug("Creating final dependency tree...");
		// Top-level entries whose key has no bare are filtered out.
		this.dependencies = lockfile.dependencies.stream()
				.map(dd -> all.get(toKey(dd)))
				.filter(bd -> bd != null)
				.collect(Collectors.toSet());
		log.debug("Dependencies: {}", this.dependencies);

		log.debug("Computing workspaces...");
		this.workspaces = computeWorkspaces(lockfile, workspacesByRelativePath.values(), all);
		log.debug("Workspaces: {}", this.workspaces);

		log.debug("Cleaning up the dependency tree...");
		// Cycles are removed after all links exist and before scopes are set, since the scope
		// update walks the tree.
		CircularDependencyKiller.apply(this.dependencies);
		log.debug("Tree generation for dependencies found in {} completed", folder);
		if (log.isDebugEnabled())
			BareDumper.dump("== Generated tree", this.dependencies);

		log.debug("Finalizing dependencies scopes...");
		// Runs last because it reads both the dependencies and the workspaces fields.
		this.dependenciesByScope = prepareDependenciesByScope(lockfile);
	}

	private Set<BareDependency> computeWorkspaces(PnpmLockYaml lockfile,
			Collection<PackageJsonInfoLoader.PackageJsonInfo> declaredWorkspaces, Map<String, BareDependency> all) {
		if (!config.workspacesEnabled()) {
			log.debug("Workspaces loading has been disabled via configuration. No workspace will be loaded!");
			return Collections.emptySet();
		}

		// The workspace named "." is left out.
		Set<BareDependency> workspaces = lockfile.workspaces.values().stream()
				.filter(ws -> !ws.name.equals("."))
				.map(ws -> all.get(toKey(ws)))
				.collect(Collectors.toSet());
		return workspaces;
	}

	public Set<BareDependency> getDependencies() {
		return dependencies;
	}

	public Set<BareDependency> getWorkspaces() {
		return workspaces;
	}

	public Map<BareDependency.Scope, Set<BareDependency>> getDependenciesByScope() {
		return dependenciesByScope;
	}

	private Map<BareDependency.Scope, Set<BareDependency>> prepareDependenciesByScope(PnpmLockYaml lockfile) {
		enforceTestScopeWhenRequired(lockfile);
		return CollectionFunctions.asMap(
				BareDependency.Scope.root, dependencies,
				BareDependency.Scope.provided, workspaces);
	}

	/**
	 * Only v9 and later locks are adjusted; direct entries from every workspace are keyed by name,
	 * so a later workspace replaces an earlier one with the same dependency name.
	 */
	private void enforceTestScopeWhenRequired(PnpmLockYaml lockfile) {
		if (!lockfile.isIsv9plus()) {
			return;
		} else {
			log.debug(
					"individual scope information is not available in v9 for all the dependencies - adjusting it...");
			Map<String, DependencyEntry> directEntries = new HashMap<>();
			for (DependencyEntry aWorkspace : lockfile.workspaces.values()) {
				for (DependencyEntry dep : aWorkspace.dependencies.values()) {
					directEntries.put(dep.name, dep);
				}
			}
			enforceTestScope(directEntries);
		}
	}

	/**
	 * Direct dependencies are the top-level ones plus the children of each workspace; the test
	 * pass runs before the compile pass, so compile is applied last.
	 */
	private void enforceTestScope(Map<String, DependencyEntry> directsEnties) {
		Set<BareDependency> directDependencies = new HashSet<BareDependency>();
		directDependencies.addAll(dependencies);
		for (BareDependency workspace : workspaces) {
			directDependencies.addAll(workspace.dependencies());
		}
		enforceTestScop(directsEnties, BareDependency.Scope.test, directDependencies);
		enforceTestScop(directsEnties, BareDependency.Scope.compile, directDependencies);
	}

	private void enforceTestScop(Map<String, DependencyEntry> directsEnties, BareDependency.Scope scope,
			Set<BareDependency> directDependencies) {
		for (BareDependency dep : directDependencies) {
			DependencyEntry dependencyEntry = directsEnties.get(dep.name());
			if (dependencyEntry == null) {
				log.warn("Cannot resolve dependency entry {}", dep.name());
				continue;
			}
			// A dev entry selects test and any other selects compile; only bares matching the
			// scope of this pass are updated.
			BareDependency.Scope dependencyScope = dependencyEntry.isDev ? BareDependency.Scope.test
					: BareDependency.Scope.compile;
			if (dependencyScope == scope) {
				DependencyFunctions.updateScopeRecursively(dep, dependencyScope);
			}
		}
	}

	/**
	 * The deserializer receives the workspaces by relative path and is registered on the shared
	 * mapper, so it is used by the readValue call in parse.
	 */
	private void updateMapper(Map<String, PackageJsonInfoLoader.PackageJsonInfo> workspacesByRelativePath) {
		SimpleModule simpleModule = new SimpleModule();
		simpleModule.addDeserializer(PnpmLockYaml.class, new PnpmLockYamlDeserializer(workspacesByRelativePath));
		this.mapper.registerModule(simpleModule);
	}

	/**
	 * Returns an empty map when workspaces are disabled, when the workspace file is missing, or
	 * when reading it throws an IOException.
	 */
	private Map<String, PackageJsonInfoLoader.PackageJsonInfo> loadWorkspaces(File folder) {
		if (!config.workspacesEnabled()) {
			log.debug("Workspaces loading has been disabled via configuration. No workspace will be loaded!");
			return Collections.emptyMap();
		}

		File workspaceYaml = pnmpWorkspaceFile(folder);

		if (workspaceYaml.exists()) {
			try {
				String[] workspaceGlobs = null;
				if (!isFileEmpty(workspaceYaml)) {
					workspaceGlobs = mapper.readValue(workspaceYaml, PnpmWorkspaceYaml.class).globs;
				}
				if (workspaceGlobs == null) {
					log.debug("Empty {} file, all workspaces found in folder {} and its sub-folders will be loaded",
							workspaceYaml.getName(), folder);
					return loadWorkspaces(folder, workspaceYaml, new String[] { "./**" });
				} else {
					return loadWorkspaces(folder, workspaceYaml, workspaceGlobs);
				}
			} catch (IOException e) {
				log.debug("Unable to read from " + workspaceYaml, e);
				return Collections.emptyMap();
			}
		} else {
			return Collections.emptyMap();
		}
	}

	/**
	 * Exceptions are logged, not thrown, so parse goes on with whatever locations were set before
	 * the failure.
	 */
	private void updateWorkspaceDependencyLocations(File root, File lock,
			Map<String, PackageJsonInfoLoader.PackageJsonInfo> workspacesByRelativePath,
			PnpmLockYaml lockfile, Map<String, BareDependency> all) {
		try {
			tryUpdateWorkspaceDependencyLocations(root, lock, workspacesByRelativePath, lockfile, all);
		} catch (Exception any) {
			log.warn("Unexpected!", any);
		}
	}

	private void tryUpdateWorkspaceDependencyLocations(File rootFolder, File lockFile,
			Map<String, PackageJsonInfoLoader.PackageJsonInfo> workspacesByRelativePath,
			PnpmLockYaml lockfile, Map<String, BareDependency> allDependencies) {
		// The lock path relative to root is the location given to every entry that is not a
		// workspace.
		String rootLockPath = DependencyGenerator.asRelativeForFile(rootFolder, lockFile);

		for (DependencyEntry entry : lockfile.entries()) {
			BareDependency bare = allDependencies.get(toKey(entry));

			if (!entry.isWorkspace) {
				DependencyGenerator.updateAllLocations(Collections.singleton(bare), Collections.singleton(rootLockPath));
			}
		}

		// Workspaces are handled after the first loop, so locations set here replace the lock path
		// on bares reached from a workspace.
		for (DependencyEntry entry : lockfile.entries()) {
			BareDependency bare = allDependencies.get(toKey(entry));

			if (entry.isWorkspace) {
				// A workspace is matched by both name and version against the loaded package.json
				// info; the first match is used, and without one its locations stay as they are.
				Map.Entry<String, PackageJsonInfoLoader.PackageJsonInfo> workspaceWithPath = workspacesByRelativePath
						.entrySet().stream()
						.filter(pair -> pair.getValue().name.equals(entry.name)
								&& pair.getValue().version.equals(entry.version))
						.findFirst()
						.orElse(null);
				if (workspaceWithPath != null) {
					System.err.println(workspaceWithPath);
					File workspaceFolder = new File(rootFolder, workspaceWithPath.getKey());
					File workspaceJson = new File(workspaceFolder, config.npmJsonFile());

					String path = DependencyGenerator.asRelativeForFile(rootFolder, workspaceJson);

					// dependencies declared by the workspace itself point to its package json, the others to the lock
					BareDependencyTreeNavigator.navigateAndApply(bare, dep -> {
						// A bare whose version equals the one declared by this workspace points to
						// the workspace package.json; any other points to the lock.
						DependencyEntry de = entry.dependencies.get(dep.name());
						String maybeVersion = de == null ? null : de.version;
						if (maybeVersion == null || !maybeVersion.equals(dep.version())) {
							dep.updateLocations(Collections.singleton(rootLockPath));
						} else {
							dep.updateLocations(Collections.singleton(path));
						}
						return false;
					});
				}
			}
		}
	}

	/**
	 * Only a file with no lines counts as empty; a file holding blank lines does not.
	 */
	private boolean isFileEmpty(File workspaceYaml) throws IOException {
		List<String> lines = Files.readAllLines(workspaceYaml.toPath());
		return lines.isEmpty();
	}

	private Map<String, PackageJsonInfoLoader.PackageJsonInfo> loadWorkspaces(File folder, File workspaceYaml,
			String[] rawGlobs) {
		log.debug("Loading workspaces according to globs specified in {}", workspaceYaml);
		Set<File> workspacesDirs = PackageJsonInfoLoader.computeWorkspacesDirs(folder, Arrays.asList(rawGlobs));
		return doLoadWorkspaces(folder, workspacesDirs);
	}

	/**
	 * Keys are paths relative to root without a trailing slash, for example "packages/app/"
	 * becomes "packages/app".
	 */
	private Map<String, PackageJsonInfoLoader.PackageJsonInfo> doLoadWorkspaces(File root, Set<File> workspacesDirs) {
		Map<String, PackageJsonInfoLoader.PackageJsonInfo> res = new HashMap<>();
		for (File dir : workspacesDirs) {
			PackageJsonInfoLoader.PackageJsonInfo info = loader.load(dir);
			String pathKey = asPathKey(asRelativePath(root, dir));
			res.put(pathKey, info);
		}
		return res;
	}

	private String asPathKey(String relPath) {
		return relPath.replaceAll("/$", "");
	}

	private String asRelativePath(File root, File subFile) {
		// URI relativize gives the path under root; directory URIs end with a slash, which
		// asPathKey removes.
		return root.toURI().relativize(subFile.toURI()).getPath();
	}

	private String toKey(DependencyEntry dep) {
		return toKey(dep.name, dep.version);
	}

	/**
	 * Keys take the form name:version, for example "react:18.2.0".
	 */
	private String toKey(String name, String version) {
		return name + ":" + version;
	}

	/**
	 * Reads only the packages list from pnpm-workspace.yaml and ignores any other keys.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class PnpmWorkspaceYaml {
		@JsonProperty("packages")
		public String[] globs;

		public PnpmWorkspaceYaml() {
			// for parsing
		}

		PnpmWorkspaceYaml(String[] globs) {
			this.globs = globs;
		}
	}

	/**
	 * A folder is supported when it contains a pnpm lock file, whatever is in it.
	 */
	public static boolean supports(File folder) {
		return pnmpLockFile(folder).exists();
	}

	static File pnmpLockFile(File folder) {
		return new File(folder, "pnpm-lock.yaml");
	}

	public static File pnmpWorkspaceFile(File folder) {
		return new File(folder, "pnpm-workspace.yaml");
	}
}
