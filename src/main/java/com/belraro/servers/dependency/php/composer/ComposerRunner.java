/*
 * Runs the Composer executable through Shell. generateDependencies runs "install
 * --ignore-platform-reqs" in the project folder with the current environment and succeeds only on
 * exit code 0. getVersion runs "--version" and caches the parsed number. Both commands use the
 * configured binary, and process output goes to the log through line gobblers.
 */
package com.belraro.servers.dependency.php.composer;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.Reporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.ThreadSafe;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@ThreadSafe
@Scope("singleton")
@Profile("dependencies")
public class ComposerRunner implements BuildTool {

	public final static String NAME = "composer";
	private static final Logger log = LoggerFactory.getLogger(ComposerRunner.class);
	/**
	 * Finds digits followed by one or more dot groups anywhere in a line. For example, "Composer
	 * version 2.5.1" yields "2.5.1", while a bare "2" does not match.
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+(\\.\\d+)+)");

	private final OS os;
	private final Shell shell;

	private final ComposerConfig config;

	/**
	 * A null value means no version has been found yet. A failed lookup also leaves null, so each
	 * later call runs the command again until a version is found.
	 */
	private String version = null;

	@Autowired
	public ComposerRunner(ComposerConfig config, Shell shell) {
		this(new OS(), shell, config);
	}

	protected ComposerRunner(OS os, Shell shell, ComposerConfig config) {
		this.os = os;
		this.shell = shell;
		this.config = config;
	}

	public Result generateDependencies(File folder, Reporter reporter) throws IOException {
		// A nonexistent path fails canRead, so it is rejected here along with regular files.
		if (!folder.canRead() || folder.isFile()) {
			throw new FileNotFoundException("Cannot read from folder " + folder);
		}

		String[] commands = new String[] { config.composerBinary(), "install", "--ignore-platform-reqs" };

		// waitFor blocks until Composer exits, and only the exit code decides the result.
		int code = shell.exec(commands, options(folder)).waitFor();

		return code == 0 ? BareResult.asSuccess()
				: BareResult.asFailure("Composer install failed - exit code: " + code);
	}

	private Shell.Options options(File folder) {

		// The same gobbler serves stdout and stderr and logs every line at debug level.
		LineGobbler gobbler = new LineGobbler() {
			@Override
			public void process(String type, String line) {
				log.debug("composer> \"{}\"", line);
			}
		};

		return basicOptions() //
				.onDirectory(folder) //
				.withErrorGobbler(gobbler) //
				.withOutputGobbler(gobbler);
	}

	private Shell.Options basicOptions() {
		// The child process gets the environment returned by os.getenv().
		Map<String, String> env = os.getenv();
		return new Shell.Options() //
				.withEnvironmentVariables(env); //
	}

	@Override
	synchronized public String getVersion() {
		if (version == null) {
			version = doGetVersion();
		}
		return version;
	}

	private String doGetVersion() {
		// The gobbler runs in an anonymous class, so it needs a holder it can mutate. Each
		// matching line overwrites the holder, so the last match wins.
		AtomicReference<String> version = new AtomicReference<>();

		Shell.Options options = basicOptions() //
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

		String[] commands = new String[] { config.composerBinary(), "--version" };
		String result = null;
		try {
			int code = shell.exec(commands, options).waitFor();
			// A version is returned only when the exit code is 0 and some output line matched. An
			// IOException is logged and gives null.
			if (0 == code && version.get() != null) {
				result = version.get();
				log.info("Composer version found: {}", result);
			}
		} catch (IOException e) {
			log.debug("Unexpected exception: ", e);
		}
		return result;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Language getLanguage() {
		return Language.php;
	}

	/**
	 * Manual check that prints the Composer version or exits with -1, then runs install on the
	 * folder given as the first argument and prints the Result.
	 */
	public static void main(String[] args) {
		Reporter reporter = new Reporter() {
			@Override
			public void onProgress(String... information) {
			}
		};

		ComposerConfig configuration = ConfigFactory.create(ComposerConfig.class);
		ComposerRunner tool = new ComposerRunner(configuration, new Shell());

		if (tool.getVersion() == null) {
			System.err.println("Cannot find composer tool");
			System.exit(-1);
		} else {
			System.err.println("Composer version: [" + tool.getVersion() + "]");
		}

		if (args.length == 0) {
			System.err.println("Please specify a folder!");
			System.exit(-1);
		}

		File folder = new File(args[0]);
		try {
			Result result = tool.generateDependencies(folder, reporter);
			System.out.println(result);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
