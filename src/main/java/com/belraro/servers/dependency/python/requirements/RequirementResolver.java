/*
 * Parses one line of a Python requirements file into a package name and its declared version,
 * using a single anchored regular expression. parseRequirement is the only entry point and returns
 * a Requirement, or null when the line does not match.
 */
package com.belraro.servers.dependency.python.requirements;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a requirements.txt line as a package name and a declared version.
 */
public class RequirementResolver {

	private static final Logger log = LoggerFactory.getLogger(RequirementResolver.class);

	/**
	 * A package name with its declared version.
	 */
	public static class Requirement {
		private final String packageName;
		private final String version;

		public Requirement(String packageName, String version) {
			this.packageName = packageName;
			this.version = version;
		}

		public String getPackageName() {
			return packageName;
		}

		public String getVersion() {
			return version;
		}

		@Override
		public String toString() {
			return "{packageName=" + packageName + ", version=" + version + "}";
		}
	}

	/**
	 * One version clause: an operator followed by a run of characters containing no whitespace,
	 * comma or semicolon, e.g. "~=1.4" or "!= 2.0".
	 */
	private static final String CLAUSE = "(?:===|==|~=|!=|<=|>=|<|>)\\s*[^\\s,;]+";

	/**
	 * The whole line: a name, optional extras in brackets, one or more comma-separated version
	 * clauses, and an optional environment marker after ';'.
	 *
	 * (1) name: letters, digits, '.', '_' or '-', starting with a letter or digit
	 * (2) the version clauses, e.g. ">=1.0, <2"
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"^([A-Za-z0-9][A-Za-z0-9._-]*)\\s*(?:\\[[^\\]]*\\])?\\s*(" + CLAUSE + "(?:\\s*,\\s*" + CLAUSE + ")*)\\s*(?:;.*)?$");

	/**
	 * An exact pin gives its bare version: "requests==2.31.0" gives "requests" and "2.31.0". Any
	 * other specifier is kept as declared, without spaces: "flask >= 2.0, < 3" gives "flask" and
	 * ">=2.0,<3". Returns null when the line is not a name followed by a version specifier, e.g.
	 * for "flask" alone, a comment or an option such as "-r base.txt".
	 */
	public static Requirement parseRequirement(String requirement) {
		if (requirement == null)
			return null;

		// Trimming lets leading and trailing blanks pass the ^ and $ anchors.
		Matcher matcher = PATTERN.matcher(requirement.trim());
		// matches() must consume the whole line, so an inline comment such as "requests==2.0  #
		// pin" gives null: '#' is neither a clause nor a ';' marker.
		if (!matcher.matches()) {
			log.debug("Unable to parse requirement '{}'", requirement);
			return null;
		}

		// Extras and the environment marker are matched but never captured, so
		// "requests[security]==2.0; python_version<'3.8'" gives just "requests".
		String name = matcher.group(1);
		String version = matcher.group(2).replaceAll("\\s", "");
		// Only a single clause loses its operator; "==1.0,!=1.0.1" is kept whole.
		if (!version.contains(",")) {
			// "===" must be tested before "==", because "===1.0" also starts with "==" and would
			// otherwise leave "=1.0".
			if (version.startsWith("==="))
				version = version.substring(3);
			else if (version.startsWith("=="))
				version = version.substring(2);
		}
		return new Requirement(name, version);
	}
}
