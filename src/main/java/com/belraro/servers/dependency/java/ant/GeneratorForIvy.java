/*
 * Runs an Ant build that uses Ivy and turns its output into dependencies and an overall result.
 * run patches the build file through a Patcher, swapping its closing project tag for a configured
 * directive that points at a fresh temporary folder. It then executes Ant with the configured task
 * and streams every output line to the shared IvyDependencyParser, while copying
 * unresolved-dependency lines into errorText. After Ant exits, each file left in the temporary
 * folder goes to the parser, and computeResult combines the exit code with the parser's root
 * dependencies. dependencies reads from the same parser, so it reflects what earlier runs fed it.
 */
package com.belraro.servers.dependency.java.ant;

import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.FileFunctions;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.Reporter;
import com.belraro.servers.dependency.patcher.Patch;
import com.belraro.servers.dependency.patcher.Patcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("squid:S2629")
public class GeneratorForIvy implements AntRunner.Generator {

    public static final String ENABLE_OUTPUT_SYSPROP = "ant.enable.output";
    /**
     * Read once at class load. Boolean.getBoolean is true only when the system property equals
     * "true", ignoring case. When on, Ant output is mirrored to ANT_DEBUG_OUTPUT and the temporary
     * folder is kept.
     */
    private static final Boolean ENABLE_ANT_OUTPUT = Boolean.getBoolean(ENABLE_OUTPUT_SYSPROP);
    /**
     * A single fixed file in the JVM temp directory, shared by all instances and emptied at the
     * start of each run in options.
     */
    private static final Path ANT_DEBUG_OUTPUT = new File(new File(System.getProperty("java.io.tmpdir")), "belraro.ant.output").toPath();

    @SuppressWarnings({"squid:S00116", "squid:S00115"})
    private static final Logger log = LoggerFactory.getLogger(GeneratorForIvy.class);

    private final AntConfig config;
    private final AntRunner runner;
    private final IvyDependencyParser parser;
    /**
     * The gobbler built in options appends unresolved-dependency lines here, and computeResult
     * uses the text as the failure or partial message.
     */
    private StringBuilder errorText;

    public GeneratorForIvy(AntConfig config, AntRunner runner, IvyDependencyParser parser) {
        this.config = config;
        this.runner = runner;
        this.parser = parser;
    }

    @Override
    public Collection<BareDependency> dependencies(Scope scope) {
        return parser.dependencies(scope);
    }

    @Override
    public boolean supports(final File folder) throws IOException {
        // Ivy is detected by the "<ivy:" task prefix anywhere in the configured build file. A
        // missing or unreadable build file throws instead of returning false.
        File buildFile = new File(folder, config.antIvyBuildFile());
        String contents = new String(Files.readAllBytes(buildFile.toPath()));
        return contents.contains("<ivy:");
    }

    @Override
    public Result run(final File folder, final Reporter reporter) throws IOException {
        reporter.onProgress("Running Ant/Ivy libraries scan...");
        File buildFile = new File(folder, config.antIvyBuildFile());
        File tmpFolder = mktmp();

        // The patcher is a resource, so it is closed when the try block ends, before the finally
        // cleanup runs.
        try (Patcher patcher = createPatcher(buildFile, tmpFolder)) {
            // Must be reset before executeShell, because the gobbler created in options appends to
            // whatever builder this field holds while Ant runs.
            errorText = new StringBuilder();
            log.info("Ingestion started for file {}", buildFile);
            int exitCode = runner.executeShell(commands(folder), options(folder, parser));
            log.info("Ingestion finished for file {} with exit code {}", buildFile, exitCode);

            if (ENABLE_ANT_OUTPUT) {
                log.info("Ant output available at {}", ANT_DEBUG_OUTPUT);
            } else {
                log.debug("Ant output not generated");
            }

            // Report files written by the patched build are parsed only after Ant exits, once the
            // streamed lines have already gone through parser.ingest.
            for (File file : tmpFolder.listFiles())
                parser.process(file);

            return computeResult(parser, exitCode);
        } finally {
            // With debug output enabled, the folder and its reports are left in place for
            // inspection.
            if (!ENABLE_ANT_OUTPUT) clean(tmpFolder);
        }
    }

