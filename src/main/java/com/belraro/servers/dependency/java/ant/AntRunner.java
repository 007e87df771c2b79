/*
 * Runs Ant-based dependency generation for a folder. It probes Ant with -version, picks an ordered
 * list of generators from that result and the Ivy-only setting, and runs the first one that
 * accepts the folder and finishes fully or partially. The winning generator is kept in a field,
 * and dependencies(scope) answers from it, returning an empty list while none has succeeded. Shell
 * calls use basicOptions for their environment.
 */
package com.belraro.servers.dependency.java.ant;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.common.system.Shell.Options;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.Reporter;
import com.belraro.servers.dependency.Sha1Resolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class AntRunner implements BuildTool {

    public final static String NAME = "Ant";
    public final static String NONE = "N/A";
    /**
     * Captures a dotted version of two or more parts: for a line containing "Ant version 1.10.12",
     * group 1 is 1.10.12.
     */
    final static Pattern VERSION_PATTERN = Pattern.compile("(\\d+(\\.\\d+)+)");

    private static final Logger log = LoggerFactory.getLogger(AntRunner.class);

    private final Shell shell;
    private final AntConfig config;
    private final Sha1Resolver shaResolver;
    /**
     * Null until generateDependencies finds a working generator; a later failed run leaves the
     * previous one in place.
     */
    private Generator generator;

    /**
     * Describes one way of producing dependencies. supports is checked first, and run is called
     * only when it returns true. dependencies is reached only after run returned success or
     * partial.
     */
    public interface Generator {
        Result run(File folder, Reporter reporter) throws IOException;

        boolean supports(File folder) throws IOException;

        Collection<BareDependency> dependencies(Scope scope);
    }

    public AntRunner(AntConfig config, Shell shell,  Sha1Resolver resolver) {
        this.shell = shell;
        this.config = config;
        this.shaResolver = resolver;
        this.generator = null;
    }

    public Collection<BareDependency> dependencies(Scope scope) {
        return generator == null ? Collections.emptyList() : generator.dependencies(scope);
    }

    public Result generateDependencies(File folder, Reporter reporter) throws IOException {
        // Requires a readable directory with the configured antBuildFile inside it. If either
        // check fails, a FileNotFoundException is thrown before any generator runs.
        if (!folder.canRead() || folder.isFile())
            throw new FileNotFoundException("Cannot read from folder " + folder);

        File buildFile = new File(folder, config.antBuildFile());
        if (!buildFile.exists())
            throw new FileNotFoundException("Unable to find " + buildFile);

        // Order matters: the Ivy generator is tried before the jar-scanning one, so its result
        // wins whenever it succeeds. With Ivy-only requested and no Ant detected, the list is
        // empty and the method falls through to failure.
        Generator[] generators;
        if (this.config.useOnlyAntIvyGenerator()) {
            log.info("Explicitly requested use of Ant/Ivy generator");
            if (NONE.equals(getVersion())) {
                log.warn("ANT was not detected: no generators will be used; retry with different configuration");
                generators = new Generator[]{};
            } else {
                generators = new Generator[]{new GeneratorForIvy(config, this, new IvyDependencyParser())};
            }
        } else if (NONE.equals(getVersion())) {
            log.warn("ANT was not detected: using only the SHA generator");
            generators = new Generator[]{new GeneratorForAnt(config, this.shaResolver)};
        } else {
            log.info("ANT was detected: using all generators");
            generators = new Generator[]{new GeneratorForIvy(config, this, new IvyDependencyParser()),
                    new GeneratorForAnt(config, this.shaResolver)};
        }

        for (Generator gene : generators) {
            if (gene.supports(folder)) {
                Result res = gene.run(folder, reporter);
                // A failed run moves on to the next generator instead of aborting.
                if (res.success() || res.partial()) {
                    this.generator = gene;
                    return res;
                }
            }
        }
        return BareResult.asFailure("Unable to generate dependencies using Ant");
    }

    int executeShell(String[] commands, Options options) throws IOException {
        return shell.exec(commands, options) .waitFor();
    }

    @Override
    public String getVersion() {
        // A single-element array lets the anonymous gobbler store the version it finds. It stays
        // null if no output line holds both "Ant" and a dotted number.
        String[] version = new String[1];

        Options options = basicOptions()
                .withOutputGobbler(new LineGobbler() {
                    @Override
                    public void process(String type, String line) {
                        log.info(line);
                        if (line.contains("Ant")) {
                            Matcher m = VERSION_PATTERN.matcher(line);
                            if (m.find())
                                version[0] = m.group(1);
                        }
                    }
                })
                .withErrorGobbler(Shell.DEBUG_GOBBLER);

        String[] commands = new String[]{config.antBinary(), "-version"};

        try {
            // A non-zero exit, or an IOException while running the command, makes Ant count as
            // absent (NONE).
            int ret = shell.exec(commands, options) .waitFor();
            if (ret != 0)
                return NONE;

            log.info("Ant version found: {}", version[0]);
            return version[0];
        } catch (IOException e) {
            log.debug("Unexpected exception: ", e);
            return NONE;
        }
    }

    Options basicOptions() {
        // Starts from the environment given by OS.get().getenv(), then sets JAVA_HOME, preferring
        // the jdk.home system property over the JAVA_HOME variable.
        Options options = new Options().withEnvironmentVariables(OS.get().getenv());
        String javaHome = getJavaHome();
        if (javaHome != null) options.withEnvironmentVariable("JAVA_HOME", javaHome);
        return options;
    }

    private String getJavaHome() {
        String javaHome = System.getProperty("jdk.home");
        if (javaHome == null) javaHome = System.getenv("JAVA_HOME");
        return javaHome;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Language getLanguage() {
        return Language.java;
    }
}
