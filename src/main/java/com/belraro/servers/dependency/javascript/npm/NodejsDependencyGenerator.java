/*
 * Finds the Node.js dependencies of a project folder by reading yarn, pnpm or npm lock files, or
 * by running npm. A call to run picks a strategy. If workspaces are declared it reads only the
 * root folder's lock file; otherwise it walks each manifest folder and tries each source in turn,
 * installing with npm as a last resort. Each parser stores its results in dependenciesByFolder,
 * which run then turns into the final dependency list and a license map. Results live in instance
 * fields, so getDependencies and licenses are only meaningful after run has returned.
 */
package com.belraro.servers.dependency.javascript.npm;

import static com.belraro.servers.dependency.DependencyGenerator.asRelative;
import static com.belraro.servers.dependency.javascript.pnpm.PnpmLockParser.pnmpWorkspaceFile;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.concepts.bare.tools.BareDependencyTreeNavigator;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.io.FileFinder;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.CircularDependencyKiller;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.FolderMatcher;
import com.belraro.servers.dependency.MultiPathMatcher;
import com.belraro.servers.dependency.Reporter;
import com.belraro.servers.dependency.ScanResult;
import com.belraro.servers.dependency.javascript.pnpm.PnpmLockParser;
import com.belraro.servers.dependency.javascript.yarn.PackageJsonInfoLoader;
import com.belraro.servers.dependency.javascript.yarn.PackageJsonInfoLoader.PackageJsonInfo;
import com.belraro.servers.dependency.javascript.yarn.YarnParser;
import com.belraro.servers.dependency.javascript.yarn.YarnParser.YarnResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
/**
 * A {@code DependencyGenerator} that builds dependencies from nodejs/npm
 * projects
 *
 */
public class NodejsDependencyGenerator extends AbstractDependencyGenerator {

	private static final Logger log = LoggerFactory.getLogger(NodejsDependencyGenerator.class);

	private final Reporter reporter;
	private final NodeJSRunner runner;
	private final NpmLockDependencyGenerator npmLockParser;
	private final YarnParser yarnParser;
	private final PnpmLockParser pnpmLockParser;
	private final NpmPackageJsonParser packageJsonParser;
	private final NpmListDependencyGenerator npmListGenerator;
	private FolderMatcher folderMatcher = new FolderMatcher();

	/**
	 * Empty until run assigns either the single folder's list or the merged list of all folders.
	 */
	private Collection<BareDependency> dependencies;
	/**
	 * Insertion-ordered, so a merged list follows the order in which folders and workspace entries
	 * were added.
	 */
	private Map<File, Collection<BareDependency>> dependenciesByFolder;
	/**
	 * Stays null until run calls collectEmbeddedLicenses, so licenses() returns null before the
	 * first run.
	 */
	private Map<BareDependency, Set<BareLicense>> licensesMap;

	public NodejsDependencyGenerator(
			NodeJSRunner runner, 
			NpmLockDependencyGenerator packageParser, 
			YarnParser yarnParser,
			PnpmLockParser pnpmLockparser,
			NpmPackageJsonParser packageJsonParser,
			NpmListDependencyGenerator npmListDependencyGenerator,
			Reporter reporter) {
		
		this.runner = runner;
		this.npmLockParser = packageParser;
		this.yarnParser = yarnParser;
		this.pnpmLockParser = pnpmLockparser;
		this.reporter = reporter;
		this.packageJsonParser = packageJsonParser;
		this.npmListGenerator = npmListDependencyGenerator;
		this.dependencies = Collections.emptyList();
		this.dependenciesByFolder = new LinkedHashMap<>();
	}
	
	@Override
	public void setFolderInclusion(String[] patterns) {
		log.debug("Using inclusion patterns for folders: '{}'", Arrays.toString(patterns));
		folderMatcher.setInclusions(MultiPathMatcher.create(patterns));
	}

