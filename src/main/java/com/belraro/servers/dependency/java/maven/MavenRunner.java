/*
 * Runs Maven as an external process to write a project's dependency graph into an output file.
 * generateDependencies builds command lines from MavenConfig and runs them one after another in
 * the project folder through Shell. It stops at the first run that succeeds without partial
 * output; if that round fails and INSTALL is requested, it runs an install and then a second round
 * of tree commands. Each run's stdout and stderr are scanned for "[ERROR] " lines: the first such
 * line, plus any nonzero exit code, becomes the MavenResult error text. After a failed run, the
 * lines in the output file are counted to detect partial results. Every process gets the current
 * environment minus MAVEN_OPTS, and the binary path is found once and cached.
 */
package com.belraro.servers.dependency.java.maven;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.Reporter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Instances of this class handle the detection and running of the Maven build
 * tool.
 *
 * Maven detection will first try the configured binary from the PATH, then check
 * the value of the environment variable MAVEN_HOME if set. It will default to the
 * "config.mavenBinary" option if none was found.
 *
 * There are several kinds of invocation: the "install" (full) one and the "tree" ones
 * (plain, alternate, deep and verbose, no install).
 *
 * The one used, or the list of them depends on the given options.
 */
@Component
@ThreadSafe
@Scope("singleton")
@Profile("dependencies")
public class MavenRunner implements BuildTool {

	public static final String NAME = "maven";

	/**
	 * Captures the first number with at least one dot group, so a line holding "1.2.3" yields
	 * "1.2.3" while a bare "7" is not matched.
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+(\\.\\d+)+)");

	/**
	 * BuildTool steps that can be run against the Maven build tool
	 */
	static public enum Step {
		/**
		 * TREE, TREE_COMPILE and TREE_VERBOSE pick the first-round attempts in
		 * generateDependencies; INSTALL enables the install fallback, and the INSTALL_TREE
		 * constants pick the attempts run after that install.
		 */
		TREE,
		TREE_VERBOSE,
		TREE_COMPILE,
		INSTALL,
		INSTALL_TREE,
		INSTALL_TREE_COMPILE,
		INSTALL_TREE_VERBOSE}
	
	/**
	 * Convenience EnumSet containing all steps
	 */
	public static final EnumSet<Step> FULL = EnumSet.allOf(Step.class);

	/**
	 * The result of running the Maven build tool, report all errors that may have occurred during
	 * the generation of dependencies.
	 */
	static public class MavenResult implements Result {
		
		/**
		 * Written by the line gobbler from prepareOptions (first error line only) and by execute
		 * (nonzero exit code); empty means no error was seen.
		 */
		private final StringBuilder errorBuffer = new StringBuilder();
		/**
		 * -1 means not counted; integratePartialResults sets it only after a failed run, and 0
		 * means the output file held no entries.
		 */
		private int partialEntriesNum = -1;
		
		@Override
		public boolean success() {
			// A run with counted entries reports success even with error text, so callers must
			// also test partial() before treating it as complete.
			return partial() || errorBuffer.length() == 0;
		}

		@Override
		public String errorText() {
			return errorBuffer.toString();
		}

		@Override
		public boolean partial() {
			// Zero counted entries is not partial, so a failed run with an empty graph file stays
			// a plain failure.
			return partialEntriesNum > 0;
		}

		@Override
		public int partialEntriesNum() {
			return partialEntriesNum;
		}
		
		@Override
		public String toString() {
			return "{" + 
					"success: " + success() + ", " +
					"partial: " + partial() + " with #" + partialEntriesNum + " entries, " + 
					"error: '" + errorBuffer + "'" +
				"}";
		}
	}


	private static final Logger log = LoggerFactory.getLogger(MavenRunner.class);

	/**
	 * Followed by the output file's absolute path, so every tree attempt in a round targets the
	 * same file.
	 */
	private static final String OUTPUT_PARAMETER = "-DoutputFile=";
	
	
	/**
	 * Lines starting with this prefix count as errors, and its length is skipped when the message
	 * is copied into the error buffer.
	 */
	private static final String ERROR_MARKER = "[ERROR] ";
	/**
	 * Error-prefixed lines containing this text are logged at debug and never stored as errors.
	 */
	private static final String NPM_MARKER = " npm http ";

	private final OS os;
	private final Shell shell;
	private final MavenConfig config;
	/**
	 * Filled lazily by getPathToBinary and never reset, so detection runs at most once per
	 * instance in sequential use.
	 */
	private String pathToBinary = null;


