/*
 * Configuration keys, with defaults, for the Unity manifest file name, lock file name and plugin
 * folder paths.
 */
package com.belraro.servers.dependency.unity;

import org.aeonbits.owner.Config;

public interface UnityConfig extends Config {

    @Key("unity.manifest.filename")
    @DefaultValue("manifest.json")
    String unityManifestFilename();

    @Key("unity.lock.filename")
    @DefaultValue("packages-lock.json")
    String unityLockFilename();

    @Key("unity.plugins.folders")
    @DefaultValue("Assets/Plugins")
    String[] unityPluginsPaths();
    
}
