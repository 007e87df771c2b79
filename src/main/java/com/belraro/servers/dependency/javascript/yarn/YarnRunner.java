/*
 * Runs the configured yarn binary as a child process through Shell, either to read its version or
 * to upgrade one package in the folder that holds a given lock file. Every command gets the
 * current process environment via basicOptions. Upgrade runs also set the working directory and
 * collect lines carrying the error marker into a buffer, which computeResult turns into a failure
 * Result when the exit code is nonzero. The binary path and extra arguments come from the shared
 * NpmConfig, and the instance keeps no mutable state between calls.
 */
package com.belraro.servers.dependency.javascript.yarn;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.javascript.npm.NpmConfig;

import java.io.File;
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

@Profile("dependencies")
@Scope("singleton")
@ThreadSafe
@Component
public class YarnRunner implements BuildTool {

	public static final String NAME = "yarn";

	/**
	 * Lines starting with this prefix, on either stream, are copied without it into the failure
	 * text of upgradePackage.
	 */
	private static final String ERROR_MARKER = "yarn ERR! ";

	private static final Logger log = LoggerFactory.getLogger(YarnRunner.class);

	private final OS os;
	private final Shell shell;
	private final NpmConfig config;

	@Autowired
	public YarnRunner(Shell shell, NpmConfig config) {
		// Uses a fresh OS so the child environment mirrors this process; the three-argument
		// constructor lets another OS be supplied.
		this(new OS(), shell, config);
	}

	public YarnRunner(OS os, Shell shell, NpmConfig config) {
		this.os = os;
		this.shell = shell;
		this.config = config;
	}

	@Override
	public String getVersion() {
		return getVersion(true);
	}

	@Override
	public Language getLanguage() {
		return Language.nodejs;
	}

	public String getVersion(boolean quiet) {
		// A one-element array lets the anonymous gobbler write back each stdout line, so the last
		// line printed is the one returned.
		final String[] version = new String[] { null };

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

		String[] commands = new String[] { config.yarnBinary(), "--version" };

		// Stays -2 when exec or waitFor throws, so the warning below then reports -2.
		int exitCode = -2;
		try {
			exitCode = shell.exec(commands, options).waitFor();
			if (0 == exitCode) {
				log.info("yarn version found: {}", version[0]);
				return version[0];
			}
		} catch (Exception e) {
			if (quiet)
				log.debug("Unexpected exception: ", e);
			else
				log.warn("Unexpected exception: ", e);
		}

		log.warn("Unexpected exit code: {}", exitCode);
		return null;
	}

	private Shell.Options basicOptions() {
		Map<String, String> env = os.getenv();
		return new Shell.Options().withEnvironmentVariables(env);
	}

	public Result upgradePackage(File lockFile, String packageName, String packageVersion) {
		StringBuilder errorText = new StringBuilder();
		int exitCode;

		// A missing, unreadable or directory path skips yarn entirely and yields a failure built
		// with exit code -1.
		if (lockFile.canRead() && lockFile.isFile()) {
			File folder = lockFile.getParentFile();
			try {
				String[] commands = commandsForUpgrade(packageName, packageVersion);
				exitCode = shell.exec(commands, options(folder, errorText)).waitFor();
				if (exitCode != 0) {
					log.info("yarn upgrade package for {}@{} on lockfile {} was attemped but failed", packageName, packageVersion,
							lockFile);
				}
			} catch (Exception any) {
				log.error("Unexpected exception", any);
				// Discards any partially collected error lines so the failure text describes only
				// the exception.
				errorText = new StringBuilder();
				errorText.append("Unable to run yarn install in folder " + folder);
				exitCode = -1;
			}
			return computeResult(exitCode, errorText);
		} else {
			errorText.append("Cannot access file " + lockFile);
			return computeResult(-1, errorText);
		}

	}

	private Shell.Options options(File folder, StringBuilder errorText) {
		LineGobbler gobbler = new LineGobbler() {
			@Override
			public void process(String type, String line) {
				log.debug("npm> \"{}\"", line);
				if (errorText != null && line.startsWith(ERROR_MARKER)) errorText.append(line.substring(ERROR_MARKER.length()) + "\n");
			}
		};
		return basicOptions().onDirectory(folder).withErrorGobbler(gobbler).withOutputGobbler(gobbler);
	}

	private Result computeResult(int exitCode, StringBuilder errorText) {
		if (exitCode != 0) {
			return BareResult.asFailure(errorText.toString());
		} else {
			return BareResult.asSuccess();
		}
	}

	private String[] commandsForUpgrade(String packageName, String packageVersion) {
		List<String> all = new ArrayList<>();
		addItems(all, config.yarnBinary());
		addItems(all, config.yarnUpgradeParameters());
		addItems(all, config.yarnExtraParameters());
		addItems(all, packageName + "@" + packageVersion);
		return all.toArray(new String[all.size()]);
	}

	private void addItems(List<String> all, String... items) {
		if (items == null) return;
		for (String item : items) {
			if (item == null) continue;
			all.add(item);
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

	public NpmConfig config() {
		return config;
	}

}
