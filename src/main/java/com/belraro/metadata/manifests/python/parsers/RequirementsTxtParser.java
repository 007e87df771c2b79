/*
 * Parses requirements.txt line by line into PythonDependency entries, each tagged with its line
 * number. A line that does not start with '#' is taken as a declaration. The name runs up to the
 * first of "=<>~;". What is left of the line without the name becomes the version, which is cut at
 * ';', loses a leading "==" or "=", and loses a trailing " #" comment. IO failures become
 * ManifestParseException.
 */
package com.belraro.metadata.manifests.python.parsers;

import com.belraro.metadata.base.FileSource;
import com.belraro.metadata.manifests.ManifestParseException;
import com.belraro.metadata.manifests.general.LineScanner;
import com.belraro.metadata.manifests.python.PythonDependency;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequirementsTxtParser {

	private static final Logger log = LoggerFactory.getLogger(RequirementsTxtParser.class);
	/**
	 * Any of these characters ends the package name.
	 */
	private static final String VERSION_SPECIFIER_SYMBOLS = "=<>~;";
	/**
	 * Needs at least one character and a first character other than '#', so empty lines are
	 * discarded, while an indented "  # note" still counts as a declaration.
	 */
	private static final Pattern REQUIREMENT_SPECIFIER_LINE = Pattern.compile("^[^#].*");

	public List<PythonDependency> parse(FileSource fileSource) throws ManifestParseException {
		List<PythonDependency> res = new ArrayList<>();
		try (LineScanner scanner = new LineScanner(fileSource.getInputStream())) {
			while (scanner.hasNextLine()) {
				// The number is read before nextLine advances the scanner, so it belongs to the
				// line about to be read.
				int currentLineNo = scanner.getCurrentLineNumber();
				String line = scanner.nextLine();
				if (isDeclarationLine(line)) {
					PythonDependency dep = parseDeclarationLine(line.trim(), currentLineNo);
					res.add(dep);
				} else {
					log.debug("Discarding comment line '{}'", line);
				}
			}
		} catch (IOException e) {
			throw new ManifestParseException("IO issue encountered while parsing requirements.txt " + fileSource, e);
		}
		return res;
	}

	private boolean isDeclarationLine(String line) {
		Matcher matcher = REQUIREMENT_SPECIFIER_LINE.matcher(line);
		return matcher.matches();
	}

	private PythonDependency parseDeclarationLine(String textLine, int currentLineNo) {
		String name = parseName(textLine);
		String version = parseVersion(textLine, name);
		version = computeExactVersion(version);
		version = stripCommentsAway(version);
		return new PythonDependency(name, version, currentLineNo, currentLineNo);
	}

	private String parseVersion(String textLine, String name) {
		// Removes every occurrence of the name, not just the leading one. Example: "django==4.2;
		// python_version>'3'" with name "django" becomes "==4.2; python_version>'3'", and the cut
		// at ';' leaves "==4.2".
		String version = textLine.replace(name, "");
		int indexOfSemicolon = version.indexOf(';');
		if (indexOfSemicolon != -1) {
			version = version.substring(0, indexOfSemicolon);
		}
		return version.trim();
	}

	private String stripCommentsAway(String version) {
		// Example: "pkg==1.0 # pinned" reaches here as "1.0 # pinned" and becomes "1.0", while
		// "1.0#x" is kept as is.
		int indexOfHash = version.indexOf('#');
		// a '#' only starts a trailing comment when preceded by a space
		if(indexOfHash != -1 && version.charAt(indexOfHash-1) == ' ') {
			String comment = version.substring(indexOfHash);
			version = version.replace(comment, "").trim();
		}
		return version;
	}

	private String computeExactVersion(String version) {
		// Only a leading operator is removed, so "==4.2" becomes "4.2" while ">=4.2" and "~=4.2"
		// keep theirs. "^==" runs first so that "==" does not end up as "=4.2".
		version = version.replaceAll("^==", "");
		version = version.replaceAll("^=", "");
		return version;
	}

	private String parseName(String depDeclarationLine) {
		depDeclarationLine.indexOf(depDeclarationLine);
		// Scans forward until a specifier character or the end of the line. For example, "numpy >=
		// 1.24" stops at '>' and yields "numpy" after trimming, and a bare "numpy" yields the
		// whole line.
		int lastIndexOfName = 0;
		while (lastIndexOfName < depDeclarationLine.length()
				&& !VERSION_SPECIFIER_SYMBOLS.contains(depDeclarationLine.charAt(lastIndexOfName) + "")) {
			lastIndexOfName++;
		}
		return depDeclarationLine.substring(0, lastIndexOfName).trim();
	}

}
