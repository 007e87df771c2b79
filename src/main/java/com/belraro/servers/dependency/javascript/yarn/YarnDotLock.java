/*
 * Reads a yarn lockfile line by line into yarn dependency entries, then builds a graph of bare
 * dependencies grouped by scope for one project folder. getYarnDependencies parses the file once
 * and caches the entries in a shared set. parseBares combines those entries with the manifest info
 * loaded from the lockfile's folder and maps every iden (name@version) to one bare node. It then
 * splits the nodes into prod and test roots, wires parent-child edges, assigns scopes and
 * locations, and runs the cycle breaker. Parsing works as a small state machine: an unindented
 * line opens a Builder, indented lines fill it, and the Builder's mode tracks which nested block
 * is being read.
 */
package com.belraro.servers.dependency.javascript.yarn;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.StringFunctions;
import com.belraro.servers.dependency.CircularDependencyKiller;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.javascript.npm.NpmConfig;
import com.belraro.servers.dependency.javascript.yarn.PackageJsonInfoLoader.PackageJsonDependencyInfo;
import com.belraro.servers.dependency.javascript.yarn.PackageJsonInfoLoader.PackageJsonInfo;

import java.io.BufferedReader;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Parses a yarn.lock file into bare dependencies.
 * The file is considered supported when it carries the v1 lockfile marker.
 */
public class YarnDotLock {
	private static final Logger log = LoggerFactory.getLogger(YarnDotLock.class);
	/**
	 * Substring that isSupported looks for anywhere in any line of the lockfile.
	 */
	private static final CharSequence V1_MARKER = "yarn lockfile v1";
	
	private final File lockfile;
	private final NpmConfig config;
	/**
	 * Cache of parsed entries, filled lazily by getYarnDependencies and also used as its lock; an
	 * empty set means "not parsed yet", so a file that yields no entries is read again on every
	 * call.
	 */
	private final Set<YarnDependency> yarnDepes = new HashSet<>();
	private final PackageJsonInfoLoader loader;
	/**
	 * Set only through setChanged and never cleared in this class.
	 */
	private boolean hasChanges;

	public YarnDotLock(NpmConfig config, File lockfile) {
		this.lockfile = lockfile;
		this.config = config;
		this.loader = new PackageJsonInfoLoader(config);
	}

	public File file() {
		return lockfile;
	}
	
	public boolean hasChanges() {
		return hasChanges;
	}
	
	public void setChanged() {
		hasChanges = true;
	}

