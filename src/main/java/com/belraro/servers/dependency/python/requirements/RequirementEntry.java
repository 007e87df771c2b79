package com.belraro.servers.dependency.python.requirements;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RequirementEntry {
	
	/**
	 * Regex that matches the library name from the beginning of the entry
	 * 
	 * Based on:
	 * 
	 * ^[a-zA-Z0-9_.+-]+
	 *
	 * ^         : start of string
	 *
	 * [ ]       : character class
	 * a-zA-Z    : any letter
	 * 0-9       : any digit
	 * _.+-      : a "_", ".", "+" or "-"
	 * 
	 * +         : one or more times (greedy)
	 *
	 * 
	 */
	private static final Pattern PATTERN = Pattern.compile("^[a-zA-Z0-9_.+-]+");
	
	/**
	 * Given a requirements.txt entry, this method will extract the library name
	 * 
	 * @param dependency the "raw" entry from the requirements.txt
	 * @return the name of the library
	 */
	public static String extractLibraryName(String dependency) {
		String result;

		// Blank or null input gives null rather than an empty name. Input that does not start with
		// a name character, such as "[extra]", also gives null.
		if (dependency == null || dependency.trim().isEmpty()) {
			result = null;
		} else {
			// The match is anchored at the start and stops at the first character outside the
			// class. For example, "Django>=3.2" gives "Django" and "requests[security]==2" gives
			// "requests".
			Matcher matcher = PATTERN.matcher(dependency.trim());
			if (matcher.find()) {
				result = matcher.group();
			} else {
				result = null;
			}
		}
		return result;
	}
}
