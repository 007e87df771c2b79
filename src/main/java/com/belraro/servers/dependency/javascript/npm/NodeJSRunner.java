/*
 * Combines npm and yarn runners behind one Node.js BuildTool. create probes each tool for a
 * version and keeps only those that answer, so a null field means that tool was not found. Without
 * npm, the name and version fall back to the internal parser constants and install returns a
 * failure. getTool hands out either runner by name.
 */
package com.belraro.servers.dependency.javascript.npm;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.javascript.yarn.YarnRunner;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeJSRunner implements BuildTool {

	/**
	 * Registered under NpmRunner's class, so these messages appear under that logger name.
	 */
	private static final Logger log = LoggerFactory.getLogger(NpmRunner.class);

	private static final String NJS_NAME = "Belraro NodeJS parser";
	private static final String NJS_VERSION = "1.0";

	private NpmConfig cfg;

	private NpmRunner npm;
	private YarnRunner yarn;

	NodeJSRunner(NpmConfig config, NpmRunner npm, YarnRunner yarn) {
		this.cfg = config;
		this.npm = npm;
		this.yarn = yarn;
	}

	public NpmConfig config() {
		return cfg;
	}

	public boolean hasNpm() {
		return npm != null;
	}
	
	@Override
	public String getVersion() {
		return (hasNpm()) ? npm.getVersion() : NJS_VERSION;
	}

	@Override
	public String getName() {
		return (hasNpm()) ? npm.getName() : NJS_NAME;
	}
	
	@Override
	public Language getLanguage() {
		return Language.nodejs;
	}
	
	/**
	 * Without npm, nothing is run and a failure result is returned.
	 */
	public Result install(File folder) {
		return (hasNpm()) ? npm.install(folder) : BareResult.asFailure("NPM not installed");
	}

	/**
	 * Returns null for "yarn" or "npm" when that tool was not detected. Any other name goes to the
	 * BuildTool default.
	 */
	@Override
	public BuildTool getTool(String name) {
		if ("yarn".equals(name)) {
			return yarn;
		} else if ("npm".equals(name)) {
			return npm;
		}
		return BuildTool.super.getTool(name);
	}

	@Override
	public String toString() {
		return "NodeJSRunner [npm=" + ((npm != null) ? "npm" : "n/a") + ", yarn=" + ((yarn != null) ? "yarn" : "n/a") + "]";
	}

	/**
	 * The config always comes from the given runner, even when npm is not detected. The yarn
	 * runner is built from npm's shell and config, so yarn is probed whether or not npm answered.
	 */
	public static NodeJSRunner create(NpmRunner npmRunner) {
		NpmConfig config = npmRunner.config();

		NpmRunner npm = getValidNpmRunner(npmRunner);
		YarnRunner yarn = getValidYarnRunner(npmRunner);

		return new NodeJSRunner(config, npm, yarn);
	}

	private static YarnRunner getValidYarnRunner(NpmRunner npm) {
		YarnRunner runner = new YarnRunner(npm.shell(), npm.config());
		// A null version is taken to mean yarn is absent, and the runner is discarded.
		String version = runner.getVersion();
		if (version != null) {
			log.info("YARN version '{}'", version);
		} else {
			log.info("YARN not found");
			runner = null;
		}
		return runner;
	}

	private static NpmRunner getValidNpmRunner(NpmRunner npm) {
		NpmRunner runner = npm;
		// A null version is taken to mean npm is absent, and the internal parser is used instead.
		String npmVersion = npm.getVersion();
		if (npmVersion != null) {
			log.info("NPM version '{}'", npmVersion);
		} else {
			log.info("NPM not found - will use internal parser");
			runner = null;
		}
		return runner;
	}
}
