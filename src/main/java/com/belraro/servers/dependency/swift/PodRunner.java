/*
 * Launches the configured pod executable through Shell with the current process environment, for
 * two commands. "pod --version" is probed once and its answer cached in installed and version.
 * "pod install" runs inside a project folder. PodDependencyGenerator takes its PodConfig through
 * config() and calls install only when no lock file exists.
 */
package com.belraro.servers.dependency.swift;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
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
 * Runs the pod binary named in config. It also acts as the BuildTool reported when only a Podfile
 * drives resolution.
 */
public class PodRunner implements BuildTool {

	private static final Logger log = LoggerFactory.getLogger(PodRunner.class);

	public static final String NAME = "CocoaPods";

	/**
	 * The first dotted number on a line, e.g. "1.15.2" gives "1.15.2"; at least one dot is
	 * required.
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+(\\.\\d+)+)");

	private final PodConfig config;
	private final Shell sh;

	/**
	 * Null until the first probe. FALSE is cached so later calls skip launching pod.
	 */
	private Boolean installed;
	/**
	 * Set once a probe succeeds. While it is null, getVersion probes again unless installed is
	 * FALSE.
	 */
	private String version;

	public PodRunner(PodConfig config, Shell sh) {
		this.config = config;
		this.sh = sh;
	}

	public PodConfig config() {
		return config;
	}

	private Shell.Options defaultOptions() {
		return new Shell.Options().withEnvironmentVariables(OS.get().getenv());
	}

	/**
	 * Returns the version printed by "pod --version", or null when CocoaPods is not available.
	 */
	@Override
	public String getVersion() {
		if (installed == Boolean.FALSE) {
			return null;
		}
		if (version == null) {
			version = doGetVersion();
			// Records the outcome, so a failed probe is never repeated.
			installed = (version != null);
		}
		return version;
	}

	private String doGetVersion() {
		// The lambda cannot assign a local variable, so matches go through this holder. Each
		// matching stdout line overwrites it, so the last match wins.
		AtomicReference<String> found = new AtomicReference<>();
		Shell.Options options = defaultOptions().withOutputGobbler((type, line) -> {
			log.debug("pod> {}", line);
			Matcher m = VERSION_PATTERN.matcher(line);
			if (m.find()) {
				found.set(m.group(1));
			}
		}).withErrorGobbler(Shell.DEBUG_GOBBLER);

		try {
			// Only a zero exit code with a matched line gives a version.
			if (0 == sh.exec(new String[] { config.podBinary(), "--version" }, options).waitFor() && found.get() != null) {
				log.info("CocoaPods version found: {}", found.get());
				return found.get();
			}
		} catch (IOException e) {
			// A launch failure, such as the binary not being found, gives null, which getVersion
			// caches as not installed.
			log.debug("could not execute pod: {}", e.toString());
		}
		return null;
	}

	/**
	 * Runs "pod install" in the folder, which resolves the Podfile and writes the lock file.
	 * Success depends only on the exit code; on failure the message carries what pod wrote to
	 * stderr.
	 */
	public Result install(File folder) {
		// Collects stderr so it can be appended to the failure message.
		Shell.ToStringGobbler errorGobbler = new Shell.ToStringGobbler();
		LineGobbler outputGobbler = (type, line) -> log.debug("pod> \"{}\"", line);
		Shell.Options options = defaultOptions()
				.onDirectory(folder)
				.withOutputGobbler(outputGobbler)
				.withErrorGobbler(errorGobbler);
		try {
			int code = sh.exec(new String[] { config.podBinary(), "install" }, options).waitFor();
			if (code == 0) {
				return BareResult.asSuccess();
			}
			String errors = errorGobbler.contents();
			// For example, exit code 1 with stderr text E gives "pod install failed - exit code: 1
			// - E". Empty stderr drops the " - " part.
			return BareResult.asFailure("pod install failed - exit code: " + code + (errors.isEmpty() ? "" : " - " + errors));
		} catch (IOException e) {
			log.warn("Unable to run pod install: {}", e.toString());
			return BareResult.asFailure("Unable to run pod install: " + e.getMessage());
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Language getLanguage() {
		return Language.swift;
	}
}