	/**
	 * rootFolder is used only to turn the lockfile and workspace manifest paths into relative
	 * locations. The returned map always holds test, compile and root keys, plus provided when
	 * workspace nodes were found.
	 */
	public Map<Scope, Set<BareDependency>> parseBares(File rootFolder) {
		final Set<YarnDependency> yarns = getYarnDependencies();
		final PackageJsonInfo packageJson = this.loader.load(lockfile.getParentFile());
		
		if(packageJson.hasWorkspaces()) {
			addWorkspacesToYarns(yarns, packageJson);
		}
		
		final Set<String> workspacesIdens = packageJson.workspacesIdens();
		final Set<String> childrenIdens = new HashSet<>();
		
		final Map<String, BareDependency> idenToBare = new HashMap<>();
		for (YarnDependency yarn : yarns) {
			Scope scope = computeScope(yarn, workspacesIdens);
			final BareDependency bare = yarn.toBare(scope, new HashSet<>());
			for(String iden:yarn.idens()) {
				idenToBare.put(iden, bare);
			}
			idenToBare.put(toIden(yarn), bare);
			// Gathers every iden referenced from some entry's dependencies; nodes matching these
			// are kept out of the roots below.
			childrenIdens.addAll(yarn.getDependenciesAsIdens());
		}
		
		// Direct manifest dependencies missing from the lockfile still get a node, so they can
		// appear as roots.
		addMissingDirectIdenToBares(idenToBare, packageJson);
		
		addIdenAliases(idenToBare, childrenIdens);
		
		Set<String> testDepeIdens = packageJson.testDependenciesIdens();
		addIdenAliases(idenToBare, testDepeIdens);
		
		Set<String> prodDepeIdens = packageJson.prodDependenciesIdens();
		addIdenAliases(idenToBare, prodDepeIdens);
		
		Set<BareDependency> prodRoots = new HashSet<>(idenToBare.values());
		// Prod roots are nodes that are nobody's child and not in the test list; the prod list
		// acts as the whitelist, so a direct prod dependency stays a root even when another
		// package depends on it.
		prodRoots = removeChildren(prodRoots, childrenIdens, testDepeIdens, prodDepeIdens);
		Set<BareDependency> testRoots = new HashSet<>(idenToBare.values());
		// The prod list is rebuilt from the prod roots themselves, so the test filter below keeps
		// every non-child node that did not become a prod root, with nothing whitelisted.
		prodDepeIdens = prodRoots.stream().map(x -> toIden(x.name(), x.version())).collect(Collectors.toSet());
		prodDepeIdens.addAll(prodDepeIdens);
		testRoots = removeChildren(testRoots, childrenIdens, prodDepeIdens, Collections.emptySet());
		var roots = new HashSet<BareDependency>();
		roots.addAll(prodRoots);
		roots.addAll(testRoots);
		
		// Second pass wires the edges; a child is resolved by name@range first, then by name
		// prefix, and a child found neither way is logged and dropped.
		for(YarnDependency yarn:yarns) {
			Map<String, String> yarnDepes = yarn.dependencies();
			if(yarnDepes.isEmpty()) {
				continue;
			}
			BareDependency parent = idenToBare.get(toIden(yarn));
			if(parent == null) {
				log.warn("Unexpected - cannot resolve bare dependency {}", yarn);
				continue;
			} else {
				for(Map.Entry<String, String> entry:yarnDepes.entrySet()) {
					String iden = toIden(entry.getKey(), entry.getValue());
					BareDependency child = idenToBare.get(iden);
					if(child == null) {
						// Takes the first map key that begins with the package name, in HashMap
						// iteration order.
						child = findByName(idenToBare, entry.getKey());
						if(child == null) {
							log.warn("Unexpected - cannot resolve bare dependency iden {}", iden);
							continue;
						}
					}
					parent.addDependency(child);
				}
			}
		}
		
		// Every root receives the lockfile's path, relative to rootFolder, as its location.
		setLocationsToRootManifest(rootFolder, roots);
		
		prodDepeIdens.addAll(workspacesIdens);
		testDepeIdens.addAll(workspacesIdens);
		
		// test roots skip prod idens, prod roots skip test idens; workspaces are skipped by both
		setScope(testRoots, Scope.test, new HashSet<>(), prodDepeIdens);
		// Prod runs after test, so a node reachable from both kinds of root and not excluded ends
		// with compile scope; an excluded iden also stops the descent into its subtree.
		setScope(prodRoots, Scope.compile, new HashSet<>(), testDepeIdens);
		
		// Workspace nodes are the prod roots still carrying root scope, which computeScope assigns
		// only when the config enables workspaces.
		final Set<BareDependency> workspaces = findWorkspaces(prodRoots);
		if(packageJson.hasWorkspaces()) {
			if(log.isDebugEnabled()) {
				BareDumper.dump("BEFORE installing test packages", roots);
			}
			installTestDependencies(workspaces, packageJson);
			if(log.isDebugEnabled()) {
				BareDumper.dump("AFTER installing test packages", roots);
			}
			recordLocationsOfWorkspaceDependencies(rootFolder, workspaces, packageJson);
			if(log.isDebugEnabled()) {
				for(BareDependency workspace:workspaces) {
					BareDumper.dump("== Tree for workspace "+workspace, workspace.dependencies());
				}
			}
		}
		
		// Runs on the combined roots only after every scope and location update.
		CircularDependencyKiller.apply(roots);
		
		Map<Scope, Set<BareDependency>> result = new HashMap<>();
		result.put(Scope.test, testRoots);
		result.put(Scope.compile, prodRoots);
		putWorkspaces(result, workspaces);
		
		var allDeps = new HashSet<BareDependency>();
		allDeps.addAll(testRoots);
		allDeps.addAll(prodRoots);
		
		// The synthetic root node covers every test and prod root and is returned as a one-element
		// set under the root scope.
		final BareDependency root = packageJson.createRoot(allDeps);
		result.put(Scope.root, CollectionFunctions.<BareDependency>asSet(root));
		return result;
	}

	/**
	 * Returns null when no key starts with the name.
	 */
	private BareDependency findByName(Map<String, BareDependency> idenToBare,
			String name) {
		for(String iden:idenToBare.keySet()) {
			if(iden.startsWith(name)) {
				return idenToBare.get(iden);
			}
		}
		return null;
	}

