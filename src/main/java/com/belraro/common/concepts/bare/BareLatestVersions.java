/*
 * Holds the newest known versions of a library at three levels as an immutable value object that
 * Gson fills by field name. hasSafeVersion tells whether any level actually names a version.
 */
package com.belraro.common.concepts.bare;

import com.belraro.common.functions.StringFunctions;

/**
 * The newest versions of a library at patch, minor and major level, as returned by the server's
 * safe versions service and inside security advices. Gson reads it by field name, so the fields
 * are latestPatch, latestMinor and latestMajor, as in the stability advices; any of them may be
 * null.
 */
public class BareLatestVersions {

	private final String latestPatch;
	private final String latestMinor;
	private final String latestMajor;

	public BareLatestVersions(String latestPatch, String latestMinor, String latestMajor) {
		this.latestPatch = latestPatch;
		this.latestMinor = latestMinor;
		this.latestMajor = latestMajor;
	}

	public String getLatestPatch() {
		return latestPatch;
	}

	public String getLatestMinor() {
		return latestMinor;
	}

	public String getLatestMajor() {
		return latestMajor;
	}

	/**
	 * True when at least one of the three versions is set and not empty.
	 */
	public boolean hasSafeVersion() {
		// Each level is checked with isEmpty, which does not trim. For example, (null, "", "2.0")
		// gives true, (null, "", null) gives false, and a whitespace-only version counts as set.
		return !StringFunctions.isEmpty(latestPatch) || !StringFunctions.isEmpty(latestMinor)
				|| !StringFunctions.isEmpty(latestMajor);
	}

	@Override
	public String toString() {
		return "[patch=" + latestPatch + ", minor=" + latestMinor + ", major=" + latestMajor + "]";
	}
}
