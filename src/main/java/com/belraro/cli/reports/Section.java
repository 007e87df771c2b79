package com.belraro.cli.reports;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum Section {
	security, stability, licensing;
	

	/**
	 * Returns the names of all the sections.
	 */
	public static List<String> getValues() {
		// Returns the constant names in declaration order: security, stability, licensing.
		return Arrays.asList(values()).stream().map(s -> s.name()).collect(Collectors.toList());
	}
	
}
