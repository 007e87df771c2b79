/*
 * Declares the settings for R dependency handling as an Owner Config interface, where each method
 * is bound to a property key and falls back to its default when that key is unset. Defaults
 * written as ${key} are expanded by Owner from other keys. As a result, the renv command strings
 * follow whatever r.renv.binary holds, and the install expression chains the init, install and
 * snapshot commands in that order.
 */
package com.belraro.servers.dependency.r;

import org.aeonbits.owner.Config;

public interface RConfig extends Config {

    @Key("r.description.file")
    @DefaultValue("DESCRIPTION")
    public String rDescriptionFile() ;
    
    
    @Key("r.renv.lock.file")
    @DefaultValue("renv.lock")
    public String renvLockFile() ;
    
    
    @Key("r.binary")
    @DefaultValue("R")
    public String rBinary();
    
    
    /**
     * The default splits at the comma into the two entries --slave and -e.
     */
    @Separator(",")
    @Key("r.expr.parameters")
    @DefaultValue("--slave,-e")
    public String[] rExpressionExecParams();
    
    @Key("r.renv.binary")
    @DefaultValue("renv")
    public String renvBinary();
    
    @Key("r.renv.version.command")
    @DefaultValue("packageVersion('${r.renv.binary}')")
    public String renvVersionCommand();
    
    @Key("r.renv.init.command")
    @DefaultValue("${r.renv.binary}::init(bare = TRUE)")
    public String renvInitCommand();
    
    @Key("r.renv.install.command")
    @DefaultValue("${r.renv.binary}::install()")
    public String renvInstallCommand();

    @Key("r.renv.snapshot.command")
    @DefaultValue("${r.renv.binary}::snapshot()")
    public String renvSnapshotCommand();
    
    /**
     * A command to be executed at every install, typically to initialise renv and
     * create the lockfile, if not already created. 
     */
    @Separator(",")
    @Key("r.renv.install.parameters")
    @DefaultValue("${r.renv.init.command}; ${r.renv.install.command}; ${r.renv.snapshot.command};")
    public String renvInstallExpression();
    
    
}
