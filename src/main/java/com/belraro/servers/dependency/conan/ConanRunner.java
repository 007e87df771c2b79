/*
 * Wraps the Conan command line as a BuildTool for C++. executeInstall and createLock each run one
 * conan command in the given folder through Shell, with the process environment, and report the
 * exit code as a Result. createLock also stores the manifest it used, which
 * ConanDependencyGenerator reads back through getOriginalManifest. getVersion runs conan --version
 * and caches a non-null answer.
 */
package com.belraro.servers.dependency.conan;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.Reporter;

import java.io.File;
import java.io.IOException;

import net.jcip.annotations.ThreadSafe;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Runs Conan as a build tool
 */
@Component
@ThreadSafe
@Scope("singleton")
@Profile("dependencies")
public class ConanRunner implements BuildTool {

	public static final String NAME = "conan";
	private static final Logger log = LoggerFactory.getLogger(ConanRunner.class);
	
	private final OS os;
	private final Shell shell;
	private final ConanConfig config;

	private String version = null;
	/**
	 * Set only by a successful createLock and kept until the next one, so it is shared by every
	 * caller of this singleton.
	 */
	private File originalManifest;

	@Autowired
	public ConanRunner(ConanConfig config, Shell shell) {
		this(config, shell, new OS());
	}

	protected ConanRunner(ConanConfig config, Shell shell, OS os) {
		this.os = os;
		this.shell = shell;
		this.config = config;
	}

	public Result executeInstall(File folder, Reporter reporter) throws IOException {
		// Runs conan install . in the folder; exit code 0 is the only success.
		String[] args = new String[] { config.conanBinary(),  "install", "." };
		Shell.Options options = basicOptions().onDirectory(folder)
				.withErrorGobbler(Shell.DEBUG_GOBBLER)
				.withOutputGobbler(Shell.DEBUG_GOBBLER)
				;

		log.debug("Executing 'conan install' on folder {}...", folder);
		int code = shell.exec(args, options).waitFor();
		log.debug("Exit code: {}", code);

		return code == 0 ? BareResult.asSuccess() : BareResult.asFailure("conan install exit code: " + code);
	}

	public Result createLock(File folder, Reporter reporter) throws IOException {
		// we need to find the file that has the dependencies
		File target = new File(folder, config.conanTxtFileName());
		if (target.exists()) {
			log.debug("ConanTxt {} exists in folder {}", config.conanTxtFileName(), folder);
		}
		else {
			target = new File(folder, config.conanPyFileName());
			if ( target.exists()) {
				log.debug("ConanPy {} exists in folder {}", config.conanPyFileName(), folder);
			}
			else {
				return BareResult.asFailure("No valid file found in folder " + folder + ": I was looking for either " + config.conanPyFileName() + " or " + config.conanTxtFileName());
			}
		}
		
		// Passing only the file name works because the command runs with the folder as its working
		// directory.
		String[] args = new String[] { config.conanBinary(),  "lock", "create", target.getName() };
		Shell.Options options = basicOptions().onDirectory(folder)
				.withErrorGobbler(Shell.DEBUG_GOBBLER)
				.withOutputGobbler(Shell.DEBUG_GOBBLER)
				;

		log.debug("Executing 'conan install' on folder {}...", folder);
		int code = shell.exec(args, options).waitFor();
		log.debug("Exit code: {}", code);
		
		if ( code == 0 ) {
			originalManifest = target;
			return BareResult.asSuccess();
		}
		
		return BareResult.asFailure("conan lock create exit code: " + code);
	}

	private Shell.Options basicOptions() {
		// Gives the child process this process's environment variables.
		return new Shell.Options().withEnvironmentVariables(os.getenv());
	}

	public File getOriginalManifest() {
		return originalManifest;
	}
	
	@Override
	public synchronized String getVersion() {
		// A null answer is not cached, so a failed lookup is retried on the next call;
		// synchronization makes concurrent callers wait for one lookup.
		if (version == null) {
			version = doGetVersion();
		}
		return version;
	}

	private String doGetVersion() {
		if (shell == null) {
			return "n/a";
		}
		// The gobbler overwrites this slot for each line, so it ends up holding the last line
		// conan printed on standard output.
		final String[] version = new String[1];
		Shell.Options options = basicOptions().withOutputGobbler(new LineGobbler() {
			@Override
			public void process(String type, String line) {
				log.info(line);
				version[0] = line;
			}
		}).withErrorGobbler(Shell.DEBUG_GOBBLER);
		String result = null;
		try {
			if (0 == shell.exec(new String[] { config.conanBinary(), "--version" }, options).waitFor()) {
				log.info("dotnet version found: {}", version[0]);
				result = version[0];
			}
		} catch (IOException e) {
			log.debug("Unexpected exception: ", e);
		}
		// Null when conan exits with a non-zero code or throws IOException; "n/a" is returned only
		// when there is no shell.
		return result;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Language getLanguage() {
		return Language.cpp;
	}

	/**
	 * Prints the detected Conan version to standard error, using default settings and a new Shell.
	 */
	public static void main(String[] args) throws IOException {
		ConanConfig config = ConfigFactory.create(ConanConfig.class);
		ConanRunner tool = new ConanRunner(config, new Shell());
		System.err.println(tool.getVersion());
	}
}