	@Override
	public void setFolderExclusion(String[] patterns) {
		log.debug("Using exclusion patterns for folders: '{}'", Arrays.toString(patterns));
		folderMatcher.setExclusions(MultiPathMatcher.create(patterns));
	}

	@Override
	public Result run(File root) throws IOException {
		PackageJsonInfo rootPackageJson = loadPackageJson(root);
		
		// A pnpm workspace file, with workspaces enabled in config, forces workspace mode even
		// when package.json itself declares no workspaces.
		if (isPnpmWorkspacesEnabled(root)) {
			rootPackageJson.enableWorkspaces();
		}
		
		BareResult finalResult = null;
		if (rootPackageJson.hasWorkspaces()) {
			finalResult = generateWithWorkspaces(root, rootPackageJson);
		} else {
			finalResult = generateFolderByFolder(root);
		}
		
		// With exactly one entry its list is used as is; two or more entries, including the extra
		// entries added for provided-scope workspace packages, are merged through
		// collateDependencies.
		if (dependenciesByFolder.size() == 1) {
			Entry<File, Collection<BareDependency>> entry = CollectionFunctions.first(dependenciesByFolder.entrySet());
			this.dependencies = entry.getValue();
			log.debug("Single dependency list found at {}", entry.getKey());
		} else {
			this.dependencies = collateDependencies();
			log.debug("Multiple dependency lists found at {}", dependenciesByFolder.keySet());
		}
		// Runs after dependencies is final, because the license map is built from that list's
		// tree.
		collectEmbeddedLicenses();
		log.debug("Result: {} - Dependencies: {}", finalResult, dependencies);
		return finalResult;
	}
	
	@Override
	public Map<BareDependency, Set<BareLicense>> licenses() {
		return licensesMap;
	}
	
	private void collectEmbeddedLicenses() {
		licensesMap = new HashMap<>();
		// Only dependencies whose licenses() is non-null get an entry; null license strings are
		// dropped and duplicates collapse in the set.
		BareDependencyTreeNavigator.navigateAndApply(dependencies, depe -> {
			if(depe.licenses() != null) {
				Set<BareLicense> licenses = depe.licenses().stream()
						.filter(Objects::nonNull)
						.map(license -> new BareLicense(license))
						.collect(Collectors.toSet());
				licensesMap.put(depe, licenses);
			}
			return true;
		});
	}

	private PackageJsonInfo loadPackageJson(File root) {
		PackageJsonInfoLoader loader = new PackageJsonInfoLoader(config());
		PackageJsonInfo rootPkgJsonInfo = loader.load(root);
		return rootPkgJsonInfo;
	}

	private BareResult generateFolderByFolder(File root) {
		// Yields only the root when npmRootOnly is set; otherwise it yields each distinct folder
		// that holds a package.json, package-lock or yarn.lock.
		List<File> folders = findFolders(config(), root);
		if (folders.isEmpty()) {
			log.info("Unexpected - no suitable folders found at " + root);
			return BareResult.asFailure("unknown");
		}

		BareResult finalResult = null;
		log.info("Generating dependencies on folder {} using folder-by-folder strategy", root);
		for (File folder : folders) {
			String relativeFolder = asRelative(root, folder);
			// Excluded folders are reported and skipped; they contribute nothing to finalResult.
			if (!folderMatcher.isIncluded(folder)) {
				reporter.onProgress("skipping folder " + relativeFolder + " as excluded");
				log.info("Folder {} skipped by matcher {}", relativeFolder, folderMatcher);
				continue;
			}
			
			Result result = BareResult.asFailure("n/a");
			
			// Sources are tried in order yarn, pnpm, then npm, and each later one runs only while
			// the result is still a failure.
			if (!result.success() && yarnParser.supports(folder)) {
				result = generateDependenciesUsingYarnLock(root, folder);
			}
			if (!result.success() && PnpmLockParser.supports(folder)) {
				result = generateDependenciesUsingPnpmLock(root, folder);
			}
			if (!result.success() && NpmLockDependencyGenerator.supports(folder)) {
				result = generateDependenciesUsingNpm(root, folder, null);
			}

			if (!result.success()) {
				// When no lock-based source worked, npm install is run and npm generation is
				// retried only if it succeeded and a supported npm file exists afterwards.
				Result installResult = runner.install(folder);
				if (installResult.success() && NpmLockDependencyGenerator.supports(folder)) {
					result = generateDependenciesUsingNpm(root, folder, null);
				} else {
					// A failed install replaces the result so its message is kept; a successful
					// install with still no npm file keeps the earlier failure.
					result = !installResult.success() ? installResult : result;
				}
			}
			if (!result.success()) {
				reporter.onProgress("Failed to generate dependencies from folder " + relativeFolder);
			}
			// The first folder's result becomes the base and each later one is merged into it, so
			// one merged result covers all folders.
			finalResult = computeFinalResult(finalResult, result);
		}
		return finalResult;
	}
	
