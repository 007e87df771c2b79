/*
 * Builds the Swift dependency graph for a folder, first from every Package.resolved file found
 * beneath it and, if that yields nothing usable, by running Swift PM on Package.swift and parsing
 * the JSON tree it writes. Detection of each file kind is gated by SwiftPmConfig, and run, tool
 * and canProcess all rely on the same hasPackageResolved/hasPackageSwift checks. Each strategy
 * replaces the shared dependencies field rather than merging into it, so run must be called before
 * getDependencies. Circular links are removed only after a successful run.
 */
package com.belraro.servers.dependency.swift;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.FileFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.io.FileFinder;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.CircularDependencyKiller;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.Reporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only supported versions for Package.resolved: 1 and 2
 */
public class SwiftPmDependencyGenerator extends AbstractDependencyGenerator {

	/**
	 * Directory suffixes whose base name, found on an ancestor of a Package.resolved file, names
	 * the project root.
	 */
	private static final String[] XCODE_EXTS = { ".xcodeproj",  ".xcworkspace" };

	/**
	 * Build tool reported by tool() when Package.resolved detection applies, in place of the Swift
	 * PM runner.
	 */
	private static final BuildTool SWIFTRESOLVER = BuildTool.create("Belraro Swift Resolver", "1.0.1", Language.swift);

	private static final Logger log = LoggerFactory.getLogger(SwiftPmDependencyGenerator.class);

	private final SwiftPmConfig config;
	private final SwiftPmRunner swiftPm;
	private final Reporter reporter;

	/**
	 * Filled by whichever strategy run uses last; holds one root per processed resolved file, or
	 * the single root of the Swift PM tree.
	 */
	private Collection<BareDependency> dependencies;

	public SwiftPmDependencyGenerator(SwiftPmConfig config, Reporter reporter, SwiftPmRunner swiftPm) {
		this.config = config;
		this.swiftPm = swiftPm;
		this.reporter = reporter;

		this.dependencies = new HashSet<>();
	}

	@Override
	public Result run(File folder) throws IOException {
		// Starts as a failure so that a folder where neither file is detected returns this message
		// unchanged.
		Result result = BareResult.asFailure("unable to process folder " + folder);
		if (hasPackageResolved(config, folder)) {
			reporter.onProgress("generating dependencies using Package.resolved on folder " + folder);
			result = computeDependenciesUsingResolved(folder);
		}
		// Package.swift is only the fallback: it is used when there is no resolved file or when
		// every resolved file was skipped.
		if(!result.success() && hasPackageSwift(config, folder)) {
			reporter.onProgress("generating dependencies using Package.swift on folder " + folder);
			result = computeDependenciesUsingPackageSwift(folder);
		}
		if(!result.success()) {
			return result;
		}
		CircularDependencyKiller.apply(dependencies);
		return result;
	}

	/**
	 * Each resolved file yields one root whose children are its pins; files whose root or pins
	 * cannot be computed are skipped, and the result fails only when no file produced a root.
	 */
	private BareResult computeDependenciesUsingResolved(File folder) {
		// Reset so a repeated run does not keep roots from an earlier folder.
		dependencies = new HashSet<>();
		List<File> resolveds = findResolveds(config, folder);
		for(File resolved:resolveds) {
			BareDependency root = computeProjectRoot(folder, resolved);
			log.debug("Computed root for {}: {}", resolved.getParentFile(), root);

			if(root == null) {
				log.warn("Unable to process root from resolved file {}", resolved);
				continue;
			}
			Set<BareDependency> depes = computeProjectDependencies(folder, resolved);
			if(depes == null) {
				log.warn("Unable to process dependencies from resolved file {}", resolved);
				continue;
			}
			root.setDependencies(depes);
			dependencies.add(root);
		}
		return dependencies.isEmpty() ? BareResult.asFailure("No valid Package.resolved file found") : BareResult.asSuccess();
	}

