package com.belraro.scanners;

import java.util.regex.Pattern;

/**
 * Tells whether a name or a version found by a scanner (in a file header or path) looks like a real
 * one. A null or empty value is never valid.
 */
public final class LibraryValidator {

	/**
	 * Starts with a letter, digit or '@' (npm scopes) and goes on with letters, digits and . _ - /
	 */
	private static final Pattern NAME_PATTERN = Pattern.compile("[@a-zA-Z0-9][a-zA-Z0-9._\\-/]*");

	private static final Pattern LETTER_PATTERN = Pattern.compile("[a-zA-Z]");

	/**
	 * An optional 'v', two to four numeric parts, then an optional pre-release or build suffix:
	 * "1.2", "v3.4.1", "2.0.0-beta.1" and "1.0.0+build" pass, "1", "latest" and "1.x" do not.
	 */
	private static final Pattern VERSION_PATTERN = Pattern
			.compile("[vV]?\\d+(\\.\\d+){1,3}([-+.]?[0-9A-Za-z]+([-.][0-9A-Za-z]+)*)?");

	private LibraryValidator() {
	}

	/**
	 * A name needs at least one letter, so a bare number or version is not a name.
	 */
	public static boolean isValidLibraryName(String name) {
		if (name == null || name.isEmpty()) {
			return false;
		}
		return NAME_PATTERN.matcher(name).matches() && LETTER_PATTERN.matcher(name).find();
	}

	public static boolean isValidLibraryVersion(String version) {
		if (version == null || version.isEmpty()) {
			return false;
		}
		return VERSION_PATTERN.matcher(version).matches();
	}
}
