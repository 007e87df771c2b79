/*
 * Declares the jsDelivr settings read through the OWNER library, each with a default.
 */
package com.belraro.scanners.javascript.jsdlvr;

import java.net.URL;

import org.aeonbits.owner.Config;

public interface JsdlvrConfig extends Config {

	@Key("jsdlvr.api.url")
	@DefaultValue("https://data.jsdelivr.com")
	URL jsdelivrApiRoot();

	@Key("jsdlvr.api.max.calls.second")
	@DefaultValue("99")
	double jsdlvrMaxCallsPerSecond();

	/**
	 * Newline-separated name=replacement pairs, parsed by Cdnjs.extractMappings.
	 */
	@Key("jsdlvr.names.mappings")
	@DefaultValue("twitter-bootstrap=bootstrap\nangularjs=angular")
	String jsdlvrNameMappings();
}
