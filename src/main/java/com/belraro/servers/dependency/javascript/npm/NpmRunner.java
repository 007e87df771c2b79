/*
 * Runs the npm binary as an external process through Shell to install packages and to list a
 * folder's dependency tree, returning Result and ScanResult values. list is the entry point: it
 * installs first when the modules folder or the lock file is missing, then lists. If a listing
 * fails, no install happened in that call and the lock does not parse, it installs once and lists
 * again. Every command is the binary, then the operation's parameters, then the configured extra
 * parameters. npm's output lines starting with the error marker are gathered as error text.
 * getVersion runs the binary with --version and keeps the last line it prints.
 */
package com.belraro.servers.dependency.javascript.npm;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.ScanResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A service to enable the running of the <code>npm</code> binary
 */
@Component
@ThreadSafe
@Scope("singleton")
@Profile("dependencies")
public class NpmRunner implements BuildTool {

    /**
     * Returned by getName as this build tool's name.
     */
    public static final String NAME = "npm";
    /**
     * Lines starting with this prefix count as npm errors; the prefix is cut off before the rest
     * of the line is kept as error text.
     */
    private static final String ERROR_MARKER = "npm ERR! ";
    private static final Logger log = LoggerFactory.getLogger(NpmRunner.class);

    private final OS os;
    private final Shell shell;
    private final NpmConfig config;
    /**
     * Error text from the latest install, replaced at the start of each install call and read by
     * computeResult; doList uses its own local builder instead.
     */
    private StringBuilder errorText;

    @Autowired
    public NpmRunner(Shell shell, NpmConfig config) {
        // Spring uses this constructor and supplies a new OS, which basicOptions reads the process
        // environment from.
        this(new OS(), shell, config);
    }

    public NpmRunner(OS os, Shell shell, NpmConfig config) {
        this.os = os;
        this.shell = shell;
        this.config = config;
        this.errorText = new StringBuilder();
    }

    /**
     * Example: a folder with node_modules but no lock file is installed first and installed
     * becomes true, so a failed listing is returned as it is, with no second attempt.
     */
    public ScanResult list(File folder) {
        boolean installed = false;

        boolean hasNodeModules = new File(folder, config.npmModulesFolder()).exists();
        boolean hasPackageLock = new File(folder, config.npmLockFile()).exists();

        if (!(hasNodeModules && hasPackageLock)) {
            log.info("Install is needed for folder {}: lock={}, modules={}", folder, hasPackageLock, hasNodeModules);
            install(folder);
            installed = true;
        }

        ScanResult res = doList(folder);

        // The retry runs at most once, and only when the first listing failed, nothing was
        // installed in this call and the lock file cannot be read to a version above zero.
        if (!res.success() && !installed && !hasValidLock(folder)) {
            log.info(
                    "An attempt to list packages is failed on folder {} - because the package.lock is missing or invalid, I will install and try again",
                    folder);
            install(folder);
            res = doList(folder);
        }

        return res;
    }

    /**
     * An exception while reading the lock, or a version of zero or less, both count as an invalid
     * lock.
     */
    private boolean hasValidLock(File folder) {
        File packageLockFile = NpmPackageLockParser.packageLockFile(folder);
        try {
            int version = new NpmPackageLockParser().getLockFileVersion(packageLockFile);
            return version > 0;
        } catch (Exception any) {
            log.debug("Invalid lock file: {}", packageLockFile);
            return false;
        }
    }

    public ScanResult doList(final File folder) {
        if (!folder.canRead() || folder.isFile())
            return ScanResult.asFailure("Cannot read from folder " + folder);

        NpmListParser parser = new NpmListParser();
        // This local builder shadows the field, so a listing never changes the error text held for
        // install.
        StringBuilder errorText = new StringBuilder();

        try (Shell.ToFileGobbler gobbler = parser.getGobbler()) {
            // The parser's gobbler is set as the output gobbler after the baseline options, which
            // had put the error-collecting gobbler on both streams.
            Shell.Options options = options(folder, errorText).withOutputGobbler(gobbler);

            final String[] commands = commandsFor(this.config.npmListParameters());

            // A non-zero exit code returns a failure carrying the npm error lines gathered during
            // the run.
            if (0 != this.shell.exec(commands, options).waitFor()) {
                log.warn("npm list was attemped but failed in folder {}", folder);
                return ScanResult.asFailure("NPM list failed: " + errorText.toString());
            }

            // A null root means the output gave no tree, which is a failure; otherwise the single
            // root is wrapped in a set.
            BareDependency root = parser.root();
            log.info("NPM parser root found: {}", root);
            return root == null ? ScanResult.asFailure("Cannot parse NPM list contents")
                    : ScanResult.asSuccess(CollectionFunctions.asSet(new BareDependency[] { root }));

        } catch (Exception any) {
            log.error("Unexpected exception", any);

            return ScanResult.asFailure("Unable to run npm list in folder " + folder);
        }

    }

