package com.belraro.cli.scminfo;

import com.google.gson.JsonObject;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.StringFunctions;

import java.util.HashSet;
import java.util.Set;

/**
 * This class adds Belraro specific information on top of the base ScmInfo (url,
 * branch, commit)
 *
 * The newly added information is:
 *
 * <ul>
 * <li>licenseUrl: custom URL from which the client can retrieve few information
 * about the system</li>
 * <li>projectKey: override the server project key to some arbitrary string</li>
 * <li>tagstring: a comma-separated string with custom tags added to the
 * configuration settings</li>
 * </ul>
 *
 * Note that methods are altered to merge this data with the base ScmInfo.
 */
public class ExtendedScmInfo extends ScmInfo {

	public final String licenseUrl;
	public final String projectKey;
	public final String tagstring;

	/**
	 * The base info must not be null. Its fields are copied, and empty ones become null.
	 */
	public ExtendedScmInfo(ScmInfo info, String licenseUrl, String projectKey, String tagstring) {
		this(info.url, info.branch, info.commit, licenseUrl, projectKey, tagstring);
	}

	private ExtendedScmInfo(String url, String branch, String commit, String licenseUrl, String projectKey,
			String tagstring) {
		super(url, branch, commit);
		this.licenseUrl = licenseUrl;
		this.projectKey = projectKey;
		this.tagstring = tagstring;
	}

	@Override
	public ScmInfo merge(ScmInfo other) {
		String otherLicenseUrl = null;
		String otherProjectKey = null;
		String otherTagstring = null;
		if (other instanceof ExtendedScmInfo) {
			ExtendedScmInfo otherEx = (ExtendedScmInfo) other;
			otherLicenseUrl = otherEx.licenseUrl;
			otherProjectKey = otherEx.projectKey;
			otherTagstring = otherEx.tagstring;
		}

		return new ExtendedScmInfo(merge(this.url, other.url), merge(this.branch, other.branch),
				merge(this.commit, other.commit), merge(this.licenseUrl, otherLicenseUrl),
				merge(this.projectKey, otherProjectKey), mergeTags(this.tagstring, otherTagstring));
	}

	/**
	 * If either side is empty, the other is returned as it stands, without splitting or
	 * de-duplication.
	 */
	private static String mergeTags(String s1, String s2) {
		if (StringFunctions.isEmpty(s1)) {
			return s2;
		}
		
		if (StringFunctions.isEmpty(s2)) {
			return s1;
		}
		
		// Tags are de-duplicated and come out in set order, not input order. For example, "a, b"
		// and "b,c" give a, b and c, each followed by a comma.
		Set<String> tags = new HashSet<>();
		tags.addAll(splitFromString(s1));
		tags.addAll(splitFromString(s2));
		return composeToString(tags);
	}

	private static Set<String> splitFromString(String tagstring) {
		// Commas with any whitespace around them separate tags, so "x , y" gives "x" and "y".
		String[] tags = StringFunctions.isEmpty(tagstring) ? new String[0] : tagstring.split("\\s*,\\s*");
		for (int i = 0; i < tags.length; i++) {
			tags[i] = tags[i].trim();
		}
		return CollectionFunctions.asSet(tags);
	}

	private static String composeToString(Set<String> tags) {
		StringBuilder sb = new StringBuilder();
		for (String tag : tags) {
			sb.append(tag);
			sb.append(",");
		}
		return sb.toString();
	}

	@Override
	public JsonObject toJson() {
		JsonObject result = super.toJson();
		result.addProperty("licenseUrl", licenseUrl);
		result.addProperty("projectKey", projectKey);
		// The tag string is written under the key "tags", not "tagstring".
		result.addProperty("tags", tagstring);
		return result;
	}	
}
