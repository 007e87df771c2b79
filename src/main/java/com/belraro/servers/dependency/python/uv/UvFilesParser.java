/*
 * Turns the toml and lock files of a folder into a ScanResult. The toml gives the declared
 * dependencies per scope, and the lock builds the tree from them. Cycles are then cut and file
 * locations assigned. File paths come from the config names resolved against the folder.
 */
package com.belraro.servers.dependency.python.uv;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.servers.dependency.CircularDependencyKiller;
import com.belraro.servers.dependency.ScanResult;
import com.belraro.servers.dependency.python.poetry.PoetryFilesParser;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UvFilesParser {
	private static final Logger log = LoggerFactory.getLogger(UvFilesParser.class);

	private final UvConfig config;

	public UvFilesParser(UvConfig config) {
		this.config = config;
	}

	public ScanResult parse(File folder) throws IOException {
		
		UvTomlFile toml = this.newTomlFile(folder);
		UvLockFile lock = this.newLockFile(folder);

		// A missing or unparsable file yields null rather than a failed ScanResult, so callers
		// must handle null.
		if (toml == null || lock == null) {
			return null;
		}
		
		log.debug("Parsing toml file: {}", toml);
		Map<BareDependency.Scope, Set<BareDependency>> tomlDeps = toml.getDeclaredDependencies();

		log.debug("Parsing lock file: {}", lock);
		ScanResult result = lock.computeTree(tomlDeps);

		CircularDependencyKiller.apply(result.getDependencies());
		
		if (log.isDebugEnabled()) {
			BareDumper.dump(folder.toString(), result.getDependencies());
		}
		
		// Passes the first dependency of the result, which computeTree takes from the toml's root
		// set, together with both files.
		PoetryFilesParser.assignLocations(folder, CollectionFunctions.first(result.getDependencies()), tomlDeps, toml.file(), lock.file());
		
		return result;
	}
	
	/**
	 * These protected factories return null for an invalid file, which parse treats as nothing to
	 * scan.
	 */
	protected UvLockFile newLockFile(File folder) throws IOException {
		UvLockFile file = new UvLockFile(lockFile(folder, config));
		return file.isValid() ? file : null;
	}

	protected UvTomlFile newTomlFile(File folder) throws IOException {
		UvTomlFile file = new UvTomlFile(tomlFile(folder, config));
		return file.isValid() ? file : null;
	}

	public static File lockFile(File folder, UvConfig config) {
		return new File(folder, config.uvLockFileName());
	}

	public static File tomlFile(File folder, UvConfig config) {
		return new File(folder, config.uvTomlFileName());
	}

}
