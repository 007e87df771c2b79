/*
 * Declares the OWNER-library keys that locate the Cargo manifest and lock and build cargo command
 * lines, each with a default value.
 */
package com.belraro.servers.dependency.rust;

import java.util.List;

import org.aeonbits.owner.Config;

public interface CargoConfig extends Config {

	@Key("cargo.toml.filename")
	@DefaultValue("Cargo.toml")
	String cargoTomlFilename();

	@Key("cargo.lock.filename")
	@DefaultValue("Cargo.lock")
	String cargoLockFilename();

	@Key("cargo.binary")
	@DefaultValue("cargo")
	String cargoBinary();

	/**
	 * Values are split on commas into separate process arguments, so no single argument may
	 * contain a comma.
	 */
	@Key("cargo.tree.parameters")
	@Separator(",")
	@DefaultValue("tree,--prefix,depth,--format,|{p}|{l}|")
	String[] cargoTreeParameters();

	/**
	 * With no prefix, the {p}|{l}| format prints lines like "serde v1.0.0|MIT OR Apache-2.0|",
	 * which CargoLicenseParser splits on the pipe.
	 */
	@Key("cargo.license.parameters")
	@Separator(",")
	@DefaultValue("tree,--prefix,none,--format,{p}|{l}|")
	String[] cargoLicenseParameters();

	/**
	 * PKGNAME and PKGVERSION appear as literal tokens in the default value; this interface does
	 * not replace them.
	 */
	@Key("cargo.add.parameters")
	@Separator(",")
	@DefaultValue("add,PKGNAME@PKGVERSION")
	List<String> cargoAddParameters();

	@Key("cargo.update.parameters")
	@Separator(",")
	@DefaultValue("update,-p,PKGNAME,--precise,PKGVERSION")
	List<String> cargoUpdateParameters();

}
