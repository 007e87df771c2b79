/*
 * Binds gradle.* properties to typed accessors through the OWNER Config library, falling back to
 * the annotated defaults. The settings cover the binary to run, the argument lists for dependency,
 * Kotlin-script and project-listing runs, a build-script snippet that defines the all_dependencies
 * task, whether only the root folder is scanned, and the build and settings file names. Values
 * marked with a comma separator are split into arrays or sets.
 */
package com.belraro.servers.dependency.java.gradle;

import java.util.Set;

import org.aeonbits.owner.Config;

/**
 * Configuration for Gradle
 *
 */
public interface GradleConfig extends Config {

    @Key("gradle.binary")
    @DefaultValue("gradle")
    String gradleBinary();

    @Separator(",")
    @Key("gradle.dependency.parameters")
    @DefaultValue("--no-daemon, --no-parallel, -q, all_dependencies")
    String[] gradleDependencyParameters();

    /**
     * Defines an all_dependencies report task on the root project and on every subproject; the
     * name matches the last default argument of gradle.dependency.parameters.
     */
    @Key("gradle.dependency.directive")
    @DefaultValue(
    "subprojects {" +
    "task all_dependencies(type: DependencyReportTask) {}" +
    "}\n" +
    "task all_dependencies(type: DependencyReportTask) {}\n")
    String gradleDependencyDirective();

    /**
     * When true, only the root folder is processed and the subproject listing is skipped.
     */
    @Key("gradle.root.only")
    @DefaultValue("true")
    boolean gradleRootOnly();

    @Separator(",")
    @Key("gradle.folders.excluded")
    @DefaultValue("gradle")
    Set<String> gradleFoldersExcluded();

    @Separator(",")
    @Key("gradle.kts.dependency.set")
    @DefaultValue("dependencies")
    String gradleKtsDependencySet();

    @Separator(",")
    @Key("gradle.kts.dependency.parameters")
    @DefaultValue("--no-daemon, --no-parallel, -q, ${gradle.kts.dependency.set}")
    String[] gradleKtsDependencyParameters();

    @Separator(",")
    @Key("gradle.listProjects.parameters")
    @DefaultValue("--no-daemon, --no-parallel, -q, projects")
    String[] gradleListProjectsParameters();

    @Separator(",")
    @Key("gradle.configurations")
    @DefaultValue("")
    Set<String> gradleConfigurations();

    @Key("gradle.buildfile")
    @DefaultValue("build.gradle")
    String buildGradleStd();

    @Key("gradle.buildfile.kts")
    @DefaultValue("build.gradle.kts")
    String buildGradleKts();

    @Key("gradle.settingsfile")
    @DefaultValue("settings.gradle")
    String settingsGradle();

    @Key("gradle.settingsfile.kts")
    @DefaultValue("settings.gradle.kts")
    String settingsGradleKts();

}
