/*
 * Holds the SCM url, connection and developerConnection of a POM, and derives scmUrl as an https
 * address from the first of them, in that order, that gives a non-empty result.
 */
package com.belraro.common.tools.maven;

public class PomScmInfo {
	public final String url;
	public final String connection;
	public final String developerConnection;
	public final String scmUrl;

	public PomScmInfo(final String url, final String connection, final String developerConnection) {
		super();
		this.url = url;
		this.connection = connection;
		this.developerConnection = developerConnection;
		
		String scm = computeScmUrl(url);
		if (scm == null) {
			scm = computeScmUrl(connection);
			if (scm == null) {
				scm = computeScmUrl(developerConnection);
			}
		}
		this.scmUrl = scm;
	}	
	
	public static String computeScmUrl(final String urlstring) {
		if (urlstring == null) {
			return null;
		}
		
		String result = urlstring.trim()
			.replace("git@", "")
			.replace("scm:", "")
			.replace("git://", "")
			.replace("ssh://", "")
			.replace("git:", "")
			.replace(".git", "")
			.replace("https://", "")
			.replace("http://", "")
			.replace(":", "/")
			;
		
		return result.length() == 0 ? null : "https://" + result;
	}

	@Override
	public String toString() {
		return "PomScmInfo [url=" + url + ", connection=" + connection + ", developerConnection=" + developerConnection + "]";
	}

	
}
