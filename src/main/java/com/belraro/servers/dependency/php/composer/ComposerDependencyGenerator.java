/*
 * Builds a PHP dependency tree and a license map for a project folder. If no readable lock file
 * exists, it first asks the runner to run Composer install, then reads composer.json for the root
 * and composer.lock for the packages. Production packages become compile-scope children and dev
 * packages test-scope children of one root, whose location is set to the manifest path. Results
 * build up in the roots set and licenses map, which getDependencies and licenses return
 * afterwards, so run has to be called before those are read.
 */
package com.belraro.servers.dependency.php.composer;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.Reporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@NotThreadSafe
@Scope("prototype")
public class ComposerDependencyGenerator extends AbstractDependencyGenerator {

	private static final Logger log = LoggerFactory.getLogger(ComposerDependencyGenerator.class);

	/**
	 * Each successful generation adds one root here, and the set keeps growing across repeated run
	 * calls on the same instance.
	 */
	private Set<BareDependency> roots = new HashSet<>();
	/**
	 * License sets keyed by dependencies rebuilt from the lock entries, not by the node objects in
	 * the tree, plus one entry for the root.
	 */
	private Map<BareDependency, Set<BareLicense>> licenses = new ConcurrentHashMap<>();

	private final ComposerConfig config;
	private final Reporter reporter;
	private final ComposerRunner runner;

	public ComposerDependencyGenerator(ComposerConfig config, Reporter reporter, ComposerRunner runner) {
		super();
		this.config = config;
		this.reporter = reporter;
		this.runner = runner;
		log.debug("Config: {}", this.config);
	}

	@Override
	public Result run(File folder) throws IOException {
		log.info("Generating dependencies on folder {}...", folder);
		Result result = generateDependencies(folder);
		if (result.success()) {
			reporter.onProgress("php dependencies generated");
		} else {
			reporter.onProgress("php dependencies generation failed!");
		}
		return result;
	}

	/**
	 * A runner failure is returned unchanged, while an IOException from the runner, such as an
	 * unreadable folder, propagates to the caller. Only load errors inside the try block become
	 * failure results.
	 */
	private Result generateDependencies(File folder) throws IOException {
		if (!lockExist(folder)) {
			log.debug("Lock file does not exist - running composer to generate it...");
			Result res = this.runner.generateDependencies(folder, this.reporter);

			log.debug("Result: {}", res);

			if (!res.success())
				return res;

			// Composer succeeded but still wrote no lock file, so this reports success with no
			// roots or licenses recorded.
			if (!lockExist(folder)) {
				log.info("The lock file was not generated: nothing we can do about this");
				return BareResult.asSuccess();
			}
		}
		try {

			ComposerJson json = ComposerJson.loadFromFile(new File(folder, config.composerJsonFile()));

			// The root is named "project" when composer.json has no name, and its version goes
			// through the same sanitizing as every package version.
			BareDependency root = newBareDependency(parseNull(json.name, "project"), json.version,
					BareDependency.Scope.root);

			ComposerLock lock = ComposerLock.loadFromFile(new File(folder, config.composerLockFile()));

			doGenerateDependency(root, lock);

			// The manifest's relative path becomes the single location recorded on the root.
			String relativePathForManifest = DependencyGenerator.asRelativeForFile(folder,
					new File(config.composerJsonFile()));
			DependencyGenerator.updateAllLocations(Collections.singleton(root),
					Collections.singleton(relativePathForManifest));

			roots.add(root);

			// the root license can be either a single string or a list of strings
			Set<BareLicense> rootLicense = new HashSet<>();
			// Gson deserializes an untyped JSON field into a String or an ArrayList. For example,
			// "MIT" gives one license and ["MIT","GPL-3.0"] gives two. An absent field reaches the
			// else branch and is passed as null.
			Object license = json.license;
			if (license instanceof ArrayList) {
				ArrayList<String> licenses = (ArrayList<String>) license;
				for (String mylicense : licenses) {
					rootLicense.add(new BareLicense(mylicense));
				}
			} else {
				rootLicense.add(new BareLicense((String) license));

			}
			this.licenses.put(root, rootLicense);

			// Package licenses are added after the root entry, and a later package with the same
			// rebuilt key replaces an earlier entry.
			doGenerateLicenses(lock);

			return BareResult.asSuccess();

		} catch (IOException e) {
			return BareResult.asFailure("Error in dependecies generation: " + e.getMessage());
		}
	}

