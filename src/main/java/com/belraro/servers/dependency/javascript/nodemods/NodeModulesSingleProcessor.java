/*
 * Builds the package tree for one node_modules folder by reading package.json files with Gson,
 * then turns it into a BareDependency. The synthetic root is named after the folder's parent and
 * has no version. Its children are the packages directly inside the folder, and each package's own
 * nested node_modules is walked recursively. Locations are stored relative to the folder given to
 * the constructor. The folder must have a parent, because the root's name is read from it.
 */
package com.belraro.servers.dependency.javascript.nodemods;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.servers.dependency.DependencyGenerator;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeModulesSingleProcessor {

	private static final Logger log = LoggerFactory.getLogger(NodeModulesSingleProcessor.class);

	private final File rootFolder;

	public NodeModulesSingleProcessor(File rootFolder) {
		this.rootFolder = rootFolder;
	}

	/**
	 * Returns null when no package was found, and callers treat that as an empty folder. Otherwise
	 * the root gets placeholder scope and, through toBare, every package below it gets compile
	 * scope.
	 */
	public BareDependency process() {
		NodeModule root = processModules(rootFolder);
		if (root.getChildren().isEmpty()) {
			log.warn("No children found in folder {}", rootFolder);
			return null;
		}
		return root.toBare(BareDependency.Scope.placeholder);
	}

	private NodeModule processModules(File folder) {
		// For example, /work/app/node_modules gives a root named "app".
		NodeModule root = new NodeModule(folder.getParentFile().getName(), null, location(folder));
		buildDependencyTree(root, folder.toPath());
		return root;
	}

	private void buildDependencyTree(NodeModule parent, Path nodeModulesDir) {
		try {
			// Recursion ends where a package has no nested node_modules, because this check fails
			// for a missing path.
			if (Files.isDirectory(nodeModulesDir)) {
				// Only subfolders with a package.json become modules. A scope folder (@scope) is
				// walked like node_modules itself; any other subfolder without one is skipped
				// along with everything beneath it.
				try (Stream<Path> subDirs = Files.list(nodeModulesDir)) {
					subDirs.filter(Files::isDirectory).forEach(subDir -> {
						Path packageJsonPath = subDir.resolve("package.json");
						if (Files.exists(packageJsonPath)) {
							NodeModule node = readPackageJson(packageJsonPath);
							if (node != null) {
								parent.addChild(node);
								// A package whose package.json cannot be read or has no name is
								// dropped, together with everything in its nested node_modules.
								buildDependencyTree(node, subDir.resolve("node_modules"));
							}
						} else if (subDir.getFileName().toString().startsWith("@")) {
							// Packages inside a scope folder attach to the same parent, so
							// @types/node becomes a direct sibling of unscoped packages.
							buildDependencyTree(parent, subDir);
						}
					});
				}
			}
		} catch (IOException e) {
			// A listing error keeps whatever part of the tree was already built. A failure inside
			// a nested call is caught by that call.
			log.warn("Error traversing directory " + nodeModulesDir, e);
		}
	}

	private NodeModule readPackageJson(Path packageJsonPath) {
		File packageJsonFile = packageJsonPath.toFile();
		// The name is required, while the version may be null. A RuntimeException, such as one
		// from JSON that is not an object or from a non-string field, is logged and yields null
		// just like an I/O error. The location is the package's own folder.
		try (FileReader reader = new FileReader(packageJsonFile)) {
			JsonObject jsonObject = JsonParser.parseReader(reader).getAsJsonObject();
			String name           = jsonObject.has("name")    ? jsonObject.get("name").getAsString() : null;
			if (name == null) {
				log.warn("Cannot load packae name from " + packageJsonFile);
				return null;
			}
			String version        = jsonObject.has("version") ? jsonObject.get("version").getAsString() : null;
			return new NodeModule(name, version, location(packageJsonFile.getParentFile()));
		} catch (IOException | RuntimeException e) {
			log.warn("Error reading package.json", e);
		}
		return null;
	}

	private String location(File file) {
		return DependencyGenerator.asRelativeForFolder(rootFolder, file);
	}

	/**
	 * Prints both the raw tree and its BareDependency form, with the root in root scope rather
	 * than placeholder. Unlike process, it prints even when no package was found.
	 */
	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("Usage: java NodeModulesDependencyTree <path_to_root_node_modules>");
			return;
		}

		File folder = new File(args[0]);
		if (!folder.isDirectory()) {
			System.err.println("Invalid path to node_modules folder.");
			return;
		}

		NodeModulesSingleProcessor nmp = new NodeModulesSingleProcessor(folder);
		NodeModule rootModule = nmp.processModules(folder);

		System.out.println("Dependency Tree:");
		System.out.println(rootModule);

		System.out.println("Bare dependency Tree:");
		BareDependency root = rootModule.toBare(BareDependency.Scope.root);
		BareDumper.dump("Bare dependency Tree:", CollectionFunctions.asSet(root));
	}
}
