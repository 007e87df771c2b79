/*
 * Runs R in a child process through Shell, either to install packages and write a renv lockfile in
 * a project folder, or to print a line from which the renv version is extracted. Both commands are
 * built the same way: the R binary, the expression parameters, then one expression, with null
 * parts left out. generateLock succeeds only when R exits with code zero and the configured
 * lockfile then exists. getVersion runs its command at most until a version is found and keeps
 * that value in the instance.
 */
package com.belraro.servers.dependency.r;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.common.system.Shell.Options;
import com.belraro.servers.dependency.BuildTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper for the renv executable
 *
 */
public class RenvRunner implements BuildTool {

	private static final Logger log = LoggerFactory.getLogger(RenvRunner.class);

	private static final String NAME = "renv";

	/**
	 * Group 1 is the run of digits and dots that follows a bracketed character, whitespace and one
	 * more character, so a line such as [1] "1.0.2" yields 1.0.2.
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile(
			"\\[.\\]\\s+.([\\d\\.]+)."
	);

	private final OS os;
	private final Shell shell;
	private final RConfig config;
	/**
	 * Cached version; null means not looked up yet or not found, so a failed lookup is repeated on
	 * the next getVersion call.
	 */
	private String version = null;

	public RenvRunner(RConfig config, Shell shell) {
		// The OS instance supplies the environment variables handed to every child process.
		this.os = OS.get();
		this.shell = shell;
		this.config = config;
	}

	/**
	 * Throws FileNotFoundException for an unreadable path or a regular file, and IOException if
	 * the process cannot be started; other problems come back as a failure Result.
	 */
	public Result generateLock(File folder) throws IOException {
		ensureFolderAccessible(folder);

		String[] commands = prepareRenvInstallCommand();
		// NO_GOBBLER is wrapped by options, so R output is only logged at debug level; waitFor
		// blocks until R exits.
		int code = shell.exec(commands, options(folder, Shell.NO_GOBBLER)).waitFor();

		log.debug("generateLock exit code: {}", code);
		if (code != 0) {
			return BareResult.asFailure("Renv installation and snapshot process failed - exit code: " + code);
		}

		 // A zero exit code alone is not success: the lockfile named in the config must also exist
		 // inside the folder.
		 File renvLockFile = new File(folder, config.renvLockFile());
		if (!renvLockFile.exists()) {
			return BareResult.asFailure("Renv lockfile was not generated: " + renvLockFile);
		}

		return BareResult.asSuccess();
	}

	/**
	 * Return a string containing the version of renv, or null if not found.
	 */
	@Override
	public String getVersion() {
		if (version == null) {
			version = doGetVersion();
		}
		return version;
	}

	@Override
	public Language getLanguage() {
		return Language.r;
	}

	private String doGetVersion() {
		// The anonymous gobbler cannot assign a local variable, so the match goes through an
		// AtomicReference; each matching line overwrites it, so the last match wins.
		AtomicReference<String> version = new AtomicReference<>();
		Options options = basicOptions()
				.withOutputGobbler(new LineGobbler() {

			@Override
			public void process(String type, String line) {
				log.info(line);
				Matcher m = VERSION_PATTERN.matcher(line);
				if (m.find()) {
					version.set(m.group(1));
				}
			}

		}).withErrorGobbler(Shell.DEBUG_GOBBLER);
		String[] commands = prepareRenvVersionCommand();

		String result = null;
		try {
			// The version is returned only if R exited with code zero and some output line
			// matched; an IOException is logged and yields null.
			if (0 == shell.exec(commands, options).waitFor()) {
				if (version.get() != null) {
					result = version.get();
					log.info("renv version found: {}", result);
				}
			}
		} catch (IOException e) {
			log.debug("Unexpected exception: ", e);
		}
		return result;
	}

	private void ensureFolderAccessible(File folder) throws FileNotFoundException {
		// A path that does not exist also fails canRead, so it is rejected here too.
		if (!folder.canRead() || folder.isFile()) {
			throw new FileNotFoundException("Cannot read from folder " + folder);
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

	private Options basicOptions() {
		Map<String, String> env = os.getenv();
		return new Options()
				.withEnvironmentVariables(env);
	}

	/**
	 * One gobbler serves both stdout and stderr; each line is logged with an R> prefix and then
	 * passed on to other.
	 */
	private Options options(File folder, LineGobbler other) {
		LineGobbler gobbler = new LineGobbler() {
			@Override
			public void process(String type, String line) {
				log.debug("R> \"{}\"", line);
				other.process(type, line);
			}
		};
		return basicOptions()
				.onDirectory(folder)
				.withErrorGobbler(gobbler)
				.withOutputGobbler(gobbler);
	}

 	private String[] prepareRenvInstallCommand() {
		List<String> all = new LinkedList<>();
		addItems(all, config.rBinary());
		addItems(all, config.rExpressionExecParams());
		addItems(all, config.renvInstallExpression());
		return all.toArray(new String[all.size()]);
	}

	private String[] prepareRenvVersionCommand() {
		List<String> all = new LinkedList<>();
		addItems(all, config.rBinary());
		addItems(all, config.rExpressionExecParams());
		addItems(all, config.renvVersionCommand());
		return all.toArray(new String[all.size()]);
	}

	/**
	 * Null values are skipped, so optional config entries add nothing to the command line.
	 */
	private void addItems(List<String> all, String... items) {
		for (String item : items) {
			if(item != null) all.add(item);
		}
	}

}
