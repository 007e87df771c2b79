/*
 * Supplies the jupyter shell timeout, 120 seconds unless the key is set.
 */
package com.belraro.servers.dependency.jupyter;

import org.aeonbits.owner.Config;

public interface JupyterConfig extends Config {

    @Key("jupyter.shell.timeout.seconds")
    @DefaultValue("120")
    int jupyterShellTimeoutSeconds();

}
