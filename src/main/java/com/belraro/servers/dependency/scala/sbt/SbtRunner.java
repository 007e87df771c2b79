/*
 * Runs the sbt command line for a project folder and reports whether it succeeded. Before running,
 * it makes sure project/plugins.sbt contains the configured plugin directive, appending it when
 * absent, then launches the configured binary and arguments with the inherited environment, no
 * input, and the folder as working directory. Output lines starting with the error prefix become
 * failure text, and on success build.sbt is remembered as the manifest for later lookup.
 * generateDependencies and getOriginalManifest are synchronized because per-run state lives in
 * fields of this singleton. The sbt version is probed lazily by running sbtVersion in a temporary
 * folder.
 */
package com.belraro.servers.dependency.scala.sbt;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.functions.FileFunctions;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.Reporter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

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
public class SbtRunner implements BuildTool {

	public static final String NAME = "sbt";
	public static final String ERROR_PREFIX = "[error] ";
	
	private static final Logger log = LoggerFactory.getLogger(SbtRunner.class);
	
	private final OS os;
	private final Shell shell;
	private final SbtConfig config;

	/**
	 * Cached result of doGetVersion; a null result is not cached, so a failed probe is retried on
	 * the next call.
	 */
	private String version;
	
	/**
	 * Reset per run and checked by computeResult alongside the exit code.
	 */
	private boolean failed;
	/**
	 * Holds the text after the error prefix of each matching output line, one per line; rebuilt
	 * for each run.
	 */
	private StringBuilder errorText;

	/**
	 * build.sbt of the last successful run, or null.
	 */
	private File originalManifest;	

	@Autowired
	public SbtRunner(Shell shell, SbtConfig config) {
		this(new OS(), shell, config);
	}
	
	public SbtRunner(OS os, Shell shell, SbtConfig config) {
		this.os = os;
		this.shell = shell;
		this.config = config;
	}
	
	public synchronized Result generateDependencies(File folder, Reporter reporter) throws IOException {

		// Rejects unreadable paths and plain files before touching the build.
		if (!folder.canRead() || folder.isFile()) {
			throw new FileNotFoundException("Cannot read from folder "+folder);
		}
		
		// Patching precedes the run so the plugin from the directive is loaded when sbt starts.
		patchSbtBuildIfNecessary(folder);
		
		// Per-run state is cleared before exec because the gobbler appends to errorText while sbt
		// runs.
		this.failed = false;
		this.errorText = new StringBuilder();
		this.originalManifest = null;
		
		// Blocks until sbt exits, holding the lock for the whole run.
		int exitCode = shell.exec(commands(folder), options(folder)).waitFor();
		
		// originalManifest is set only on success when build.sbt is a regular file. Otherwise it
		// stays null.
		if (exitCode == 0) {
			File manifest = new File(folder, "build.sbt");
			if (manifest.isFile()) {
				originalManifest = manifest;
			}
		}
		
		return computeResult(exitCode);		
	}


	public synchronized File getOriginalManifest() {
		return originalManifest;
	}

	private void patchSbtBuildIfNecessary(File folder) throws IOException {
		File projectFolder = new File(folder, "project");
		File pluginsFile = new File(projectFolder, "plugins.sbt");
		
		if (!isSbtBuildPatched(pluginsFile)) {
			log.debug("Patching sbt file {}...", pluginsFile);
			patchSbtBuild(pluginsFile);
		} else {
			log.debug("sbt build {} already patched!", pluginsFile);
		}
	}

	private boolean isSbtBuildPatched(File pluginsFile) throws IOException {
		if (!pluginsFile.exists()) {
			// File does not exist 
			return false;
		}
		
		String content = new String(Files.readAllBytes(pluginsFile.toPath()));
		// A plain substring check on the whole directive, trailing newline included, so a line
		// differing in version or spacing counts as unpatched and another copy is appended.
		return content.contains(config.sbtDependencyDirective());
	}
	
