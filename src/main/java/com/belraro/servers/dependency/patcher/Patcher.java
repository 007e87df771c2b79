/*
 * Makes in-place text edits to an existing file reversible. A missing or null file turns every
 * operation into a no-op. apply reads the file, asks the Patch whether it is needed, copies the
 * original to a temporary backup and registers a JVM shutdown hook that reverts, then writes the
 * patched text. revert, and close through it, move the backup back over the source. All public
 * methods synchronize on the instance, so apply, backup and revert never interleave.
 */
package com.belraro.servers.dependency.patcher;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public class Patcher implements Closeable {

	private static final Logger log = LoggerFactory.getLogger(Patcher.class);

	private final File source;
	private Thread shutdownHook;
	private File backup;

	public Patcher(File source) {
		this.source = getExistingSourceOrNull(source);
	}

	public Patcher(File source, Patch patch) throws IOException {
		this.source = getExistingSourceOrNull(source);
		apply(patch);
	}

	/**
	 * Resolving a missing file to null here is what lets apply and backup return early without
	 * touching the disk.
	 */
	private static File getExistingSourceOrNull(File source) {
		return source != null && source.exists() ? source : null;
	}

	public synchronized Patcher apply(Patch patch) throws IOException {
		if (source == null)
			return this;

		// Read the contents
		String contents = new String(Files.readAllBytes(source.toPath()));
    if (!patch.isRequired(contents)) {
      log.debug("No patch required on file {} by patch {}", source, patch.name());
      return this;
    }

		// Backup
		backup();

		// Apply the patch
		String newContents = patch.apply(contents);
		Files.write(source.toPath(), newContents.getBytes());
		
		log.debug("Patch applied to file {} by patch {}", source, patch.name());
		return this;
	}

	public synchronized Patcher backup() throws IOException {
		if (source == null)
			return this;

		backup = File.createTempFile("belraro-cli_", "_" + source.getName() + ".backup");

		Files.copy(source.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);

		// The hook restores the file at JVM exit even if close is never called.
		shutdownHook = new Thread(() -> {
			revert();
		});
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		log.debug("Backup created at {} and shutdownhook installed for file {}", backup, source);
		return this;
	}

	/**
	 * Reverts the changes
	 */
	public synchronized void revert() {
		if (backup == null) {
			log.debug("No backup found for {}, nothing to revert", source);
			return;
		}

		if (!restoreBackup() && shutdownHook != null) {
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
			shutdownHook = null;
		}
	}

	private synchronized boolean restoreBackup() {
		log.debug("Rolling back changes on build.gradle...");
		try {
			// The move consumes the backup file, and nulling the field afterwards makes any later
			// revert a no-op.
			Files.move(backup.toPath(), source.toPath(), StandardCopyOption.REPLACE_EXISTING);
			log.debug("Patch rolled back for file {}!", source);
			backup = null;
			return true;
		} catch (IOException e) {
			log.error("Cannot move back temporary file for source {} from backup {}", source, backup);
			if (log.isDebugEnabled()) {
				log.debug("Unexpected exception", e);
			}
			// On failure the backup field is kept, so a later revert can try the move again.
			return false;
		}
	}

	@Override
	public synchronized void close() throws IOException {
		revert();
	}

}
