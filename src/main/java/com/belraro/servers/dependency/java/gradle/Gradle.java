/*
 * Finds the Gradle executable to run for a project folder: a wrapper script in that folder when
 * one exists, otherwise (through findAny) the binary named in GradleConfig. Each instance pairs
 * the file used as the shell command with a BuildTool that describes it, and equality depends only
 * on that file. Construction tries to mark the file executable. For the configured binary, the
 * BuildTool gets its version by running the binary with -version through the given Shell and
 * reading a dotted number from output lines that contain "Gradle".
 */
package com.belraro.servers.dependency.java.gradle;

import com.belraro.common.concepts.Language;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.BuildTool;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Gradle {

    /**
     * Resolved once when the class loads; find uses it to decide whether gradlew.bat is
     * considered.
     */
    private static final OS os = OS.get();
    private static final Logger log = LoggerFactory.getLogger(Gradle.class);
    /**
     * Shared descriptors, so every wrapper found for the same platform script reuses one BuildTool
     * instance.
     */
    private static final BuildTool GRADLEW_WIN_TOOL = new GradleWrapper ("gradlew.bat", "GradleWrapper(win)", "1.0");
    private static final BuildTool GRADLEW_LXI_TOOL = new GradleWrapper ("gradlew", "GradleWrapper(lxi)", "1.0");
    /**
     * Matches a dotted number with at least two parts, such as "8.5" or "7.6.1", but not a lone
     * "8".
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+(\\.\\d+)+)");

    private BuildTool tool;
    private File path;

    /**
     * Package-private, so outside callers go through findWrapper or findAny.
     */
    Gradle(File pathTo, BuildTool tool) {
        this.tool = tool;
        this.path = pathTo;
        ensureExecutable(path);
    }

    public BuildTool getBuildTool() {
        return tool;
    }

    public String getShellCommand() {
        // The path is returned as stored, not made absolute, so a configured bare name such as the
        // default "gradle" reaches the shell unchanged.
        return path.getPath();
    }

    @Override
    public int hashCode() {
        // Hashing and equals use only the path, so two instances with the same file but different
        // tools compare equal.
        return path.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Gradle other = (Gradle) obj;
        // Two null paths count as equal.
        if (path == null) {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "[tool="+tool+", path="+path+"]";
    }

    /**
     * Find any gradle wrapper (gradlew/gradlew.bat) available in this folder.
     * Equivalent to {@code find(folder, null)}
     */
    public static Gradle findWrapper(File folder) {
        // With a null default this returns null when the folder has no wrapper script.
        return Gradle.find(folder, null);
    }

    /**
     * Find any gradle wrapper (gradlew/gradlew.bat) or fall back to the
     * gradle binary set in the configuration.
     */
    public static Gradle findAny(File folder, GradleConfig config, Shell shell) {
        // The configured fallback is built before the folder is checked, so it is constructed even
        // when a wrapper is picked later.
        Gradle gradleByConfig = new Gradle(new File(config.gradleBinary()), createToolByConfig(config, shell));
        if (folder == null) {
            return gradleByConfig;
        }
        return find(folder, gradleByConfig);
    }

    private static Gradle find(File folder, Gradle defval) {
        Gradle ret = defval;
        log.debug("Detecting gradle weapper in folder {}", folder);
        // On Windows gradlew.bat is preferred; if it is absent, or on any other OS, plain gradlew
        // is tried next, so Windows can also end up with gradlew.
        if (os.family() == OS.Family.windows && new File(folder, "gradlew.bat").exists()) {
            log.debug("On windows, found gradlew.bat");
            ret = new Gradle (new File(folder, "gradlew.bat"), GRADLEW_WIN_TOOL);
        } else if (new File(folder, "gradlew").exists()) {
            log.debug("On linux/mac, found gradlew");
            ret = new Gradle (new File(folder, "gradlew"), GRADLEW_LXI_TOOL);
        } else {
            log.debug("No gradle wrapper found: using default {}", defval);
        }
        return ret;
    }

    private static void ensureExecutable (File script) {
        try {
            // Failures are logged as warnings and never thrown, and the boolean from setExecutable
            // is not checked.
            if (!script.canExecute()) {
                script.setExecutable(true);
            }
        } catch (Exception any) {
            log.warn("Unexpected", any);
        }
    }

    private static BuildTool createToolByConfig (GradleConfig config, Shell shell) {
        // This tool describes the configured binary and runs a new process on every getVersion
        // call.
        return new BuildTool() {

            @Override
            public String getVersion() {
                // Callers always get quiet mode, so the process output is logged at debug level.
                return getVersion(true);
            }

            @Override
            public String getName() {
                return "gradle";
            }

            @Override
            public Language getLanguage() {
                return Language.java;
            }

            private String getVersion(boolean quiet) {
                // One-element array, because the anonymous gobbler cannot assign a local variable;
                // a later matching line overwrites an earlier one.
                String [] version = new String [1];
                Shell.Options options = basicOptions()
                    .withOutputGobbler(new LineGobbler() {
                        @Override
                        public void process(String type, String line) {
                            if (quiet) {
                                Shell.DEBUG_GOBBLER.process(type, line);
                            } else {
                                Shell.INFO_GOBBLER.process(type, line);
                            }
                            // A line such as "Gradle 8.5" yields "8.5"; lines without "Gradle" are
                            // ignored even when they hold a version number.
                            if (line.contains("Gradle")) {
                                Matcher m = VERSION_PATTERN.matcher(line);
                                if (m.find()) {
                                    version [0] = m.group(1);
                                }
                            }
                        }
                    })
                    .withErrorGobbler(quiet? Shell.DEBUG_GOBBLER:Shell.WARN_GOBBLER);
                String [] commands = new String [] { config.gradleBinary(), "-version"};
                // Stays -2 if exec throws IOException, so the warning below shows -2 in that case.
                // A zero exit with no matching line returns null, and other outcomes return "N/A".
                int exitCode = -2;
                try {
                    exitCode = shell.exec(commands, options).waitFor();
                    if (0 == exitCode) {
                        log.info("Gradle version found: {}", version [0]);
                        return version [0];
                    }
                } catch (IOException e) {
                    if (quiet) {
                        log.debug("Unexpected exception: ", e);
                    } else {
                        log.warn("Unexpected exception: ", e);
                    }
                }
                log.warn("Unexpected exit code: {}", exitCode);
                return "N/A";
            }

            private Shell.Options basicOptions() {
                // Starts from a copy of the current environment, then overrides JAVA_HOME when one
                // is known.
                Shell.Options options =
                    new Shell.Options()
                        .withEnvironmentVariables(OS.get().getenv());
                String javaHome = getJavaHome();
                if (javaHome!=null) {
                    options.withEnvironmentVariable("JAVA_HOME", javaHome);
                }
                return options;
            }

            private String getJavaHome () {
                // The jdk.home system property takes precedence over the JAVA_HOME environment
                // variable; if neither is set, the environment is passed on unchanged.
                String javaHome = System.getProperty("jdk.home");
                if (javaHome==null) {
                    javaHome =  System.getenv("JAVA_HOME");
                }
                return javaHome;
            }
        };
    }

}
