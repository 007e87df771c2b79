/*
 * Holds the outcome of one contained run as plain fields. There are three kinds: failure with all
 * fields null, success with "N/A" placeholders, and unprobed.
 */
package com.belraro.cli.contained;

import java.time.LocalDateTime;

public class ContainedResult {

	public final boolean contained = true;
	public final boolean unprobed;

	/**
	 * Set when the result object is built, so it marks when the run finished or failed.
	 */
	public final String timestamp = LocalDateTime.now().toString();

	public final String security;
	public final String stability;
	public final String licensing;

	private ContainedResult(String security, String stability, String licensing, boolean unprobed) {
		this.security = security;
		this.stability = stability;
		this.licensing = licensing;
		this.unprobed = unprobed;
	}

	public static ContainedResult failure() {
		return new ContainedResult(null, null, null, false);
	}

	/**
	 * A null score is shown as "N/A". Stability and licensing always read "N/A" here.
	 */
	public static ContainedResult success(Integer securityScore) {
		return new ContainedResult(securityScore == null ? "N/A" : Integer.toString(securityScore), "N/A", "N/A",
				false);
	}

	public static ContainedResult unprobed() {
		return new ContainedResult(null, null, null, true);
	}
}
