/*
 * Reads line-based manifest files split into bracketed sections and turns each into a root
 * dependency with children and a set of license names. loadSectionsData builds a map from
 * lowercase section name to its trimmed lines. generateDependencies then accepts only format 1 and
 * hands the map to computeResultV1, which reads the language, dependencies, name, version and
 * license sections. getManifestFiles picks candidate files in a folder by the configured name
 * prefix.
 */
package com.belraro.servers.dependency.third_party;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.DependencyGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for a kind of home-made Dependency generator. This parser looks for
 * files listing the third party dependencies used.
 */
public class ThirdPartyDependencyParser implements BuildTool {

	private static final Logger log = LoggerFactory.getLogger(ThirdPartyDependencyParser.class);

	/**
	 * Reported through BuildTool as this parser's version, along with the fixed name below.
	 */
	private static final String VERSION = "1.0";
	private static final String NAME = "Belraro TPD parser";

	/**
	 * Public so the generator can run its static folder scans with the same configuration.
	 */
	public final ThirdPartyDependencyConfig config;

	public ThirdPartyDependencyParser(ThirdPartyDependencyConfig config) {
		this.config = config;
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	@Override
	public String getName() {
		return NAME;
	}

	public ThirdPartyDependencyResult generateDependencies(File manifest) throws IOException {
		Map<String, List<String>> entries = loadSectionsData(manifest);
		// Computed against the manifest's own parent folder, not the project root.
		String location = DependencyGenerator.asRelativeForFile(manifest.getParentFile(), manifest);
		// A missing format section counts as "1"; any other first value, e.g. "2", raises an
		// IOException, which the generator records as a failed manifest.
		String format = getSectionFirstValue(entries, "format", "1");
		if ("1".equals(format) == false) {
			throw new IOException("Invalid file format: '" + format + "'");
		}
		return computeResultV1(location, entries);
	}

	private ThirdPartyDependencyResult computeResultV1(String location, Map<String, List<String>> entries) {
		// Without a language section the ecosystem is cpp; otherwise the first line is used
		// verbatim.
		String ecosystem = getSectionFirstValue(entries, "language", Language.cpp.name());

		// Keeps the manifest's line order, and lines that fail to parse are dropped.
		Set<BareDependency> dependencies = entries.getOrDefault("dependencies", Collections.emptyList()).stream()
				.map(this::parseDependencyEntry) // turn lines of data into BareDependencies
				.filter(d -> d != null) // skip the unparseable lines
				.map(d -> d.setEcosystem(ecosystem)) // apply ecosystem from header
				.map(d -> {
					// Every child gets the manifest's location.
					d.updateLocations(Collections.singleton(location));
					return d;
				}) // apply location
				.collect(Collectors.toCollection(LinkedHashSet::new));

		// The "Project" default is what ThirdPartyDependencyResult.summaryForCLI checks for to
		// decide whether to show the name.
		String name = getSectionFirstValue(entries, "name", "Project");
		String version = getSectionFirstValue(entries, "version", "--");
		BareDependency root = new BareDependency(name, version, BareDependency.Scope.root, false, dependencies);
		root.setEcosystem(ecosystem);

		// Every line of the license section becomes a license name; repeated lines collapse into
		// one.
		Set<String> lics = new HashSet<>(entries.getOrDefault("license", Collections.emptyList()));

		return new ThirdPartyDependencyResult(root, lics);
	}

	protected Map<String, List<String>> loadSectionsData(File manifest) throws IOException, FileNotFoundException {
		// section stays null until the first header, so data lines before any header are logged
		// and dropped.
		String line, section = null;
		Map<String, List<String>> entries = new HashMap<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(manifest));) {
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Blank lines and lines starting with # or ; are comments.
				if (line.length() == 0 || line.charAt(0) == '#' || line.charAt(0) == ';') {
					continue;
				}

				String maybeSection = parseSection(line);
				if (maybeSection != null) {
					section = maybeSection;
					// A repeated header starts a fresh list, so with two [dependencies] blocks
					// only the second block's lines are kept.
					entries.put(section, new ArrayList<>());
					continue;
				}

				if (section != null) {
					entries.get(section).add(line);
					continue;
				}
				log.info("Cannot parse line {} from file {}", line, manifest);
			}
		}
		return entries;
	}

	private BareDependency parseDependencyEntry(String line) {
		// "zlib/1.2.11" gives name zlib with version 1.2.11, "zlib" gives version "--", "a/b/c"
		// has three parts and is rejected, and "/" splits into zero parts.
		String[] parts = line.split("/");
		if (parts.length == 0 || parts.length > 2) {
			log.warn("Cannot parse line: '{}'", line);
			return null;
		}

		if (parts.length == 2) {
			return new BareDependency(parts[0], parts[1], BareDependency.Scope.compile);
		}
		return new BareDependency(parts[0], "--", BareDependency.Scope.compile);
	}

	private String getSectionFirstValue(Map<String, List<String>> entries, String section, String defval) {
		String val = CollectionFunctions.first(entries.get(section));
		return val == null ? defval : val;
	}

	private String parseSection(String line) {
		// Needs more than two characters, so "[]" is taken as a data line; names are lowercased,
		// so "[Dependencies]" is found under "dependencies".
		if (line.length() > 2 && line.charAt(0) == '[' && line.charAt(line.length() - 1) == ']') {
			return line.substring(1, line.length() - 1).toLowerCase();
		}
		return null;
	}

	public Set<File> getManifestFiles(File folder) {
		return getManifestFiles(config, folder);
	}

	public static Set<File> getManifestFiles(ThirdPartyDependencyConfig config, File folder) {
		Set<File> result = new LinkedHashSet<>();
		// Only direct children are checked, with a case-sensitive prefix match: the default prefix
		// accepts "third-party-dependency.txt" and also any subfolder named that way.
		for (File file : folder.listFiles()) {
			if (file.getName().startsWith(config.tpdFilePrefix())) {
				result.add(file);
			}
		}
		return result;
	}

	@Override
	public Language getLanguage() {
		// this parser is able to parse any file found in any language.
		//
		return null;
	}
}