	/**
	 * Only fills gaps, so an iden already mapped from the lockfile keeps its parsed node; prod
	 * entries go in before test ones, so an iden listed in both gets compile scope.
	 */
	private void addMissingDirectIdenToBares(Map<String, BareDependency> idenToBare,
			PackageJsonInfo packageJson) {
		for(PackageJsonDependencyInfo prodDep:packageJson.prodDependencies) {
			String iden = prodDep.asIden();
			if(!idenToBare.containsKey(iden)) {
				idenToBare.put(iden, new BareDependency(prodDep.name, prodDep.version, Scope.compile));
			}
		}
		
		for(PackageJsonDependencyInfo testDep:packageJson.testDependencies) {
			String iden = testDep.asIden();
			if(!idenToBare.containsKey(iden)) {
				idenToBare.put(iden, new BareDependency(testDep.name, testDep.version, Scope.test));
			}
		}
		
	}

	/**
	 * The provided key is left out entirely when there are no workspaces, so callers must allow
	 * for it to be absent.
	 */
	private void putWorkspaces(Map<Scope, Set<BareDependency>> result, Set<BareDependency> workspaces) {
		if(!workspaces.isEmpty()) {
			result.put(Scope.provided, workspaces);
		}
	}

	/*
	 * Adds a yarn logical entry for each workspace (even if missing in yarn.lock parse data)
	 */
	private void addWorkspacesToYarns(Set<YarnDependency> yarns, PackageJsonInfo packageJson) {
		log.debug("Yarn workspaces enabled applying appropriate adjustments to idens in order to ensure correct dependency generation");
		if(packageJson.hasWorkspaces()) {
			if(!packageJson.workspaces().isEmpty()) {
				packageJson.workspaces().stream().forEach(w -> {
					var workspaceYarn = w.toYarnDependency();
					yarns.add(workspaceYarn);
					log.debug("Added workspace as yarn node to logical yarn.lock {}", workspaceYarn.toJson());
				});
			}
		}
		
	}

	private void setLocationsToRootManifest(File rootFolder, final Set<BareDependency> dependencies) {
		// All nodes in the given set receive the same single path.
		String path = DependencyGenerator.asRelativeForFile(rootFolder, lockfile);
		DependencyGenerator.updateAllLocations(dependencies, Collections.singleton(path));
	}


	private void installTestDependencies(Set<BareDependency> workspaces, PackageJsonInfo packageJson) {
		/* collect the prod dependency names of all workspaces, then mark
		 * every other workspace dependency as TEST, recursively
		 */
		
		var allProdDependencyNames = new HashSet<String>();
		for(BareDependency workspace:workspaces) {
			// The workspace info is used without a null check, so every root-scoped node must
			// match a workspace entry by name@version.
			var workspaceInfo = packageJson.findWorkspaceByIden(toIden(workspace.name(),workspace.version()));
			allProdDependencyNames.addAll(workspaceInfo.prodDependenciesNames());
		}
		for(BareDependency workspace:workspaces) {
			// Any name that some workspace lists as a prod dependency is skipped, with its
			// subtree, in every workspace; a fresh seen set per workspace means a shared
			// dependency is visited once for each workspace.
			setScopeByName(workspace.dependencies(), Scope.test, new HashSet<>(), allProdDependencyNames);
		}
		
	}


	/**
	 * Maps each workspace package name to its directory by loading the manifest found there, then
	 * records the relative path of that directory's npm manifest file as the workspace's location;
	 * a workspace with no matching directory keeps its earlier location.
	 */
	private void recordLocationsOfWorkspaceDependencies(File root, Set<BareDependency> workspaces, PackageJsonInfo packageJson) {
		var workspaceDirs = PackageJsonInfoLoader.computeWorkspacesDirs(root, workspaces.stream().map(dep -> {return dep.name();}).collect(Collectors.toSet()));
		var workspaceJsonFilesByName = new HashMap<String, File>(); 
		for(File workspaceDir:workspaceDirs) {
			var json = loader.load(workspaceDir);
			if(!json.isEmpty()) {
				workspaceJsonFilesByName.put(json.name, workspaceDir);				
			}
		}
		for(BareDependency workspace:workspaces) {
			var workspaceFile = packageJson.findWorkspaceByIden(toIden(workspace.name(),workspace.version()));
			var location = workspaceJsonFilesByName.get(workspaceFile.name);
			if(location != null) {
				String path = DependencyGenerator.asRelativeForFile(root, new File(location, config.npmJsonFile()));
				DependencyGenerator.updateAllLocations(Collections.singleton(workspace), Collections.singleton(path));
			}
		}
		
	}

