/*
 * Immutable pair of a policy name and a license id, read as elements of a licensing entry's
 * violations set.
 */
package com.belraro.common.concepts.bare.reports;

public class BareLicenseViolation {
	public final String policyName;
	public final String licenseId;
	
	public BareLicenseViolation(String policyName, String licenseId) {
		this.policyName = policyName;
		this.licenseId = licenseId;
	}
}
