/*
 * Describes a Gradle wrapper as a Java build tool, using values fixed at construction. Nothing
 * here runs or reads the script, and the name and version returned are exactly those passed in.
 */
package com.belraro.servers.dependency.java.gradle;

import com.belraro.common.concepts.Language;
import com.belraro.servers.dependency.BuildTool;

/**
 * Fixed descriptor for a Gradle wrapper script (gradlew or gradlew.bat) found in a project
 * folder. Its version is the one given, as the wrapper is never run to ask.
 */
public class GradleWrapper implements BuildTool {

    /**
     * Kept only for toString; no other method reads it.
     */
    private final String script;
    private final String name;
    private final String version;

    public GradleWrapper(String script, String name, String version) {
        this.script = script;
        this.name = name;
        this.version = version;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Language getLanguage() {
        return Language.java;
    }

    @Override
    public String toString() {
        return "[script=" + script + ", name=" + name + ", version=" + version + "]";
    }
}
