/*
 * Runs Leiningen through Shell for projects that have a project.clj file. buildPom runs lein pom
 * in the project folder and records project.clj as the original manifest when the exit code is 0
 * and pom.xml exists. getVersion runs lein -v and parses its output. Both commands run with the
 * current process environment.
 */
package com.belraro.servers.dependency.clojure;

import com.belraro.common.concepts.Language;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LeiningenRunner implements ClojureBuildTool {

    private static final Logger log = LoggerFactory.getLogger(LeiningenRunner.class);

    private final Shell sh;
    /**
     * Null until buildPom succeeds; ClojureDependencyGenerator reads it to point results at
     * project.clj.
     */
    private File originalManifest;


    public LeiningenRunner(Shell sh) {
        this.sh = sh;
    }

    @Override
    public String getVersion() {
        String[] version = new String[1];
        Shell.Options parseVersion = defaultOptions()
                .withOutputGobbler((type, line) -> {
                    // For example, "Leiningen X on Java Y" splits into "Leiningen X " and " Y",
                    // and removing "Leiningen" and trimming leaves "X".
                    String[] lineParts = line.split("on Java");
                    log.debug("processing {}", Arrays.asList(lineParts));
                    // Any line with text besides the separator yields at least one part, so each
                    // such line overwrites the value and the last one printed decides the result.
                    if (lineParts.length > 0) {
                        version[0] = lineParts[0].replace("Leiningen", "").trim();
                    }
                });

        try {
            int res = sh.exec(new String[]{"lein", "-v"}, parseVersion).waitFor();
            if (res != 0) {
                return null;
            }
            return version[0];
        } catch (IOException e) {
            log.warn("encountered exception while parsing version {}", e);
            return null;
        }
    }

    @Override
    public File buildPom(File workingDirectory) {
        try {
            Shell.Options options = defaultOptions().onDirectory(workingDirectory);
            int res = sh.exec(new String[]{"lein", "pom"}, options).waitFor();
            File pom = new File(workingDirectory, "pom.xml");
            if (res == 0) {
                if (pom.isFile()) {
                    this.originalManifest = projectCljFile(workingDirectory);
                    return pom;
                } else {
                    log.warn("could not find pom in expected path {}/pom.xml", workingDirectory);
                }
            }

        } catch (IOException e) {
            log.debug("Unexpected exception whilst building pom: ", e);
        }

        log.warn("unable to build pom with lein");
        return null;
    }

    private Shell.Options defaultOptions() {
        return new Shell.Options()
                .withEnvironmentVariables(OS.get().getenv());
    }

    @Override
    public File originalManifest() {
        return originalManifest;
    }

    private File projectCljFile(File workingDirectory) {
        return new File(workingDirectory, "project.clj");
    }

    @Override
    public String getName() {
        return "lein";
    }

    @Override
    public Language getLanguage() {
        return Language.clojure;
    }

    @Override
    public boolean isSupported(File folder) {
        return projectCljFile(folder).isFile();
    }
}
