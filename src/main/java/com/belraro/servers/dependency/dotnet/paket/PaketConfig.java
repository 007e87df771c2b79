/*
 * Owner-library configuration keys naming the paket dependency and lock files and whether paket
 * handling is switched on, each with a default.
 */
package com.belraro.servers.dependency.dotnet.paket;

import org.aeonbits.owner.Config;

public interface PaketConfig extends Config {
    @Key("paket.deps.file.name")
    @DefaultValue("paket.dependencies")
    String paketDepsFileName();

    @Key("paket.lock.file.name")
    @DefaultValue("paket.lock")
    String paketLockFileName();

    @Key("paket.enabled")
    @DefaultValue("true")
    boolean paketEnabled();

}