    private void clean(File tmpFolder) {
        for (File file : tmpFolder.listFiles())
            file.delete();
        tmpFolder.delete();
    }

    private Result computeResult(IvyDependencyParser parser, int exitCode) {
        // A zero exit code means success, whatever was parsed. With a nonzero code, three root
        // dependencies give a partial result counting 3, and none gives a failure carrying the
        // collected error text.
        if (exitCode == 0)
            return BareResult.asSuccess();

        Collection<BareDependency> deps = parser.dependencies(Scope.root);
        if (deps.isEmpty()) {
            return BareResult.asFailure(errorText.toString());
        } else {
            return BareResult.asPartial(errorText.toString(), deps.size());
        }
    }

    private Patcher createPatcher(File buildFile, File tmpFolder) throws IOException {
        // TMPFOLDER in the configured directive becomes the absolute temp folder path, so the
        // build writes its reports where run later lists them.
        String directive = config.antIvyDependencyDirective().replace("TMPFOLDER", tmpFolder.getAbsolutePath());

        return new Patcher(buildFile, new Patch() {
            public boolean isRequired(String contents) {
                // Patching is skipped when the build file already mentions the task name.
                return !contents.contains(config.antIvyTaskName());
            }

            public String apply(String contents) {
                // Every "</project>" is replaced, so the directive text must close the project
                // itself.
                return contents.replace("</project>", directive);
            }

            public String name() {
                return "ant-build-file";
            }
        });
    }

    private String[] commands(File folder) {
        // Builds "<ant binary> -f <build file> [extra parameters] <task name>". The list is logged
        // only when extra parameters are present.
        boolean logme = false;
        List<String> commands = new ArrayList<>();
        commands.add(config.antBinary());
        commands.add("-f");
        commands.add(config.antIvyBuildFile());
        if (!CollectionFunctions.isEmpty(config.antExtraParameters())) {
            commands.addAll(config.antExtraParameters());
            logme = true;
        }
        commands.add(config.antIvyTaskName());
        if (logme)
            log.info("Ant commands with extra params: {}", commands);

        return commands.toArray(new String[commands.size()]);
    }

    private void appendLineToOutputFile(String line) {
        try {
            String text = line + "\n";
            // APPEND without CREATE needs the file to exist, which options ensures by recreating
            // it. Write errors are ignored so a failed debug write does not interrupt the scan.
            Files.write(ANT_DEBUG_OUTPUT, text.getBytes(), StandardOpenOption.APPEND);
        } catch (IOException ex) {
            // not much to do
        }
    }

    private Shell.Options options(File folder, IvyDependencyParser parser) throws IOException {
        if (ENABLE_ANT_OUTPUT) {
            File file = ANT_DEBUG_OUTPUT.toFile();
            // Deleting and then creating the file empties it, so each run's debug output starts
            // fresh.
            file.delete(); file.createNewFile();
        }
        // Collection switches on at a line containing "UNRESOLVED DEPENDENCIES" and stays on while
        // lines contain '#'. The first line without '#' switches it off, and the marker line
        // itself goes through the same '#' test.
        final AtomicBoolean collectErrors = new AtomicBoolean(false);
        LineGobbler gobbler = new LineGobbler() {
            public void process(String type, String line) {
                if (ENABLE_ANT_OUTPUT) {
                    log.debug("ant> \"{}\"", line);
                    appendLineToOutputFile(line);
                }
                parser.ingest(line);
                if (line.contains("UNRESOLVED DEPENDENCIES")) collectErrors.set(true);
                if (collectErrors.get()) {
                    if (line.contains("#")) {
                        errorText.append(line);
                        errorText.append("\n");
                    } else {
                        collectErrors.set(false);
                    }
                }
            }
        };
        // One gobbler serves both stdout and stderr, so lines from either stream reach the parser
        // and the error collector.
        return runner.basicOptions().onDirectory(folder).withErrorGobbler(gobbler).withOutputGobbler(gobbler);
    }

    private File mktmp() throws IOException {
        // createTempFile reserves a unique name. The file is then deleted so a directory with the
        // same name can be created in its place.
        File file = File.createTempFile("belraro.ant.", ".tmp");
        file.delete();
        return FileFunctions.mkdirs(file);
    }
}
