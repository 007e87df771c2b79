/*
 * Runs the Clojure CLI through Shell for projects that have a deps.edn file. buildPom runs clojure
 * -Spom in the project folder and, on exit code 0, records deps.edn as the original manifest.
 * getVersion runs clojure --version and parses its output. Both commands run with the current
 * process environment.
 */
package com.belraro.servers.dependency.clojure;

import com.belraro.common.concepts.Language;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClojureCliRunner implements ClojureBuildTool {
    private static final Logger log = LoggerFactory.getLogger(ClojureCliRunner.class);
    private final Shell sh;
    /**
     * Null until buildPom succeeds; ClojureDependencyGenerator reads it afterwards so that results
     * point at deps.edn.
     */
    private File originalManifest = null;

    public ClojureCliRunner(Shell sh) {
        this.sh = sh;
    }

    @Override
    public File buildPom(File workingDirectory) {
        // Without deps.edn nothing is run and null is returned.
        if (!isSupported(workingDirectory)) {
            log.warn("folder does not contain supported manifest");
            return null;
        }

        Shell.Options runtimeOptions = defaultOptions().onDirectory(workingDirectory);
        try {

            // output on STDOUT and STDERR is ignored, only the exit code is checked
            int res = sh.exec(new String[] { "clojure", "-Spom" }, runtimeOptions).waitFor();

             // Success is judged by the exit code alone, and the returned pom.xml file is not
             // checked for existence here, unlike in LeiningenRunner.
             if (res == 0) {
                log.debug("built pom");
                this.originalManifest = depsEdnFile(workingDirectory);
                return new File(workingDirectory, "pom.xml");

            }

        } catch (IOException e) {
            log.debug("Unexpected exception: ", e);
        }
        log.warn("unable to build pom with clojure cli");
        return null;
    }

    @Override
    public String getVersion() {
        // A one-element array lets the output lambda store a value, because captured locals must
        // be effectively final; when several lines match, the last one wins.
        String[] version = new String[] { null };
        Shell.Options parseVersion = defaultOptions()
                .withOutputGobbler((type, line) -> {
                    // For example, "Clojure CLI version X" splits into "" and " X", and the
                    // trimmed second part is kept.
                    String[] lineParts = line.split("Clojure CLI version");
                    log.debug("processing {} ", line);
                    if (lineParts.length > 1) {
                        version[0] = lineParts[1].trim();
                    } else {
                        log.warn("could not determine version");
                    }
                });

        try {
            int res = sh.exec(new String[] { "clojure", "--version" }, parseVersion).waitFor();
            if (res != 0) {

                return null;
            }
            return version[0];
        } catch (IOException e) {
            log.debug("Unexpected exception: ", e);
            return null;
        }
    }

    @Override
    public File originalManifest() {
        return originalManifest;
    }

    private File depsEdnFile(File workingDirectory) {
        return new File(workingDirectory, "deps.edn");
    }

    private Shell.Options defaultOptions() {
        return new Shell.Options()
                .withEnvironmentVariables(OS.get().getenv());
    }

    @Override
    public String getName() {
        return "clojureCLI";
    }

    @Override
    public Language getLanguage() {
        return Language.clojure;
    }

    @Override
    public boolean isSupported(File folder) {
        return depsEdnFile(folder).isFile();
    }
}
