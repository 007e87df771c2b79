/*
 * Holds one license entry read from a POM. The name and the single url go through
 * StringFunctions.trim, while distribution and comments are stored as given.
 */
package com.belraro.common.tools.maven;

import com.belraro.common.functions.StringFunctions;

import java.util.Arrays;

public class PomLicenseInfo {

	private final String name;
	private final String[] urls;
	private final String distribution;
	private final String comments;

	public PomLicenseInfo(String name, String url, String distribution, String comments) {
		super();
		this.name = StringFunctions.trim(name);
		// The array always has exactly one element, holding whatever trim returns for the url,
		// which may be null.
		this.urls = new String[] { StringFunctions.trim(url) };
		this.distribution = distribution;
		this.comments = comments;
	}

	public String getName() {
		return name;
	}

	public String[] getUrls() {
		return urls;
	}

	public String getDistribution() {
		return distribution;
	}

	public String getComments() {
		return comments;
	}

	@Override
	public String toString() {
		// Arrays.asList prints the one-element url array as a list rather than as an array
		// identity.
		return "PomLicense [name=" + name + ", urls=" + Arrays.asList(urls) + ", distribution=" + distribution + ", comments="
				+ comments + "]";
	}

}
