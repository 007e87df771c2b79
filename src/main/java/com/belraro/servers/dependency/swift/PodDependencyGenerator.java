/*
 * Builds the CocoaPods dependency tree of a folder. run first makes sure a lock file exists,
 * running pod install through PodRunner when only a Podfile is present.
 * computeDependenciesUsingLock then parses the lock as YAML with Jackson, creates one node per
 * pod, links the children in a second pass and hangs the DEPENDENCIES pods under a fake root. The
 * tree is kept in the dependencies field, so getDependencies reflects only the last successful
 * run. tool and canProcess look only at which files exist.
 */
package com.belraro.servers.dependency.swift;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.StringFunctions;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.CircularDependencyKiller;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.Reporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CocoaPods support. The tree is read from Podfile.lock: each PODS entry is "Name (version)",
 * optionally a map to the list of its own dependencies ("Dep (~> x)"), and DEPENDENCIES lists the
 * pods the Podfile asks for directly. When only a Podfile is there, "pod install" writes the lock
 * first.
 */
public class PodDependencyGenerator extends AbstractDependencyGenerator {

	/**
	 * Reported by tool() whenever a lock is present, because the pod binary is then never
	 * launched.
	 */
	private static final BuildTool PODRESOLVER = BuildTool.create("Belraro Podfile.lock Resolver", "1.0.0", Language.swift);

	private static final Logger log = LoggerFactory.getLogger(PodDependencyGenerator.class);

	private final PodConfig config;
	private final PodRunner runner;
	private final Reporter reporter;
	private final ObjectMapper mapper;

	/**
	 * Replaced as a whole only after a successful parse. Before the first successful run it is
	 * empty, and any failed run leaves the previous tree in place.
	 */
	private Set<BareDependency> dependencies = new HashSet<>();

	public PodDependencyGenerator(Reporter reporter, PodRunner runner) {
		this.reporter = reporter;
		this.runner = runner;
		// Taking the config from the runner means the file names checked here and the binary it
		// launches come from the same settings.
		this.config = runner.config();
		// The YAML factory lets readTree turn Podfile.lock into a JsonNode tree, so the lock is
		// navigated like JSON.
		this.mapper = new ObjectMapper(new YAMLFactory());
	}

	@Override
	public Result run(File folder) throws IOException {
		log.info("Generating dependencies on folder {}...", folder);

		// pod runs only when no lock file exists; a failure is returned at once.
		if (!hasPodLockFile(config, folder)) {
			reporter.onProgress("generating " + config.podLockFile() + " using pod install on folder " + folder);
			Result res = runner.install(folder);
			log.debug("Result from pod install: {}", res);
			if (!res.success()) {
				return res;
			}
			// A zero exit code alone is not accepted: the lock must now be a readable file before
			// parsing is attempted.
			if (!hasPodLockFile(config, folder)) {
				return BareResult.asFailure("pod install did not generate " + config.podLockFile() + " in folder " + folder);
			}
		}

		reporter.onProgress("generating dependencies using " + config.podLockFile() + " on folder " + folder);
		Result result = computeDependenciesUsingLock(folder);
		if (!result.success()) {
			reporter.onProgress("cocoapods dependencies generation failed!");
			return result;
		}

		// Runs on the newly built tree only, after a successful parse.
		CircularDependencyKiller.apply(dependencies);
		reporter.onProgress("cocoapods dependencies generated");
		return result;
	}