	private BareResult generateWithWorkspaces(File root, PackageJsonInfo workspacePackageJson) {
		Result result = BareResult.asFailure("n/a");
		
		log.info("Generating dependencies on folder {} using workspaces", root);
		
		// Relative path of the root to itself, used only as a label in the log lines.
		String relPath = asRelative(root, root);
		// Only the root folder is read, with yarn checked first, then pnpm, then npm; the first
		// matching lock file decides, and there is no fallback between them.
		if (yarnParser.supports(root)) {
			log.info("Processing {} as root folder for yarn workspaces", relPath);
			result = generateDependenciesUsingYarnLock(root, root);
		}
		else if (PnpmLockParser.supports(root)) {
			log.info("Processing {} as root folder for PNPM workspaces", relPath);
			result = generateDependenciesUsingPnpmLock(root, root);
		}
		else if (NpmLockDependencyGenerator.supports(root)) {
			log.info("Processing {} as root folder for NPM workspaces", relPath);
			// Only the npm path receives the workspace package.json, which then serves as the tree
			// root instead of a freshly parsed one.
			result = generateDependenciesUsingNpm(root, root, workspacePackageJson);
		} else {
			result = BareResult.asFailure(
					"Missing workspaces lockfile in " + 
							asRelative(root, root) + ", please generate it and ensure that your workspaces are setup correctly");
		}
		return BareResult.toBareResult(result);
	}

	private Result generateDependenciesUsingPnpmLock(File root, File folder) {
		String path = DependencyGenerator.asRelative(root, folder);
		log.info("Generating dependencies using pnpm lockfile on folder {}...", path);
		Result result = null;
				
		try {
			// parse must run first because getDependencies and getDependenciesByScope read state
			// it leaves in the parser.
			pnpmLockParser.parse(root, folder);
			//Read direct dependencies from package.json to have accurate data for the root
			BareDependency jsonRoot = packageJsonParser.parse(folder);
			// The root built from package.json is given the lock file's dependencies plus any
			// direct package.json dependency missing from them.
			updateJsonDirectDependencies(jsonRoot, pnpmLockParser.getDependencies());
			
			Map<Scope, Set<BareDependency>> depsByScope = pnpmLockParser.getDependenciesByScope();
			//Replace old root in lock file with correct root from json
			depsByScope.putAll(CollectionFunctions.asMap(Scope.root, CollectionFunctions.asSet(jsonRoot) ) );
			// Stores the root list and any provided-scope entries for this folder; an IOException
			// skips this and returns a failure instead.
			assignDependenciesToFolder(folder, depsByScope);
			result = BareResult.asSuccess();
		} catch (IOException any) {
			log.warn("Unable to parse pnpm-lock.yaml in " + folder, any);
			result = BareResult.asFailure("Unable to parse pnpm-lock.yaml in folder " + path);
		}
		return result;
	}

