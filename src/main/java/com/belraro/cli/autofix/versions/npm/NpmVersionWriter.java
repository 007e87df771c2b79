/*
 * Rewrites an npm manifest so it carries new dependency versions, writing first to a temporary
 * file. A subclass's line-level write copies the original into that file while applying the
 * changes, and it returns how many it applied. When that number differs from the list size, or
 * reading fails, the temporary file is overwritten with the JSON held in contents. The fixing mode
 * then decides whether the result replaces the original, goes to a fix file, or stays where it is.
 */
package com.belraro.cli.autofix.versions.npm;

import static com.belraro.cli.autofix.Autofixer.asFixfile;
import static com.belraro.cli.autofix.Autofixer.moveFile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;
import com.belraro.cli.autofix.Autofixer.Program.Fixing;
import com.belraro.cli.autofix.versions.VersionsFixer.Change;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NpmVersionWriter {
	protected static final Logger log = LoggerFactory.getLogger(NpmVersionWriter.class);
	/**
	 * Pretty printing and disabled HTML escaping keep characters such as < and & literal in a
	 * regenerated manifest, instead of writing them as unicode escapes.
	 */
	protected static Gson autofixGson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	protected final File file;
	protected final JsonObject contents;

	public NpmVersionWriter(File target, JsonObject contents) {	    
		this.file = target;
		this.contents = contents;
	}

	public void write(List<Change> changes, Fixing fixingMode) throws IOException {
		int changeApplied = 0;
		// tmpFilename gives the prefix and "tmp" the suffix of a new file in the default temporary
		// directory.
		File filetmp = File.createTempFile(tmpFilename(), "tmp");

		try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(filetmp)));
				BufferedReader reader = new BufferedReader(new FileReader(file));) {
			changeApplied = write(changes, writer, reader);
		} catch (IOException e) {
		    log.warn("Unexpected", e);
			changeApplied = 0;
		}
		
		if (changeApplied != changes.size()) {
		    regenerateManifestFile(filetmp);
			// After regeneration, each change whose count() is zero gets one incrementTotal call.
			changes.stream().filter(c -> c.count() == 0).forEach(c -> c.incrementTotal());
            log.debug("Was not able to change file {} - regenerating it", file);
		}

		// Only livefiles and fixfiles move the temporary file; simulate and pullreqs only log.
		switch (fixingMode) {
		case livefiles:
			moveFile(filetmp, file);
			changes.stream().forEach(c -> c.live());
            log.debug("{} changes were applied live to file {}", changes.size(), file);
			break;
		case fixfiles:
			File fixFile = asFixfile(file);
			moveFile(filetmp, fixFile);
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

	protected abstract int write(List<Change> changes, PrintWriter writer, BufferedReader reader) throws IOException;

	public abstract String tmpFilename();
	
    private void regenerateManifestFile(File target) throws IOException {
        try {
            try (JsonWriter writer = autofixGson.newJsonWriter(new FileWriter(target))) {
                autofixGson.toJson(contents, writer);
                writer.close();
            }
        } catch (Exception any) {
            log.warn("Unexpected! Unable to write to " + target.getName(), any);
            throw new IOException("Unexpected! Unable to write to " + target.getName());
        }
    }
}
