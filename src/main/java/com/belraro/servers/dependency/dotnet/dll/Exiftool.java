/*
 * Runs the exiftool command named in DllScannerConfig through Shell, either to report its version
 * or to read a file's metadata as name/value pairs. Both calls pass the current environment and
 * send stderr to debug logging. extractProperties parses stdout line by line into a Properties
 * object, which DllScanner then maps to a component.
 */
package com.belraro.servers.dependency.dotnet.dll;

import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Exiftool {
	private static final Logger log = LoggerFactory.getLogger(DllScanner.class);

	private final Shell shell;
	private final DllScannerConfig config;

	public Exiftool(DllScannerConfig config, Shell shell) {
		this.config = config;
		this.shell = shell;
	}

	public String getVersion() {

		Shell.ToStringGobbler output = new Shell.ToStringGobbler();

		Shell.Options options = new Shell.Options() //
				.withEnvironmentVariables(OS.get().getenv()) //
				.withOutputGobbler(output) //
				.withErrorGobbler(Shell.DEBUG_GOBBLER);

		try {
			// A non-zero exit code gives null; otherwise the full captured stdout is returned as
			// the version.
			int res = shell.exec(new String[] { config.exiftoolBinary(), "-ver" }, options).waitFor();
			if (0 != res)
				return null;

			String version = output.contents();
			log.info("Exif version found: {}", version);
			return version;

		} catch (IOException e) {
			log.debug("Unexpected exception: ", e);
		}

		return null;
	}
	
	public Properties extractProperties(File dll) {
		Properties results = new Properties();

		Shell.Options options = new Shell.Options() //
				.withEnvironmentVariables(OS.get().getenv()) //
				.withOutputGobbler(new LineGobbler() {

					@Override
					public void process(String type, String line) {
						log.debug(line);
						String[] parts = line.split(":", 2);
						if (2 != parts.length)
							return;

						String name = parts[0].trim();
						String value = parts[1].trim();
						results.put(name, value);
					}

				}) //
				.withErrorGobbler(Shell.DEBUG_GOBBLER);

		try {
			// The exit code is only logged: whatever lines were parsed are returned, and an
			// IOException leaves the result empty or partial.
			int res = shell.exec(new String[] { config.exiftoolBinary(), dll.getAbsolutePath() }, options).waitFor();
			log.debug("Command exit code: {}", res);
		} catch (IOException e) {
			log.debug("Unexpected exception: ", e);
		}

		if (log.isDebugEnabled())
			log.debug("properties found from {}: {}", dll, results);
		else
			log.info("processed {}, found {} properties", dll, results.size());
		return results;
	}

	/**
	 * Builds the config from its declared defaults and pairs it with a new Shell.
	 */
	public static Exiftool forTest() {
		DllScannerConfig config = ConfigFactory.create(DllScannerConfig.class);
		return new Exiftool(config, new Shell());
	}
}
