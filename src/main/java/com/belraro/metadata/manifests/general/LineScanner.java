/*
 * Wraps java.util.Scanner to read input line by line while counting lines, and to search a line
 * for regex matches. Callers move past a line with nextLine, then call findInLine on the line that
 * follows, then read the groups of the last successful match with getMatches or getCapturedGroups.
 * currentLineNumber starts at 1 and goes up once for each line nextLine consumes. It is therefore
 * the 1-based number of the line the scanner sits on, which is the line findInLine searches.
 */
package com.belraro.metadata.manifests.general;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

public class LineScanner implements Closeable {
	private Scanner scanner;
	private int currentLineNumber;

	public LineScanner(InputStream in) {
		super();
		this.scanner = new Scanner(in);
		this.currentLineNumber = 1;
	}

	public boolean hasNextLine() {
		return scanner.hasNextLine();
	}

	public String nextLine() {
		if (scanner.hasNextLine()) {
			final String skippedLine = scanner.nextLine();
			currentLineNumber++;
			return skippedLine;
		}
		return null;
	}

	public String findInLine(Pattern pattern) {
		return scanner.findInLine(pattern);
	}

	/**
	 * Tries the patterns in order and returns the first match. A failed findInLine leaves the
	 * scanner's position unchanged, so each later pattern searches the same text.
	 */
	public String findInLine(Pattern... patterns) {
		String matchingLine = null;
		for (Pattern pattern : patterns) {
			matchingLine = findInLine(pattern);
			if (matchingLine != null)
				break;
		}
		return matchingLine;
	}

	public List<String> getMatches() {
		List<String> matches = new LinkedList<>();
		try {
            // scanner.match() throws IllegalStateException when the last scanner operation was not
            // a successful match, and the catch turns that into an empty list.
            MatchResult results = scanner.match();
            matches.add(results.group(0)); // full
            for (int i = 0; i < results.groupCount(); i++) { // offset by 1
                matches.add(results.group(i + 1));
            }
            return matches;
        } catch(Exception ex) {
            return matches; // empty
        }
	}

	/**
	 * Like {@link #getMatches} but excludes the entire matching string. It returns
	 * just the captured groups.
	 */
	public List<String> getCapturedGroups() {
		List<String> matches = getMatches();
		if (matches.size() > 1) {
			// Returns a view backed by the new list that drops the whole-match entry at index 0.
			return matches.subList(1, matches.size());
		}
		return Collections.emptyList();
	}

	public int getCurrentLineNumber() {
		return currentLineNumber;
	}

	@Override
	public void close() throws IOException {
		scanner.close();
	}
}
