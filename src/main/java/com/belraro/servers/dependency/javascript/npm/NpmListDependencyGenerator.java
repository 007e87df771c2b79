/*
 * Builds the dependency tree of one npm project folder from npm list output and then corrects
 * scopes and locations. If npm.list fails, its result is returned unchanged. Otherwise the first
 * dependency is taken as the root and passed through CircularDependencyKiller. Scopes are then set
 * from the folder's lockfile, and workspace packages are marked as root scope when package.json
 * declares workspaces. Finally, every dependency's location is set to the package.json path
 * relative to rootFolder.
 */
package com.belraro.servers.dependency.javascript.npm;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.tools.BareDependencyTreeNavigator;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.CircularDependencyKiller;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.ScanResult;
import com.belraro.servers.dependency.javascript.yarn.PackageJsonInfoLoader;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpmListDependencyGenerator {

	private static final Logger log = LoggerFactory.getLogger(NpmListDependencyGenerator.class);

	private final NpmRunner npm;
	private final NpmPackageLockParser packageLockParser;

	public NpmListDependencyGenerator(NpmRunner npm, NpmPackageLockParser packageLockParser) {
		this.npm = npm;
		this.packageLockParser = packageLockParser;
	}

	public ScanResult generateDependencies(File rootFolder, File folder,
			PackageJsonInfoLoader.PackageJsonInfo packageJson) {
		ScanResult result = npm.list(folder);
		if (!result.success()) {
			return result;
		}

		BareDependency root = CollectionFunctions.first(result.getDependencies());
		CircularDependencyKiller.apply(root);

		log.debug("Root from npm list: {}", root);

		// Order matters: lockfile scoping runs first, so a workspace package that is also found in
		// the lockfile ends up with root scope rather than test.
		adjustTestScopeBasedOnLockfile(folder, result);
		if (hasWorkspaces(packageJson)) {
			adjustRootScopeOfWorkspaces(packageJson, folder, root);
		}

		// fix locations
		File localPackageJson = new File(folder, npm.config().npmJsonFile());
		// Every dependency gets this single path as its location, regardless of where it sits in
		// the tree.
		String path = DependencyGenerator.asRelativeForFile(rootFolder, localPackageJson);
		DependencyGenerator.updateAllLocations(result.getDependencies(), Collections.singleton(path));

		return result;
	}

	private boolean hasWorkspaces(PackageJsonInfoLoader.PackageJsonInfo packageJson) {
		return packageJson != null && packageJson.hasWorkspaces();
	}

	/**
	 * Walks the whole tree once per workspace and marks each node matching that workspace's name
	 * and version. Objects.equals is used, so a null version in both matches.
	 */
	private void adjustRootScopeOfWorkspaces(PackageJsonInfoLoader.PackageJsonInfo packageJson, File folder,
			BareDependency root) {
		Set<PackageJsonInfoLoader.PackageJsonInfo> infos = packageJson.workspaces();
		for (PackageJsonInfoLoader.PackageJsonInfo info : infos) {
			BareDependencyTreeNavigator.navigateAndApply(root, depe -> {
				if (Objects.equals(info.name, depe.name()) && Objects.equals(info.version, depe.version())) {
					depe.updateScope(BareDependency.Scope.root);
				}
				return false;
			});
		}
	}

	/**
	 * Each node found in the lockfile by name and version is switched to test scope; nodes not
	 * found keep their scope and only produce a warning. Any exception, including a lockfile that
	 * cannot be read, is logged, and scope changes made before it are kept.
	 */
	private void adjustTestScopeBasedOnLockfile(File folder, ScanResult result) {
		try {
			LockResult lock = packageLockParser.read(folder, folder);
			Collection<BareDependency> dependencies = result.getDependencies();
			BareDependencyTreeNavigator.navigateAndApply(dependencies, depe -> {
				if (lock.findByNameAndVersion(depe.name(), depe.version(), false) != null) {
					depe.updateScope(BareDependency.Scope.test);
				} else {
					log.warn("Cannot find dependency {}@{} from lockfile parsed results", depe.name(), depe.version());
				}
				return false;
			});
		} catch (Exception e) {
			log.warn("Unexpected", e);
		}
	}

	/**
	 * Reads NpmConfig from system properties and wires a real Shell-backed runner with a new
	 * lockfile parser.
	 */
	public static NpmListDependencyGenerator forTest() {
		return forTest(ConfigFactory.create(NpmConfig.class, System.getProperties()));
	}

	public static NpmListDependencyGenerator forTest(NpmConfig config) {
		NpmRunner runner = new NpmRunner(new Shell(), config);
		NpmPackageLockParser lockParser = new NpmPackageLockParser();

		return new NpmListDependencyGenerator(runner, lockParser);
	}

}
