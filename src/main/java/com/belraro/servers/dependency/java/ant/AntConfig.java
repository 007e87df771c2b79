/*
 * Declares the OWNER-library settings for the Ant integration: the executable name, the build file
 * names, the jar glob, the generator choice and the Ivy target text, each with a default.
 */
package com.belraro.servers.dependency.java.ant;

import java.util.List;

import org.aeonbits.owner.Config;

public interface AntConfig extends Config {

    String TASK_NAME = "belraro-dependency-tree";

    @Key("ant.binary")
    @DefaultValue("ant")
    String antBinary();

    @Separator(",")
    @Key("ant.ivy.task.name")
    @DefaultValue(TASK_NAME)
    String antIvyTaskName();

    @Separator(",")
    @Key("ant.extra.parameters")
    @DefaultValue("")
    List<String> antExtraParameters();

    /**
     * Variable expansion is off, so ${ivy.version} reaches Ant literally. The text defines a
     * target named TASK_NAME that resolves with Ivy, echoes a marker and the Ivy version, writes a
     * dot report into TMPFOLDER, and ends with the closing project tag.
     */
    @DisableFeature(DisableableFeature.VARIABLE_EXPANSION)
    @Key("ant.ivy.dependency.directive")
    @DefaultValue
    ("\n" +
            "    <target name=\"" + TASK_NAME + "\" description=\"this task was added by belraro - feel free to remove it if you "
            + "find it\" >\n" +
            "        <ivy:resolve haltonfailure=\"false\"/>\n" +
            "        <echo message=\"--- Belraro ---\"/>\n" +
            "        <echo message=\"${ivy.version}\"/>\n" +
            "        <ivy:report todir=\"TMPFOLDER\" dot=\"true\" graph=\"false\" xsl=\"false\" xml=\"false\"/>\n" +
            "    </target>\n" +
            "</project>\n")
    String antIvyDependencyDirective();

    /**
     * Handed to FileSystems.getPathMatcher, so it needs a syntax prefix such as glob:.
     */
    @Key("ant.matcher.libraries")
    @DefaultValue("glob:**/*.jar")
    String antMatcherForLibraries();

    @Key("ant.generators.ivy.only")
    @DefaultValue("false")
    boolean useOnlyAntIvyGenerator();

    @Key("ant.build.file")
    @DefaultValue("build.xml")
    String antBuildFile();

    @Key("ant.ivy.build.file")
    @DefaultValue("build.xml")
    String antIvyBuildFile();
}
