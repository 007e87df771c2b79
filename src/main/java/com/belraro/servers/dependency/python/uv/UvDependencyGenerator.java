/*
 * Produces a dependency scan for a Python project folder that holds a pyproject-style toml and a
 * uv lock file. At construction it asks the uv command for its version once. If no version comes
 * back, it keeps no runner and works by parsing alone. run creates a missing lock with uv when uv
 * is available, then hands the folder to the file parser and returns its result. supports is a
 * static check that callers can use before building a generator.
 */
package com.belraro.servers.dependency.python.uv;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.ScanResult;

import java.io.File;
import java.io.IOException;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UvDependencyGenerator {

	private static final Logger log = LoggerFactory.getLogger(UvDependencyGenerator.class);

	private static final BuildTool INTERNAL = BuildTool.create("BelraroUvParser", "1.0", Language.python);

	private final UvConfig config;
	private final UvRunner uv;
	private final UvFilesParser parser;

	public UvDependencyGenerator(UvConfig config, Shell shell) {
		this(config, new UvRunner(shell, config), new UvFilesParser(config));
	}

	/**
	 * The runner is asked for its version only here. A null version leaves uv null, which later
	 * makes lock fail and makes buildTool report the internal parser.
	 */
	UvDependencyGenerator(UvConfig config, UvRunner runner, UvFilesParser parser) {
		this.config = config;
		this.parser = parser;
		
		String version = runner.getVersion();
		if (version == null) {
			log.info("uv command not found - will use parsing only");
			this.uv = null;
		} else {
			log.info("using uv command version {}", version);
			this.uv = runner;
		}
	}
	
	public BuildTool buildTool() {
		return uv != null? uv : INTERNAL;
	}
	
	/**
	 * A failed lock generation returns early, wrapping that Result. Otherwise the parser's result
	 * is returned as is, and it can be null when either file fails to parse.
	 */
	public ScanResult run(File folder) throws IOException {

		File lockFile = UvFilesParser.lockFile(folder, config);
		if (!lockFile.exists()) {
			
			log.info("Lockfile not found in folder {} - generating one from toml", folder);
			Result result = lock(folder);
			
			if (!result.success()) {
				log.error("Unable to generate lockfile in folder {}", folder);
				return new ScanResult(result);
			}
			log.info("Successfully generated lockfile in folder {}", folder);
		}

		ScanResult result = parser.parse(folder);
		log.info("Result: {}", result);
		return result;
	}

	private Result lock(File folder) {
		return uv == null? BareResult.asFailure("uv not available"):uv.lock(folder);
	}

	public static boolean supports(File folder, UvConfig config) {
		
		File toml = UvFilesParser.tomlFile(folder, config);
		File lock = UvFilesParser.lockFile(folder, config);
			
		boolean tomlExist = toml.exists();
		boolean lockExist = lock.exists();
		
		boolean supported;
		// A toml plus a lock is accepted without parsing either file. A toml alone must parse
		// cleanly and contain a project table.
		if (tomlExist && lockExist) {
			supported =  true;
		} else
		if (!tomlExist) {
			supported = false;
		} else {
			supported =  UvTomlFile.isValid(toml);
		}
		
		log.debug("Folder: {} - toml exists: {} - lock exists: {} - supported: {}", folder, tomlExist, lockExist, supported);
		return supported;
	}
	
	public static UvDependencyGenerator forTest() {
		UvConfig config = ConfigFactory.create(UvConfig.class, System.getProperties());
		return new UvDependencyGenerator(config, UvRunner.forTest(), new UvFilesParser(config));
	}
}
