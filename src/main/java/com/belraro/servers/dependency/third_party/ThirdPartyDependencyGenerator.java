/*
 * Finds folders under a project root that directly hold files named with the configured manifest
 * prefix, parses every such manifest through the parser, and stores one root dependency per
 * manifest with that root's licenses in instance state. run drives the work: it collects candidate
 * folders, drops those the folder matcher rejects, parses each manifest and merges the
 * per-manifest results into one. The inclusion and exclusion setters only take effect if called
 * before run. getDependencies, licenses and the compute methods read what run stored, and nothing
 * here clears it, so a second run adds to the first.
 */
package com.belraro.servers.dependency.third_party;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.io.FileFinder;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.FolderMatcher;
import com.belraro.servers.dependency.MultiPathMatcher;
import com.belraro.servers.dependency.Reporter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dependency generator for third party dependency manifest files.
 */
public class ThirdPartyDependencyGenerator extends AbstractDependencyGenerator {

	/**
	 * Returned when no folder was found or every folder was skipped, so callers get a failure
	 * rather than null.
	 */
	private static final BareResult NOTHING_DONE = BareResult.asFailure("Nothing done");

	private static final Logger log = LoggerFactory.getLogger(ThirdPartyDependencyGenerator.class);

	private final FolderMatcher folderMatcher = new FolderMatcher();
	private final ThirdPartyDependencyParser parser;
	private final Reporter reporter;
	/**
	 * Keeps insertion order, so roots come out in scan order; a root that compares equal to an
	 * earlier one is not added again.
	 */
	private Collection<BareDependency> dependencies = new LinkedHashSet<>();
	/**
	 * Keyed by root; a later manifest whose root equals an earlier one replaces that root's
	 * license set.
	 */
	private Map<BareDependency, Set<BareLicense>> licensesMap = new HashMap<>();

	public ThirdPartyDependencyGenerator(ThirdPartyDependencyParser parser, Reporter reporter) {
		this.parser = parser;
		this.reporter = reporter;
	}

	@Override
	public void setFolderInclusion(String[] patterns) {
		log.debug("Using inclusion patterns for folders: '{}'", Arrays.toString(patterns));
		// Stored in the folder matcher, which run consults for each candidate folder.
		this.folderMatcher.setInclusions(MultiPathMatcher.create(patterns));
	}

	@Override
	public void setFolderExclusion(String[] patterns) {
		log.debug("Using exclusion patterns for folders: '{}'", Arrays.toString(patterns));
		this.folderMatcher.setExclusions(MultiPathMatcher.create(patterns));
	}

	/**
	 * Runs the generation. The folder is scanned looking for third party
	 * dependency files, while extracting dependency and license
	 * information in "our" format.
	 */
	@Override
	public Result run(File projectFolder) {
		// The list can include the project folder itself, which findSupportedFolders appends after
		// the scan.
		List<File> folders = findSupportedFolders(parser.config, projectFolder);
		if (folders.isEmpty()) {
			log.info("Unexpected - no suitable folders found at {}", projectFolder);
			return NOTHING_DONE;
		}

		BareResult finalResult = null;

		for (File folder : folders) {
			String relativeFolder = DependencyGenerator.asRelative(projectFolder, folder);
			// Skipped folders add nothing to the result; if all are skipped, finalResult stays
			// null and NOTHING_DONE is returned.
			if (!folderMatcher.isIncluded(folder)) {
				reporter.onProgress("skipping folder " + relativeFolder + " as excluded");
				continue;
			}

			// let's process each manifest in this folder...
			//
			for (File manifest : parser.getManifestFiles(folder)) {
				Result result;
				// Starts as null so that, after a failed parse, the progress message below leaves
				// out the summary.
				ThirdPartyDependencyResult tdp = null;
				try {
					tdp = parser.generateDependencies(manifest);
					// Only the root is stored; the manifest's listed dependencies hang beneath it
					// as children.
					dependencies.add(tdp.getRoot());
					licensesMap.put(tdp.getRoot(), tdp.getLicenses());

					result = BareResult.asSuccess();
				} catch (IOException e) {
					log.warn("Unexpected exception processing dependencies!", e);
					result = BareResult.asFailure("parsing failed for manifest " + manifest + ": " + e.getMessage());
				}

				if (tdp == null) {
					reporter.onProgress("processed manifest " + relativeFolder + "/" + manifest.getName());
				} else {
					reporter.onProgress("processed manifest " + relativeFolder + "/" + manifest.getName() + " ("
							+ tdp.summaryForCLI() + ")");
				}

				// The first result is converted to a BareResult so that later ones can be merged
				// into it, whether they succeeded or failed.
				finalResult = finalResult == null ? BareResult.toBareResult(result) : finalResult.merge(result);
			}
		}

		return finalResult != null ? finalResult : NOTHING_DONE;
	}

	@Override
	public Collection<BareDependency> getDependencies() {
		return dependencies;
	}

	@Override
	public Map<com.belraro.common.concepts.bare.BareDependency, java.util.Set<BareLicense>> licenses() {
		return licensesMap;
	}

	@Override
	public BuildTool tool(File folder) {
		// The same parser is reported for every folder.
		return parser;
	}

	@Override
	public boolean canProcess(File folder) {
		return supports(parser.config, folder);
	}

	public static final boolean supports(ThirdPartyDependencyConfig config, File folder) {
		// True when the root, or any folder the finder reaches under it, directly holds at least
		// one manifest file.
		return findSupportedFolders(config, folder).size() > 0;
	}

	private static List<File> findSupportedFolders(ThirdPartyDependencyConfig config, File root) {
		// Only directories are accepted, and only if a manifest sits directly inside them; the
		// root is checked separately below.
		List<File> found = new FileFinder(f -> {
			if (!f.isDirectory()) {
				return false;
			}

			boolean supported = isFolderSupported(config, f);
			log.debug("Folder {} supported: {}", f, supported);
			return supported;
		}).scan(root);

		if (isFolderSupported(config, root)) {
			found.add(root);
		}

		return found;
	}

	private static boolean isFolderSupported(ThirdPartyDependencyConfig config, File folder) {
		// Looks only at the folder's direct children whose names start with the configured prefix.
		return !ThirdPartyDependencyParser.getManifestFiles(config, folder).isEmpty();
	}

	public Map<Language, Set<BareDependency>> computeDependenciesByLanguage() {
		return super.computeDependenciesByLanguage(dependencies);
	}

	public Map<BareDependency, Set<BareLicense>> computeLicensesForLanguage(Language language) {
		// No roots also means an empty license map, since both are filled together in run.
		if (dependencies.isEmpty()) {
			return Collections.emptyMap();
		}

		// Compared exactly with each root's ecosystem text from its manifest: a "language" section
		// of cpp matches Language.cpp, but CPP would not.
		String ecosystem = language.name();
		Map<BareDependency, Set<BareLicense>> res = new HashMap<>();
		for (Map.Entry<BareDependency, Set<BareLicense>> entry : licensesMap.entrySet()) {
			if (ecosystem.equals(entry.getKey().getEcosystem())) {
				res.put(entry.getKey(), entry.getValue());
			}
		}
		return res;
	}

	@Override
	public Language language() {
		// not bound to a single language: manifests declare their own ecosystem
		return null;
	}
}
