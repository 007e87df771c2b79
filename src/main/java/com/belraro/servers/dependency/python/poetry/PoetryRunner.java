/*
 * Wraps the poetry command line for three tasks: probing the version, generating a lock file and
 * adding a pinned package. Every run goes through the given shell, using the environment from the
 * injected OS. lock and add share one option builder, whose gobbler copies every output line into
 * a buffer that becomes the failure message. Commands are assembled from config values, with blank
 * items dropped.
 */
package com.belraro.servers.dependency.python.poetry;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.BuildTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the configured poetry binary through the shell with the process environment, logging its
 * output lines at debug level when configured to run quietly, at info level otherwise.
 */
public class PoetryRunner implements BuildTool {

	public static final String NAME = "poetry";

	private static final Logger log = LoggerFactory.getLogger(PoetryRunner.class);

	/**
	 * Used only for getenv in basicOptions.
	 */
	private final OS os;
	private final Shell shell;
	private final PoetryConfig config;

	public PoetryRunner(Shell shell, PoetryConfig config) {
		this(new OS(), shell, config);
	}

	public PoetryRunner(OS os, Shell shell, PoetryConfig config) {
		this.os = os;
		this.shell = shell;
		this.config = config;
	}

	@Override
	public String getVersion() {
		// The quiet flag is read on every call, so it decides the logging level for this probe
		// alone.
		return this.getVersion(config.poetryRunQuietly());
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Language getLanguage() {
		return Language.python;
	}

	/**
	 * Runs 'poetry lock' in the folder. A non-zero exit gives a failure carrying the captured
	 * output.
	 */
	public Result lock(File projectFolder) {

		// Filled by the gobbler with lines from both streams, then used as the failure text.
		StringBuilder errorText = new StringBuilder();
		int exitCode;
		// Any Exception, checked or not, is caught below and turned into exit code -1, so lock
		// never throws.
		try {
			String[] commands = commandsForLock();
			exitCode = shell.exec(commands, options(projectFolder, errorText)).waitFor();

			if (exitCode != 0) {
				log.info("poetry lock generation for folder {} was unsuccessful", projectFolder);
			}
		} catch (Exception any) {
			log.error("Unexpected exception", any);
			// Output captured before the exception is discarded and replaced by one fixed message.
			errorText = new StringBuilder();
			errorText.append("Unable to run 'poetry lock' in folder " + projectFolder);
			exitCode = -1;
		}

		return computeResult(exitCode, errorText);
	}

	/**
	 * Runs in the folder of the lock file. With default config, name "requests" and version
	 * "2.31.0", this runs: poetry add --lock requests==2.31.0, which rewrites both the toml and
	 * the lock.
	 */
	public Result add(String name, String version, PoetryLockFile lockFile) {

		// The lock file is used only to find the folder; its parsed content is not read.
		File projectFolder = lockFile.folder();
		StringBuilder errorText = new StringBuilder();
		int exitCode;
		try {
			String[] commands = commandsForUpgrade(name, version);
			exitCode = shell.exec(commands, options(projectFolder, errorText)).waitFor();

			if (exitCode != 0) {
				log.info("poetry add for {}@{} was unsuccessful", name, version);
			}
		} catch (Exception any) {
			log.error("Unexpected exception", any);
			// As in lock, output gathered before the exception is dropped in favour of a fixed
			// message.
			errorText = new StringBuilder();
			errorText.append("Unable to run 'poetry add' in folder " + projectFolder);
			exitCode = -1;
		}

		return computeResult(exitCode, errorText);
	}

	/**
	 * Zero is a success. Any other exit code is a failure whose error text is the collected one.
	 */
	public static Result computeResult(int exitCode, StringBuilder errorText) {
		// On success the collected text is discarded; on failure it holds lines from both streams.
		if (exitCode != 0) {
			return BareResult.asFailure(errorText.toString());
		}

		return BareResult.asSuccess();
	}

	/**
	 * One gobbler serves stdout and stderr, so errorText collects lines from both streams.
	 */
	private Shell.Options options(File folder, StringBuilder errorText) {
		// Read once per options object, so all lines of one run log at the same level.
		boolean quiet = config.poetryRunQuietly();
		LineGobbler gobbler = new LineGobbler() {
			@Override
			public void process(String type, String line) {
				if (quiet) {
					log.debug("poetry> \"{}\"", line);
				} else {
					log.info("poetry> \"{}\"", line);
				}
				// Every line is kept, success or not, so a failure message holds ordinary output
				// as well as errors.
				errorText.append(line + "\n");
			}
		};
		return basicOptions().onDirectory(folder).withErrorGobbler(gobbler).withOutputGobbler(gobbler);
	}

	private String[] commandsForUpgrade(String packageName, String packageVersion) {
		List<String> all = new ArrayList<>();
		addItems(all, config.poetryBinary());
		addItems(all, config.poetryPackageUpgradeParameters());
		// Joined with "==" so the package is pinned to exactly the given version.
		addItems(all, packageName + "==" + packageVersion);
		return all.toArray(new String[all.size()]);
	}

	private String[] commandsForLock() {
		List<String> all = new ArrayList<>();
		addItems(all, config.poetryBinary());
		// With default config the command is {"poetry", "lock"}.
		addItems(all, "lock");
		return all.toArray(new String[all.size()]);
	}

	/**
	 * Null and blank items are dropped, so an unset config value adds no argument.
	 */
	private void addItems(List<String> all, String... items) {
		if (items == null) {
			return;
		}
		for (String item : items) {
			// Items are trimmed, so " --lock " in the comma list becomes "--lock", and an item
			// left empty is skipped.
			if (item != null && !item.trim().isEmpty()) {
				all.add(item.trim());
			}
		}
	}

	/**
	 * Returns null on a non-zero exit or IOException. Each output line overwrites the result, so
	 * the last line decides, and a last line without x.y.z yields "" rather than null.
	 */
	private String getVersion(boolean quiet) {

		// A one-element array lets the anonymous gobbler write the value back.
		final String[] version = new String[1];

		// Only stdout is scanned for a version; stderr lines are logged and otherwise ignored.
		Shell.Options options = basicOptions()
				.withOutputGobbler(new LineGobbler() {
					@Override
					public void process(String type, String line) {
						if (quiet) {
							Shell.DEBUG_GOBBLER.process(type, line);
						} else {
							Shell.INFO_GOBBLER.process(type, line);
						}

						// The last line wins. With lines "Poetry (version 1.8.3)" then "done", the
						// result is "". With no output at all it stays null, even on exit 0.
						version[0] = parseVersion(line);
					}

					private String parseVersion(String line) {
						// picks the first x.y.z number found in the line, as in "Poetry (version 1.8.3)"
						Matcher matcher = Pattern.compile("\\d+\\.\\d+\\.\\d+").matcher(line);
						return matcher.find()? matcher.group():"";
					}
				})
				.withErrorGobbler(quiet ? Shell.DEBUG_GOBBLER : Shell.WARN_GOBBLER)
				;

		String[] commands = new String[] {config.poetryBinary(), "--version"};

		// Stays -2 when exec throws, so the warning shows no exit code was obtained.
		int exitCode = -2;
		try {
			exitCode = shell.exec(commands, options).waitFor();
			// A zero exit returns whatever the gobbler left, which may be null or "".
			if (0 == exitCode) {
				log.info("poetry version found {}", version[0]);
				return version[0];
			}

		} catch (IOException e) {
			if (quiet) {
				log.debug("Unexpected exception: ", e);
			} else {
				log.warn("Unexpected exception: ", e);
			}
		}

		// Reached after a non-zero exit or an IOException; runtime exceptions propagate instead.
		log.warn("Unexpected exit code: {}", exitCode);
		return null;
	}

	private Shell.Options basicOptions() {
		Map<String, String> env = os.getenv();
		return new Shell.Options().withEnvironmentVariables(env);
	}

}
