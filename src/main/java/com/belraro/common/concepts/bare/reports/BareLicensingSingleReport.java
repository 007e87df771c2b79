/*
 * Per-language licensing results, with nested entry, violation and license types. compact cascades
 * from the report through each entry to each license, replacing a license's url list with its
 * first url.
 */
package com.belraro.common.concepts.bare.reports;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareLibrary;

import java.util.Set;

public class BareLicensingSingleReport {
	
	public Language language;
	public Set<Entry> results;
	
	public int warningsCount, violationsCount;
	
	// ---- getters -------------------------------------------------------------------------------
	
	public Language getLanguage() {
		return language;
	}

	public Set<Entry> getResults() {
		return results;
	}

	// ---- sub structures ------------------------------------------------------------------------
	
	public static class Entry {
		public BareLibrary library;
		public String version;
		public Set<String> warnings;
		public Set<XViolation> violations;
		public Set<XLicense> licenses;
		
		/**
		 * licenses must be non-null here; every license is compacted in place.
		 */
		public void compact() {
			for (XLicense license: licenses) {
				license.compact();
			}
		}
	}

	public static class XViolation {
		public String policyName;
		public String licenseId;
	}

	public static class XLicense {
		public String id;
		public String name;
		public String url;
		public String urls[];
		
		public void compact() {
			// A url list ["a","b"] becomes url "a" with urls null; a null or empty list leaves url
			// and urls untouched.
			if (urls != null && urls.length > 0) {
				url = urls[0];
				urls = null;
			}
		}
	}

	// ---- methods -------------------------------------------------------------------------------
	
	public void compact() {
		// results must be non-null; each entry compacts its licenses.
		for (Entry entry: results)
			entry.compact();
	}
	
}
