/*
 * Pairs a BareOutcome with minimum security, stability and licensing scores. The public
 * constructor sets the values once and they are only read afterwards. Thresholds.create copies the
 * three scores out of an instance.
 */
package com.belraro.common.concepts;

public class BareOutcomeDetailed {

	private BareOutcome outcome;

	private int minSecurityScore;
	private int minStabilityScore;
	private int minLicensingScore;

	/**
	 * Leaves outcome null and every score zero; protected, so only subclasses and same-package
	 * code can call it.
	 */
	protected BareOutcomeDetailed() {
		
	}
	
	public BareOutcomeDetailed(BareOutcome outcome, int minSecurityScore, int minStabilityScore, int minLicensingScore) {
		this.outcome = outcome;
		this.minSecurityScore = minSecurityScore;
		this.minStabilityScore = minStabilityScore;
		this.minLicensingScore = minLicensingScore;
	}

	public BareOutcome getOutcome() {
		return outcome;
	}

	public int getMinSecurityScore() {
		return minSecurityScore;
	}

	public int getMinStabilityScore() {
		return minStabilityScore;
	}

	public int getMinLicensingScore() {
		return minLicensingScore;
	}

	@Override
	public String toString() {
		return "[outcome=" + outcome + ", minSecurity=" + minSecurityScore + ", minStability=" + minStabilityScore
				+ ", minLicensing=" + minLicensingScore + "]";
	}

}
