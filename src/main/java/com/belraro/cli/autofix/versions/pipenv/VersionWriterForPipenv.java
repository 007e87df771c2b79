/*
 * Edits Pipfile version pins line by line. The lines it already holds can be written out unchanged
 * as the fallback.
 */
package com.belraro.cli.autofix.versions.pipenv;

import com.belraro.cli.autofix.versions.VersionsFixer.Change;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionWriterForPipenv extends VersionWriter {

	private static final Logger log = LoggerFactory.getLogger(VersionWriterForPipenv.class);
	/**
	 * Matches a line that ends in a quoted value made of symbols followed by digits and dots;
	 * group 1 is the text inside the quotes. For gunicorn = "==19.9.0", group 1 is ==19.9.0. A
	 * value like "*" has no digits and is never matched.
	 */
	private static Pattern VERSION_PATTERN = Pattern.compile(".*\"(\\W+[\\d.]+.*)\"$");
	private final String[] contents;

	public VersionWriterForPipenv(File pipfile, String[] contents) {
		super(pipfile);
		this.contents = contents;
	}

	@Override
	public void saveObject(File target) throws IOException {
		try {
			try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(target)))) {
				for (int i = 0; i < contents.length; ++i) {
					writer.println(contents[i]);
				}
				writer.close();
				log.debug("Pipfile rewriting success");
			}

		} catch (Exception any) {
			log.warn("Unexpected! Unable to write Pipfile", any);
			throw new IOException("Unexpected! Unable to write Pipfile");
		}
	}

	@Override
	public int write(List<Change> changes, PrintWriter writer, BufferedReader reader) throws IOException {
		int changeApplied = 0;
		String line;

		while ((line = reader.readLine()) != null) {
			for (Change change : changes) {
				if (DependencyFilePipfile.isEntryOf(line, change.name)) {
					Matcher m = VERSION_PATTERN.matcher(line);

					while (m.find()) {
						if (m.groupCount() > 0) {
							line = line.replace(m.group(1), "==" + change.newVersion);
							changeApplied++;
						}
					}
				}
			}
			writer.println(line);
		}
		return changeApplied;
	}
}