	private void updateJsonDirectDependencies(BareDependency jsonRoot, Set<BareDependency> lockDependencies) {
		// Lock entries always win. A package.json direct dependency is added only when no lock
		// entry has the same scope and name. For example, with lock {lodash compile} and json
		// {lodash compile, react compile}, the result holds the lock's lodash plus json's react.
		Set<BareDependency> newDependencies = new HashSet<>(lockDependencies);
		for (BareDependency jsonDirect : jsonRoot.dependencies()) {
			boolean found = false;
			for (BareDependency dep : newDependencies) {
				if (jsonDirect.scope().equals(dep.scope()) && jsonDirect.name().equals(dep.name())) {
					found = true;
					break;
				}
			}
			if(!found) {
				newDependencies.add(jsonDirect);
			}
		}
		jsonRoot.updateDependencies(newDependencies);
	}

	private BareResult computeFinalResult(BareResult finalResult, Result result) {
		// A null finalResult marks the first folder, whose result is converted rather than merged.
		return finalResult == null ? BareResult.toBareResult(result) : finalResult.merge(result);
	}

	private Collection<BareDependency> collateDependencies() {
		Collection<BareDependency> all = new ArrayList<>();
		// Concatenates every folder's list in map order, then passes the whole list to
		// CircularDependencyKiller before returning it.
		dependenciesByFolder.values().forEach(x->all.addAll(x));
		CircularDependencyKiller.apply(all);
		return all;
	}
	
	private static List<File> findFolders(NpmConfig config, File root) {
		List<File> folders;
		if (config.npmRootOnly()) {
			// Root-only mode skips the file search entirely, so no exclusions apply.
			folders = Arrays.asList(root);
		} else {
			FileFinder finder = new FileFinder(
					file -> isSupportedFile(file, config));
			addExclusions(finder, config);
			List<File> files = finder.search(root);
			log.debug("Found {} files: {}", files.size(), files);
			// Maps each matched file to its folder and removes duplicates, so a folder holding
			// both package.json and package-lock.json is processed once.
			folders = files.stream()
				.map(f -> f.getParentFile())
				.distinct()
				.collect(Collectors.toList());
		}
		return folders;
	}
	
	public static void addExclusions(FileFinder finder, NpmConfig config) {
		// Both the user-set and the system exclusion lists are applied to the same finder.
		config.npmFoldersExcluded().forEach(finder::excludeFolder);
		config.npmSystemFoldersExcluded().forEach(finder::excludeFolder);
	}

	/**
	 * Generate dependencies using a yarn lock in this folder
	 */
	private Result generateDependenciesUsingYarnLock(File root, File folder) {
		String path = asRelative(root, folder);
		log.info("Generating dependencies using yarn lockfile on folder {}...", path);

		Result result;
		try {
			YarnResult yarnResult = yarnParser.generateDependencies(root, folder);
			// The parser's own result is returned as is; dependencies are stored and progress is
			// reported only on success.
			result = yarnResult.result;
			if (result.success()) {
				assignDependenciesToFolder(folder, yarnResult.dependencies);
				reporter.onProgress("yarn dependencies successfully generated from yarn lockfile in folder " + path);
			}
		} catch (Exception any) {
			log.warn("Unexpected exception", any);
			result = BareResult.asFailure("Unable to handle yarn lockfile in folder " + path);
		}
		return result;
	}

	private void assignDependenciesToFolder(File root, Map<Scope, Set<BareDependency>> dependencies) {
		// The root-scope set becomes this folder's entry, replacing any earlier entry for the same
		// folder.
		dependenciesByFolder.put(root, dependencies.get(Scope.root));
		// Hack to handle local workspace dependencies
		Set<BareDependency> workspaces = dependencies.getOrDefault(Scope.provided, null);
		if(workspaces != null) {
			for (BareDependency workspace : workspaces) {
				// Each provided-scope dependency gets its own entry under a synthetic file key
				// made from its name and the current time, so it is kept as a separate top-level
				// list.
				File tempFile = new File(workspace.name() + System.currentTimeMillis());
				dependenciesByFolder.put(tempFile, Collections.singleton(workspace));
			}
		}
	}
	
