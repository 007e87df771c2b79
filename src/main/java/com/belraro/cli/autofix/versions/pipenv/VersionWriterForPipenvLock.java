/*
 * Edits Pipfile.lock as text. A line that opens the block of a changed package switches on a block
 * mode. In that mode the index, version and hashes lines are rewritten with data from
 * PipenvFinder. The change counts as applied once both the version and the hashes have been
 * written. saveObject pretty-prints the parsed JSON as the fallback.
 */
package com.belraro.cli.autofix.versions.pipenv;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;
import com.belraro.cli.autofix.versions.VersionsFixer.Change;
import com.belraro.servers.dependency.python.pipenv.PipenvFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionWriterForPipenvLock extends VersionWriter {

	private static final Logger log = LoggerFactory.getLogger(VersionWriterForPipenvLock.class);

	/**
	 * Matches one double-quoted string, including escaped quotes; replaceInLine counts these
	 * matches to find the value.
	 */
	Pattern VERSION_PATTERN = Pattern.compile("\"([^\"]|\\\\\")*\"");
	/**
	 * With HTML escaping off, values such as "==2.0" keep a literal = and are not written as a
	 * unicode escape.
	 */
	private static Gson autofixGson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	private JsonObject contents;
	private PipenvFinder finder;

	public VersionWriterForPipenvLock(File pipfilelock, JsonObject contents, PipenvFinder finder) {
		super(pipfilelock);
		this.contents = contents;
		this.finder = finder;

	}

	@Override
	public void saveObject(File target) throws IOException {
		try {
			try (JsonWriter writer = autofixGson.newJsonWriter(new FileWriter(target))) {
				autofixGson.toJson(contents, writer);
				writer.close();
				log.debug("Pipfile.lock rewriting success by Json content");
			}

		} catch (Exception any) {
			log.warn("Unexpected! Unable to write Pipfile.lock", any);
			throw new IOException("Unexpected! Unable to write Pipfile.lock file");
		}
	}

	@Override
	public int write(List<Change> changes, PrintWriter writer, BufferedReader reader) throws IOException {
		int changeApplied = 0;
		String line;
		boolean replace = false;
		Change toChange = null;
		boolean version = false;
		boolean hashes = false;

		while ((line = reader.readLine()) != null) {

			if (replace && toChange != null) {
				// Any line inside the block that contains "index" gets its value replaced with the
				// index that the finder reports for the new version.
				if (line.contains("index")) {
					writer.println(replaceIndexInLine(line, toChange));
					continue;
				}

				// Only a hashes array that opens on this line without closing on it is rewritten;
				// the indent is taken from the last old hash line, up to its first quote.
				if (line.contains("hashes") && !line.contains("]")) {
					writer.println(line);
					// The old hash lines, up to the closing bracket, give way to one line per new
					// sha (the two versions seldom have as many), indented like the old ones.
					String[] shas = finder.getShas(toChange.name, toChange.newVersion);
					String indent = "";
					while ((line = reader.readLine()) != null && !line.trim().startsWith("]")) {
						indent = line.substring(0, line.indexOf('"'));
					}

					for (int j = 0; j < shas.length; ++j) {
						writer.println(indent + "\"" + shas[j] + "\"" + (j + 1 < shas.length ? "," : ""));
					}
					writer.println(line);
					hashes = true;
					continue;

				}

				if (line.trim().startsWith("\"version\"")) {
					writer.println(replaceVersionInLine(line, toChange));
					version = true;
					continue;
				}

				if (hashes && version) {
					changeApplied++;
					replace = false;
				}

				writer.println(line);
				continue;

			}

			// The first change whose name is the line's key wins.
			for (Change change : changes) {
				// A block is entered on a key line such as "requests": { when a change is named
				// requests.
				if (line.trim().startsWith("\"" + change.name + "\":")) {
					replace = true;
					toChange = change;
					// each package block tracks its own hashes and version updates
					version = false;
					hashes = false;
					break;
				}
			}
			writer.println(line);
		}
		writer.close();
		return changeApplied;
	}

	/**
	 * Example: "version": "==1.0" becomes "version": "==2.0" when newVersion is 2.0.
	 */
	private String replaceVersionInLine(String line, Change toChange) throws IOException {
		return replaceInLine(line, "==" + toChange.newVersion);
	}

	/**
	 * The finder's index for the package's new version becomes the line's value.
	 */
	private String replaceIndexInLine(String line, Change change) throws IOException {
		return replaceInLine(line, finder.getIndex(change.name, change.newVersion));
	}

	/**
	 * Replaces the second quoted string on the line, the value: `"version": "==1.0"` becomes
	 * `"version": "==2.0"` when given "==2.0". A third quoted string raises IOException.
	 * String.replace changes every occurrence of that text on the line.
	 */
	private String replaceInLine(String line, String toReplace) throws IOException {
		Matcher m = VERSION_PATTERN.matcher(line);
		int count = 1;

		while (m.find()) {
			if (count == 2) {
				line = line.replace(m.group(), "\"" + toReplace + "\"");
			}
			if (count == 3) {
				throw new IOException("Bad formatted json file at line " + line);
			}
			count++;
		}

		return line;
	}
}
