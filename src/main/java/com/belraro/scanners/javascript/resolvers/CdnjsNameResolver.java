/*
 * Resolves library names through a Cdnjs lookup, keeping each answer per input name so that a
 * repeated name skips the lookup.
 */
package com.belraro.scanners.javascript.resolvers;

import com.belraro.scanners.javascript.cdnjs.Cdnjs;

import java.util.HashMap;
import java.util.Map;

public class CdnjsNameResolver implements NameResolver {

	private final Cdnjs cdnjs;

	private final Map<String, String> cache = new HashMap<>();

	public CdnjsNameResolver(Cdnjs cdnjs) {
		this.cdnjs = cdnjs;
	}

	@Override
	public String getLibraryName(String name) {
		String res;
		// Testing containsKey instead of checking for null means null answers are cached too, so
		// an unresolved name is not looked up again.
		if (this.cache.containsKey(name))
			res = this.cache.get(name);
		else {
			res = getLibraryNameNow(name);
			this.cache.put(name, res);
		}
		return res;
	}

	private String getLibraryNameNow(String name) {
		return cdnjs.getLibraryName(name);
	}

}
