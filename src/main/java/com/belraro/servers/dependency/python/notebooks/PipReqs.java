/*
 * Runs pipreqs through a Shell to write requirements.txt for a folder, and can also report the
 * pipreqs version and remove a venv folder. generateRequirementsTxt tries Python 3, then 2, then a
 * plain pipreqs call. The 3 and 2 attempts copy a bundled shell script into the folder and run it
 * there; the 2 attempt also copies bundled pipreqs files under venv/pipreqs. A successful attempt
 * appends a marker line to requirements.txt that records which attempt produced it.
 */
package com.belraro.servers.dependency.python.notebooks;

import static com.belraro.common.system.Shell.DEBUG_GOBBLER;

import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.common.system.Shell.Options;
import com.belraro.common.system.Shell.ToStringGobbler;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import lombok.val;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileCopyUtils;

public class PipReqs {

	/**
	 * For example, the Python 3 attempt appends the line "# version=3".
	 */
	public static final String VERSION_MARKER = "# version=";

    private static final Logger log = LoggerFactory.getLogger(PipReqs.class);
    
	private final PipReqsConfig config;
	private final Shell shell;
	
	/**
	 * Lazily cached. Concurrent first calls may each run the command, and a null result is not
	 * cached, so a failed lookup is retried on the next call.
	 */
	private volatile String version = null;

	public PipReqs(PipReqsConfig config, Shell shell) {
		this.config = config;
		this.shell = shell;
	}
	
	public File generateRequirementsTxt(File folder) {
		
		if (!folder.isDirectory()) {
			log.debug("{} is not a directory", folder);
			return null;
		}
		
		// We try python 3, then 2 then default 
		val versions = new int[] {3, 2, 0};
		// The first non-null result wins; for example, if the Python 3 attempt yields no
		// requirements.txt, the Python 2 script runs next.
		for (int version : versions) {
			File res = generateRequirementsTxtWithPython(folder, version);
			if (res != null) return res;
		}
		
		return null;
	}
	
	File generateRequirementsTxtWithPython(File folder, int version) {
		
		log.debug("Attempt with version {}", version);
		
		File script = null;
		
		Options options = basicOptions()
				.withOutputGobbler(DEBUG_GOBBLER);
		
		// Used as is only for version 0, which runs pipreqs from the current environment with the
		// folder as its argument.
		String[] commands = new String[] { "pipreqs", folder.getAbsolutePath() };
		
		if (version == 0) {
			
			// no script file to generate for unspecified
			
		} else if (version == 2) {
			
			prepPython2PipreqsExecutables(folder);
			// The Python 2 script receives no path argument and runs from inside the folder, where
			// the support files were just placed.
			script = copyScriptFile(folder, "pipreqs2.sh");
			commands = new String[] { "/bin/sh", "pipreqs2.sh" };
			options = options.onDirectory(folder);
			
		} else if (version == 3) {
			
			script = copyScriptFile(folder, "pipreqs3.sh");
			commands = new String[] { "/bin/sh", "pipreqs3.sh", folder.getAbsolutePath() };	
			options = options.onDirectory(folder);
			
		} else {
			return null;
		}
		
		int code;
		try {
			// The wait is bounded by the configured value. An IOException from starting or waiting
			// is turned into the failure code -1.
			code = shell.exec(commands, options).waitFor(config.pipreqsShellTimeoutSeconds());
		} 
		catch (IOException e) {
			code = -1;
			log.warn("Unexpected", e);
		}
		
		// The copied script is removed whatever the outcome; the Python 2 support files under venv
		// remain until removeVirtualEnv.
		if (script != null) {
			script.delete();
		}
		
		// Only -1 stops here. Any other exit code, nonzero included, moves on to checking whether
		// requirements.txt exists.
		if (code == -1) {
			log.debug("pipreqs execution failure");
			return null;
		}
		
		File requirementsTxtFile = new File(folder, "requirements.txt");
		if (!requirementsTxtFile.exists()) {
			log.debug("{} did not materialize!", requirementsTxtFile);
			return null;
		}
		
		try {

			// Appended with no check of how the existing file ends.
			String versionComment = VERSION_MARKER + version + "\n";
			
			Files.write(
					requirementsTxtFile.toPath(),
					versionComment.getBytes(),
					StandardOpenOption.APPEND);
			
		} catch (IOException e) {
			log.warn("Unable to write on requirements.txt file");
			return null;
		}
		
		// Dumps the file contents only at debug level; read errors are ignored because the file
		// has already been produced.
		if (log.isDebugEnabled()) {
			log.debug("Contents of {}:", requirementsTxtFile);
			try (BufferedReader reader = Files.newBufferedReader(requirementsTxtFile.toPath())) {
				String line;
				while ((line = reader.readLine()) != null) {
			        log.debug("  " + line);
			    }
			} catch (IOException e) {
			}
		}
		
		return requirementsTxtFile;
	}
	