	private void patchSbtBuild(File pluginsFile) throws IOException {
		// Creates project/ if needed; the writer opens in append mode, so existing plugin lines
		// are kept.
		pluginsFile.getParentFile().mkdirs();
		try (
			BufferedWriter writer = new BufferedWriter(new FileWriter(pluginsFile,true));
			) {
		   // The leading newline keeps the directive off the end of an unterminated last line.
		   writer.newLine();
		   writer.write(config.sbtDependencyDirective());
		}
	}

	private Result computeResult(int exitCode) {
		// Any non-zero exit fails, with the collected error lines, possibly empty, as the message.
		if (failed || (exitCode != 0)) {
			return BareResult.asFailure(errorText.toString());
		}
		
		return BareResult.asSuccess();
	}

	private String[] commands(File folder) {
		String[] defaultParameters = config.dbtDependencyParameters();
		// The binary goes first, followed by the configured parameters in order.
		String[] commands = new String[defaultParameters.length+1];
		System.arraycopy(defaultParameters, 0, commands, 1, defaultParameters.length);
		log.debug("Using sbt binary {}",config.sbtBinary());
		commands[0] = config.sbtBinary();
		return commands;
	}

	private Shell.Options options(File folder) {
		LineGobbler gobbler = new LineGobbler() {
			
			@Override
			public void process(String type, String line) {
				log.debug("sbt> \"{}\"",line);
				// stdout and stderr share this gobbler; a line "[error] x" adds "x" and a newline.
				if (line.startsWith(ERROR_PREFIX)) {
					errorText.append(line.substring(ERROR_PREFIX.length()).trim());
					errorText.append("\n");
				}
			}
		};
		
		return basicOptions()
					.onDirectory(folder)
					.withErrorGobbler(gobbler)
                	.withOutputGobbler(gobbler);				
	}	

	@Override
	public String getVersion() {
		if (version==null) {
			version = doGetVersion();
		}
		return version;
	}
	
	private String doGetVersion() {
		// The probe runs in an empty temporary folder, independent of any project folder.
		File folder = mktmp();
		try {
			// A one-slot array lets the anonymous gobbler hand back its result; the last matching
			// line wins.
			final String[] version = new String[1];
			final Shell.Options options = basicOptions()
					.withOutputGobbler(new LineGobbler() {
						@Override
						public void process(String type, String line) {
							log.debug(line);
							line = line.toLowerCase();
							// Keeps the text after the first ']', e.g. "[info] 1.2.3" gives
							// "1.2.3"; only text starting with a digit is taken.
							int i = line.indexOf("]");
							if (i!=-1) {
								line = line.substring(i+1).trim();
								if (!line.isEmpty() && Character.isDigit(line.charAt(0))) {
									version[0] = line;
								}
 							}
						}
					})
					.withErrorGobbler(Shell.DEBUG_GOBBLER)
					.onDirectory(folder);	
			String []commands = new String[] { 
						this.config.sbtBinary(), 
						"-Dsbt.log.noformat=true",
						"sbtVersion",
					};
			try {
				// A non-zero exit yields null; an IOException is logged at debug and also yields
				// null.
				if (0 != shell.exec(commands, options).waitFor()) {
					return null;
				}			
			} catch (IOException e) {
				log.debug("Unexpected exception: ", e);
				return null;
			}
			log.info("Sbt version found: {}", version[0]);
			return version[0];
		} finally {
			// File.delete removes the folder only if sbt left it empty.
			folder.delete();	
		}
		
	}

	private Shell.Options basicOptions() {
		// The child process inherits the current environment and gets no standard input.
		Map<String,String> env = os.getenv();
        return new Shell.Options()
		            .withEnvironmentVariables(env)
					.withInputDisabled();
	}

	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public Language getLanguage() {
		return Language.java;
	}
	
	private File mktmp() {
		File folder = null;
		try {
			// createTempFile reserves a unique name; the file is deleted and a directory made in
			// its place.
			folder = File.createTempFile("belraro-", ".tmp");
			folder.delete();
			return FileFunctions.mkdirs(folder);	
		} catch (IOException e) {
			// The name is empty only when createTempFile itself failed.
			String folderName = folder!=null?folder.toString():"";
			throw new RuntimeException("Unable to create temporary folder "+folderName);
		}
	}

}