	@Autowired 
	public MavenRunner(Shell shell, MavenConfig config) {
		// The Spring-facing constructor supplies a real OS; the protected one lets another OS
		// instance be injected.
		this(new OS(), shell, config);
	}
	

	protected MavenRunner(OS os, Shell shell, MavenConfig config) {
		this.os = os;
		this.shell = shell;
		this.config = config;
	}

	/**
	 * Throws FileNotFoundException when the folder is unreadable or is a regular file; otherwise
	 * returns the result of the last attempt that ran.
	 */
	public Result generateDependencies(File folder, File output, Reporter reporter, EnumSet<Step> mode) throws IOException {

		// Validate read access
		if (!(folder.canRead() && !folder.isFile())) {
			throw new FileNotFoundException("Cannot read from folder " + folder);
		}

		// On the first call this may run "mvn -version" up to twice to probe PATH and MAVEN_HOME.
		final String mavenBinary = getPathToBinary();

		log.info("Using maven binary at {}", mavenBinary);
		if(config().mavenVerbose()){
			log.info("Using maven verbose mode");
		}
		
		// First round: only the TREE, TREE_COMPILE and TREE_VERBOSE flags are read here.
		Result result = doGenerateDependies(mavenBinary, folder, output, reporter, mode.contains(Step.TREE), mode.contains(Step.TREE_COMPILE), mode.contains(Step.TREE_VERBOSE));
		if (
			(!result.success() || result.partial()) && 
			mode.contains(Step.INSTALL)) {
			
			// If the maven verbose property is used, avoid attempting the last resort approach.
			if(config.mavenVerbose() == false){
				// Reached only when the first round failed or was partial and INSTALL is in mode;
				// the second round's result then replaces the first, even if it is worse.
				executeMavenInstall(mavenBinary, folder, reporter);
				
				result = doGenerateDependies(mavenBinary, folder, output, reporter, 
						mode.contains(Step.INSTALL_TREE), 
						mode.contains(Step.INSTALL_TREE_COMPILE), 
						mode.contains(Step.INSTALL_TREE_VERBOSE));
			}else{
				log.info("Last resort dependency generation won't be attempted as maven verbose mode is enabled.");
			}
		}
		return result;
	}


	/**
	 * The install result is only logged; a failed install does not stop the second round.
	 */
	private void executeMavenInstall(String mavenBinary, File folder, Reporter reporter) throws IOException {
		log.info("[MAVEN] Folder {}, running maven install...", folder);
		reporter.onProgress("executing maven install");
		
		Result result = execute(folder, prepareMavenInstallCommand(mavenBinary));
		
		log.info("[MAVEN] Folder {}, result {}", folder, result.errorText());
	}


	/**
	 * Pairs the progress text shown to the Reporter with the command array to execute.
	 */
	private static class Attempt {
		
		public final String message; 
		public final String[] params;
		
		public Attempt(String message, String[] params) {
			this.message = message;
			this.params = params;
		}
	}
	
	
	/**
	 * Attempts run in the fixed order plain, alternate, deep, verbose. The alternate one is added
	 * only if the temporary settings file exists. The loop stops at the first full success; if no
	 * flag is set, a BareResult failure is returned. The settings file is deleted in finally
	 * whatever the outcome.
	 */
	private Result doGenerateDependies(String mavenBinary, File folder, File output, Reporter reporter,
			boolean doTree, boolean doTreeCompile, boolean doTreeVerbose) throws IOException {

		// Created on every call, even when doTree is false and the file will go unused.
		File settingsXml = createSettingsXmlFile();
		try {
			MavenResult result = null;
			
			List<Attempt> attempts = new LinkedList<>();
			
			if (doTree) {
				attempts.add(new Attempt("loading dependency tree", 
						prepareMavenTreeCommand(mavenBinary, output)));
				if (settingsXml != null) {
					attempts.add(new Attempt("loading dependency tree (alternate)", 
							prepareMavenTreeAltCommand(mavenBinary, output, settingsXml)));
				}
			}
			if (doTreeCompile) {
				attempts.add(new Attempt("loading dependency tree (deep)", 
						prepareMavenTreeDeepCommand(mavenBinary, output)));
			}
			if (doTreeVerbose) {
				attempts.add(new Attempt("loading dependency tree (verbose)", 
						prepareMavenTreeVerboseCommand(mavenBinary, output)));
			}
			
			for (Attempt attempt : attempts) {
				log.info("[MAVEN] Folder {}, generating dependencies - {}...", folder, attempt.message);
				reporter.onProgress(attempt.message);
				
				result = execute(folder, attempt.params);
				// Counts graph entries only after a failed run, turning a failure with some
				// written entries into a partial success.
				integratePartialResults(result, output);
				
				log.info("[MAVEN] Folder {}, result {} ({})", folder, result, attempt.message);
				// Partial or failed runs fall through to the next attempt; if every attempt is
				// partial, the last one is returned, not the largest.
				if (result.success() && !result.partial()) {
					break;
				}
			}
			return result != null 
					? result
					: BareResult.asFailure("no maven option selected");
			
		} finally {
			if (settingsXml != null) {
				settingsXml.delete();
			}
		}
	}