	/**
	 * Root name priority: the nearest .xcodeproj/.xcworkspace ancestor below rootFolder, then the
	 * name in a sibling Package.swift, then the parent folder name, then a fake root; e.g.
	 * App.xcodeproj/project.xcworkspace/xcshareddata/swiftpm/Package.resolved skips "project" and
	 * yields "App".
	 */
	private BareDependency computeProjectRoot(File rootFolder, File resolvedFile) {
		log.debug("Looking for root package in subfolders...");
		File current = resolvedFile;

		// Walks upward and stops before rootFolder, so the scanned folder itself and anything
		// above it are never used for the name.
		while((current = current.getParentFile()) != null && !rootFolder.equals(current)) {

			for(String extn:XCODE_EXTS) {
				if(current.getName().endsWith(extn)) {
					String name = current.getName().substring(0, current.getName().length() - extn.length());					
					// A bundle named just "project" is passed over so the walk can reach the
					// enclosing, more specific bundle.
					if(!"project".equals(name)) {
						return new BareDependency(name, null, BareDependency.Scope.root);
					}
				}
			}
		}

		// Only a Package.swift sitting beside the resolved file is consulted.
		File maybePackageSwift = new File(resolvedFile.getParentFile(), config.spmPackageSwiftFilename());
		if(maybePackageSwift.exists()) {
			log.debug("No project root found - looking into package.swift..");
			BareDependency root = extractProjectRootFromPackageSwift(maybePackageSwift);
			if(root!=null) {
				return root;
			}
		}

		log.debug("Unable to detect from package swift - making up a root...");
		String name = resolvedFile.getParentFile().getName();
		// The parent folder name is used unless it contains a dot or is "workspace" in any case.
		if(isValidRootName(name)) {
			return new BareDependency(name, null, BareDependency.Scope.root);			
		}
		return BareDependency.createFakeRoot(Collections.emptySet());
	}

	private boolean isValidRootName(String name) {
		if(name.indexOf('.') != -1) {
			return false;
		}
		if("workspace".equalsIgnoreCase(name)) {
			return false;
		}

		return true;
	}

	/**
	 * Version 1 nests pins under "object" and uses package/repositoryURL keys; any other version
	 * reads top-level pins with identity/location. Any exception while reading yields null, which
	 * makes the caller skip this file.
	 */
	private Set<BareDependency> computeProjectDependencies(File folder, File resolvedFile) {
		try {
			JsonObject resolved = JsonParser.parseReader(Files.newBufferedReader(resolvedFile.toPath())).getAsJsonObject();
			Integer resolvedVersion = GsonFunctions.asInt(resolved.get("version"));
			// Unsupported versions are only logged; a version above 2 is still read with the
			// version 2 layout.
			if(resolvedVersion == null || resolvedVersion > 2) {
				log.warn("Unsupported version '{}' found in resolvedFile {}", resolvedVersion, resolvedFile);
			}
			
			JsonArray pins;
			if(resolvedVersion == 1) {
				JsonObject obj = GsonFunctions.asJsonObject(resolved.get("object"));
				pins = GsonFunctions.asJsonArray(obj.get("pins"));
			}else {
				pins = GsonFunctions.asJsonArray(resolved.get("pins"));				
			}
			
			Set<BareDependency> result = new TreeSet<>();
			for(JsonElement entry:pins) {
				JsonObject pin = entry.getAsJsonObject();
				String name, repoUrl;
				if(resolvedVersion == 1) {
					name = GsonFunctions.asString(pin.get("package"));
					repoUrl = GsonFunctions.asString(pin.get("repositoryURL"));					
				}else {
					name = GsonFunctions.asString(pin.get("identity"));
					repoUrl = GsonFunctions.asString(pin.get("location"));										
				}
				
				JsonObject state = GsonFunctions.asJsonObject(pin.get("state"));
				// Pins that carry no version, such as those tracking a branch or revision, fall
				// back to the commit revision string.
				String version = GsonFunctions.asString(state.get("version"));
				if(version == null) {
					version = GsonFunctions.asString(state.get("revision"));
				}
				
				// Insertion order keeps the resolved file's path, relative to the scanned folder,
				// ahead of the repository URL.
				Set<String> locations = new LinkedHashSet<>();
				locations.add(DependencyGenerator.asRelativeForFile(folder, resolvedFile));
				if(repoUrl != null) {
					locations.add(repoUrl);
				}
				
				BareDependency bd = new BareDependency(name, version, BareDependency.Scope.compile);
				bd.updateLocations(locations);
				
				result.add(bd);
			}
			return result;
		}catch(Exception e) {
			log.warn("Unexpected error reading resolved file " + resolvedFile, e);
			return null;
		}
	}
	
	@Override
	public Collection<BareDependency> getDependencies() {
		return dependencies;
	}

