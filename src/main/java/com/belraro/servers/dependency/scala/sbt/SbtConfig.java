/*
 * Declares the OWNER-backed settings for running sbt: the binary to call, its arguments, and the
 * plugin line appended to project/plugins.sbt.
 */
package com.belraro.servers.dependency.scala.sbt;

import org.aeonbits.owner.Config;

public interface SbtConfig  extends Config { 

    @Key("sbt.binary") 
    @DefaultValue("sbt")
    String sbtBinary();
        
    /**
     * The comma separator splits the default into two sbt arguments.
     */
    @Separator(",")
    @Key("sbt.dependency.parameters")  
    @DefaultValue("-Dsbt.log.noformat=true, dependencyDot\n")  
    String [] dbtDependencyParameters();

    @Key("sbt.dependency.directive") 
    @DefaultValue("addSbtPlugin(\"net.virtual-void\" % \"sbt-dependency-graph\" % \"0.10.0-RC1\")\n")
    String sbtDependencyDirective();
}
