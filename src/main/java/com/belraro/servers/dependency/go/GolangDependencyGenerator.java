/*
 * Builds Go dependency trees for every module manifest found under a folder. run scans for
 * manifest files and skips those whose folder matches the exclusion patterns. For each remaining
 * manifest it reads the module name into a field, passes it to the parser's init, then has the
 * runner build the tree, keeping each successful module root in a set that getDependencies
 * returns. Per-module results are merged into one, and the collected roots go to
 * CircularDependencyKiller only when that merged result succeeds. Because module_name and roots
 * are plain mutable fields, one instance must not serve concurrent runs.
 */
package com.belraro.servers.dependency.go;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.io.FileFinder;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.CircularDependencyKiller;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.MultiPathMatcher;
import com.belraro.servers.dependency.Reporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.PathMatcher;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@NotThreadSafe
@Scope("prototype")
public class GolangDependencyGenerator extends AbstractDependencyGenerator {
	private static final Logger log = LoggerFactory.getLogger(GolangDependencyGenerator.class);

	private final Reporter reporter;
	private final GolangRunner runner; 
	private final GolangConfig config;
	private final GolangParserForGraph parser;
	/**
	 * Written by readModuleName and read right after by parser.init; when a read fails, init is
	 * skipped, so a stale name is never used.
	 */
	private String module_name;
	/**
	 * Collects the runner's root for each module that succeeded; it is never cleared, so repeated
	 * run calls on one instance add to the same set.
	 */
	private Set<BareDependency> roots = new HashSet<>();
	/**
	 * Matches nothing until setFolderExclusion is called, so by default no folder is skipped.
	 */
	private PathMatcher exclusionMatcher = MultiPathMatcher.FALSE;

	public GolangDependencyGenerator(GolangConfig config, GolangParserForGraph parser, Reporter reporter, GolangRunner runner) {
		this.config = config;
		this.parser = parser;
		this.reporter = reporter;
		this.runner = runner;
	}

	@Override
	public void setFolderExclusion(String[] patterns) {
		log.debug("Using exclusion patterns for folders: '{}'", Arrays.toString(patterns));
		exclusionMatcher = MultiPathMatcher.create(patterns);
	}

	@Override
	public Result run(File folder) throws IOException {
		log.info("Generating dependencies on folder {}...", folder);

		Result result = generateDependencies(folder);

		if (result.success()) {
			CircularDependencyKiller.apply(roots);
			reporter.onProgress("golang dependencies generated");
		} else {
			reporter.onProgress("golang dependencies generation failed!");
		}

		return result;
	}

	private Result generateDependencies(File rootFolder) {
		BareResult finalResult = BareResult.asSuccess();

		try {
			List<File> files = findGoModFiles(config, rootFolder);
			// An empty scan is reported as a failure rather than an empty success.
			if (files.isEmpty()) {
				log.warn("No mod files in folder/subfolder of {}", rootFolder);
				return BareResult.asFailure("No mod files found in folder " + rootFolder);
			}

			for (File file : files) {
				File folder = file.getParentFile();
				// Exclusion is tested on the manifest's parent folder, not on the manifest path
				// itself.
				if (exclusionMatcher.matches(folder.toPath())) {
					String name = DependencyGenerator.asRelative(rootFolder, folder); 
					reporter.onProgress("skipping folder " + name + " as excluded");
					continue;
				}
				// A failed name read skips the go commands, but its failure is still merged below.
				BareResult result = readModuleName(folder);
				if (result != null && result.success()) {
					// init must come before the runner call: it sets a fresh root named after this
					// module, so the same parser serves each module in turn.
					parser.init(module_name);
					// An IOException here, such as an unreadable folder, leaves the loop through
					// the catch below, so later manifests are not processed.
					result = runner.generateDependencies(rootFolder, folder, parser);
					log.debug("Result for {}: {}", file, result);
					if (result != null && result.success()) {
						// The runner holds only its latest root, so it is read right after each
						// successful run, before the next module replaces it.
						roots.add(runner.rootDependency());
					} 
				}
				
				log.info("Analyzed file {}, result {}", file, result);
				finalResult = finalResult.merge(result);
			}

		} catch (IOException e) {
			// Logged as an error and merged as a failure, so the overall result is not a success.
			log.error("Error in dependecies generation " + e.getMessage(), e);
			finalResult = finalResult.merge(BareResult.asFailure("Error in dependencies generation: " + e.getMessage()));
		}

		return finalResult;
	}

	private BareResult readModuleName(File folder) {
		// The reader is closed on every path, including the early return.
		try (BufferedReader reader = new BufferedReader(new FileReader(new File(folder, config.goModFile())));){
			for (String line; (line = reader.readLine()) != null;) {
				// Example: the line "module example.com/app" splits on single spaces into "module"
				// and "example.com/app", so token 1 becomes the name. The first line containing
				// the word anywhere is used.
				if(line.contains("module")) {
					String [] tokens = line.split(" ");
					this.module_name = tokens[1];
					return BareResult.asSuccess();
				}
			}
		} catch (Exception any) {
			log.error("Unexpected", any);
			return BareResult.asFailure("Unable to read go.mod file");
		}

		// Reached when no line of the file contains "module".
		return BareResult.asFailure("Unable to read module name in go.mod file");
	}

	private static List<File> findGoModFiles(GolangConfig config, File folder) {
		FileFinder finder = new FileFinder(config.goModFile());
		List<File> files = finder.scan(folder);

		if (!files.isEmpty()) {
			log.debug("{} {} files found in folder/subfolder of {}: {}", files.size(), config.goModFile(), folder, files);
		} else {
			log.debug("No {} file exists in folder/subfolder of {}", config.goModFile(), folder);
		}

		return files; 
	}

	/* (non-Javadoc)
	 * @see com.belraro.servers.dependency.DependencyGenerator#getDependencies()
	 */
	@Override
	public Collection<BareDependency> getDependencies() {
		return roots;
	}

	/* (non-Javadoc)
	 * @see com.belraro.servers.dependency.DependencyGenerator#tool(java.io.File)
	 */
	@Override
	public BuildTool tool(File folder) {
		return runner;
	}

	@Override
	public boolean canProcess(File folder) {
		return supports(folder);
	}
	
	public static boolean supports(File folder) {
		// Reads settings from system properties instead of an injected config, so this static
		// check works without an instance.
		GolangConfig config = ConfigFactory.create(GolangConfig.class, System.getProperties());
		return !findGoModFiles(config, folder).isEmpty();
	}

	@Override
	public Language language() {
		return Language.golang;
	}

}
