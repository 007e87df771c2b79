/*
 * Settings for the go executable to run and the module manifest file name, each with a default.
 */
package com.belraro.servers.dependency.go;

import org.aeonbits.owner.Config;

public interface GolangConfig extends Config {
	
	@Key("go.binary")
    @DefaultValue("go")
    String goBinary();

	@Key("go.mod.file")
    @DefaultValue("go.mod")
    String goModFile();

}