	private Set<BareDependency> findWorkspaces(final Set<BareDependency> deps) {
		return findByScope(Scope.root, deps);
	}

	private Set<BareDependency> findByScope(Scope scope, final Set<BareDependency> deps) {
		return deps.stream().filter(dep -> {
			return scope.equals(dep.scope());
		}).collect(Collectors.toSet());
	}
	
	/**
	 * Only a node whose name@version equals a workspace iden gets root scope, and only with
	 * workspaces enabled in the config; every other node starts as compile.
	 */
	private Scope computeScope(YarnDependency yarn, final Set<String> workspacesIdens) {
		if (!config.workspacesEnabled()) {
			return Scope.compile;
		} else if (workspacesIdens.contains(toIden(yarn))) {
			log.debug("Detected workspace {}, computed root scope for workspace", yarn);
			return Scope.root;
		} else {
			return Scope.compile;
		}
	}

	private void addIdenAliases(Map<String, BareDependency> idenToBare, Set<String> idens) {
		Set<String> clone = new HashSet<>(idens);
		for(String iden:clone) {
			var maybeBare = idenToBare.getOrDefault(iden, null);
			if(maybeBare != null) {
				idens.add(toIden(maybeBare.name(), maybeBare.version()));
			}
		}
	}

	/**
	 * Depth-first walk: the shared seen set stops revisits and cycles, and a blacklisted iden is
	 * skipped together with anything reachable only through it.
	 */
	private void setScope(Set<BareDependency> roots, Scope scope, Set<String> seen, Set<String> idensBlacklist) {
		for(var root:roots) {
			String iden = toIden(root.name(), root.version());
			if(idensBlacklist.contains(iden)) {
				continue;
			} else if(seen.contains(iden)) {
				continue;
			} else {
				seen.add(iden);
				root.updateScope(scope);
				setScope(root.dependencies(), scope, seen, idensBlacklist);
			}
		}
	}

	/**
	 * Compares package names, not idens, at every level, so any version of a listed name is
	 * skipped.
	 */
	private void setScopeByName(Set<BareDependency> roots, Scope scope, Set<String> seen, Set<String> namesBlacklist) {
		for(var root:roots) {
			String name = root.name();
			if(namesBlacklist.contains(name)) {
				continue;
			} else if(seen.contains(name)) {
				continue;
			} else {
				seen.add(name);
				root.updateScope(scope);
				setScopeByName(root.dependencies(), scope, seen, namesBlacklist);
			}
		}
	}

	private Set<BareDependency> removeChildren(final Set<BareDependency> roots, Set<String> children, Set<String> blacklist, Set<String> whitelist) {
		var newRoots = new HashSet<BareDependency>();
		for(var root:roots) {
			String iden = toIden(root.name(), root.version());
			if(whitelist.contains(iden)) {
				newRoots.add(root);
				continue;
			} else if(children.contains(iden) || blacklist.contains(iden)) {
				continue;
			} else {
				newRoots.add(root);
			}
		}
		return newRoots;
	}

	private String toIden(YarnDependency yarn) {
		return toIden(yarn.name(), yarn.version());
	}
	
	public static String toIden(String name, String version) {
		return name+"@"+version;
	}

	/**
	 * Returns the cached set itself, so changes a caller makes are seen by later calls; only the
	 * fill runs under the lock.
	 */
	public Set<YarnDependency> getYarnDependencies() {
		synchronized(yarnDepes) {
			if (yarnDepes.isEmpty()) {
				yarnDepes.addAll(doParse());
			}
		}
		return yarnDepes;
	}
	
	/**
	 * Linear scan after making sure the cache is filled; returns null unless both name and version
	 * match exactly.
	 */
	public YarnDependency getYarnDependency(String name,String version) {
		getYarnDependencies();
		
		for(YarnDependency yarnDepe:this.yarnDepes) {
		  String depName = yarnDepe.name();
		  String depVersion = yarnDepe.version();
		  if(depName != null && depName.equals(name) && 
		     depVersion != null && depVersion.equals(version)) {
		  	return yarnDepe;
		  }
	    }
		
		return null;
	}