	private Result generateDependenciesUsingNpm(File rootFolder, File childFolder, PackageJsonInfo workspacePackageJson) {
		String path = asRelative(rootFolder, childFolder);
		log.info("Generating dependencies using npm on folder {}...", path);
		
		Result result;
		// npm list is used only when enabled in config; otherwise an empty-message failure sends
		// control straight to the lock-file fallback.
		if (config().npmListEnabled()){
			result = generateDependenciesUsingNpmList(rootFolder, childFolder, workspacePackageJson);
			if (result.success()) {
				reporter.onProgress("npm dependencies successfully generated via npm-list in folder " + path);
			}
		}
		else {
			log.info("NPM list disabled by configuration");
			result = BareResult.asFailure("");
		}
		// The lock file is tried after npm list fails, and only if a supported npm file is
		// present.
		if (!result.success() && NpmLockDependencyGenerator.supports(childFolder)) {
			log.info("Failed to generate dependencies using npm list - trying lock file");
			result = generateDependenciesUsingPackageLock(rootFolder, childFolder, workspacePackageJson);
			if (result.success()) {
				reporter.onProgress("npm dependencies successfully generated from lockfile in folder " + path);
			}
		}
		
		return result;
	}

	/**
	 * Generate dependencies assuming there is a package-lock in this folder
	 */
	private Result generateDependenciesUsingPackageLock(File rootFolder, File childFolder, PackageJsonInfo workspacePackageJson) {
		String path = asRelative(rootFolder, childFolder);

		Result result;
		try {
			// A non-null workspace package.json means workspace mode: its root is used as the tree
			// root, and the flag tells the lock parser so.
			boolean workspaces = workspacePackageJson != null;
			BareDependency packageJsonRoot = workspaces ? 
					workspacePackageJson.root() : 
					packageJsonParser.parse(childFolder);

			if (log.isDebugEnabled()) {
				BareDumper.dump("initial root", Collections.singleton(packageJsonRoot));
			}
			
			npmLockParser.collectDependencyTree(rootFolder, childFolder, packageJsonRoot, workspaces);
			// Stores the scoped dependencies the lock parser collected during
			// collectDependencyTree, so the two calls must stay in this order.
			assignDependenciesToFolder(childFolder, npmLockParser.dependenciesByScope());
			
			result = BareResult.asSuccess();
		} catch (Exception any) {
			log.warn("Unexpected exception", any);
			result = BareResult.asFailure("Unable to parse packages.lock in folder " + path);
		}
		return result;
	}
	
	/**
	 * Generate dependencies using 'npm list'
	 */
	private Result generateDependenciesUsingNpmList(File rootFolder, File folder, PackageJsonInfo workspacePackageJson) {
		// Without an npm binary no command is attempted and a failure is returned, which lets the
		// caller try the lock file.
		if (!runner.hasNpm()) {
			log.info("NPM not found, cannot list dependencies using NPM");
			return BareResult.asFailure("NPM not installed");
		}

		ScanResult result = npmListGenerator.generateDependencies(rootFolder, folder, workspacePackageJson);
		
		if (result.success()) {
			// The first dependency in the scan result is taken as the root.
			BareDependency root = CollectionFunctions.first(result.getDependencies());
			Map<Scope, Set<BareDependency>> byScope = new HashMap<>();
			byScope.put(Scope.root, CollectionFunctions.asSet(root) );
			// Only test and compile dependencies are split out and no provided scope is set, so
			// this path never adds the extra workspace entries.
			byScope.put(Scope.test, 	selectByScope(root.dependencies(), Scope.test));
			byScope.put(Scope.compile, 	selectByScope(root.dependencies(), Scope.compile));
			assignDependenciesToFolder(folder, byScope);
		}
		
		return result;
	}
	

	private Set<BareDependency> selectByScope(Collection<BareDependency> all, Scope scope) {
		// Compares scopes by identity, which is correct for enum constants such as Scope.
		Set<BareDependency> deps = all.stream()
				.filter(d -> d.scope() == scope)
				.collect(Collectors.toSet());
		log.debug("{} dependencies: #{}", scope, deps.size());
		return deps;
	}
	