	@Override
	public BuildTool tool(File folder) {
		// Same priority as run: Package.resolved detection wins over Package.swift; null when
		// neither applies.
		if(hasPackageResolved(config, folder)) {
			return SWIFTRESOLVER;
		}else if(hasPackageSwift(config, folder)) {
			return swiftPm;
		}
		return null;
	}

	@Override
	public boolean canProcess(File folder) {
		return supports(config, folder);
	}

	@Override
	public Language language() {
		return Language.swift;
	}

	/**
	 * Runs Swift PM to write the tree into a fresh temp folder, parses it, and replaces
	 * dependencies with a one-element set holding the tree's root. The temp folder is removed in
	 * finally whether the run succeeds, fails or throws.
	 */
	private BareResult computeDependenciesUsingPackageSwift(File workingDirectory) {
		File scratchFolder = null;
		try {
			scratchFolder = FileFunctions.mktmp("swpm-dep-generator-");

			File jsonTreeFile = new File(scratchFolder, "dependencyTree.json");
			BareResult result = swiftPm.writeDependencyTree(workingDirectory , jsonTreeFile);			
			log.debug("tree generation outcome: {}", result);
			if (!result.success()) {
				return result;
			}
			// The parser stamps every node with this Package.swift's location.
			SwiftPmDependencyTreeParser treeParser = new SwiftPmDependencyTreeParser(packageSwiftFile(config, workingDirectory));
			dependencies = CollectionFunctions.asSet(treeParser.parseDependencyTree(jsonTreeFile));
			return BareResult.asSuccess();
		} catch (IOException e) {
			log.warn("Unexpected!", e);
			return BareResult.asFailure("Unexpected failure: " + e.getMessage());
		} finally {
			if (scratchFolder != null && scratchFolder.isDirectory()) {
				FileFunctions.rmtmp(scratchFolder);
			}
		}
	}

	/**
	 * True when either enabled detection finds its file in the folder.
	 */
	public static boolean supports(SwiftPmConfig config, File folder) {
		return hasPackageSwift(config, folder) || hasPackageResolved(config, folder);
	}

	private static boolean hasPackageSwift(SwiftPmConfig config, File folder) {
		if(!config.spmPackageSwiftEnabled()) {
			log.debug("package swift detection is disabled by config");
			return false;
		}
		File manifest = packageSwiftFile(config, folder);
		return manifest.isFile();
	}

	private static File packageSwiftFile(SwiftPmConfig config, File folder) {
		File manifest = new File(folder, config.spmPackageSwiftFilename());
		return manifest;
	}

	private static boolean hasPackageResolved(SwiftPmConfig config, File folder) {
		if(!config.spmPackageResolvedEnabled()) {
			log.debug("package resolved detection is disabled by config");
			return false;
		}
		
		// Any file with the configured resolved filename found by the FileFinder scan of the
		// folder counts.
		return !findResolveds(config, folder).isEmpty();
	}

	private static List<File> findResolveds(SwiftPmConfig config, File folder) {
		FileFinder ff = new FileFinder(f -> {
			return f.getName().equals(config.spmPackageResolvedFilename());
		});
		
		List<File> resolveds = ff.scan(folder);
		return resolveds;
	}
	
	/**
	 * Heuristic scan for the package name: the first line at bracket depth zero containing name:
	 * "word" gives the root, so names inside arrays such as targets or dependencies are ignored.
	 * Returns null on a read error or when nothing matches.
	 */
	static BareDependency extractProjectRootFromPackageSwift(File packageSwift) {
		// Requires whitespace before name: and only word characters in the value, so a name like
		// "my-lib" does not match.
		Pattern regex = Pattern.compile("\\sname:\\s*\"(\\w+)\"");
		int bracketCounter = 0;
		try (BufferedReader reader = Files.newBufferedReader(packageSwift.toPath())) {
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Depth changes by at most one per line, and a line holding both brackets nets
				// zero.
				if(line.contains("[")) {
					bracketCounter++;
				}
				if(line.contains("]")) {
					bracketCounter--;
				}
				if(bracketCounter != 0) {
					continue;
				}
				
				Matcher matcher = regex.matcher(line);
				if (matcher.find()) {
					String result = matcher.group(1);
					if(!StringFunctions.isEmptyOrWhitespaces(result)) {
						return new BareDependency(result, null, BareDependency.Scope.root);					
					}
				}
			}
		} catch (IOException e) {
			log.warn("Unexpected!", e);
		}
		return null;
	}
}