	private void prepPython2PipreqsExecutables(File folder) {
		
		// The result of mkdirs is not checked; a copy into a missing folder only logs a warning.
		val pipreqsDir = Paths.get(folder.getAbsolutePath(), "venv", "pipreqs").toFile();
		pipreqsDir.mkdirs();
		
		final List<String> pipreqs2Executables = Arrays.asList("pipreqs.py", "mapping", "stdlib", "requirements.txt");
		
		log.debug("Prepping Python2 pipreqs executables in {}...", pipreqsDir);
		for (val name : pipreqs2Executables) {
			copyScriptFileFromResources(pipreqsDir, "/scripts/python/pipreqs2/", name);
		}
		log.debug("Prep process completed.");
	}

	private File copyScriptFile(File folder, String name) {
		return copyScriptFileFromResources(folder, "/scripts/python/", name);
	}	
	
	/**
	 * Deletes any existing destination first, then copies the classpath resource. It returns the
	 * file if it exists afterwards and null otherwise.
	 */
	private File copyScriptFileFromResources(File destinationFolder, String resourceFolderPath, String filename) {
		
		val destination = new File(destinationFolder, filename);
		destination.delete();
		
		try (OutputStream output = new BufferedOutputStream(new FileOutputStream(destination))) {
			FileCopyUtils.copy(getClass().getResourceAsStream(resourceFolderPath + filename), output);
		} catch (IOException e) {
			log.warn("Unexpected: failed to create script!", e);
		}
		
		return destination.exists() ? destination : null;
	}
	
	public String getVersion(boolean quiet) {
		if (version == null) {
			version = doGetVersion(quiet);
		}
		return version;
	}

	/**
	 * Deletes the venv subfolder with rm -rf run inside the given folder. The wait has no timeout,
	 * and failures are only logged.
	 */
	public void removeVirtualEnv(File folder) {
		
		val venv = new File(folder, "venv");
		
		if (venv.exists()) {
			try {
				
				Options options = basicOptions()
						.onDirectory(folder);
				
				val code = shell.exec(new String[] { "rm", "-rf", "venv" }, options).waitFor(); 
				
				if (code != 0) {
					log.warn("Unable to remove virtualenv at {}: {}", folder, code);
				}
			} catch (IOException e) {
				log.warn("Unable to remove virtualenv at " + folder, e);
			}
		} else {
			log.debug("No virtualenv found at folder {}", folder);
		}		
	}	
	
	/**
	 * The trimmed output, or null when the command cannot run or exits with an error.
	 */
	private String doGetVersion(boolean quiet) {
		int code;
		val gobbler = new ToStringGobbler();
		Options options = basicOptions()
				.withOutputGobbler(gobbler);
		String[] commands = new String[] { "pipreqs", "--version" };
		try {
			code = shell.exec(commands, options).waitFor();
		} catch (IOException e) {
			code = -1;
			if (quiet) {
				log.debug("Unexpected", e);
			} else {
				log.warn("Unexpected", e);
			}
		}
		// Output gathered before an IOException is still read, but the -1 code then discards it.
		// The quiet flag only lowers the log level.
		val version = gobbler.contents().trim();
		log.debug("Exit: {} - Version:\n{}", code, version);

		return code == 0 ? version : null;
	}	
	
	/**
	 * Every command runs with the environment variables returned by OS.get().getenv().
	 */
	private Options basicOptions() {
		return new Options()
        		.withEnvironmentVariables(OS.get().getenv()); 
	}

	static PipReqs forTest() {
		// Properties are read from the system properties, so -Dpipreqs.shell.timeout.millis
		// overrides the default.
		PipReqsConfig cfg = ConfigFactory.create(PipReqsConfig.class, System.getProperties());
		return new PipReqs(cfg, new Shell());
	}

}