	/**
	 * Lines before the first header are ignored. Any I/O or runtime failure is logged, and the
	 * entries completed so far are returned without the one still being built.
	 */
	private Set<YarnDependency> doParse() {
		Set<YarnDependency> depes = new HashSet<>();
		Builder builder = null;
		try (BufferedReader reader = Files.newBufferedReader(lockfile.toPath())) {
			String line;
			while ((line = reader.readLine()) != null) {
				if(isEmptyOrComment(line)) {
					continue;
				} else if(isMedatadaLine(line)) {
					continue;
				} else {
					final int depth = countLeadingSpaces(line);
					final String trimmedLine = line.trim();
					// charAt(0) cannot fail here because blank lines were skipped above.
					if(!Character.isSpaceChar(line.charAt(0))) {
						addDependency(depes, builder);
						builder = new Builder();
						builder.depth = depth;
						parseDependencyHeader(builder, trimmedLine);
						builder.depth = depth;
					} else {
						if(builder != null) {
							parseData(builder, trimmedLine, depth);
							builder.depth = depth;
						}
					}
				}
			}
			// Flushes the last entry, since no following header closes it.
			addDependency(depes, builder);
		}  catch (Exception ex) {
			log.warn("Unexpected", ex);
		}
		if (log.isDebugEnabled()) {
			log.debug("Parsed {} dependencies: ", depes.size());
			for (YarnDependency depe : depes) {
				log.debug("- {}@{}", depe.name(), depe.version());
			}
		}
		return depes;
	}

	/**
	 * Entries are stored only in the prod and optional dependency blocks, and both go into the
	 * same dependencies map; bin, peer and meta blocks are read but their entries are dropped.
	 */
	private void parseData(Builder builder, String sourceLine, int depth) {
		try {
			String[] tokens = parseDataLineTokens(sourceLine);
			// A line at or above the depth of the line that opened the block ends it before being
			// read, so that same line can open a new block; e.g. with modeDepth 2, a field at
			// depth 2 closes the dependency list.
			if(builder.mode != null && depth <= builder.modeDepth) {
				builder.mode = null;
				// end mode
			}
			// A block line that does not split into two tokens falls through to the field switch
			// below.
			if(builder.mode != null && tokens.length == 2) {
				switch(builder.mode) {
				case loading_deps_prod:
				case loading_deps_optional:
					builder.dependencies.put(unquote(tokens[0]), unquote(tokens[1]));
				}
			} else {
				switch (tokens[0]) {
				case "version":
					builder.version = unquote(tokens[1]);
					break;
				case "resolved":
					builder.resolved = asURI(unquote(tokens[1]));
					break;
				case "resolution":
					builder.resolution = unquote(tokens[1]);
					break;
				case "checksum":
				case "integrity":
					builder.integrity = unquote(tokens[1]);
					break;
				case "linkType":
					builder.linkType = unquote(tokens[1]);
					break;
				case "languageName":
					builder.languageName = unquote(tokens[1]);
					break;
				case "bin":
					builder.mode = Builder.Mode.loading_bins;
					builder.modeDepth = depth;
					break;
				case "dependencies":
					builder.mode = Builder.Mode.loading_deps_prod;
					builder.modeDepth = depth;
					break;
				case "peerDependencies":
					builder.mode = Builder.Mode.loading_deps_peer;
					builder.modeDepth = depth;
					break;
				case "peerDependenciesMeta":
					builder.mode = Builder.Mode.loading_deps_meta;
					builder.modeDepth = depth;
					break;
				case "optionalDependencies":
					builder.mode = Builder.Mode.loading_deps_optional;
					builder.modeDepth = depth;
					break;
				default:
					log.debug("Unknown directive \"{}\"", sourceLine);
					break;
				}				
			}
	
		} catch (Exception any) {
			log.warn("Unexpected error parsing line " + sourceLine, any);
		}
	}

	private String[] parseDataLineTokens(String sourceLine) {
		// Splits once at the first colon or whitespace run, with its surrounding spaces; e.g.
		// 'version "1.2.3"' gives [version, "1.2.3"] and 'resolution: "a@npm:1.0.0"' gives
		// [resolution, "a@npm:1.0.0"].
		return sourceLine.split("\\s*[:\\s]\\s*", 2);
	}
	
