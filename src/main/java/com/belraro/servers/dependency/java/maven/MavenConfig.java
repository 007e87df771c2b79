/*
 * Typed configuration for the Maven runs, built on the OWNER library: each method reads the
 * property named in @Key, falls back to @DefaultValue, and list-valued keys are split on commas.
 */
package com.belraro.servers.dependency.java.maven;

import org.aeonbits.owner.Config;

public interface MavenConfig extends Config {
  @Key("maven.binary")
  @DefaultValue("mvn")
  String mavenBinary();

  /**
   * The tree goal writes DOT output, which the DOT-based dependency parser reads. The extra flags
   * skip plugins that do not affect dependency resolution.
   */
  @Separator(",")
  @Key("maven.tree.parameters")
  @DefaultValue(
      "org.apache.maven.plugins:maven-dependency-plugin:3.3.0:tree, -DoutputType=dot, -DappendOutput=true, -Dlicense.skip, -Dcheckstyle.skip=true, -Dpmd.skip=true, -Denforcer.skip=true")
  String[] mavenTreeParameters();

  @Separator(",")
  @Key("maven.install.parameters")
  @DefaultValue(
      "-Dlicense.skip, -Dcheckstyle.skip=true, -Dpmd.skip=true, -Denforcer.skip=true, -Dmaven.test.skip=true, -DskipTests=true, --update-snapshots, install")
  String[] mavenInstallParameters();

  @Key("maven.binary.config.force")
  @DefaultValue("false")
  boolean mavenForceUseConfigBinary();

  /**
   * Has no default, so it is null when the property is unset.
   */
  @Key("maven.profile")
  String mavenProfile();

  @Key("maven.include.all")
  @DefaultValue("false")
  boolean mavenIncludeAllDependencies();

  @Separator(",")
  @Key("maven.extra.parameters")
  @DefaultValue("")
  String[] mavenExtraParameters();

  @Key("maven.verbose")
  @DefaultValue("false")
  boolean mavenVerbose();

  @Key("maven.pom.file")
  @DefaultValue("pom.xml")
  String pomFile();
}
