/*
 * Owner-library configuration keys naming the Composer lock file, manifest file and executable,
 * each with a default used when unset.
 */
package com.belraro.servers.dependency.php.composer;

import org.aeonbits.owner.Config;

public interface ComposerConfig extends Config {
	
	@Key("composer.lock.file")
	@DefaultValue("composer.lock")
	String composerLockFile();
	
	@Key("composer.json.file")
	@DefaultValue("composer.json")
	String composerJsonFile();
	
	@Key("composer.binary")
	@DefaultValue(ComposerRunner.NAME)
	String composerBinary();
}
