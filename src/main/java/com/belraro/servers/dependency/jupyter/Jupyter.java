/*
 * Wraps the jupyter command line in three operations: reading the top-level metadata object of a
 * notebook file, converting a notebook to a Python script with nbconvert, and reading the
 * installed notebook version from jupyter --version. Each command runs through Shell with the
 * current environment and waits at most the configured timeout. Once found, the version is cached
 * in a volatile field. The main method chains the three operations on a sample notebook for manual
 * runs.
 */
package com.belraro.servers.dependency.jupyter;

import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.belraro.common.functions.FileFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Jupyter {

	private static final Logger log = LoggerFactory.getLogger(Jupyter.class);

	private final JupyterConfig config;

	private final Shell shell;

	public Jupyter(JupyterConfig config, Shell shell) {
		this.config = config;
		this.shell = shell;
	}

	private volatile String version = null;

	public JsonObject getMetaData(final File notebookSourceFile) {
		JsonObject metadata = new JsonObject();
		try (Reader fileReader = new BufferedReader(new FileReader(notebookSourceFile))) {
			JsonReader reader = new JsonReader(fileReader);

			// Walks only the top-level keys, skipping each value until metadata is found, so cells
			// are never built into objects; an absent key or any read failure returns an empty
			// object.
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if ("metadata".equals(name)) {
					metadata = GsonFunctions.gson.fromJson(reader, JsonObject.class);
					break;
				} else {
					GsonFunctions.skipSingleElement(reader);
				}
			}
		} catch (Exception any) {
			log.warn("Unable to extract metadata from notebook " + notebookSourceFile, any);
		}
		return metadata;
	}

	// jupyter nbconvert --to python sample.ipynb
	public File convertToScript(File outputFolder, File notebookSourceFile) {
		// Copies the notebook into outputFolder first so nbconvert writes the .py next to the copy
		// rather than the source; an existing copy is overwritten.
		File notebook = new File(outputFolder, notebookSourceFile.getName());
		try {
			Files.copy(notebookSourceFile.toPath(), notebook.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			log.warn("Unexpected", e);
			return null;
		}

		String[] commands = new String[] { "jupyter", "nbconvert", "--to", "python", notebook.getName() };
		Shell.Options options = basicOptions().onDirectory(notebook.getParentFile());
		try {
			int code = shell.exec(commands, options).waitFor(config.jupyterShellTimeoutSeconds());
			if (code != 0) {
				log.warn("Error code {} while running {}", code, Arrays.toString(commands));
				return null;
			}
		} catch (IOException e) {
			log.warn("Unexpected", e);
			return null;
		}

		// The expected output is the copy's name with its extension replaced, e.g. sample.ipynb
		// becomes sample.py; if no such file exists, the conversion counts as failed.
		String scriptFileName = FileFunctions.removeExtension(notebook.getName()) + ".py";
		File scriptFile = new File(notebook.getParentFile(), scriptFileName);

		if (!scriptFile.exists()) {
			log.warn("Python script file {} not found!", scriptFile);
			return null;
		}

		return scriptFile;
	}

	public String getVersion(boolean quiet) {
		// A null result is not stored, so a failed lookup is retried on the next call; concurrent
		// first calls may each run the command.
		if (version == null) {
			version = doGetVersion(quiet);
		}

		return version;
	}

	private String doGetVersion(boolean quiet) {
		String[] lines = getVersionLines(quiet);
		for (String line : lines) {
			if (line.startsWith("jupyter-notebook") || line.startsWith("notebook")) {
				// Skips the colon and one following character, then trims: in notebook : 6.4.0 the
				// colon is at 9, so the text from 11 gives 6.4.0.
				int i = line.indexOf(':') + 1;
				return line.substring(i + 1).trim();
			}
		}

		return null;
	}

	public String[] getVersionLines(boolean quiet) {
		Shell.ToStringGobbler gobbler = new Shell.ToStringGobbler("\n");
		Shell.Options options = basicOptions().withOutputGobbler(gobbler);
		String[] commands = new String[] { "jupyter", "--version" };
		int code;
		try {
			code = shell.exec(commands, options).waitFor(config.jupyterShellTimeoutSeconds());
		} catch (IOException e) {
			// Output gathered before the failure is still split and returned; with no output the
			// result is one empty string.
			code = -1;
			if (quiet) log.debug("Unexpected", e);
			else log.warn("Unexpected", e);
		}
		final String contents = gobbler.contents();
		log.debug("Exit: {} - Output:\n{}", code, contents);
		return contents.split("\n");
	}

	private Shell.Options basicOptions() {
		return new Shell.Options().withEnvironmentVariables(OS.get().getenv());
	}

	public static Jupyter forTest() {
		JupyterConfig cfg = ConfigFactory.create(JupyterConfig.class, System.getProperties());
		return new Jupyter(cfg, new Shell());
	}

	public static void main(String[] args) throws IOException {
		Jupyter jupy = forTest();

		System.err.println("Version: '" + jupy.getVersion(false) + "'\n");

		File tmp = new File("/tmp/scanner-jupyter");
		FileFunctions.mkdirs(tmp);

		File notebookFile = new File(
				"/home/user/projects/samples/sample-notebooks/notebook.ipynb");

		JsonObject meta = jupy.getMetaData(notebookFile);
		System.err.println(GsonFunctions.prettyGson.toJson(meta));

		File res = jupy.convertToScript(tmp, notebookFile);
		System.err.println(res);

		System.exit(0);
	}
}
