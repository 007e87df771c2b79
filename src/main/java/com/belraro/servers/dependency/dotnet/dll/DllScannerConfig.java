/*
 * Settings read through the OWNER library: the exiftool command to run, plus folder patterns that
 * filter where DLLs are accepted.
 */
package com.belraro.servers.dependency.dotnet.dll;

import org.aeonbits.owner.Config;

public interface DllScannerConfig extends Config {
	@Key("exiftool.binary")
	@DefaultValue("exiftool")
	String exiftoolBinary();

	@DefaultValue("")
	@Key("dll.exclude.folders")
	String[] getExcludedDllFolders();

	@DefaultValue("")
	@Key("dll.include.folders")
	String[] getIncludedDllFolders();

}
