/*
 * Contract for extracting a library name and version, either from a file path or URL or from the
 * text of a header comment, with Info as the result holder. combineAddingMissingInfo merges two
 * results field by field, keeping whichever value scores higher on presence plus LibraryValidator
 * acceptance.
 */
package com.belraro.scanners.javascript;

import com.belraro.common.functions.StringFunctions;
import com.belraro.scanners.LibraryValidator;

public interface JsHeaderParser {

	public static class Info {
		public static final Info NONE = new Info(null, null);
		
		public final String name;
		public final String version;

		public Info(String name, String version) {
			this.name = name;
			this.version = version;
		}

		public Info combineAddingMissingInfo(Info other) {
			// Ties go to the argument, e.g. two non-empty names that both fail validation score 1
			// each, so other.name is kept.
			String name = weightOfName(this.name) > weightOfName(other.name) ? this.name : other.name;
			String version = weightOfVersion(this.version) > weightOfVersion(other.version) ? this.version : other.version;
			return new Info(name, version);
		}

		/**
		 * A non-empty name scores 1, and acceptance by LibraryValidator adds 10, so a validated
		 * non-empty name scores 11.
		 */
		private int weightOfName(String libraryName) {
			int weight = 0;
			weight += StringFunctions.isEmpty(libraryName) ? 0 : 1;
			weight += LibraryValidator.isValidLibraryName(libraryName) ? 10 : 0;
			return weight;
		}
	
		private int weightOfVersion(String libraryVrsion) {
			int weight = 0;
			weight += StringFunctions.isEmpty(libraryVrsion) ? 0 : 1;
			weight += LibraryValidator.isValidLibraryVersion(libraryVrsion) ? 10 : 0;
			return weight;
		}

		@Override
		public String toString() {
			return name + "@" + version;
		}
	}

	Info parseFromPath(String filepathOrUrl);

	Info parseFromHeader(String string);

}
