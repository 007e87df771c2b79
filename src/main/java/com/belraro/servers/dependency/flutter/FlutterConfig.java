package com.belraro.servers.dependency.flutter;

import org.aeonbits.owner.Config;

/**
 * Dart / Flutter (pub) settings. Each key falls back to its default value when it is not
 * configured.
 */
public interface FlutterConfig extends Config {

	@Key("pubspec.yaml.filename")
	@DefaultValue("pubspec.yaml")
	String pubspecYamlFilename();

	@Key("pubspec.lock.filename")
	@DefaultValue("pubspec.lock")
	String pubspecLockFilename();

	@Key("dart.binary")
	@DefaultValue("dart")
	String dartBinary();

	/**
	 * The words passed to the dart binary to print the resolved dependency graph as JSON on the
	 * standard output.
	 */
	@Key("dart.tree.command")
	@Separator(",")
	@DefaultValue("pub,deps,--json")
	String[] dartTreeCommand();

}
