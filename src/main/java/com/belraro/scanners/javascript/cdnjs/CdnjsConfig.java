/*
 * Declares cdnjs settings for the OWNER config library, each under a property key with a default:
 * API root, allowed calls per second, name mappings, cache folder, list staleness and list
 * filename.
 */
package com.belraro.scanners.javascript.cdnjs;

import java.io.File;
import java.net.URL;

import org.aeonbits.owner.Config;

public interface CdnjsConfig extends Config {

    @Key("cdnjs.api.url")
    @DefaultValue("https://api.cdnjs.com/")
    public URL cdnjsApiRoot();

    @Key("cdnjs.api.max.calls.second")
    @DefaultValue("99")
    public double cdnjsMaxCallsPerSecond();
    
    /**
     * Properties syntax; keys must be lower-case, since lookups use the lower-cased name.
     */
    @Key("cdnjs.names.mappings")
    @DefaultValue("bootstrap=twitter-bootstrap")
    public String cdnjsNameMappings();
    
    @Key("cdnjs.cache.folder")
    @DefaultValue("~/.belraro/cdnjs")
    public File cdnjsCacheFolder();

    @Key("cdnjs.list.max.stale.minutes")
    @DefaultValue("60")
    public long cdnjsListMaxStaleTimeInMinutes();
    
    @Key("cdnjs.libraries.filename")
    @DefaultValue("libraries")
    public String cdnjsLibrariesFilename();
}
