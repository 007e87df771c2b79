/*
 * OWNER-library configuration for authorization: an optional auth file, the browser login page
 * built from the proto, env and domain properties, and the local callback port.
 */
package com.belraro.cli.auth;

import java.io.File;
import java.net.URI;

import org.aeonbits.owner.Config;

public interface AuthConfig  extends Config {

    @Key("cli.param.authorization.file")
    public File getAuthorizationFilename();
    
    @DefaultValue("${proto}://${env}.${domain}/auth_cli.html")
    @Key("website.uri")
    public URI belraroCliURI();
    
    @DefaultValue("12585")
    @Key("webserver.port")
    public int webServerPort();
    
}
