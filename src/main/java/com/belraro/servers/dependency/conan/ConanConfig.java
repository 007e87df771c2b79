/*
 * Declares the Conan settings read through the OWNER library, on top of the inherited Paket
 * settings, each key with a default file name, binary or template; ConanPyGenerator replaces the
 * literal REQUIREMENTS in the template with quoted requirement strings.
 */
package com.belraro.servers.dependency.conan;

import com.belraro.servers.dependency.dotnet.paket.PaketConfig;

import org.aeonbits.owner.Config;

public interface ConanConfig extends Config, PaketConfig {

	@Key("conan.conanfile.py.name")
	@DefaultValue("conanfile.py")
	String conanPyFileName();
	
	@Key("conan.conanfile.txt.name")
	@DefaultValue("conanfile.txt")
	String conanTxtFileName();

	@Key("conan.conanfile.lock.name")
	@DefaultValue("conan.lock")
	String conanLockFileName();

	@Key("conan.binary")
	@DefaultValue("conan")
	String conanBinary();

	@Key("conan.conanfile.py.template")
	@DefaultValue("from conans import ConanFile\n" + 
			"class Sample(ConanFile):\n" + 
			"   requires = [REQUIREMENTS]\n")
	String conanFilePyTemplate();


};
