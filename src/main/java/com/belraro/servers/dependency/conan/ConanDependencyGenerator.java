/*
 * Finds the C++ dependencies of a folder from a Conan lock file, and produces that lock first when
 * it is absent. run tries an existing lock file, then ConanRunner.createLock, then
 * ConanRunner.executeInstall. After each success it parses the lock with ConanLockParser into the
 * dependencies field, which getDependencies returns until the next successful parse. tool and
 * canProcess check the same configured file names that run uses.
 */
package com.belraro.servers.dependency.conan;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.Reporter;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConanDependencyGenerator extends AbstractDependencyGenerator {

	private static final Logger log = LoggerFactory.getLogger(ConanDependencyGenerator.class);

	/**
	 * Reported by tool when a lock file already exists, so the folder is handled by parsing alone
	 * rather than by the Conan binary.
	 */
	private static final BuildTool INTERNALTOOL = BuildTool.create("BelraroConanParser", "1.0", Language.cpp);

	private final ConanConfig config;
	private final ConanRunner conan;
	private final Reporter reporter;
	private final ConanLockParser lockParser;

	/**
	 * Empty until a lock file parses; a failed parse leaves the set from the previous run in
	 * place.
	 */
	private Set<BareDependency> dependencies = Collections.emptySet();

	public ConanDependencyGenerator(ConanConfig config, Reporter reporter, ConanRunner runner) {
		this.config = config;
		this.conan = runner;
		this.lockParser = new ConanLockParser(config);
		this.reporter = reporter;
	}

	/**
	 * Same as the public constructor but takes the lock parser instead of building one from the
	 * config; the runner and reporter come in a different order here.
	 */
	ConanDependencyGenerator(ConanConfig config, ConanRunner runner, ConanLockParser parser, Reporter reporter) {
		this.config = config;
		this.conan = runner;
		this.lockParser = parser;
		this.reporter = reporter;
	}

	@Override
	public Result run(File folder) throws IOException {
		// first, try to see if we have a conan file lock
		if (conanLockFile(config, folder).exists()) {
			log.debug("Conan lockfile found in folder {}", folder);
			return loadDependenciesFromLockfile(folder);
		}
		// no conan lock file found, trying to use the cli to generate it
		log.debug("Conan lockfile not found in folder {} - running create lock...", folder);
		// createLock records the manifest it used, and the next line reads it back from the
		// runner, so the two calls must stay in this order.
		Result res = conan.createLock(folder, reporter);
		if (res.success()) {
			return loadDependenciesFromLockfile(folder, conan.getOriginalManifest());
		}
		// could not create the lock file, trying to run install
		log.debug("Conan lockfile could not be generated in folder {} - running install...", folder);
		// When install exits with 0 but leaves no lock file, the parse below reports a failure
		// instead of success.
		res = conan.executeInstall(folder, reporter);
		if (res.success()) {
			return loadDependenciesFromLockfile(folder);
		}
		// Reached only when both conan commands failed; the install failure is returned.
		return res;
	}

	/**
	 * This replaces the dependencies from any earlier run. Every dependency gets one location: the
	 * manifest used when the lock was created in this run, or the lock file itself otherwise.
	 */
	private Result loadDependenciesFromLockfile(File folder) {
		return loadDependenciesFromLockfile(folder, null);
	}

	private Result loadDependenciesFromLockfile(File folder, File manifestUsed) {
		Set<BareDependency> parsed = lockParser.parse(folder);
		// A null from the parser becomes a failure and leaves the earlier dependencies untouched.
		if (parsed == null) {
			return BareResult.asFailure("Unable to parse conan lock file " + conanLockFile(config, folder));
		}
		dependencies = parsed;
		String manifestPath;
		if (manifestUsed != null) {
			manifestPath = DependencyGenerator.asRelativeForFile(folder, manifestUsed);
		} else {
			manifestPath = DependencyGenerator.asRelativeForFile(folder, conanLockFile(config, folder));
		}
		// With the default names this is conanfile.txt or conanfile.py after lock create, and
		// conan.lock for a lock that already existed or came from install.
		DependencyGenerator.updateAllLocations(dependencies, Collections.singleton(manifestPath));
		return BareResult.asSuccess();
	}

	@Override
	public Collection<BareDependency> getDependencies() {
		return dependencies;
	}

	@Override
	public BuildTool tool(File folder) {
		// if we can see a conan.lock file, then qualify this as an internal tool to
		// bypass detection
		if (conanLockFile(config, folder).exists()) {
			return INTERNALTOOL;
		}
		return conan;
	}

	@Override
	public boolean canProcess(File folder) {
		return supports(folder, config);
	}

	@Override
	public Language language() {
		return Language.cpp;
	}

	/**
	 * True when any one of the lock, Python or text Conan files exists in the folder; it is
	 * static, so a folder can be tested without an instance.
	 */
	public static boolean supports(File folder, ConanConfig config) {
		return conanLockFile(config, folder).exists() || conanPyFile(config, folder).exists() || conanTxtFile(config, folder).exists();
	}

	private static File conanTxtFile(ConanConfig config, File folder) {
		return new File(folder, config.conanTxtFileName());
	}

	private static File conanPyFile(ConanConfig config, File folder) {
		return new File(folder, config.conanPyFileName());
	}

	private static File conanLockFile(ConanConfig config, File folder) {
		return new File(folder, config.conanLockFileName());
	}
}
