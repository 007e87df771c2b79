/*
 * Base for rewriting one manifest. The subclass copies the file line by line into a temp file
 * while replacing versions. If fewer edits landed than there are changes, the temp file is
 * overwritten with a full dump of the subclass's parsed contents. The fixing mode then decides
 * where the temp file goes.
 */
package com.belraro.cli.autofix.versions.pipenv;

import com.belraro.cli.autofix.Autofixer;
import com.belraro.cli.autofix.Autofixer.Program;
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

abstract class VersionWriter {

	private static final Logger log = LoggerFactory.getLogger(VersionWriter.class);

	protected final File file;

	public VersionWriter(File file) {
		this.file = file;
	}

	/**
	 * Example: with 3 changes and only 2 lines edited, saveObject overwrites the temp file. In
	 * livefiles mode the temp file replaces the manifest and every change is marked live. In
	 * fixfiles mode it goes to the fix file and the manifest stays as it was. Simulate and
	 * pullreqs leave the manifest untouched.
	 */
	public void write(List<Change> changes, Program.Fixing fixingMode) throws IOException {
		int changeApplied = 0;
		File piptmp = File.createTempFile("belraro-pip", "tmp");

		try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(piptmp)));

				BufferedReader reader = new BufferedReader(new FileReader(file));) {
			// On an IO error the exception is passed to the caller. The manifest is untouched and no
			// change is marked live.
			changeApplied = write(changes, writer, reader);
		} catch (IOException e) {
			changeApplied = 0;
			throw e;
		}

		if (changeApplied != changes.size()) {
			saveObject(piptmp);
			log.debug("Was not able to change the manifest file {} - regenerating it", file);
		}

		switch (fixingMode) {

		case livefiles:
			Autofixer.moveFile(piptmp, file);
			changes.stream().forEach(c -> c.live());
			log.debug("{} changes were applied live to file {}", changes.size(), file);
			break;

		case fixfiles:
			File fixFile = Autofixer.asFixfile(file);
			Autofixer.moveFile(piptmp, fixFile);
			log.debug("{} changes were generated in the fix file {}", changes.size(), fixFile);
			break;

		case simulate:
			log.debug("{} changes were NOT generated anywhere but they will be reported", changes.size());
			break;
		case pullreqs:
			log.info("{} changes were generated as PRs", changes.size());
			break;
		default:
			break;
		}
	}

	/**
	 * Copies reader to writer, editing matching entries, and returns how many edits it made; the
	 * caller compares that count with changes.size().
	 */
	public abstract int write(List<Change> changes, PrintWriter writer, BufferedReader reader) throws IOException;

	/**
	 * Writes the whole parsed manifest to target; this is used as the fallback.
	 */
	public abstract void saveObject(File target) throws IOException;

}
