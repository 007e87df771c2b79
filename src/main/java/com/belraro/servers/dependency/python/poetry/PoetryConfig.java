/*
 * Declares the Poetry file names, the binary and the upgrade arguments as Owner config keys. The
 * generator, parser and runner read these values whenever they build a file path or a command
 * line.
 */
package com.belraro.servers.dependency.python.poetry;

import org.aeonbits.owner.Config;

/**
 * Settings read through the Owner library; each default applies whenever its key is not set.
 */
public interface PoetryConfig extends Config {

	/**
	 * Both file names are resolved as children of the scanned folder, not against the working
	 * directory.
	 */
	@Key("poetry.toml.file.name")
	@DefaultValue("pyproject.toml")
	String poetryTomlFileName();

	@Key("poetry.lock.file.name")
	@DefaultValue("poetry.lock")
	String poetryLockFileName();

	@Key("poetry.binary")
	@DefaultValue("poetry")
	String poetryBinary();

	/**
	 * Comma-separated. The default only updates the manifest and the lock file, without
	 * installing anything.
	 */
	@Separator(",")
	@Key("poetry.upgrade.parameters")
	@DefaultValue("add,--lock")
	String[] poetryPackageUpgradeParameters();

	/**
	 * When set, the output of poetry is logged at debug level instead of info.
	 */
	@Key("poetry.run.quietly")
	@DefaultValue("true")
	boolean poetryRunQuietly();

}
