/*
 * Drives the pipenv command line through Shell to build lockfiles, install virtualenvs from
 * requirements files, sync dependencies and read the dependency graph. Every command runs in the
 * given folder with the process environment. Its output goes to DEFAULT_GOBBLER, unless options is
 * handed an error buffer; then stderr from the first line starting with "error" is also collected
 * for the returned BareResult. generatePipenvLockFromRequirementsfile falls back from pipenv
 * install to an existing venv, and generateVirtualEnvGraph streams pipenv graph output into a
 * PipenvGraphParser. The tool version is read through pipenv --version and cached once found.
 */
package com.belraro.servers.dependency.python.pipenv;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.common.system.Shell.Options;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.Reporter;
import com.belraro.servers.dependency.python.PythonConfig;
import com.belraro.servers.dependency.python.PythonVersion;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipenvRunner implements BuildTool {
	public static final String NAME = "pipenv";

	private static final Logger log = LoggerFactory.getLogger(PipenvRunner.class);

	/**
	 * Takes the first dotted number on a line, so "pipenv, version 1.2.3" gives "1.2.3". A bare
	 * "3" does not match, because at least one dot is required.
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+(\\.\\d+)+)");

	private final OS os;
	private final Shell shell;
	/**
	 * Cached by getVersion. It stays null while no version can be read, so each call runs the
	 * command again.
	 */
	private String version = null;
	private PythonConfig config;

	// --- private variables

	private static final LineGobbler DEFAULT_GOBBLER = new LineGobbler() {

		@Override
		public void process(String type, String line) {
			log.debug("[{}] pipenv> \"{}\"", type, line);
		}
	};


	public PipenvRunner(Shell shell, PythonConfig config) {
		this(new OS(), shell, config);
	}

	protected PipenvRunner(OS os, Shell shell, PythonConfig config) {
		this.os = os;
		this.shell = shell;
		this.config = config;
	}

	public Shell shell() {
		return shell;
	}

	@Override
	public String getVersion() {
		if (this.version == null) {
			this.version = doGetVersion();
		}
		return this.version;
	}

	/**
	 * Every stdout line containing a version overwrites the reference, so the last match wins. The
	 * value is returned only if the command exits 0 and a match was seen. An IOException when
	 * launching is logged and yields null.
	 */
	private String doGetVersion() {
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
				})
			.withErrorGobbler(Shell.DEBUG_GOBBLER);

		String result = null;
		try {
			if (0 == shell.exec(new String[] { config.pipenvBinary(), "--version" }, options).waitFor()) {
				if (version.get() != null) {
					result = version.get();
					log.debug("Pipenv version found: {}", result);
				}
			}
		} catch (IOException e) {
			log.debug("Unexpected exception: ", e);
		}

		return result;
	}

	private Options basicOptions() {
		Map<String, String> env = os.getenv();
		return new Options().withEnvironmentVariables(env);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Language getLanguage() {
		return Language.python;
	}


	public BareResult generatePipenvLockFromPipfile(File folder, Reporter reporter) throws IOException {
		// The folder must be readable and must not be a plain file; otherwise
		// FileNotFoundException is thrown before pipenv runs.
		if (!folder.canRead() || folder.isFile()) {
			throw new FileNotFoundException("Cannot read from folder " + folder);
		} else {
			// generating the lockfile from the pipenv file
			int code = shellExecAndWait(folder, config.pipenvBinary(), "lock");
			return code == 0 ? BareResult.asSuccess()
					: BareResult.asFailure("Pipenv lock failed - exit code: " + code);
		}
	}


	public BareResult generatePipenvLockFromRequirementsfile(File folder, PythonVersion pythonVersion,
			String requirementsFile, Reporter reporter) throws IOException {
		if (!folder.canRead() || folder.isFile()) {
			throw new FileNotFoundException("Cannot read from folder " + folder);
		} else {
			
			// then we try to generate the pipenv virtualenv from the requirements
			// file
			StringBuffer errorBuffer = new StringBuffer();

			// let's try to install the virtual env via requirements file and pipenv
			int code = installVirtualEnvViaRequirementsUsingPipenv(folder, pythonVersion, requirementsFile, errorBuffer);
			
			// if this did not work we try to use an existing (native) virtual
			// environment
			if (code != 0 && new File(folder, "venv/bin/activate").exists()) {
				// Clears the errors gathered by the failed pipenv attempt, so the result carries
				// only the fallback's errors.
				errorBuffer.setLength(0);
				code = installVirtualEnvViaRequirementsUsingLocalVenv(folder, pythonVersion, requirementsFile,
						errorBuffer);
			}

			BareResult res;

			if (code == 0) {
				res = BareResult.asSuccess();
			} else {

				// On failure the outcome depends on whether a Pipfile exists. With one, a partial
				// result carries the collected error text and a count of 1. Without one, a failure
				// names the requirements file and the exit code.
				File pipfile = new File(folder, "Pipfile");
				if (pipfile.exists()) {
					res = BareResult.asPartial(errorBuffer.toString(), 1);
				} else {
					res = BareResult
							.asFailure("pipenv install -r " + requirementsFile + " failed - exit code: " + code);
				}
			}
			return res;
		}

	}

	public BareResult generateVirtualEnvGraph(File folder, PipenvGraphParser parser, String text) throws IOException {
		// The install exit code is only logged; the graph step runs regardless of it.
		int installExitCode = shellExecAndWait(folder, config.pipenvBinary(), "install", "--skip-lock");
		log.debug("Install with skip-lock exit code: {}", installExitCode);

		
		Options options = basicOptions().onDirectory(folder)
				.withErrorGobbler(DEFAULT_GOBBLER)
				.withOutputGobbler(parser.gobbler());

		// Each stdout line of pipenv graph reaches the parser through its gobbler, so the parser
		// holds the tree once waitFor returns.
		int exitCode = shell.exec(new String[] { config.pipenvBinary(), "graph" }, options).waitFor();

		if (exitCode != 0) {
			return BareResult.asFailure("Cannot read graph virtual environment");
		}

		// A blank text means full success. Otherwise the text is returned as a partial result
		// together with the number of dependencies the parser created.
		return StringFunctions.isEmptyOrWhitespaces(text)?
			BareResult.asSuccess():
			BareResult.asPartial(text, parser.count());
	}

	public int installVirtualEnvViaRequirementsUsingPipenv(File folder, PythonVersion pythonVersion,
			String requirementsFile, StringBuffer error) throws IOException {
		String[] commands;
		// With UNSPECIFIED no --python flag is passed and pipenv picks the interpreter; otherwise
		// the version string follows --python.
		if (pythonVersion == PythonVersion.UNSPECIFIED) {
			commands = new String[] { config.pipenvBinary(), "--bare", "install", "-r", requirementsFile };
		} else {
			commands = new String[] { config.pipenvBinary(), "--bare", "--python", pythonVersion.version(), "install",
					"-r", requirementsFile };
		}
		
		return shell.exec(commands, options(folder, error)).waitFor();
	}

	public boolean isVirtualenvInstalled(File folder) throws IOException {
		int exitCode = shellExecAndWait(folder, config.pipenvBinary(), "--venv");
		return exitCode == 0;
	}

	public int installVirtualEnvViaRequirementsUsingPipenvSkippingLock(File folder, PythonVersion pythonVersion,
			String requirementsFile, StringBuffer error) throws IOException {
		String[] commands = new String[] {
				config.pipenvBinary(), "--bare", "install", "-r", requirementsFile, "--skip-lock"
		};
		return shell.exec(commands, options(folder, error)).waitFor();
	}


	public int installVirtualEnvViaRequirementsUsingLocalVenv(File folder, PythonVersion pythonVersion,
			String requirementsFile, StringBuffer error) throws IOException {
		// we have to run the following inside the folder:
		// . venv/bin/activate; pipenv install -r requirements.txt
		log.debug("Installing pipenv virtual env using existing virtual env!");
		// The script is written into the folder and run there with /bin/sh, so the relative
		// venv/bin/activate path resolves inside the project.
		File script = new File(folder, "script.sh");

		try (BufferedWriter writer = Files.newBufferedWriter(script.toPath())) {
			// the file name is single-quoted so the shell takes it literally
			String scriptText = ". venv/bin/activate; " + "pipenv --bare install -r "
					+ "'" + String.valueOf(requirementsFile).replace("'", "'\\''") + "'";
			// A name like a'b is written as 'a'\''b': the quote closes, an escaped quote is added,
			// and the quote reopens.
			writer.append(scriptText);
		}
		log.debug("Created script {}", script);
		int code;
		try {
			code = shell.exec(new String[] { "/bin/sh", script.getName() }, options(folder, error)).waitFor();
			log.debug("Script exit code: {}", code);
		} finally {
			// The delete sits in finally, so the script is removed even when exec throws.
			script.delete();
			log.debug("Deleted script {}", script);
		}
		return code;
	}

	public void destroyVirtualEnv(File folder) {
		try {
			// Any exception is swallowed, so callers can use this as best-effort cleanup.
			shellExecAndWait(folder, config.pipenvBinary(), "--rm");
		} catch (Exception e) {
			// ignore
		}
	}

	public Result syncronizeDependencies(File folder, String filename, Reporter reporter) throws IOException {
		if (!folder.canRead() || folder.isFile()) {
			throw new FileNotFoundException("Cannot read from folder " + folder);
		} else {
			int code = shellExecAndWait(folder, config.pipenvBinary(), "sync");
			return code == 0 ? BareResult.asSuccess()
					: BareResult.asFailure("pipenv sync failed - exit code: " + code);
		}
	}

	// --- private methods ---

	private int shellExecAndWait(File folder, String... args) throws IOException {
		return shell.exec(args, options(folder)).waitFor();
	}

	// ---

	private Options options(File folder) {
		return options(folder, null);
	}

	private Options options(File folder, StringBuffer errorBuffer) {
		LineGobbler outputGobbler = DEFAULT_GOBBLER;
		LineGobbler errorGobbler = DEFAULT_GOBBLER;
		if (errorBuffer != null) {

			// The flag belongs to one Options object, so each command starts collecting afresh.
			AtomicBoolean collecting = new AtomicBoolean(false);

			errorGobbler = new LineGobbler() {

				@Override
				public void process(String type, String line) {
					outputGobbler.process(type, line);

					// Every line is also passed on to the logging gobbler. Collecting starts at
					// the first line whose trimmed, lowercased text starts with "error" and keeps
					// every later line: "Warning", "ERROR: x", "done" buffers "ERROR: x\ndone\n".
					if (!collecting.get() && line.trim().toLowerCase().startsWith("error")) {
						collecting.set(true);
					}

					if (collecting.get()) {
						errorBuffer.append(line);
						errorBuffer.append("\n");
					}
				}
			};

		}

		return basicOptions().onDirectory(folder).withErrorGobbler(errorGobbler).withOutputGobbler(outputGobbler);
	}

	// --- end of private methods ---

	public static void main(String[] args) throws Exception {
		// Command-line entry: it exits with -1 if pipenv's version cannot be read or no folder
		// argument is given, then runs pipenv sync in that folder and prints the result.
		PythonConfig config = ConfigFactory.create(PythonConfig.class);
		
		PipenvRunner tool = new PipenvRunner(new Shell(), config);
		if (tool.getVersion() == null) {
			System.err.println("Cannot find Pipenv tool");
			System.exit(-1);
		} else {
			System.out.println("Pipenv version: [" + tool.getVersion() + "]");
		}

		if (args.length == 0) {
			System.err.println("Please specify a folder!");
			System.exit(-1);
		}

		File folder = new File(args[0]);
		Reporter reporter = new Reporter() {

			@Override
			public void onProgress(String... information) {
			}

		};

		Result result = tool.syncronizeDependencies(folder, "requirement.txt", reporter);
		System.out.println(result);
	}
}