	/**
	 * Blocks until the process exits. For example, exit code 1 with no error lines gives the error
	 * text "\nMaven exit code: 1\n".
	 */
	private MavenResult execute(File folder, String[] commands) throws IOException {
		
		MavenResult result = new MavenResult();

		Shell.Options options = prepareOptions(folder, result.errorBuffer);
		
		try {
			int exitcode = shell.exec(commands, options).waitFor();
			if(exitcode != 0){
				result.errorBuffer.append("\n");
				result.errorBuffer.append("Maven exit code: ");
				result.errorBuffer.append(exitcode);
				result.errorBuffer.append("\n");
			}
			
		} catch (IOException e) {
			
			log.warn("Unexpected exception running shell commmand " + Arrays.asList(commands) + " with options " + options, e);
			
			// The command and options are logged, and the exception then propagates; the
			// half-filled result is discarded.
			throw e;
		}
		
		return result;
	}

	
	/**
	 * Example: a file with "digraph x {", two edge lines and "}" gives count 2, making the result
	 * partial. A missing output file makes FileReader throw FileNotFoundException up to the
	 * caller.
	 */
	private void integratePartialResults(MavenResult result, File output) throws IOException {
		if (result.success()) return;
		
		try (BufferedReader in = new BufferedReader(new FileReader(output))) {
			int count = 0;
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				// Skips any line containing "digraph", not only the header.
				if (line.contains("digraph"))	continue;
				if (line.startsWith("}"))		continue;
				if (line.length() == 0)			continue;
				
				count++;
			}
			result.partialEntriesNum = count;
		}
	}

	/**
	 * The same gobbler handles stdout and stderr, writing into the errorBuffer owned by the
	 * caller's MavenResult.
	 */
	private Shell.Options prepareOptions(final File folder, final StringBuilder errorBuffer) {

		LineGobbler gobbler = new LineGobbler() {

			@Override
			public void process(String type, String line) {
				if (isError(line)) {
					log.warn("mvn: {}", line);
					// Only the first error line is kept; later ones are just logged.
					if (errorBuffer.length() == 0) {
						int from = ERROR_MARKER.length();
						// Example: "[ERROR] Failed to execute goal x -> [Help 1]" keeps "Failed to
						// execute goal x", cutting from after the prefix up to the last arrow.
						int arrowIndex = line.lastIndexOf(" -> ");
						
						if (arrowIndex != -1) {
							int to = Math.min(arrowIndex, line.length()-1);
							errorBuffer.append(line.substring(from, to));
						} else {
							errorBuffer.append(line.substring(from));
						}
					}
				} else {
					log.debug("mvn: {}", line);
				}
				
			}

			private boolean isError(String line) {
				if (line.startsWith(ERROR_MARKER) && !line.contains(NPM_MARKER)) {
					return true;
				}
				return false;
			}
		};

		
		return basicOptions()
			.onDirectory(folder)
			.withErrorGobbler(gobbler)
			.withOutputGobbler(gobbler);
	}
	
	/**
	 * Argument order: binary, profile, install parameters, extra parameters, user.home; null
	 * pieces are dropped by addItems.
	 */
	private String[] prepareMavenInstallCommand(String mavenBinary) {

		List<String> all = new ArrayList<String>();

		addItems(all, mavenBinary);
		addItems(all, getMavenProfileParameter());
		addItems(all, config().mavenInstallParameters());
		addItems(all, config().mavenExtraParameters());
		addItems(all, forceUserHomeParameters());

		return all.toArray(new String[all.size()]);
	}
	
	private String[] prepareMavenTreeCommand(String mavenBinary, File output) {

		List<String> all = new ArrayList<String>();

		addItems(all, mavenBinary);
		addItems(all, getMavenProfileParameter());
		addItems(all, config().mavenTreeParameters());
		// The config's verbose switch also makes the plain tree command verbose.
		if(config().mavenVerbose()){
			addItems(all, "-Dverbose");
		}
		addItems(all, config().mavenExtraParameters());
		addItems(all, forceUserHomeParameters());
		addItems(all, OUTPUT_PARAMETER + output.getAbsolutePath());

		return all.toArray(new String[all.size()]);
	}
	
	/**
	 * Always verbose and offline, whatever the config's verbose switch says.
	 */
	private String[] prepareMavenTreeVerboseCommand(String mavenBinary, File output) {

		List<String> all = new ArrayList<String>();

		addItems(all, mavenBinary);
		addItems(all, getMavenProfileParameter());
		addItems(all, config().mavenTreeParameters());
		addItems(all, "-Dverbose");
		addItems(all, "-o"); // Set to work in offline mode
		addItems(all, config().mavenExtraParameters());
		addItems(all, forceUserHomeParameters());
		addItems(all, OUTPUT_PARAMETER + output.getAbsolutePath());

		return all.toArray(new String[all.size()]);
	}

	private String[] prepareMavenTreeAltCommand(String mavenBinary, File output, File settingsXml) {
		// doGenerateDependies only calls this with a non-null file, so the null return is not
		// reached there.
		if(settingsXml == null){
			return null;
		}
		List<String> all = new ArrayList<String>();

		addItems(all, mavenBinary);
		// Uses the bundled settings file, runs test-compile first, omits the profile and extra
		// parameters, and with --fail-at-end continues past failing modules.
		addItems(all, "-s", settingsXml.getAbsolutePath());
		addItems(all, "test-compile");
		addItems(all, config().mavenTreeParameters());
		if(config().mavenVerbose()){
			addItems(all, "-Dverbose");
		}
		addItems(all, forceUserHomeParameters());
		addItems(all, OUTPUT_PARAMETER + output.getAbsolutePath());
		addItems(all, "--fail-at-end");

		return all.toArray(new String[all.size()]);
	}
	

	private String[] prepareMavenTreeDeepCommand(String mavenBinary, File output) {
		List<String> all = new ArrayList<String>();

		addItems(all, mavenBinary);
		addItems(all, getMavenProfileParameter());
		// Runs the compile phase before the tree parameters, with --fail-at-end.
		addItems(all, "compile");
		addItems(all, config().mavenTreeParameters());
		addItems(all, config().mavenExtraParameters());
		addItems(all, forceUserHomeParameters());
		addItems(all, OUTPUT_PARAMETER + output.getAbsolutePath());
		addItems(all, "--fail-at-end");

		return all.toArray(new String[all.size()]);
	}

	/**
	 * Passes the JVM's user.home to Maven explicitly; an empty or blank value adds nothing and
	 * logs a warning.
	 */
	private String[] forceUserHomeParameters() {
		String home = System.getProperty("user.home");
		if (!StringFunctions.isEmptyOrWhitespaces(home)) {
			return new String[] { "-Duser.home=" + home };
		} else {
			log.warn("Unable to detect user.home - system property NOT loaded!");
			return new String[]{};
		}
	}
	
	/**
	 * Copies the classpath resource /maven/settings.xml into a new temporary file. After an
	 * IOException it returns null if the file could not be created, otherwise the file as far as
	 * it was written.
	 */
	private File createSettingsXmlFile() {
	
		File output = null;
		try {
			output = File.createTempFile("belraro-", "-settings.xml");
		
			try(BufferedReader r = new BufferedReader(new InputStreamReader(
					getClass().getResourceAsStream("/maven/settings.xml")));
				BufferedWriter w = new BufferedWriter(new FileWriter(output))) {
				
				String line;
				while ((line = r.readLine()) != null) {
					w.write(line);
					w.newLine();
				}
			}
		}
		
		catch (IOException ex) {
			log.warn("Unexpected", ex);
		}
		
		return output;
	}

	/**
	 * Caches any outcome of findBinaryNow, including the config fallback, so a later install of
	 * Maven is not picked up.
	 */
	public String getPathToBinary() {
		if (pathToBinary == null) {
			pathToBinary = findBinaryNow();
		}
		return pathToBinary;
	}

	/**
	 * If forced to do so by configuration, return the default path to the maven binary.
	 * 
	 * Otherwise attempt to locate a usable maven binary, either via the default PATH
	 * or via the $MAVEN_HOME environment variable.
	 * 
	 * If none of the previous succeeds, default to the path given to the configuration
	 */
	String findBinaryNow() {
		if (this.config().mavenForceUseConfigBinary()) {
			log.debug("Forced by config to use maven binary: {}", config().mavenBinary());
			return config().mavenBinary();
		}
		
		// A null home makes the probe run config().mavenBinary() as given, relying on PATH lookup.
		String path = findPathTobinary(null);
		if (path != null) return path;
		
		String mavenHome = os.getenv("MAVEN_HOME");
		if (mavenHome != null) {
			File root = new File(mavenHome, "bin");
			path = findPathTobinary(root);
			if (path != null) return path;
		}
		
		// Returned without being probed, so later commands may still fail to start.
		log.debug("Maven NOT found! Reverting to config: {}", config().mavenBinary());
		return config().mavenBinary();
	}


	/**
	 * @param mavenHomeBin 
	 * 		Can be <code>null</code>, in which case the behaviour shall assume maven is in the path.
	 * @return the working maven binary, or <code>null</code> if none was found
	 */
	private String findPathTobinary(File mavenHomeBin) {
		// A candidate counts as found only if "<binary> -version" exits with 0; an IOException,
		// such as a missing executable, is logged at debug and treated as not found.
		String[] commands;
		
		Shell.Options options = basicOptions();

		if (OS.Family.windows.equals(os.family())) {
			
			commands = new String[] {
					mavenHomeBin == null
						?  config().mavenBinary()
						: new File(mavenHomeBin, "mvn.cmd").getAbsolutePath(),
					"-version"};

			log.debug("Look, we are on windows! commands: {}", Arrays.asList(commands));

		} else {
			commands = new String[] {
					mavenHomeBin == null
						?  config().mavenBinary()
						: new File(mavenHomeBin, "mvn").getAbsolutePath(),
					"-version"};
			log.debug("Look, we are on unix! commands: {}", Arrays.asList(commands));

		}

		
		try {
			if (0 == shell.exec(commands, options).waitFor()) {
				String binary = commands[0];
				log.info("Maven found using home {}: {}", mavenHomeBin, binary);
				return binary;
			}
		} catch (IOException e) {
			log.debug("Unexpected exception: ", e);
		}
		
		log.info("Cannot find maven using home {}", mavenHomeBin);
		return null;
	}


	private Shell.Options basicOptions() {
		return new Shell.Options()
		.withEnvironmentVariables(envpsWithoutMavenOpts());
	}

	@Override
	public String getVersion() {
		return getVersion(true);
	}
	
	//get the version of the build tool, if no version is found return null
	public String getVersion(final boolean quiet) {

		// A one-element array lets the anonymous gobbler store the version it finds.
		final String[] version = new String[1];
		
		Shell.Options options = new Shell.Options()
				.withEnvironmentVariables(envpsWithoutMavenOpts())
				.withOutputGobbler(new LineGobbler() {

			@Override
			public void process(String type, String line) {
				if (quiet) {
					Shell.DEBUG_GOBBLER.process(type, line);
				} else {
					Shell.INFO_GOBBLER.process(type, line);
				}
				
				if (line.contains("Apache Maven")) {
					Matcher m = VERSION_PATTERN.matcher(line);
					if (m.find()) {
						version[0] = m.group(1);
					}
				}
			}
		})
		.withErrorGobbler(quiet 
				? Shell.DEBUG_GOBBLER
				: Shell.WARN_GOBBLER);
		
		String[] commands = new String[] {
				getPathToBinary(),
				"-version"};

		// Stays -2 only when exec throws, so the final warning shows that no exit code was
		// obtained.
		int exitCode = -2;
		try {
			exitCode = shell.exec(commands, options).waitFor();
			if (0 == exitCode) {
				log.info("Maven version found: {}", version[0]);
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


	/**
	 * Returns a copy of the current environment variables without MAVEN_OPTS.
	 */
	private Map<String, String> envpsWithoutMavenOpts() {
		// Copies the map so that removing MAVEN_OPTS leaves the map from os.getenv untouched.
		Map<String, String> envps = new HashMap<>(os.getenv());
		envps.remove("MAVEN_OPTS");
		return envps;
	}


	/**
	 * A null array or null elements are skipped, so optional parameters such as a missing profile
	 * can be passed straight in as null.
	 */
	private void addItems(List<String> all, String ...strings) {
		if (strings != null) {
			for (String string : strings) {
				if (string != null) {
					all.add(string);
				}
			}
		}
	}

	/**
	 * A null profile yields null, which addItems then drops from the command.
	 */
	private String getMavenProfileParameter() {
		return config().mavenProfile() == null 
				? null 
				: "-P" + config().mavenProfile();
	}


	@Override
	public String getName() {
		return NAME;
	}


	@Override
	public Language getLanguage() {
		return Language.java;
	}


	public MavenConfig config() {
		return config;
	}
}
