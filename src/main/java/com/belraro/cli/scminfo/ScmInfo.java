/*
 * Immutable holder for a project's URL, branch and commit, where empty strings are stored as null
 * so that a missing value always reads as null. Merge fills this instance's null fields from
 * another instance, and the with methods return altered copies.
 */
package com.belraro.cli.scminfo;

import com.google.gson.JsonObject;

public class ScmInfo {

	public static final ScmInfo EMPTY = new ScmInfo(null, null, null);

	public final String url;
	public final String branch;
	public final String commit;

	public ScmInfo(String url, String branch, String commit) {
		this.url = parseEmptyAsNull(url);
		this.branch = parseEmptyAsNull(branch);
		this.commit = parseEmptyAsNull(commit);
	}

	private String parseEmptyAsNull(String text) {
		return text == null || text.isEmpty() ? null : text;
	}

	public ScmInfo merge(ScmInfo other) {
		return new ScmInfo(this.merge(this.url, other.url), this.merge(this.branch, other.branch),
				this.merge(this.commit, other.commit));
	}

	public JsonObject toJson() {
		JsonObject result = new JsonObject();
		result.addProperty("url", url);
		result.addProperty("branch", branch);
		result.addProperty("commit", commit);
		return result;
	}

	/**
	 * Keeps the local value whenever it is non-null, so the receiver wins: merging branch "main"
	 * with "dev" gives "main", and merging null with "dev" gives "dev".
	 */
	protected String merge(String local, String other) {
		return local != null ? local : other;
	}

	public boolean isComplete() {
		return url != null && branch != null && commit != null;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}

	public ScmInfo withProjectUrl(String projectUrl) {
		return new ScmInfo(projectUrl, this.branch, this.commit);
	}

	public ScmInfo withProjectBranch(String projectBranch) {
		return new ScmInfo(this.url, projectBranch, this.commit);
	}

	public ScmInfo withProjectCommit(String projectCommit) {
		return new ScmInfo(this.url, this.branch, projectCommit);
	}

	/**
	 * Returns a copy whose commit is replaced by a fixed constant string.
	 */
	public ScmInfo asVolatile() {
		return new ScmInfo(this.url, this.branch, "ffffaaaaffffbbbbffffccccffffccccffffffff");
	}
	
}
