/*
 * Contract for mapping a name to a library name, with aliases defaulting to an empty array.
 */
package com.belraro.scanners.javascript.resolvers;

public interface NameResolver {

	public static String[] NO_ALIASES = new String[0];

	public String getLibraryName(String name);

	default public String[] getLibraryAliases(String name) {
		return NO_ALIASES;
	}

}
