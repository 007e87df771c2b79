/*
 * Maps a few fixed alias spellings to a canonical library name and back. Matching ignores case
 * because the input is lowercased and compared against lowercase tables.
 */
package com.belraro.scanners.javascript.resolvers;

import java.util.Arrays;
import java.util.List;

public class HardwiredNameResolver implements NameResolver {

	private static class AliasEntry {

		public final String libraryName;
		public final String[] aliases;

		public AliasEntry(String libraryName, String... aliases) {
			this.libraryName = libraryName;
			this.aliases = aliases;
		}

		public boolean isAliasOf(String name) {
			for (String alias : aliases)
				if (alias.equals(name))
					return true;
			return false;
		}

	}

	/**
	 * Alias entries must stay lowercase because both lookups lowercase the input first. For
	 * example, "jQuery.UI" becomes "jquery.ui", which resolves to "jqueryui".
	 */
	private List<AliasEntry> aliases = Arrays.asList(
			new AliasEntry("jqueryui", "jquery-ui", "jquery.ui"),
			new AliasEntry("twitter-bootstrap", "bootstrap")
			);

	@Override
	public String getLibraryName(String name) {
		String lcasename = name.toLowerCase();
		for (AliasEntry alias : aliases)
			if (alias.isAliasOf(lcasename))
				return alias.libraryName;
		// A canonical name such as "twitter-bootstrap" is not in its own alias list, so it also
		// yields null here.
		return null;
	}

	@Override
	public String[] getLibraryAliases(String name) {
		String lcasename = name.toLowerCase();
		for (AliasEntry alias : aliases)
			if (alias.libraryName.equals(lcasename))
				return alias.aliases;
		return NO_ALIASES;
	}

}