	/**
	 * A lock that is not YAML, is not a map, or has entries of an unexpected shape gives a
	 * failure, and the dependencies are left as they were.
	 */
	private BareResult computeDependenciesUsingLock(File folder) {
		File lockFile = podLockFile(config, folder);
		try {
			// An empty or scalar document yields no object node, which the check below turns into
			// a failure.
			JsonNode lock = mapper.readTree(lockFile);
			if (lock == null || !lock.isObject()) {
				return BareResult.asFailure("Invalid " + lockFile.getName() + ": not a YAML map");
			}
			JsonNode pods = lock.get("PODS");
			if (pods == null || !pods.isArray()) {
				return BareResult.asFailure("Invalid " + lockFile.getName() + ": no PODS list");
			}

			// The Podfile is preferred as the reported location, the lock when there is none.
			File manifest = hasPodFile(config, folder) ? podFile(config, folder) : lockFile;
			// Every pod node is given this same single location.
			Set<String> locations = CollectionFunctions.asSet(DependencyGenerator.asRelativeForFile(folder, manifest));

			// First pass: one node per pod, keyed by name, with the names of its children.
			Map<String, BareDependency> all = new LinkedHashMap<>();
			Map<String, List<String>> childrenByName = new LinkedHashMap<>();
			for (JsonNode entry : pods) {
				String spec;
				List<String> children = new ArrayList<>();
				// A pod without children appears as a plain string, e.g. "Alamofire (5.8.0)".
				if (entry.isTextual()) {
					spec = entry.asText();
				} else if (entry.isObject() && entry.size() == 1) {
					Map.Entry<String, JsonNode> field = entry.fields().next();
					spec = field.getKey();
					JsonNode childList = field.getValue();
					if (childList != null && !childList.isNull()) {
						if (!childList.isArray()) {
							return BareResult.asFailure("Invalid " + lockFile.getName() + ": unexpected dependencies of pod " + spec);
						}
						for (JsonNode child : childList) {
							// Child entries carry a constraint rather than a resolved version, so
							// only the name is kept: "Dep (~> 1.2)" gives "Dep".
							children.add(podName(child.asText()));
						}
					}
				} else {
					return BareResult.asFailure("Invalid " + lockFile.getName() + ": unexpected PODS entry " + entry);
				}

				String name = podName(spec);
				// An entry such as an empty string yields an empty name and fails the whole parse
				// rather than creating a nameless node.
				if (StringFunctions.isEmptyOrWhitespaces(name)) {
					return BareResult.asFailure("Invalid " + lockFile.getName() + ": unexpected PODS entry " + entry);
				}
				// Every pod gets compile scope. Its version is null when the spec has no
				// parentheses.
				BareDependency bd = new BareDependency(name, podVersion(spec), BareDependency.Scope.compile);
				bd.updateLocations(locations);
				// A duplicate name replaces the earlier node and child list in both maps. The key
				// keeps its first position, and the earlier node is no longer reachable.
				all.put(name, bd);
				childrenByName.put(name, children);
			}

			// Second pass, so every child can be looked up whatever order the entries appear in.
			for (Map.Entry<String, List<String>> entry : childrenByName.entrySet()) {
				BareDependency parent = all.get(entry.getKey());
				for (String childName : entry.getValue()) {
					BareDependency child = all.get(childName);
					// A child missing from PODS is skipped and logged; it does not fail the parse.
					if (child != null) {
						parent.addDependency(child);
					} else {
						log.debug("Pod {} depends on {}, which is not listed in PODS: discarded", entry.getKey(), childName);
					}
				}
			}

			// The direct dependencies are the DEPENDENCIES entries, matched to the PODS by name.
			Set<BareDependency> directs = new HashSet<>();
			// A missing or null DEPENDENCIES key is not an error. The root then has no direct
			// dependencies and the result is still a success.
			JsonNode declared = lock.get("DEPENDENCIES");
			if (declared != null && !declared.isNull()) {
				if (!declared.isArray()) {
					return BareResult.asFailure("Invalid " + lockFile.getName() + ": DEPENDENCIES is not a list");
				}
				for (Iterator<JsonNode> it = declared.elements(); it.hasNext();) {
					// Declared entries may carry a constraint such as "Alamofire (~> 5.0)", so
					// they are matched to PODS by name only.
					String name = podName(it.next().asText());
					BareDependency direct = all.get(name);
					if (direct != null) {
						directs.add(direct);
					} else {
						log.debug("Declared dependency {} is not listed in PODS: discarded", name);
					}
				}
			}

			Set<BareDependency> result = new HashSet<>();
			// Only the root goes into the set. A pod that no declared pod reaches, directly or
			// through children, is left out of the tree.
			result.add(BareDependency.createFakeRoot(directs));
			dependencies = result;
			log.debug("Found {} pods, {} direct", all.size(), directs.size());
			return BareResult.asSuccess();
		} catch (Exception e) {
			log.warn("Unable to read lock file {}: {}", lockFile, e.toString());
			log.debug("Unexpected!", e);
			return BareResult.asFailure("Unable to read " + lockFile.getName() + ": " + e.getMessage());
		}
	}

	/**
	 * "Firebase/Core (10.0.0)" gives "Firebase/Core"; a name with no parentheses is returned
	 * trimmed.
	 */
	private static String podName(String spec) {
		String trimmed = spec.trim();
		// The separator is a space followed by '('. So "Firebase/Core (10.0.0)" is cut at index
		// 13, while "Name(1.0)" has no separator and is returned whole.
		int paren = trimmed.indexOf(" (");
		return paren == -1 ? trimmed : trimmed.substring(0, paren).trim();
	}

	/**
	 * "Firebase/Core (10.0.0)" gives "10.0.0", and null when there are no parentheses.
	 */
	private static String podVersion(String spec) {
		String trimmed = spec.trim();
		int open = trimmed.indexOf(" (");
		// Using the last ')' keeps inner parentheses. "Dep (= 1.0)" gives "= 1.0", so an operator
		// inside the brackets stays in the version.
		int close = trimmed.lastIndexOf(')');
		// No opening separator, or no ')' after it as in "Name (1.0", gives no version.
		if (open == -1 || close < open) {
			return null;
		}
		String version = trimmed.substring(open + 2, close).trim();
		// "Name ()" gives an empty string, reported as null.
		return version.isEmpty() ? null : version;
	}

	@Override
	public Collection<BareDependency> getDependencies() {
		return dependencies;
	}

	/**
	 * The lock is read directly, so pod is needed only when there is no lock to read.
	 */
	@Override
	public BuildTool tool(File folder) {
		// Checked at call time, so once run has made pod install write the lock, the resolver is
		// reported instead of pod.
		if (hasPodLockFile(config, folder)) {
			return PODRESOLVER;
		}
		return runner;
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
	 * True if either a Podfile or a Podfile.lock is in the folder.
	 */
	public static boolean supports(PodConfig config, File folder) {
		// Static, so a caller can test a folder without building a generator.
		return hasPodFile(config, folder) || hasPodLockFile(config, folder);
	}

	private static boolean hasPodFile(PodConfig config, File folder) {
		return isReadableFile(podFile(config, folder));
	}

	private static boolean hasPodLockFile(PodConfig config, File folder) {
		return isReadableFile(podLockFile(config, folder));
	}

	private static File podFile(PodConfig config, File folder) {
		return new File(folder, config.podFile());
	}

	private static File podLockFile(PodConfig config, File folder) {
		return new File(folder, config.podLockFile());
	}

	private static boolean isReadableFile(File file) {
		// isFile excludes directories, and canRead excludes files that exist but cannot be opened.
		boolean exist = file.isFile() && file.canRead();
		log.debug("Package file {} exists: {}", file, exist);
		return exist;
	}
}
