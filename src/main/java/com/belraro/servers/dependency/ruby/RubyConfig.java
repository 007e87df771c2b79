/*
 * Maps property keys to the Gemfile name, the lockfile name and the bundle binary, with defaults
 * used when a key is not set.
 */
package com.belraro.servers.dependency.ruby;

import org.aeonbits.owner.Config;

public interface RubyConfig extends Config {

	@Key("gem.file")
	@DefaultValue("Gemfile")
	String gemFile();

	@Key("gem.lock.file")
	@DefaultValue("Gemfile.lock")
	String gemLockFile();

	@Key("bundle.binary")
	@DefaultValue("bundle")
	String bundleBinary();

}