	private boolean isPnpmWorkspacesEnabled(File root) {
		// Both the config switch and an existing pnpm workspace file at the root are needed.
		return config().workspacesEnabled() && pnmpWorkspaceFile(root).exists();
	}
	
	@Override
	public Collection<BareDependency> getDependencies() {
		return dependencies;
	}

	@Override
	public BuildTool tool(File folder) {
		// The same runner is returned whatever folder is passed.
		return runner;
	}

	@Override
	public boolean canProcess(File folder) {
		return supports(folder);
	}

	private NpmConfig config() {
		return runner.config();
	}

	public static boolean supports(File folder) {
		// Reads its config from system properties instead of the runner's config, so it can be
		// called before any instance exists.
		NpmConfig config = ConfigFactory.create(NpmConfig.class, System.getProperties());
		return hasNpmJson(folder, config) || hasNpmLock(folder, config) || hasYarnLock(folder, config)
				|| hasPnpmLock(folder, config);
	}

	public static boolean hasNpmJson(File folder, NpmConfig config) {
		return hasFile(folder, config, config.npmJsonFile());
	}

	public static boolean hasNpmLock(File folder, NpmConfig config) {
		return hasFile(folder, config, config.npmLockFile());
	}

	public static boolean hasYarnLock(File folder, NpmConfig config) {
		return hasFile(folder, config, config.yarnLockFile());
	}

	public static boolean hasPnpmLock(File folder, NpmConfig config) {
		return hasFile(folder, config, config.pnpmLockFile());
	}

	private static boolean hasFile(File folder, NpmConfig config, String fileName) {
		// Root-only mode checks just the folder itself; otherwise the whole tree below it is
		// searched, skipping excluded folders.
		if (config.npmRootOnly()) {
			return hasFileInRoot(folder, fileName);
		} else {
			return hasFileInRootOrSubfolders(config, folder, fileName);
		}
	}

	private static boolean hasFileInRootOrSubfolders(NpmConfig config, File folder, String fileName) {
		FileFinder finder = new FileFinder(fileName);
		addExclusions(finder, config);
		
		AtomicBoolean result = new AtomicBoolean(false);
		// The flag is set on the first matching file found, so any single match anywhere in the
		// tree makes the result true.
		finder.scan(folder, f -> result.getAndSet(true));
		return result.get();
	}

	private static boolean hasFileInRoot(File folder, String fileName) {
		File json = new File(folder, fileName);
		log.debug(fileName + " found in folder {}: {}", folder, json.exists());
		return json.exists();
	}

	private static boolean isSupportedFile(File file, NpmConfig config) {
		String name = file.getName();
		// Matches only the configured package.json, package-lock and yarn.lock names.
		return 
			name.equals(config.npmJsonFile()) || 
			name.equals(config.npmLockFile()) || 
			name.equals(config.yarnLockFile());
	}
	
	@Override
	public Language language() {
		return Language.nodejs;
	}

	/**
	 * Factory method
	 * 
	 * @param npm the wrapper around the NPM binary
	 * 
	 * @param reporter the reporter to use
	 * 
	 * @return a new instance of the generator
	 */
	public static NodejsDependencyGenerator create(NpmRunner npm, Reporter reporter) {
		// The single package-lock parser instance is shared by the lock-based generator and the
		// npm list generator.
		NpmPackageJsonParser packageJsonParser = new NpmPackageJsonParser(npm.config());
		NpmPackageLockParser packageLockParser = new NpmPackageLockParser();
		NodejsDependencyGenerator generator = new NodejsDependencyGenerator(
				NodeJSRunner.create(npm),
				new NpmLockDependencyGenerator(packageLockParser),
				new YarnParser(npm.config()),
				new PnpmLockParser(npm.config()),
				packageJsonParser,
				new NpmListDependencyGenerator(npm, packageLockParser),
				reporter);
		return generator;
	}

}
