/*
 * A Clojure build tool that can write pom.xml from its own manifest and report that manifest.
 */
package com.belraro.servers.dependency.clojure;

import com.belraro.servers.dependency.BuildTool;

import java.io.File;

interface ClojureBuildTool extends BuildTool {
    boolean isSupported(File folder);

    File buildPom(File workingDirectory);

    File originalManifest();
}
