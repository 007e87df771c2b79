/*
 * Finds each node_modules folder below a root that has no package.json of its own. It turns each
 * one into a BareDependency tree through NodeModulesSingleProcessor and returns the non-empty
 * trees as a sorted set, reporting progress per folder. The same search backs the static supports
 * check, which can stop early. A command-line entry point runs the whole flow and dumps the
 * result.
 */
package com.belraro.servers.dependency.javascript.nodemods;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.Reporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeModulesProcessor {

	private static final Logger log = LoggerFactory.getLogger(NodeModulesProcessor.class);

	private final Reporter reporter;

	public NodeModulesProcessor(Reporter reporter) {
		this.reporter = reporter;		
	}

	/**
	 * Every qualifying folder gets its own single processor. A null tree means no package with a
	 * package.json was found there, so the folder is reported and skipped instead of being added.
	 */
	public Set<BareDependency> process(File rootFolder) {
		TreeSet<BareDependency> roots = new TreeSet<BareDependency>();
		List<File> subFolders = findNodeModulesWithoutPackageJson(rootFolder);
		for (File subFolder : subFolders) {
			String where = DependencyGenerator.asRelativeForFolder(rootFolder, subFolder);
			reporter.onProgress("Processing node_modules folder at " + where);
			NodeModulesSingleProcessor processor = new NodeModulesSingleProcessor(subFolder);
			BareDependency root = processor.process();
			if (root == null) {
				log.info("No dependencies found in node_modules structure at {}", subFolder);
				reporter.onProgress("No dependencies ingested from folder " + where);
				continue;
			}
			roots.add(root);
			int numOfDeps = BareDependency.sizeof(root);
			log.info("Ingested valid node_modules structure at {} - {} dependencies", subFolder, numOfDeps);
			reporter.onProgress("Ingested " + numOfDeps + " dependencies from folder " + where);
			// The full tree dump is built only when debug logging is on.
			if (log.isDebugEnabled()) {
				BareDumper.dump("Depdencies at " + where + ":", CollectionFunctions.asSet(root));
			}
		}
		return roots;
	}

	List<File> findNodeModulesWithoutPackageJson(File root) {
		return findNodeModulesWithoutPackageJson(root, false);
	}

	/**
	 * A node_modules directory without package.json is returned at once and not descended into, so
	 * the node_modules folders nested in it are left to the tree builder. A node_modules that has
	 * a package.json is searched like any other folder. listFiles yields null for a non-directory,
	 * which ends the recursion. The recursive call uses the one-argument form, so stopWhenFound
	 * acts only at this level. With a/node_modules and b/node_modules and stopWhenFound true, only
	 * the one from whichever subdirectory is listed first is returned.
	 */
	List<File> findNodeModulesWithoutPackageJson(File root, boolean stopWhenFound) {
		List<File> result = new ArrayList<>();
		if (root.isDirectory() && root.getName().equals("node_modules")) {
			File packageJson = new File(root, "package.json");
			if (!packageJson.exists()) {
				result.add(root);
				return result;
			}
		}
		File[] subDirs = root.listFiles(File::isDirectory);
		if (subDirs != null) {
			for (File subDir : subDirs) {
				List<File> modules = findNodeModulesWithoutPackageJson(subDir);
				result.addAll(modules);
				if (!modules.isEmpty() && stopWhenFound) {
					return result;
				}
			}
		}
		return result;
	}

	public static boolean supports(File root) {
		// True as soon as one qualifying folder exists. The debug reporter is passed only to
		// satisfy the constructor, since the search reports nothing.
		return new NodeModulesProcessor(Reporter.DEBUG_REPORTER).findNodeModulesWithoutPackageJson(root, true).size() > 0;
	}

	public static void main(String[] args) {
		// Expects exactly one argument naming an existing directory.
		if (args.length != 1) {
			System.err.println("Usage: java NodeModulesDependencyTree <path_to_root_node_modules>");
			return;
		}

		File folder = new File(args[0]);
		if (!folder.isDirectory()) {
			System.err.println("Invalid path to node_modules folder.");
			return;
		}

		NodeModulesProcessor processor = new NodeModulesProcessor(Reporter.DEBUG_REPORTER);
		System.out.println("Bare dependency Tree:");
		System.out.println("Bare dependency Tree:");
		Set<BareDependency> roots = processor.process(folder);
		BareDumper.dump("Bare dependency Tree:", roots);
	}
}
