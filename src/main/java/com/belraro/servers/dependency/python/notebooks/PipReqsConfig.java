/*
 * Holds the pipreqs wait bound, read under key pipreqs.shell.timeout.millis with default 300,
 * which PipReqs passes to waitFor.
 */
package com.belraro.servers.dependency.python.notebooks;

import org.aeonbits.owner.Config;

public interface PipReqsConfig extends Config {

    @Key("pipreqs.shell.timeout.millis")
    @DefaultValue("300")
	int pipreqsShellTimeoutSeconds();
	
}
