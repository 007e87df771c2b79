/*
 * Produces the dependency tree of a Poetry project folder. The constructor probes the poetry
 * binary once and keeps the runner only when it reports a version. run makes sure a lock file
 * exists, generating one through the runner when it is missing, then hands both files to the
 * parser. supports is a static pre-check that needs no instance; it decides from which files exist
 * and, for a lone toml, from its content.
 */
package com.belraro.servers.dependency.python.poetry;

import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.ScanResult;

import java.io.File;
import java.io.IOException;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only the poetry field depends on the probe; config and parser are always set.
 */
public class PoetryDependencyGenerator {

	private static final Logger log = LoggerFactory.getLogger(PoetryDependencyGenerator.class);

	private final PoetryConfig config;
	private final PoetryRunner poetry;
	private final PoetryFilesParser parser;

	public PoetryDependencyGenerator(PoetryConfig config, Shell shell) {
		this(config, new PoetryRunner(shell, config), new PoetryFilesParser(config));
	}

	/**
	 * The poetry binary is probed once here. When no version comes back, poetry stays null and
	 * lockfiles can only be parsed, never generated.
	 */
	PoetryDependencyGenerator(PoetryConfig config, PoetryRunner runner, PoetryFilesParser parser) {
		this.config = config;
		this.parser = parser;

		// An empty string from getVersion still counts as found here; only null disables lock
		// generation.
		String version = runner.getVersion();
		if (version == null) {
			log.info("poetry command not found - will use parsing only");
			this.poetry = null;
		} else {
			log.info("using poetry command version {}", version);
			this.poetry = runner;
		}
	}

	/**
	 * A missing lockfile is generated first, and a failed generation is returned without parsing
	 * anything. When either file cannot be parsed, a failure is returned.
	 */
	public ScanResult run(File folder) throws IOException {

		File lockFile = PoetryFilesParser.lockFile(folder, config);
		// An existing lock is used as it is and is never regenerated, whatever the state of the
		// toml.
		if (!lockFile.exists()) {

			log.info("Lockfile not found in folder {} - generating one from toml", folder);
			Result result = lock(folder);

			// The failure from lock, either the captured poetry output or "poetry not available",
			// becomes the scan result unchanged.
			if (!result.success()) {
				log.error("Unable to generate lockfile in folder {}", folder);
				return new ScanResult(result);
			}
			log.info("Successfully generated lockfile in folder {}", folder);
		}

		// The parser signals a missing or unparsable file with null rather than an exception. That
		// null is mapped here to a failure naming both configured file names.
		ScanResult result = parser.parse(folder);
		if (result == null) {
			result = ScanResult.asFailure("Unable to parse poetry files (" + config.poetryTomlFileName() + ","
					+ config.poetryLockFileName() + ") in folder " + folder);
		}
		log.info("Result: {}", result);
		return result;
	}

	private Result lock(File folder) {
		return poetry == null? BareResult.asFailure("poetry not available"):poetry.lock(folder);
	}

	/**
	 * Both files present is enough. With only the toml, it must parse without errors and hold a
	 * [tool.poetry] table. Without the toml the folder is never supported.
	 */
	public static boolean supports(File folder, PoetryConfig config) {

		File toml = PoetryFilesParser.tomlFile(folder, config);
		File lock = PoetryFilesParser.lockFile(folder, config);

		boolean tomlExist = toml.exists();
		boolean lockExist = lock.exists();

		boolean supported;
		// A lock alone is never enough. With both files present the toml content is not checked,
		// but a toml without a lock must pass PoetryTomlFile.isValid, which parses the file.
		if (tomlExist && lockExist) {
			supported = true;
		} else
		if (!tomlExist) {
			supported = false;
		} else {
			supported = PoetryTomlFile.isValid(toml);
		}

		log.debug("Folder: {} - toml exists: {} - lock exists: {} - supported: {}", folder, tomlExist, lockExist, supported);
		return supported;
	}

	/**
	 * Uses system properties for config and a real shell, so the poetry probe actually runs.
	 */
	public static PoetryDependencyGenerator forTest() {
		// System properties override PoetryConfig defaults key by key.
		PoetryConfig config = ConfigFactory.create(PoetryConfig.class, System.getProperties());
		return new PoetryDependencyGenerator(config, new Shell());
	}
}
