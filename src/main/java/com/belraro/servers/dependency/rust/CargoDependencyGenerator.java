/*
 * Collects the dependencies and licenses of a Cargo project folder as a Spring prototype bean, so
 * each instance holds the state of one run. run first builds the dependency graph. It picks a
 * workspace or single-manifest loader from the Cargo.toml, asks the runner for a lock file when
 * none is readable, and then runs the loader. Licenses are collected from a cargo tree listing
 * only after that succeeds. getDependencies and licenses return empty collections until run has
 * filled them.
 */
package com.belraro.servers.dependency.rust;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.Reporter;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@NotThreadSafe
@Scope("prototype")
public class CargoDependencyGenerator extends AbstractDependencyGenerator {

	private static final Logger log = LoggerFactory.getLogger(CargoDependencyGenerator.class);

	private final CargoConfig config;
	private final CargoRunner runner;
	private final Reporter reporter;
	/**
	 * Assigned only when the loader succeeds, so a failed run leaves the previous value.
	 */
	private Set<BareDependency> dependencies = Collections.emptySet();
	private Map<BareDependency, Set<BareLicense>> licenses = Collections.emptyMap();

	public CargoDependencyGenerator(CargoConfig config, CargoRunner runner, Reporter reporter) {
		this.config = config;
		this.runner = runner;
		this.reporter = reporter;
	}

	@Override
	public Result run(File folder) throws IOException {
		log.info("Generating dependencies on folder {}...", folder);

		Result result = generateDependencies(folder);
		if (!result.success()) {
			reporter.onProgress("rust dependencies generation failed!");
			return result;
		}
		reporter.onProgress("dependencies generated");

		collectLicenses(folder);
		reporter.onProgress("collected local license declarations");

		return result;
	}

	/**
	 * Any exception is logged and swallowed, so a license failure never fails run and the licenses
	 * field keeps its previous value.
	 */
	private void collectLicenses(File folder) {
		try {
			CargoLicenseParser loader = new CargoLicenseParser();
			runner.generateLicenseList(folder, loader);
			licenses = loader.getResults();
		} catch (Exception ex) {
			log.warn("Unexpected", ex);
		}
	}

	@Override
	public Map<BareDependency, Set<BareLicense>> licenses() {
		return licenses;
	}

	private Result generateDependencies(File folder) throws IOException {
		CargoTomlFile toml = new CargoTomlFile(new File(folder, config.cargoTomlFilename()));
		CargoTreeLoader loader;
		// A workspace flag alone is not enough; a workspace with no member entries is handled by
		// the single-manifest loader.
		if (toml.isWorkspace() && !toml.getWorkspaceEntries().isEmpty()) {
			loader = new CargoTreeLoaderWorkspace(config, toml, reporter);
			log.debug("detected workspace - using cargo tree loader for workspace");
		} else {
			loader = new CargoTreeLoaderSingle(config, toml, reporter);
			log.debug("detected single toml - using singletree loader for workspace");
		}

		// Lock generation is attempted only when no readable lock exists; if it fails, its result
		// is returned and the loader never runs.
		if (!hasCargoLockFile(folder, config)) {
			reporter.onProgress("generating Cargo.lock...");
			Result res = runner.generateLock(folder);
			log.debug("Result from lock generation: {}", res);
			if (!res.success()) {
				return res;
			}
		}

		Result res = loader.run();
		log.debug("Result from loader {}: {}", loader.getClass().getSimpleName(), res);
		if (res.success()) {
			dependencies = loader.dependencies();
		}
		return res;
	}

	@Override
	public Collection<BareDependency> getDependencies() {
		return dependencies;
	}

	@Override
	public BuildTool tool(File folder) {
		// The folder argument is ignored; the same runner serves every folder.
		return runner;
	}

	@Override
	public boolean canProcess(File folder) {
		return supports(folder, runner.config());
	}

	@Override
	public Language language() {
		return Language.rust;
	}

	/***************************************************************************
	 * static support
	 ***************************************************************************/

	public static boolean supports(File folder, CargoConfig config) {
		// Either file is enough, so a folder holding only a Cargo.lock is accepted.
		return hasCargoTomlFile(folder, config) || hasCargoLockFile(folder, config);
	}

	private static boolean hasCargoLockFile(File folder, CargoConfig config) {
		return hasFile(config.cargoLockFilename(), folder);
	}

	private static boolean hasCargoTomlFile(File folder, CargoConfig config) {
		return hasFile(config.cargoTomlFilename(), folder);
	}

	private static boolean hasFile(String filename, File folder) {
		File file = new File(folder, filename);
		// A directory or an unreadable file with the configured name counts as absent.
		boolean exist = (file.exists() && file.isFile() && file.canRead());
		log.debug("Package file {} exists: {}", file, exist);
		return exist;
	}

}
