/*
 * Detects the virtualenv tool by running "virtualenv --version" and exposes it as a Python
 * BuildTool. The constructor is private, so create is the only way to get an instance. create
 * returns null when no version could be read, and callers must check for that.
 */
package com.belraro.servers.dependency.python.pipenv;

import com.belraro.common.concepts.Language;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.common.system.Shell.Options;
import com.belraro.servers.dependency.BuildTool;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Virtualenv implements BuildTool {

		/**
		 * At least one dot is required, so "virtualenv 1.2.3" gives "1.2.3" while a bare "3" is
		 * ignored.
		 */
		private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+(\\.\\d+)+)");
		private static final Logger log = LoggerFactory.getLogger(PipenvRunner.class);

		private String version;

		private Virtualenv(String v) {
			this.version = v;
		}

		@Override
		public String getVersion() {
			return version;
		}

		@Override
		public String getName() {
			return "virtualenv";
		}

		@Override
		public String toString() {
			return "virtualenv " + version;
		}

		public static Virtualenv create(Shell shell) {
			String v = doGetVersion(shell);
			if (v != null) {
				log.debug("Detected virtualenv version {}", v);
				return new Virtualenv(v);
			} 
			
			log.debug("Unable to detect virtualenv in this environment");
			return null;
		}

		/**
		 * The last stdout line carrying a version wins. The result is null unless the command
		 * exits 0 and some line matched, and an IOException when launching is logged and turned
		 * into null.
		 */
		private static String doGetVersion(Shell shell) {
			AtomicReference<String> version = new AtomicReference<>();

			Options options = new Options()
					.withEnvironmentVariables(OS.get().getenv())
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
				if (0 == shell
						.exec(new String[] { "virtualenv", "--version" }, options).waitFor()) {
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

		public static void main(String[] args) {
			Virtualenv venv = Virtualenv.create(new Shell());
			// Prints "null" when create found no virtualenv.
			System.err.println(venv);
		}

		@Override
		public Language getLanguage() {
			return Language.python;
		}
	}
