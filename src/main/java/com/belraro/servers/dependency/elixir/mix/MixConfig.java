/*
 * Owner-library configuration keys naming the mix project and lock files, with their defaults.
 */
package com.belraro.servers.dependency.elixir.mix;

import org.aeonbits.owner.Config;

public interface MixConfig extends Config {
    @Key("mix.deps.file.name")
    @DefaultValue("mix.exs")
    String mixDepsFileName();

    @Key("mix.lock.file.name")
    @DefaultValue("mix.lock")
    String mixLockFileName();

}