	/**
	 * Counts Unicode space characters only; a tab is not one, so a tab-led line counts as depth
	 * zero, and text made only of spaces returns its full length.
	 */
	public static int countLeadingSpaces(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isSpaceChar(text.charAt(i))) {
                return i;
            }
        }
        return text.length();
    }

	private void parseDependencyHeader(Builder builder, String sourceLine) {
		try {
			String line = sourceLine.substring(0, sourceLine.length()-1);

			String[] entries = line.split(",");
			
			String[] idens = new String[entries.length];
			for (int i = 0; i < idens.length; i++) {
				String iden = unquote(entries[i].trim());
				idens[i] = iden;
			}
			builder.idens = idens;
			String name = idens[0].substring(0, idens[0].lastIndexOf('@'));
			builder.name = unquote(name);
		} catch (Exception any) {
			log.warn("Unexpected error parsing line " + sourceLine, any);
		}
	}

	/**
	 * Removes every double quote, not only the ones at the ends.
	 */
	private String unquote(String text) {
		text = text.replace("\"", "");
		return text;
	}

	private void addDependency(Set<YarnDependency> depes, Builder builder) {
		if (builder != null) {
			YarnDependency depe = builder.create();
			if (depe != null) {
				depes.add(depe);
			}
		}
	}

	/**
	 * Only a line whose first character is '#' counts as a comment.
	 */
	private boolean isEmptyOrComment(String line) {
		return line.startsWith("#") || line.trim().isEmpty();
	}
	
	/**
	 * Lines beginning with two underscores are skipped as metadata.
	 */
	private boolean isMedatadaLine(String line) {
		return line.startsWith("__");
	}

	/**
	 * A read failure is logged and reported as unsupported.
	 */
	public boolean isSupported() {
		boolean supported = false;
		try(BufferedReader reader = Files.newBufferedReader(lockfile.toPath())) {
			String line;
			while((line = reader.readLine()) != null) {
				if(line.contains(V1_MARKER)) {
					supported = true;
					break;
				}
			}
		} catch (Exception ex) {
			log.warn("Unexpected", ex);
		}
		return supported;
	}
	
	@Override
	public String toString() {
		return lockfile.toString();
	}

	/**
	 * Returns null for an unparsable string, so a built entry may carry a null resolved URI.
	 */
	public static final URI asURI(String maybeuri) {
		try {
			return new URI(maybeuri);
		} catch (URISyntaxException e) {
			log.warn("Unexpected", e);
			return null;
		}
	}

	/**
	 * Mutable accumulator for one lockfile entry; depth, mode and modeDepth let parseData tell
	 * when a nested block ends.
	 */
	public static class Builder {

		public String[] idens;
		public String name;
		public String version;
		public URI resolved;
		public String integrity;
		public String resolution;
		public String languageName;
		public String linkType;
		
		enum Mode {
			loading_deps_prod,
			loading_deps_optional,
			loading_deps_peer,
			loading_bins,
			loading_deps_meta
		}
		
		public Map<String, String> dependencies = new HashMap<>();
		public Map<String, String> peerDependencies = new HashMap<>();
		public Map<String, String> optionalDependencies = new HashMap<>();
		public Mode mode = null;
		public int depth;
		public int modeDepth;

		/**
		 * Returns null when no header was parsed or when name or version is empty, and
		 * addDependency then drops the entry.
		 */
		public YarnDependency create() {
			if(this.idens == null) {
				return null;
			} else if(isMissingKeyAttributes(this)) {
				log.debug("Skipped yarn dependency parse as key attributes are missing\nFound data was {}", this);
				return null;
			} else {
				return new YarnDependency(idens, name, version, resolved, integrity, dependencies);
			}
		}

		private boolean isMissingKeyAttributes(Builder builder) {
			if(StringFunctions.isEmpty(builder.name)) {
				return true;
			} else if(StringFunctions.isEmpty(builder.version)) {
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		public String toString() {
			return "Builder [idens=" + Arrays.toString(idens) + ", name=" + name + ", version=" + version
					+ ", resolved=" + resolved + ", integrity=" + integrity + ", resolution=" + resolution
					+ ", languageName=" + languageName + ", linkType=" + linkType + ", dependencies=" + dependencies
					+ "]";
		}

	}

}
