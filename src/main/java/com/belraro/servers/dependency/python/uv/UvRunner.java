/*
 * Runs the uv command through the shared Shell to report its version, create a lock file, or add a
 * package at a fixed version. Each call builds an argument array from the config, runs it with the
 * process environment taken from OS, and waits for the exit code. lock and add capture every
 * output and error line into a buffer that becomes the failure message. If an exception is thrown,
 * that buffer is replaced with a fixed message and the exit code is set to -1.
 */
package com.belraro.servers.dependency.python.uv;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.python.poetry.PoetryRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UvRunner implements BuildTool {

	public static final String NAME = "uv";

	private static final Logger log = LoggerFactory.getLogger(UvRunner.class);

	private final OS os;
	private final Shell shell;
	private final UvConfig config;

	public UvRunner(Shell shell, UvConfig config) {
		this(new OS(), shell, config);
	}

	public UvRunner(OS os, Shell shell, UvConfig config) {
		this.os = os;
		this.shell = shell;
		this.config = config;
	}

	/**
	 * Runs the quiet variant, so the probe's output goes to debug level.
	 */
	@Override
	public String getVersion() {
		return this.getVersion(true);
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
	 * Exit code 0 is the only success. Any other code, or an exception, gives a failure Result
	 * whose text is the collected output.
	 */
	public Result lock(File projectFolder) {
		
		StringBuilder errorText = new StringBuilder();
		int exitCode;
		try {
			String[] commands = commandsForLock();
			exitCode = shell.exec(commands, options(projectFolder, errorText)).waitFor();

			if (exitCode != 0) {
				log.info("uv lock generation for folder {} was unsuccessful", projectFolder);
			}
		} catch (Exception any) {
			log.error("Unexpected exception", any);
			errorText = new StringBuilder();
			errorText.append("Unable to run 'uv lock' in folder " + projectFolder);
			exitCode = -1;
		}

		if (exitCode != 0) {
			return BareResult.asFailure(errorText.toString());
		}

		return BareResult.asSuccess();
	}
	
	/**
	 * Same flow as lock, but the exit code and captured text go to the poetry runner's shared
	 * result logic.
	 */
	public Result add(String name, String version, String groupName, File projectFolder) {
		
		StringBuilder errorText = new StringBuilder();
		int exitCode;
		try {
			String[] commands = commandsForUpgrade(name, version, groupName);
			exitCode = shell.exec(commands, options(projectFolder, errorText)).waitFor();

			if (exitCode != 0) {
				log.info("uv add for {}@{} was unsuccessful", name, version);
			}
		} catch (Exception any) {
			log.error("Unexpected exception", any);
			errorText = new StringBuilder();
			errorText.append("Unable to run 'uv add' in folder " + projectFolder);
			exitCode = -1;
		}
		
		return PoetryRunner.computeResult(exitCode, errorText);
	}	

	/**
	 * One gobbler serves both streams, so both stdout and stderr lines land in errorText.
	 */
	private Shell.Options options(File folder, StringBuilder errorText) {
		LineGobbler gobbler = new LineGobbler() {
			@Override
			public void process(String type, String line) {
				log.debug("uv> \"{}\"", line);
				if (errorText != null) {
					errorText.append(line + "\n");
				}
			}
		};
		return basicOptions().onDirectory(folder).withErrorGobbler(gobbler).withOutputGobbler(gobbler);
	}

	/**
	 * Builds the binary, the configured add parameters, the optional flag and group when a group
	 * is given, and then name==version. For example, name 'requests', version '2.31.0' and no
	 * group give uv add requests==2.31.0 with the default config.
	 */
	private String[] commandsForUpgrade(String packageName, String packageVersion, String groupName) {
		List<String> all = new ArrayList<>();
		addItems(all, config.uvBinary());
		addItems(all, config.uvPackageUpgradeParameters());
		if (groupName != null) {
			addItems(all, "--optional");
			addItems(all, groupName);
		}
		addItems(all, packageName + "==" + packageVersion);
		return all.toArray(new String[all.size()]);
	}
	
	private String[] commandsForLock() {
		List<String> all = new ArrayList<>();
		addItems(all, config.uvBinary());
		addItems(all, "lock");
		return all.toArray(new String[all.size()]);
	}

	/**
	 * A null array and null items are dropped, so unset config values add no argument.
	 */
	private void addItems(List<String> all, String... items) {
		if (items == null) {
			return;
		}
		for (String item : items) {
			if (item != null) {
				all.add(item);
			}
		}
	}

	private String getVersion(boolean quiet) {

		// A one-element array lets the anonymous gobbler write the parsed version back to this
		// method.
		final String[] version = new String[1];

		Shell.Options options = basicOptions()
				.withOutputGobbler(new LineGobbler() {
					@Override
					public void process(String type, String line) {
						if (quiet) {
							Shell.DEBUG_GOBBLER.process(type, line);
						} else {
							Shell.INFO_GOBBLER.process(type, line);
						}
							
						// Each output line overwrites the result, so the last line read decides
						// the version. A line without an x.y.z number gives an empty string.
						version[0] = parseVersion(line);
					}

					private String parseVersion(String line) {
						// picks the first x.y.z number found in the line
						
						Matcher matcher = Pattern.compile("\\d+\\.\\d+\\.\\d+").matcher(line);
						return matcher.find()? matcher.group():"";
					}
				})
				.withErrorGobbler(quiet ? Shell.DEBUG_GOBBLER : Shell.WARN_GOBBLER)
				;

		String[] commands = new String[] {config.uvBinary(), "--version"};
		
		// -2 is logged when exec throws an IOException before an exit code exists. A nonzero exit
		// or an exception ends in null, which the generator reads as uv missing.
		int exitCode = -2;
		try {
			exitCode = shell.exec(commands, options).waitFor();
			if (0 == exitCode) {
				log.info("uv version found {}", version[0]);
				return version[0];
			}
			
		} catch (IOException e) {
			if (quiet) {
				log.debug("Unexpected exception: ", e);
			} else {
				log.warn("Unexpected exception: ", e);
			}
		}
		
		log.warn("Unexpected exit code: {}", exitCode);
		return null;
	}

	private Shell.Options basicOptions() {
		Map<String, String> env = os.getenv();
		return new Shell.Options().withEnvironmentVariables(env);
	}

	public static UvRunner forTest() {
		UvConfig config = ConfigFactory.create(UvConfig.class, System.getProperties());
		return new UvRunner(new Shell(), config);
	}
	
}
