/*
 * Holds minimum security, stability and licensing scores as an immutable value. It is built from
 * JSON through the annotated constructor, or from a BareOutcomeDetailed through create. merge
 * combines two thresholds by keeping the higher, stricter score for each field. equals and
 * hashCode compare all three scores.
 */
package com.belraro.common.concepts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.slf4j.LoggerFactory;

public class Thresholds {

	public final int minSecurityScore;
	public final int minStabilityScore;
	public final int minLicensingScore;

	public static Thresholds create(BareOutcomeDetailed bod) {
		try {
			// A null argument throws inside the try, so create logs a warning and returns null
			// instead of propagating the exception.
			return new Thresholds(bod.getMinSecurityScore(), bod.getMinStabilityScore(), bod.getMinLicensingScore());
		} catch (Exception any) {
			LoggerFactory.getLogger(Thresholds.class).warn("Unexpected", any);
			return null;
		}
	}

	@JsonCreator
	public Thresholds(
			@JsonProperty("minSecurityScore") int minSecurityScore,
			@JsonProperty("minStabilityScore") int minStabilityScore,
			@JsonProperty("minLicensingScore") int minLicensingScore) {
		this.minSecurityScore = minSecurityScore;
		this.minStabilityScore = minStabilityScore;
		this.minLicensingScore = minLicensingScore;
	}

	public Thresholds merge(Thresholds other) {
		// A null other returns this same instance unchanged.
		if (other == null) {
			return this;
		} else {
			// For each field the larger score wins: [50, 30, 0] merged with [40, 60, 10] gives
			// [50, 60, 10].
			return new Thresholds(Math.max(minSecurityScore, other.minSecurityScore),
					Math.max(minStabilityScore, other.minStabilityScore),
					Math.max(minLicensingScore, other.minLicensingScore));
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + minLicensingScore;
		result = prime * result + minSecurityScore;
		result = prime * result + minStabilityScore;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Thresholds other = (Thresholds) obj;
		if (minLicensingScore != other.minLicensingScore) {
			return false;
		}
		if (minSecurityScore != other.minSecurityScore) {
			return false;
		}
		if (minStabilityScore != other.minStabilityScore) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "[minSecurity=" + minSecurityScore + ", minStability=" + minStabilityScore + ", minLicensing="
				+ minLicensingScore + "]";
	}

}
