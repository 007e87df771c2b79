/*
 * Runs the bundle executable in a child process with the environment taken from OS. getVersion
 * runs it with --version, extracts a dotted version number from stdout and keeps a found value in
 * the instance. generateDependencies runs bundle lock in a project folder and turns the exit code
 * into a Result. main is a command-line entry point: it reports the bundler version, or exits if
 * none is found, and then locks the folder given as the first argument.
 */
package com.belraro.servers.dependency.ruby;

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
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundlerRunner implements BuildTool {

	private static final Logger log = LoggerFactory.getLogger(BundlerRunner.class);

	public static final String NAME = "bundle";

	/**
	 * Captures digits followed by at least one dot and digit group, so Bundler version 2.4.10
	 * yields 2.4.10; a bare 2 does not match.
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile(
			"(\\d+(\\.\\d+)+)"
	);

	private final OS os;
	private final Shell shell;
	private final RubyConfig config;
	/**
	 * Cached version; null means not looked up yet or not found, and a null result is looked up
	 * again on the next call.
	 */
	private String version = null;

	public BundlerRunner(RubyConfig config, Shell shell) {
		// The public constructor creates its own OS; the protected one takes the OS instance from
		// the caller.
		this(config, new OS(), shell);
	}

	protected BundlerRunner(RubyConfig config, OS os, Shell shell) {
		this.config = config;
		this.os = os;
		this.shell = shell;
	}

	/**
	 * Return a string containing the version of bundler, or null if not found.
	 */
	@Override
	public String getVersion() {
		if (version == null) {
			version = doGetVersion();
		}
		return version;
	}

	private String doGetVersion() {
		AtomicReference<String> version = new AtomicReference<>();
		Options options = basicOptions().withOutputGobbler(new LineGobbler() {

			@Override
			public void process(String type, String line) {
				log.info(line);
				Matcher m = VERSION_PATTERN.matcher(line);
				if (m.find()) {
					// Every matching line overwrites the value, so the last stdout line that
					// contains a dotted number decides the version.
					version.set(m.group(1));
				}
			}
		}).withErrorGobbler(Shell.DEBUG_GOBBLER);
		String[] commands = {config.bundleBinary(), "--version"};

		String result = null;
		try {
			// The result stays null unless the exit code is zero and a line matched; an
			// IOException is only logged at debug level.
			if (0 == shell.exec(commands, options).waitFor()) {
				if (version.get() != null) {
					result = version.get();
					log.info("Bundler version found: {}", result);
				}
			}
		} catch (IOException e) {
			log.debug("Unexpected exception: ", e);
		}
		return result;
	}

	private Options basicOptions() {
		Map<String, String> env = os.getenv();
		return new Options()
				.withEnvironmentVariables(env);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Language getLanguage() {
		return Language.ruby;
	}

	public Result generateDependencies(File folder) throws IOException {
		// A missing path fails canRead, so it is rejected along with unreadable paths and regular
		// files.
		if (!folder.canRead() || folder.isFile()) {
			throw new FileNotFoundException("Cannot read from folder " + folder);
		}

		// Output from both streams is only logged at debug level; waitFor blocks until bundle
		// exits.
		int code = shell.exec(new String[]{config.bundleBinary(), "lock"}, options(folder)).waitFor();

		// Only the exit code decides here; a lockfile missing after a zero exit shows up later,
		// when RubyDependencyGenerator fails to read it.
		return code == 0
				? BareResult.asSuccess()
				: BareResult.asFailure("Bundler lock failed - exit code: " + code);
	}

	private Options options(File folder) {
		LineGobbler gobbler = new LineGobbler() {
			@Override
			public void process(String type, String line) {
				log.debug("bundler> \"{}\"", line);
			}
		};
		return basicOptions()
				.onDirectory(folder)
				.withErrorGobbler(gobbler)
				.withOutputGobbler(gobbler);
	}

	public static void main(String[] args) {
		RubyConfig config = ConfigFactory.create(RubyConfig.class);
		BundlerRunner tool = new BundlerRunner(config, new Shell());
		// The second getVersion call reuses the cached value and starts no new process.
		if (tool.getVersion() == null) {
			System.err.println("Cannot find bundler tool");
			System.exit(-1);
		} else {
			System.err.println("Bundler version: [" + tool.getVersion() + "]");
		}
		// The version check runs first, so a missing bundler is reported before a missing folder
		// argument.
		if (args.length == 0) {
			System.err.println("Please specify a folder!");
			System.exit(-1);
		}
		File folder = new File(args[0]);
		try {
			Result result = tool.generateDependencies(folder);
			System.out.println(result);
		} catch (IOException e) {
			// An IOException is printed here, while a failure Result is printed to stdout like a
			// success.
			e.printStackTrace();
		}
	}
}
