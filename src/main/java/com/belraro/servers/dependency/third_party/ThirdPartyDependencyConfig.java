package com.belraro.servers.dependency.third_party;

import org.aeonbits.owner.Config;

/**
 * An interface to configure and sort of "immutable"client for system properties key-values.
 */
public interface ThirdPartyDependencyConfig extends Config {

	/**
	 * Files whose names start with this prefix are read as manifests.
	 */
	@Key("tpd.file.prefix")
	@DefaultValue("third-party-dependency")
	String tpdFilePrefix();
}
