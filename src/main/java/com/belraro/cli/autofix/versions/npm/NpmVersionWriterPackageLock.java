/*
 * Applies npm version changes to a package-lock.json by streaming it line by line. A line whose
 * key names a changed package may have its value rewritten at once. When it opens an object
 * instead, the loop switches into a block mode in which the version, resolved, integrity and
 * requires lines below it are rewritten with data looked up through the NpmFinder for the new
 * version. Counts are kept per change so the base class can compare the number of distinct changes
 * applied with the list size.
 */
package com.belraro.cli.autofix.versions.npm;

import com.google.gson.JsonObject;
import com.belraro.cli.autofix.versions.VersionsFixer.Change;
import com.belraro.servers.dependency.javascript.npm.NpmFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NpmVersionWriterPackageLock extends NpmVersionWriter {

	private NpmFinder finder;
	
	/**
	 * Matches one double-quoted string; replaceInLine uses its second match on a line, which is
	 * the value after the key.
	 */
	Pattern VERSION_PATTERN = Pattern.compile("\"([^\"]|\\\\\")*\"");

	public NpmVersionWriterPackageLock(File file, JsonObject contents, NpmFinder finder) {
		super(file, contents);
		this.finder = finder;
	}

	@Override
	protected int write(List<Change> changes, PrintWriter writer, BufferedReader reader) throws IOException {
		Map<String, Integer> changesAppliedByChange = new HashMap<>();

		// replace marks block mode and toChange is the change it serves; the four flags record
		// which of those lines have been rewritten.
		boolean replace = false;
		Change toChange = null;		
		boolean version = false;
		boolean resolved = false;
		boolean integrity = false;
		boolean requires = false;
		
		String line;
		while ((line = reader.readLine()) != null) {
			if(replace) {
				if(line.contains("version")) {
					writer.println(replaceVersionInLine(line, toChange.newVersion));
					version = true;
					continue;
				}
				
				if(line.contains("resolved")) {
					writer.println(replaceResolvedInLine(line, toChange.name, toChange.newVersion));
					resolved = true;
					continue;
				}
				
				if(line.contains("integrity")) {
					writer.println(replaceIntegrityInLine(line, toChange.name, toChange.newVersion));
					integrity = true;
					continue;
				}
				
				// The entry lines after "requires", up to its closing brace, are replaced by one
				// line per package returned by getRequires, with that package's name and version.
				// They are copied unchanged when getRequires returns null.
				if(line.contains("requires")) {
					writer.println(line);

					// Entries are indented two spaces deeper than the requires key, using the text
					// before its first quote.
					String indent = line.substring(0, line.indexOf('"')) + "  ";
					NpmFinder.Package[] req = finder.getRequires(toChange.name, toChange.newVersion);
					while((line = reader.readLine()) != null && !line.trim().startsWith("}")) {
						if(req == null) {
							writer.println(line);
						}
					}
					for (int j = 0; req != null && j < req.length; j++) {
						// Each entry but the last ends with a comma, e.g. "ms": "2.1.2", followed
						// by "debug": "4.3.1".
						writer.println(indent + "\"" + req[j].name + "\": \"" + req[j].version + "\"" + (j < req.length - 1 ? "," : ""));
					}
					writer.println(line);
					requires = true;
					continue;
				}
				
				// The block ends once version, resolved and integrity were all seen, and either
				// the new version has no sub-dependencies or requires was rewritten. An entry that
				// closes before its requires ends the block uncounted, so the file is regenerated.
				if(version && integrity && resolved) {
					NpmFinder.Package[] subDependencies = finder.getRequires(toChange.name, toChange.newVersion);
					if (isEmpty(subDependencies) || requires ) {
						incrementChangesApplied(toChange, changesAppliedByChange);
						toChange.incrementTotal();
						replace = false;
					} else if (line.trim().startsWith("}")) {
						replace = false;
					}
				}
				
				writer.println(line);
				continue;
			}
		
			// The first change whose name is the line's key, or the end of its node_modules path key, wins.
			String key = line.trim();
			for (Change change : changes) {
				if (key.startsWith("\"" + change.name + "\":") || (key.startsWith("\"") && key.contains("node_modules/" + change.name + "\":"))) {
					replace = true;
					toChange = change;
					break;
				}
			}
			
			String replacementLine; 
			// replaceInLine returns the same String instance when the line has fewer than two
			// quoted strings. So the reference test separates an inline value such as "ms":
			// "2.0.0", which is rewritten and counted at once, from a key that opens an object
			// such as "ms": {, which leaves replace set for the block.
			if(replace && (replacementLine = replaceVersionInLine(line, toChange.newVersion)) != line) {
				writer.println(replacementLine);
				incrementChangesApplied(toChange, changesAppliedByChange);
				toChange.incrementTotal();
				replace = false;
			} else {
				writer.println(line);
			}
		}
		int changeApplied = computeActualChangesApplied(changesAppliedByChange);
		log.debug("Changes applied when rewriting/parsing file {}: {}", file, changeApplied);
		return changeApplied;
	}

	/**
	 * Counts map entries with a positive value, that is, the distinct changes applied at least
	 * once: two changes of which only one was applied, even twice, give 1.
	 */
	private int computeActualChangesApplied(Map<String, Integer> changesAppliedByChange) {
		Integer result = Integer.valueOf(0);
		for (Map.Entry<String, Integer> entry : changesAppliedByChange.entrySet()) {
			if(entry.getValue() > 0){
				result ++;
			}
		}
		return result;
	}

	private void incrementChangesApplied(Change change, Map<String, Integer> changesAppliedByChange) {
		String changeKey = change.name + "@" + change.version + "@" + change.newVersion;
		int changesApplied = changesAppliedByChange.getOrDefault(changeKey, 0);
		changesAppliedByChange.put(changeKey, ++changesApplied);
	}

	private <T> boolean isEmpty(T[] elems) {
		return elems == null || elems.length == 0;
	}

	@Override
	public String tmpFilename() {
		return "belraro-package-lock.json";
	}

	private String replaceVersionInLine(String line, String newVersion) throws IOException {
		return replaceInLine(line, newVersion);
	}

	/**
	 * When the finder has no resolved URL for the new version, the line is kept as it was; the
	 * integrity helper below does the same.
	 */
	private String replaceResolvedInLine(String line, String name, String newVersion) throws IOException {
		String resolved = finder.getResolved(name, newVersion);
		if(resolved != null) {
			return replaceInLine(line, resolved);
		}
		return line;
	}
	
	private String replaceIntegrityInLine(String line, String name, String newVersion) throws IOException {
		String integrity = finder.getIntegrity(name, newVersion);
		if(integrity != null) {
			return replaceInLine(line, integrity);
		}
		return line;
	}

	/**
	 * Replaces the second quoted string on the line: "version": "1.0.0", with 2.0.0 becomes
	 * "version": "2.0.0",. With fewer than two matches the line is returned unchanged.
	 */
	private String replaceInLine(String line, String value) throws IOException {
		Matcher m = VERSION_PATTERN.matcher(line);
		int count = 1;
		while(m.find()) {
			if(count == 2) {
				return line.replace(m.group(), "\"" + value + "\"");
			}	
			count++;
		}
		log.debug("Impossible to revrite resolved '{}' in line '{}'", value, line);
		return line;
	}

}
