/*
 * Configuration keys, read through the owner library, with their defaults. They name the Perl
 * manifest files looked for in each folder, the carton binary, the cpanfile and snapshot names,
 * and whether a missing snapshot should be generated. Overriding a key changes which files the
 * parsers and the generator look for.
 */
package com.belraro.servers.dependency.perl;

import org.aeonbits.owner.Config;

public interface PerlConfig extends Config {

    @Key("perl.meta.yaml")
    @DefaultValue("META.yml")
    String perlMetaYamlFile();

    @Key("perl.meta.json")
    @DefaultValue("META.json")
    String perlMetaJsonFile();

    @Key("perl.carton.binary")
    @DefaultValue("carton")
    String perlCartonBinary();

    @Key("perl.cpanfile")
    @DefaultValue("cpanfile")
    String perlCpanfile();

    @Key("perl.cpansnapshot")
    @DefaultValue("cpanfile.snapshot")
    String perlCpansnapshot();
    
    /**
     * When false, PerlDependencyGenerator never runs carton, even if the snapshot is missing.
     */
    @Key("perl.generate.cpansnapshot")
    @DefaultValue("true")
    boolean generateCpanSnapshot();
}
