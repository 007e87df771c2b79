package com.belraro.servers.dependency.flutter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.system.LineGobbler;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.CircularDependencyKiller;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.Reporter;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dart / Flutter support. With dart available the tree comes from the configured tree command
 * (dart pub deps --json). Otherwise, or when that fails, it is read from pubspec.lock, which has
 * no edges: direct main and dev dependencies sit under the root, and the transitive ones are
 * listed under the root too.
 */
public class PubDependencyGenerator extends AbstractDependencyGenerator {

	private static final BuildTool PUBRESOLVER = BuildTool.create("Belraro Pub Resolver", "1.0.0", Language.dart);

	private static final Logger log = LoggerFactory.getLogger(PubDependencyGenerator.class);

	private final FlutterConfig config;
	private final Reporter reporter;
	private final PubRunner runner;
	private final ObjectMapper mapper;

	private Set<BareDependency> dependencies = new HashSet<>();

	public PubDependencyGenerator(FlutterConfig config, Reporter reporter, PubRunner runner) {
		this.config = config;
		this.reporter = reporter;
		this.runner = runner;
		this.mapper = new ObjectMapper(new YAMLFactory());
	}

	@Override
	public Result run(File folder) throws IOException {
		log.info("Generating dependencies on folder {}...", folder);

		BareResult result = BareResult.asFailure("unable to process folder " + folder);
		if (hasPubspecYaml(config, folder) && runner.getVersion() != null) {
			reporter.onProgress("generating dependencies using dart on folder " + folder);
			result = computeDependenciesUsingDart(folder);
			log.debug("tree generation outcome: {}", result);
		}
		if (!result.success() && hasPubspecLock(config, folder)) {
			reporter.onProgress("generating dependencies using " + config.pubspecLockFilename() + " on folder " + folder);
			result = computeDependenciesUsingLock(folder);
		}
		if (!result.success()) {
			reporter.onProgress("dart dependencies generation failed!");
			return result;
		}

		CircularDependencyKiller.apply(dependencies);
		reporter.onProgress("dart dependencies generated");
		return result;
	}

	/**
	 * Runs the tree command and reads its JSON: one entry per package with name, version, kind
	 * (root, direct, dev, transitive) and the names of its dependencies. Each root package becomes
	 * a root; a dev dependency and everything below it get the test scope.
	 */
	private BareResult computeDependenciesUsingDart(File folder) {
		JsonGobbler output = new JsonGobbler();
		BareResult result = runner.writeDependencyTree(folder, output);
		if (!result.success()) {
			return result;
		}

		try {
			JsonReader reader = new JsonReader(new StringReader(output.contents()));
			JsonObject tree = JsonParser.parseReader(reader).getAsJsonObject();
			JsonArray packages = GsonFunctions.asJsonArray(tree.get("packages"));
			if (packages == null) {
				return BareResult.asFailure("Invalid dart dependency tree: no packages");
			}

			Map<String, JsonObject> byName = new LinkedHashMap<>();
			for (JsonElement element : packages) {
				JsonObject pkg = element.getAsJsonObject();
				byName.put(GsonFunctions.asString(pkg.get("name")), pkg);
			}

			Set<String> locations = locations(folder);
			Map<String, BareDependency> compiles = new HashMap<>();
			Map<String, BareDependency> tests = new HashMap<>();
			Set<BareDependency> roots = new HashSet<>();
			for (JsonObject pkg : byName.values()) {
				if (!"root".equals(GsonFunctions.asString(pkg.get("kind")))) {
					continue;
				}

				BareDependency root = new BareDependency(GsonFunctions.asString(pkg.get("name")), GsonFunctions.asString(pkg.get("version")), BareDependency.Scope.root);
				Set<String> devs = names(pkg.get("devDependencies"));
				Set<String> directs = names(pkg.get("dependencies"));
				directs.addAll(devs);
				for (String name : directs) {
					JsonObject child = byName.get(name);
					boolean dev = devs.contains(name) || (child != null && "dev".equals(GsonFunctions.asString(child.get("kind"))));
					BareDependency bd = dev
							? toBare(name, BareDependency.Scope.test, byName, tests, locations)
							: toBare(name, BareDependency.Scope.compile, byName, compiles, locations);
					if (bd != null) {
						root.addDependency(bd);
					}
				}
				roots.add(root);
			}

			if (roots.isEmpty()) {
				return BareResult.asFailure("Invalid dart dependency tree: no root package");
			}
			dependencies = roots;
			return BareResult.asSuccess();
		} catch (Exception e) {
			log.warn("Unable to read the dart dependency tree: {}", e.toString());
			log.debug("Unexpected!", e);
			return BareResult.asFailure("Unable to read the dart dependency tree: " + e.getMessage());
		}
	}

