/*
 * Declares the OWNER-library configuration for .NET dependency detection, each key read from a
 * property and falling back to the annotated default when absent. It extends PaketConfig, so one
 * generated proxy answers both the dotnet and the paket keys, and the list-valued keys are split
 * on commas.
 */
package com.belraro.servers.dependency.dotnet;

import com.belraro.servers.dependency.dotnet.paket.PaketConfig;

import java.util.Set;

import org.aeonbits.owner.Config;

public interface DotnetConfig extends Config, PaketConfig {

    @Key("dotnet.binary")
    @DefaultValue("dotnet")
    String dotnetBinary();

    @Key("dotnet.restore")
    @DefaultValue("true")
    boolean useDotnetRestore();

    /**
     * Each comma-separated element becomes one argument; the default yields the single argument
     * restore.
     */
    @Separator(",")
    @Key("dotnet.restore.parameters")
    @DefaultValue("restore")
    String[] dotnetRestoreParameters();

    /**
     * Holds the name of an environment variable, not its value.
     */
    @Key("dotnet.env.var.skip.experience")
    @DefaultValue("DOTNET_SKIP_FIRST_TIME_EXPERIENCE")
    String dotnetEnvvarSkipFirsTimeExperience();

    @Separator(",")
    @Key("dotnet.solution.test.folder.prefixes")
    @DefaultValue("test")
    Set<String> dotnetSolutionTestFolderPrefixes();

    @Separator(",")
    @Key("dotnet.solution.test.folder.words")
    @DefaultValue("tests, test")
    Set<String> dotnetSolutionTestFolderWords();

    @Separator(",")
    @Key("dotnet.solution.source.folder.prefixes")
    @DefaultValue("src,source")
    Set<String> dotnetSolutionSourceFolderPrefixes();

    @Separator(",")
    @Key("dotnet.folders.excluded")
    @DefaultValue("lib,examples,samples")
    Set<String> dotnetFoldersExcluded();

    @Key("dotnet.deps")
    @DefaultValue("false")
    boolean dotnetUseDeps();

    @Key("dotnet.tree.adjustment")
    @DefaultValue("false")
    boolean dotnetTreeAdjustment();

    @Key("dotnet.enforce.direct.dependency.wins")
    @DefaultValue("true")
    boolean directDependencyWinsOverridesEnabled();

    @Key("dotnet.assets.ingest.runtimelibs")
    @DefaultValue("true")
    boolean runtimeLibsIngestionEnabled();
    
}
