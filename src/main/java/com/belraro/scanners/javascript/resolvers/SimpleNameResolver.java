/*
 * Chains resolvers in constructor order. The first non-null name and the first non-empty alias
 * array win; if none match, the result is null or NO_ALIASES.
 */
package com.belraro.scanners.javascript.resolvers;

public class SimpleNameResolver implements NameResolver {

	private final NameResolver[] resolvers;

	public SimpleNameResolver(NameResolver... resolvers) {
		this.resolvers = resolvers;
	}

	@Override
	public String getLibraryName(String name) {

		for (NameResolver resolver: resolvers) {

			String solvedName = resolver.getLibraryName(name);
			if (solvedName != null)
				return solvedName;

		}

		return null;
	}

	@Override
	public String[] getLibraryAliases(String name) {
		
		for (NameResolver resolver: resolvers) {
			String[] aliases = resolver.getLibraryAliases(name);
			// The length is read directly, so each chained resolver must return a non-null array.
			if (aliases.length > 0)
				return aliases;
		}
		
		return NO_ALIASES;
	}

}
