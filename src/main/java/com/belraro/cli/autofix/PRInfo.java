/*
 * Groups the changes belonging to one pull-request id, each read from a JSON change file.
 * collectPRs scans a folder for files whose names start with CHANGE_FILENAME followed by PR_MARKER
 * and a numeric id, creates one PRInfo per id, and loads each file into it. The naming helpers add
 * or strip the ".prNNN" suffix on manifest files.
 */
package com.belraro.cli.autofix;

import com.google.gson.JsonElement;
import com.belraro.cli.autofix.versions.VersionsFixer.Change;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.common.io.FileFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PRInfo {
	/**
	 * Logs under the Autofixer logger name.
	 */
	private static final Logger log = LoggerFactory.getLogger(Autofixer.class);

	/**
	 * Boolean.getBoolean is true only when the system property equals "true" ignoring case; in
	 * that case deleteChangeFiles keeps the files.
	 */
	private static final Boolean KEEP_CHANGEFILES = Boolean.getBoolean("autofix.prs.keepchangefiles");

	public static final String PR_MARKER = ".pr";
	public static final String CHANGE_FILENAME = ".pr_change.json";

	private final int id;
	private final List<Change> changes;
	private final List<File> changeFiles;

	public PRInfo(int id) {
		this.id = id;
		this.changes = new ArrayList<>();
		this.changeFiles = new ArrayList<>();
	}

	/**
	 * The lists are stored as given, without copying.
	 */
	public PRInfo(int id, List<Change> changes, List<File> changeFiles) {
		this.id = id;
		this.changes = changes;
		this.changeFiles = changeFiles;
	}

	public int id() {
		return id;
	}

	public List<Change> getChanges() {
		return changes;
	}

	public List<File> getChangeFiles() {
		return changeFiles;
	}

	/**
	 * A file that fails to read or parse is logged, and neither its change nor its path is
	 * recorded.
	 */
	private void loadChange(File changeFile) {
		try (Reader reader = new BufferedReader(new FileReader(changeFile))) {
			Change change = GsonFunctions.gson.fromJson(reader, Change.class);
			Change.addWithDedup(this.changes, change);
			this.changeFiles.add(changeFile);
		} catch (Exception ex) {
			log.warn("Unable to read change from file " + changeFile, ex);
		}
	}

	public JsonElement jsonReport() {
		return Autofixer.createJsonReport(this.changes, true, "pr");
	}

	public void deleteChangeFiles() {
		if (!KEEP_CHANGEFILES) {
			for (File changeFile : this.changeFiles) {
				changeFile.delete();
			}
		}
	}

	public File asPRFile(File file) {
		return asPRFile(file, this.id);
	}

	public static File asPRFile(File file, int prcount) {
		// The id is zero-padded to at least three digits, so pom.xml with id 7 becomes
		// pom.xml.pr007, while id 1234 gives .pr1234.
		String extension = PR_MARKER + String.format("%03d", prcount);
		return Autofixer.asFileWithExtension(file, extension);
	}

	public static Collection<PRInfo> collectPRs(File folder) {
		Map<Integer, PRInfo> prs = new HashMap<>();
		Predicate<File> matcher = file -> {
			String filename = file.getName();
			if (!filename.startsWith(CHANGE_FILENAME)) {
				return false;
			}
			// For ".pr_change.json.pr012", skipping both prefixes leaves "012", which parses to id
			// 12. A suffix that is not all digits makes parseInt throw.
			String idstring = filename.substring(CHANGE_FILENAME.length() + PR_MARKER.length());
			Integer id = Integer.parseInt(idstring);
			// Change files with the same id merge into one PRInfo, and loading happens as a side
			// effect of the scan.
			PRInfo info = prs.computeIfAbsent(id, k -> new PRInfo(k));
			info.loadChange(file);
			return true;
		};
		FileFinder finder = new FileFinder(matcher);
		finder.scan(folder);
		return prs.values();
	}

	public static File withoutPRMarker(File file) {
		String fileName = file.getName();
		// The last marker is used, so "pom.xml.pr003" becomes "pom.xml".
		int indexOfMarker = fileName.lastIndexOf(PR_MARKER);
		if (indexOfMarker != -1) {
			// Strip everything from the last PR marker onwards
			return new File(file.getParentFile(), fileName.substring(0, indexOfMarker));
		} else {
			return file;
		}
	}

	@Override
	public String toString() {
		return "PRInfo [id=" + id + ", changes=" + changes + ", changeFiles=" + changeFiles + "]";
	}

}
