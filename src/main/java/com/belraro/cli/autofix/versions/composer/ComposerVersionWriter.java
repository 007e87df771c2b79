/*
 * Rewrites a composer manifest with new dependency versions: each line naming a changed package is
 * copied to a temporary file with its version string swapped. If the number of swaps does not
 * equal the number of changes, the temporary file is instead filled with a pretty-printed dump of
 * the constructor's JSON object. The fixing mode then decides where that temporary file ends up.
 */
package com.belraro.cli.autofix.versions.composer;

import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;
import com.belraro.cli.autofix.Autofixer;
import com.belraro.cli.autofix.versions.VersionsFixer;
import com.belraro.common.functions.GsonFunctions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComposerVersionWriter {

	private static final Logger log = LoggerFactory.getLogger(ComposerVersionWriter.class);

	private File composer;
	private JsonObject contents;

	/**
	 * Matches one double-quoted string, allowing escaped quotes inside it.
	 */
	private static Pattern VERSION_PATTERN = Pattern.compile("\"([^\"]|\\\\\")*\"");

	public ComposerVersionWriter(File composer, JsonObject contents) {
		this.composer = composer;
		this.contents = contents;
	}

	public void write(List<VersionsFixer.Change> changes, Autofixer.Program.Fixing fixingMode) throws IOException {
		int changeApplied = 0;
		File composertmp = File.createTempFile("belraro-composer", "tmp");

		try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(composertmp)));
				BufferedReader reader = new BufferedReader(new FileReader(this.composer))) {

			String line;

			while ((line = reader.readLine()) != null) {

				for (VersionsFixer.Change change : changes) {

					if (line.contains(change.name)) {
						Matcher m = VERSION_PATTERN.matcher(line);

						// Quoted strings are counted from 1, so on a line such as "vendor/pkg":
						// "1.2.3", the first match is the key and the second, "1.2.3", is the
						// version that is replaced.
						int count = 1;

						while (m.find()) {
							if (count == 2) { // second occurrence
								// String.replace swaps every occurrence of the matched text on the
								// line, while the matcher keeps scanning the original, unmodified
								// line.
								line = line.replace(m.group(), "\"" + change.newVersion + "\"");
								changeApplied++;
							}
							count++;
						}

					}
				}
				writer.println(line);

			}
			writer.close();
		}

		// Any mismatch, whether a change matched no line or matched more than one, discards the
		// line edits in favour of the full JSON dump.
		if (changeApplied != changes.size()) {
			regenerateComposerFile(composertmp);
			log.debug("Was not able to change the composer file {} - regenerating it", this.composer);
		}

		// Only livefiles and fixfiles move the temporary file; in simulate and pullreqs modes it
		// stays where it was created.
		switch (fixingMode) {
		case livefiles:
			Autofixer.moveFile(composertmp, this.composer);
			changes.stream().forEach(c -> c.live());
			log.debug("{} changes were applied live to file {}", changes.size(), this.composer);
			break;
		case fixfiles:
			File fixFile = Autofixer.asFixfile(this.composer);
			Autofixer.moveFile(composertmp, fixFile);
			log.debug("{} changes were generated in the fix file {}", changes.size(), fixFile);
			break;
		case simulate:
			log.debug("{} changes were NOT generated anywhere but they will be reported", changes.size());
			break;
		case pullreqs:
			log.debug("{} changes were generated as PRs", changes.size());
			break;
		}

	}

	/**
	 * Overwrites the given file with this.contents; any failure is logged with its cause and
	 * rethrown as an IOException without that cause.
	 */
	private void regenerateComposerFile(File file) throws IOException {

		try (JsonWriter writer = GsonFunctions.prettyGson.newJsonWriter(new FileWriter(file))) {
			GsonFunctions.prettyGson.toJson(this.contents, writer);
			writer.close();
		} catch (Exception any) {
			log.warn("Unexpected! Unable to write composer.json file", any);
			throw new IOException("Unexpected! Unable to write composer.json file");
		}
	}

}
