/*
 * Names the Swift Package Manager manifest and resolved files and the swift executable, plus two
 * switches, both on by default, that decide whether each file is used.
 */
package com.belraro.servers.dependency.swift;

import org.aeonbits.owner.Config;

/**
 * Settings of the Swift Package Manager scan, read through the Owner library; each default
 * applies whenever its key is not set.
 */
public interface SwiftPmConfig extends Config {

	@Key("spm.package.swift.filename")
	@DefaultValue("Package.swift")
	String spmPackageSwiftFilename();

	@Key("spm.package.resolved.filename")
	@DefaultValue("Package.resolved")
	String spmPackageResolvedFilename();

	@Key("spm.package.swift.enabled")
	@DefaultValue("true")
	boolean spmPackageSwiftEnabled();

	@Key("spm.package.resolved.enabled")
	@DefaultValue("true")
	boolean spmPackageResolvedEnabled();

	@Key("swift.binary")
	@DefaultValue("swift")
	String swiftBinary();

}