	/**
	 * The path is built by joining with "/", and the lock counts only if it exists, is a regular
	 * file and is readable.
	 */
	private boolean lockExist(File folder) {
		File file = new File(folder.getPath() + "/" + this.config.composerLockFile());
		return file.exists() && file.isFile() && file.canRead();
	}

	/**
	 * Production packages are added before dev packages, and both are attached directly under the
	 * root. The tree is therefore one level deep, with no nesting between packages.
	 */
	private void doGenerateDependency(BareDependency root, ComposerLock lock) {

		addProdDependency(root, lock.packages);

		addDevDependency(root, lock.packagesDev);
	}

	private void addProdDependency(BareDependency root, List<ComposerLock.PackageProd> packages) {
		if (packages != null) {
			for (ComposerLock.Package mypackage : packages) {
				addDependency(root, mypackage);
			}
		}
		log.debug("Packages: {}", packages);
	}

	private void addDevDependency(BareDependency root, List<ComposerLock.PackageDev> packages) {
		if (packages != null) {
			for (ComposerLock.Package mypackage : packages) {
				addDependency(root, mypackage);
			}
		}
		log.debug("Packages(DEV): {}", packages);
	}

	/**
	 * A package with a blank name or version is logged as JSON and left out of the tree.
	 */
	private void addDependency(BareDependency root, ComposerLock.Package mypackage) {
		if (mypackage.isValid()) {
			root.addDependency(newBareDependency(mypackage.name, mypackage.version, mypackage.scope));
		} else {
			log.warn("Detectd invalid package: {}", GsonFunctions.gson.toJson(mypackage));
		}
	}

	/**
	 * Every lock entry gets a license entry here, including entries that addDependency skipped as
	 * invalid.
	 */
	private void doGenerateLicenses(ComposerLock lock) {
		if (lock.packages != null) {
			for (ComposerLock.PackageProd packageProd : lock.packages) {
				BareDependency parent = newBareDependency(packageProd.name, packageProd.version, packageProd.scope);
				licenses.put(parent, parseLicenses(packageProd));
			}
		}
		if (lock.packagesDev != null) {
			for (ComposerLock.PackageDev packageDev : lock.packagesDev) {
				BareDependency parent = newBareDependency(packageDev.name, packageDev.version, packageDev.scope);
				licenses.put(parent, parseLicenses(packageDev));
			}
		}

		log.debug("Licenses: {}", licenses);
	}

	/**
	 * With no licenses this returns an immutable empty set, and duplicate license names collapse
	 * into one.
	 */
	private Set<BareLicense> parseLicenses(ComposerLock.Package pkg) {
		if (pkg.licenses() == null) {
			return Collections.emptySet();
		}
		Set<BareLicense> licenses = new HashSet<>();
		for (String license : pkg.licenses()) {
			licenses.add(new BareLicense(license));
		}
		return licenses;
	}

	@Override
	public Collection<BareDependency> getDependencies() {
		// This returns the live set, so later runs show up in it.
		return roots;
	}

	@Override
	public Map<BareDependency, Set<BareLicense>> licenses() {
		return licenses;
	}

	@Override
	public BuildTool tool(File folder) {
		// The folder is ignored, and the same runner is returned for any folder.
		return runner;
	}

	@Override
	public boolean canProcess(final File folder) {
		return supports(folder);
	}

	@Override
	public Language language() {
		return Language.php;
	}


	/**
	 * Tree nodes and license keys are both built here, so the name, sanitized version and scope
	 * are derived the same way for each.
	 */
	private BareDependency newBareDependency(String name, String version, BareDependency.Scope scope) {
		return new BareDependency(name, BareDependency.sanitizeVersion(version), scope);
	}

	public static boolean supports(File folder) {
		return hasComposerJson(folder);
	}

	private static boolean hasComposerJson(File folder) {
		// The file name comes from the NAME constant plus ".json", not from the configured
		// manifest name.
		File json = new File(folder, ComposerRunner.NAME + ".json");
		log.debug("composer.json found in folder {}: {}", folder, json.exists());
		return json.exists();
	}

	private static String parseNull(String text, String defval) {
		return text == null ? defval : text;
	}

}
