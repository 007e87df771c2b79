/*
 * Reports the dart SDK as a build tool and runs dart commands for dependency work. getVersion
 * launches "dart --version" and caches either the version text or a not-installed flag, so one
 * instance launches the binary at most once for its version. writeDependencyTree builds a command
 * from the configured binary plus the tree words. It streams stdout to the caller's gobbler and
 * keeps stderr for the failure message. Both calls pass the whole process environment to the
 * shell.
 */
package com.belraro.servers.dependency.flutter;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.BuildTool;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the dart binary named in config. It also acts as the BuildTool reported when dart drives
 * resolution.
 */
public class PubRunner implements BuildTool {

	private static final Logger log = LoggerFactory.getLogger(PubRunner.class);

	public static final String NAME = "Dart";

	/**
	 * "Dart SDK version: 3.1.0 (stable) ..." gives "3.1.0".
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("version:\\s*(\\S+)", Pattern.CASE_INSENSITIVE);

	private final FlutterConfig config;
	private final Shell sh;

	/**
	 * Null until the first probe. FALSE is cached so later calls skip launching dart.
	 */
	private Boolean installed;
	/**
	 * Set only together with installed. Once non-null, it is returned on every call without
	 * running dart again.
	 */
	private String version;

	public PubRunner(FlutterConfig config, Shell sh) {
		this.config = config;
		this.sh = sh;
	}

	public FlutterConfig config() {
		return config;
	}

	/**
	 * The full environment of this process is passed on, so dart sees the same variables as the
	 * server.
	 */
	private Shell.Options defaultOptions() {
		return new Shell.Options().withEnvironmentVariables(OS.get().getenv());
	}

	/**
	 * Returns the version printed by "dart --version", or null when dart is not available.
	 */
	@Override
	public String getVersion() {
		if (installed == Boolean.FALSE) {
			return null;
		}
		if (version == null) {
			version = doGetVersion();
			// A run that exits non-zero or prints no match leaves version null and sets installed
			// to FALSE. The check above then turns every later call into an early null.
			installed = (version != null);
		}
		return version;
	}

	private String doGetVersion() {
		AtomicReference<String> found = new AtomicReference<>();
		// Older SDKs print the version on stderr, newer ones on stdout, so both are read.
		LineGobbler gobbler = (type, line) -> {
			log.debug("dart> {}", line);
			Matcher m = VERSION_PATTERN.matcher(line);
			// Only the first matching line counts, whichever stream it came from; a later line
			// with "version:" cannot overwrite it.
			if (m.find() && found.get() == null) {
				found.set(m.group(1));
			}
		};
		Shell.Options options = defaultOptions().withOutputGobbler(gobbler).withErrorGobbler(gobbler);

		try {
			// Both conditions are needed: a zero exit without a matching line gives null, and so
			// does a match with a non-zero exit. An IOException is logged at debug level and also
			// gives null.
			if (0 == sh.exec(new String[] { config.dartBinary(), "--version" }, options).waitFor() && found.get() != null) {
				log.info("Dart version found: {}", found.get());
				return found.get();
			}
		} catch (IOException e) {
			log.debug("could not execute dart: {}", e.toString());
		}
		return null;
	}

	/**
	 * Runs the configured tree command in the folder, giving its standard output to the gobbler.
	 * On a non-zero exit, the failure message is whatever dart wrote to stderr.
	 */
	public BareResult writeDependencyTree(File folder, LineGobbler output) {
		String[] words = config.dartTreeCommand();
		// The binary goes first and the configured words follow in order. With words {"pub",
		// "deps"}, the command is {dartBinary, "pub", "deps"}.
		String[] command = new String[words.length + 1];
		command[0] = config.dartBinary();
		System.arraycopy(words, 0, command, 1, words.length);

		// stderr is collected whole so it can be appended to the failure message; stdout goes only
		// to the caller.
		Shell.ToStringGobbler errorGobbler = new Shell.ToStringGobbler();
		Shell.Options options = defaultOptions()
				.onDirectory(folder)
				.withOutputGobbler(output)
				.withErrorGobbler(errorGobbler);
		try {
			int code = sh.exec(command, options).waitFor();
			if (code == 0) {
				return BareResult.asSuccess();
			}
			String errors = errorGobbler.contents();
			// With exit code 65 and empty stderr, the message ends at "exit code: 65". Otherwise "
			// - " and the stderr text follow.
			return BareResult.asFailure("dart dependency tree failed - exit code: " + code + (errors.isEmpty() ? "" : " - " + errors));
		} catch (IOException e) {
			log.warn("Unable to run the dart dependency tree: {}", e.toString());
			return BareResult.asFailure("Unable to run the dart dependency tree: " + e.getMessage());
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Language getLanguage() {
		return Language.dart;
	}
}