	/**
	 * One node per name and scope; the node is registered before its children are visited, so a
	 * cycle ends on the node already built.
	 */
	private BareDependency toBare(String name, BareDependency.Scope scope, Map<String, JsonObject> byName, Map<String, BareDependency> nodes, Set<String> locations) {
		BareDependency node = nodes.get(name);
		if (node != null) {
			return node;
		}
		JsonObject pkg = byName.get(name);
		if (pkg == null) {
			log.debug("Dependency {} is not listed in the packages: discarded", name);
			return null;
		}

		node = new BareDependency(name, GsonFunctions.asString(pkg.get("version")), scope);
		node.updateLocations(locations);
		nodes.put(name, node);
		for (String childName : names(pkg.get("dependencies"))) {
			BareDependency child = toBare(childName, scope, byName, nodes, locations);
			if (child != null) {
				node.addDependency(child);
			}
		}
		return node;
	}

	private static Set<String> names(JsonElement element) {
		Set<String> names = new LinkedHashSet<>();
		JsonArray array = GsonFunctions.asJsonArray(element);
		if (array != null) {
			for (JsonElement name : array) {
				names.add(name.getAsString());
			}
		}
		return names;
	}

	/**
	 * Reads pubspec.lock: "direct main" and "direct overridden" packages are compile dependencies
	 * of the root, "direct dev" ones test dependencies, and transitive ones, whose parents the lock
	 * does not record, are listed under the root as compile dependencies. A package the lock does
	 * not classify is a test dependency when pubspec.yaml lists it under dev_dependencies. The root is named after
	 * pubspec.yaml when there is one.
	 */
	private BareResult computeDependenciesUsingLock(File folder) {
		File lockFile = pubspecLockFile(config, folder);
		try {
			JsonNode lock = mapper.readTree(lockFile);
			if (lock == null || !lock.isObject()) {
				return BareResult.asFailure("Invalid " + lockFile.getName() + ": not a YAML map");
			}
			JsonNode packages = lock.get("packages");
			if (packages != null && !packages.isNull() && !packages.isObject()) {
				return BareResult.asFailure("Invalid " + lockFile.getName() + ": packages is not a map");
			}

			JsonNode pubspec = readPubspecYaml(folder);
			Set<String> declaredDevs = keys(pubspec == null ? null : pubspec.get("dev_dependencies"));

			Set<String> locations = locations(folder);
			Set<BareDependency> children = new HashSet<>();
			if (packages != null && !packages.isNull()) {
				for (Iterator<Map.Entry<String, JsonNode>> it = packages.fields(); it.hasNext();) {
					Map.Entry<String, JsonNode> entry = it.next();
					String name = entry.getKey();
					JsonNode pkg = entry.getValue();
					if (pkg == null || !pkg.isObject()) {
						return BareResult.asFailure("Invalid " + lockFile.getName() + ": unexpected entry for package " + name);
					}

					String kind = text(pkg.get("dependency"));
					BareDependency.Scope scope;
					if ("direct dev".equals(kind) || (kind == null && declaredDevs.contains(name))) {
						scope = BareDependency.Scope.test;
					} else {
						scope = BareDependency.Scope.compile;
					}

					BareDependency bd = new BareDependency(name, text(pkg.get("version")), scope);
					bd.updateLocations(locations);
					children.add(bd);
					log.debug("Package {} ({}) from lock: {}", name, kind, bd);
				}
			}

			String rootName = pubspec == null ? null : text(pubspec.get("name"));
			BareDependency root;
			if (StringFunctions.isEmptyOrWhitespaces(rootName)) {
				root = BareDependency.createFakeRoot(children);
			} else {
				root = new BareDependency(rootName, text(pubspec.get("version")), BareDependency.Scope.root, Boolean.FALSE, children);
			}
			dependencies = CollectionFunctions.asSet(root);
			return BareResult.asSuccess();
		} catch (Exception e) {
			log.warn("Unable to read lock file {}: {}", lockFile, e.toString());
			log.debug("Unexpected!", e);
			return BareResult.asFailure("Unable to read " + lockFile.getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Null when there is no pubspec.yaml or it cannot be read: the lock alone is then used.
	 */
	private JsonNode readPubspecYaml(File folder) {
		if (!hasPubspecYaml(config, folder)) {
			return null;
		}
		try {
			JsonNode pubspec = mapper.readTree(pubspecYamlFile(config, folder));
			return pubspec != null && pubspec.isObject() ? pubspec : null;
		} catch (IOException e) {
			log.warn("Unable to read {}: {}", config.pubspecYamlFilename(), e.getMessage());
			return null;
		}
	}

	private static Set<String> keys(JsonNode node) {
		if (node == null || !node.isObject()) {
			return Collections.emptySet();
		}
		Set<String> keys = new HashSet<>();
		node.fieldNames().forEachRemaining(keys::add);
		return keys;
	}

	private static String text(JsonNode node) {
		return node == null || node.isNull() ? null : node.asText();
	}

	/**
	 * pubspec.yaml is preferred as the reported location, the lock when there is none.
	 */
	private Set<String> locations(File folder) {
		File manifest = hasPubspecYaml(config, folder) ? pubspecYamlFile(config, folder) : pubspecLockFile(config, folder);
		return CollectionFunctions.asSet(DependencyGenerator.asRelativeForFile(folder, manifest));
	}

	@Override
	public Collection<BareDependency> getDependencies() {
		return dependencies;
	}

	/**
	 * Dart when it can run on the pubspec.yaml; otherwise the lock reader when there is a lock, so
	 * a missing dart is not fatal. With neither, the runner is returned with no version.
	 */
	@Override
	public BuildTool tool(File folder) {
		if (hasPubspecYaml(config, folder) && runner.getVersion() != null) {
			return runner;
		} else if (hasPubspecLock(config, folder)) {
			return PUBRESOLVER;
		}
		return runner;
	}

	@Override
	public boolean canProcess(File folder) {
		return supports(config, folder);
	}

	@Override
	public Language language() {
		return Language.dart;
	}

	/**
	 * True if either pubspec.yaml or pubspec.lock is in the folder.
	 */
	public static boolean supports(FlutterConfig config, File folder) {
		return hasPubspecYaml(config, folder) || hasPubspecLock(config, folder);
	}

	private static boolean hasPubspecYaml(FlutterConfig config, File folder) {
		return isReadableFile(pubspecYamlFile(config, folder));
	}

	private static boolean hasPubspecLock(FlutterConfig config, File folder) {
		return isReadableFile(pubspecLockFile(config, folder));
	}

	private static File pubspecYamlFile(FlutterConfig config, File folder) {
		return new File(folder, config.pubspecYamlFilename());
	}

	private static File pubspecLockFile(FlutterConfig config, File folder) {
		return new File(folder, config.pubspecLockFilename());
	}

	private static boolean isReadableFile(File file) {
		boolean exist = file.isFile() && file.canRead();
		log.debug("Package file {} exists: {}", file, exist);
		return exist;
	}

	/*
	 * Keeps the standard output only from the first line starting with '{', skipping any preamble
	 * such as resolution messages
	 */
	private static class JsonGobbler implements LineGobbler {

		private final StringBuilder buffer = new StringBuilder();
		private boolean gobbling = false;

		@Override
		public synchronized void process(String type, String line) {
			if (!gobbling && line.length() > 0 && line.charAt(0) == '{') {
				gobbling = true;
			}
			if (gobbling) {
				buffer.append(line).append('\n');
			} else {
				log.debug("dart> {}", line);
			}
		}

		public synchronized String contents() {
			return buffer.toString();
		}
	}
}
