/*
 * Supplies the toml and lock file names, the uv executable and the arguments for adding a package,
 * each read from configuration keys with a default when unset.
 */
package com.belraro.servers.dependency.python.uv;

import org.aeonbits.owner.Config;

public interface UvConfig extends Config {

	@Key("uv.toml.file.name")
	@DefaultValue("pyproject.toml")
	String uvTomlFileName();
	
	@Key("uv.lock.file.name")
	@DefaultValue("uv.lock")
	String uvLockFileName();

	@Key("uv.binary")
	@DefaultValue("uv")
	String uvBinary();
	
	@Separator(",")
	@Key("poetry.add.parameters")
	@DefaultValue("add")
	String uvPackageUpgradeParameters();

}