    /**
     * The error text is reset first, so a failure message only holds lines from this call; an
     * unreadable folder or a plain file goes to computeResult with -1.
     */
    public Result install(final File folder) {
        this.errorText = new StringBuilder();

        if (!folder.canRead() || folder.isFile()) {
            this.errorText.append("Cannot read from folder " + folder);
            return computeResult(-1);
        }

        int exitCode;

        try {
            String[] commands = commandsFor(this.config.npmInstallParameters());
            exitCode = this.shell.exec(commands, options(folder, this.errorText)).waitFor();

            if (exitCode != 0)
                log.info("npm install was attemped but failed");
        } catch (Exception any) {
            log.error("Unexpected exception", any);

            // Lines gathered before the exception are dropped, so the failure message holds only
            // this sentence.
            this.errorText = new StringBuilder();
            this.errorText.append("Unable to run npm install in folder " + folder);

            exitCode = -1;
        }

        return computeResult(exitCode);
    }

    /**
     * Example: if the binary is npm, the parameters are {install} and the extra parameters are
     * null, the command is [npm, install].
     */
    private String[] commandsFor(String[] params) {
        List<String> all = new ArrayList<String>();

        addItems(all, NpmConfig.npmBinary(this.config));
        addItems(all, params);
        addItems(all, this.config.npmExtraParameters());

        return all.toArray(new String[all.size()]);
    }

    /**
     * A null array adds nothing, and null elements are skipped, so optional settings can be left
     * unset.
     */
    private void addItems(List<String> all, String... items) {
        if (items == null)
            return;

        for (String item : items) {
            if (item == null)
                continue;
            all.add(item);
        }
    }

    /**
     * Compute the result from the exit code
     * 
     * @param exitCode The exit code to use to compute the final result
     * @return An instance of {@link Result}
     */
    private Result computeResult(int exitCode) {
        // Any non-zero code, including the -1 used for failures inside install, becomes a failure
        // carrying the current error text.
        if (exitCode != 0)
            return BareResult.asFailure(this.errorText.toString());

        return BareResult.asSuccess();
    }

    /**
     * Prepare a baseline of options for this <code>npm</code> run.
     * 
     * @param folder    The working directory
     * @param errorText The accumulator of error text
     * @return An instance of {@link Shell.Options}
     */
    private Shell.Options options(final File folder, final StringBuilder errorText) {

        // One gobbler serves both streams, and each line is logged at debug level; for example
        // "npm ERR! code E404" appends "code E404" and a newline.
        LineGobbler gobbler = new LineGobbler() {

            @Override
            public void process(String type, String line) {
                log.debug("npm> \"{}\"", line);

                if (null != errorText && line.startsWith(ERROR_MARKER))
                    errorText.append(line.substring(ERROR_MARKER.length()) + "\n");
            }

        };

        return basicOptions().onDirectory(folder).withErrorGobbler(gobbler).withOutputGobbler(gobbler);

    }

    @Override
    public String getVersion() {
        // Quiet by default, so the version check logs at debug level.
        return getVersion(true);
    }

    @Override
    public Language getLanguage() {
        return Language.nodejs;
    }

    public String getVersion(boolean quiet) {
        // A one-element array lets the anonymous gobbler store a value; each line overwrites it,
        // so the last line printed wins.
        final String[] version = new String[1];

        Shell.Options options = basicOptions().withOutputGobbler(new LineGobbler() {

            @Override
            public void process(String type, String line) {
                if (quiet)
                    Shell.DEBUG_GOBBLER.process(type, line);
                else
                    Shell.INFO_GOBBLER.process(type, line);

                version[0] = line;
            }

        }).withErrorGobbler(quiet ? Shell.DEBUG_GOBBLER : Shell.WARN_GOBBLER);

        // Stays -2 when exec throws an IOException, so the warning below then reports -2.
        int exitCode = -2;
        try {
            exitCode = this.shell.exec(new String[] { NpmConfig.npmBinary(config), "--version" }, options).waitFor();
            if (0 == exitCode) {
                log.info("npm version found: {}", version[0]);
                return version[0];
            }
        } catch (IOException e) {
            if (quiet)
                log.debug("Unexpected exception: ", e);
            else
                log.warn("Unexpected exception: ", e);
        }

        // Reached on a non-zero exit or an IOException; callers get null in both cases.
        log.warn("Unexpected exit code: {}", exitCode);
        return null;
    }

    private Shell.Options basicOptions() {
        // Each run gets the environment variables returned by OS.
        Map<String, String> env = this.os.getenv();
        return new Shell.Options().withEnvironmentVariables(env);
    }

    @Override
    public String getName() {
        return NAME;
    }

    public NpmConfig config() {
        return config;
    }

    public Shell shell() {
        return shell;
    }
}
