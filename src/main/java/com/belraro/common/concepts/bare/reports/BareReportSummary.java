/*
 * Compact summary of one report: project, branch, three scores, timestamp, status, outcome,
 * languages and thresholds, all final, plus a mutable map of extra key/value pairs. The extras map
 * starts as the shared immutable NO_EXTRAS and is swapped for a private HashMap on the first
 * addExtra. postProcess puts the sentinel back when deserialization leaves extras null. equals and
 * hashCode compare only the scores, timestamp, status, outcome, languages and thresholds, so
 * project, branch and extras play no part in identity.
 */
package com.belraro.common.concepts.bare.reports;

import com.belraro.common.concepts.BareOutcome;
import com.belraro.common.concepts.BareStatus;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Thresholds;
import com.belraro.common.functions.GsonFunctions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BareReportSummary implements GsonFunctions.PostProcessable {

	/**
	 * Shared immutable empty map used as a "no extras yet" sentinel; addExtra recognises it by
	 * reference, not by emptiness.
	 */
	public static final Map<String, Object> NO_EXTRAS = Collections.emptyMap();

	private final String project;
	private final String branch;
	private final Integer security;
	private final Integer stability;
	private final Integer licensing;
	private final Long timestamp;
	private final BareStatus status;
	private final BareOutcome outcome;
	private final Set<Language> languages;
	private final Thresholds thresholds;

	// extra key/value pairs, created lazily on first addition
	private Map<String, Object> extras = NO_EXTRAS;

	/**
	 * Values are stored as given; languages is not copied, so later changes by the caller show
	 * through.
	 */
	public BareReportSummary(
			final String projectUuid,
			final String branchName,
			final Integer securityScore,
			final Integer stabilityScore,
			final Integer licensingScore,
			final Long timestamp,
			final BareStatus status,
			final BareOutcome outcome,
			final Set<Language> languages,
			final Thresholds thresholds) {
		this.project = projectUuid;
		this.branch = branchName;
		this.security = securityScore;
		this.stability = stabilityScore;
		this.licensing = licensingScore;
		this.timestamp = timestamp;
		this.status = status;
		this.outcome = outcome;
		this.languages = languages;
		this.thresholds = thresholds;
	}

	/**
	 * Copies references only, including extras: if other already owns a HashMap, addExtra on
	 * either summary changes both, while a copy of a NO_EXTRAS summary gets its own map on its
	 * first addition.
	 */
	public BareReportSummary(BareReportSummary other) {
		this.project = other.project;
		this.branch = other.branch;
		this.security = other.security;
		this.stability = other.stability;
		this.licensing = other.licensing;
		this.timestamp = other.timestamp;
		this.status = other.status;
		this.outcome = other.outcome;
		this.languages = other.languages;
		this.thresholds = other.thresholds;
		this.extras = other.extras;
	}

	public String getProjectUuid() {
		return this.project;
	}

	public String getBranch() {
		return this.branch;
	}

	public Integer getSecurity() {
		return this.security;
	}

	public Integer getStability() {
		return this.stability;
	}

	public Integer getLicensing() {
		return this.licensing;
	}

	public Long getTimestamp() {
		return this.timestamp;
	}

	public BareStatus getStatus() {
		return this.status;
	}

	public BareOutcome getOutcome() {
		return this.outcome;
	}

	public Set<Language> getLanguages() {
		return this.languages;
	}

	public Thresholds getThresholds() {
		return this.thresholds;
	}

	/**
	 * Returns the live map, which is unmodifiable until the first addExtra.
	 */
	public Map<String, Object> getExtras() {
		return extras;
	}

	/**
	 * Putting into NO_EXTRAS would throw UnsupportedOperationException, so the first addition
	 * replaces it with a new HashMap; later additions reuse that map and overwrite duplicate keys.
	 */
	public void addExtra(String key, Object value) {
		if (extras == NO_EXTRAS)
			extras = new HashMap<>();
		extras.put(key, value);
	}

	/**
	 * Mixes the same eight fields that equals compares, with 31 as multiplier and 0 for nulls, so
	 * equal summaries always hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((languages == null) ? 0 : languages.hashCode());
		result = prime * result + ((licensing == null) ? 0 : licensing.hashCode());
		result = prime * result + ((outcome == null) ? 0 : outcome.hashCode());
		result = prime * result + ((security == null) ? 0 : security.hashCode());
		result = prime * result + ((stability == null) ? 0 : stability.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + ((timestamp == null) ? 0 : timestamp.hashCode());
		result = prime * result + ((thresholds == null) ? 0 : thresholds.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BareReportSummary other = (BareReportSummary) obj;
		if (languages == null) {
			if (other.languages != null)
				return false;
		} else if (!languages.equals(other.languages))
			return false;
		if (licensing == null) {
			if (other.licensing != null)
				return false;
		} else if (!licensing.equals(other.licensing))
			return false;
		if (outcome != other.outcome)
			return false;
		if (security == null) {
			if (other.security != null)
				return false;
		} else if (!security.equals(other.security))
			return false;
		if (stability == null) {
			if (other.stability != null)
				return false;
		} else if (!stability.equals(other.stability))
			return false;
		if (status != other.status)
			return false;
		if (timestamp == null) {
			if (other.timestamp != null)
				return false;
		} else if (!timestamp.equals(other.timestamp))
			return false;
		if (thresholds == null) {
			if (other.thresholds != null)
				return false;
		} else if (!thresholds.equals(other.thresholds))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Shows the project and branch as "project:branch", followed by every other field,
		// including the extras map.
		return "[prj=" + project + ":" + branch +
				", sec=" + security +
				", sta=" + stability +
				", lic=" + licensing +
				", langs=" + languages +
				", when=" + timestamp +
				", status=" + status +
				", outcome=" + outcome +
				", thresholds=" + thresholds +
				", extras=" + extras +
				"]";
	}

	@Override
	public void postProcess() {
		// Gson can leave extras null, either because it builds the object without running field
		// initializers or because the JSON holds "extras": null, so the sentinel is restored and
		// getExtras and addExtra keep working.
		if (extras == null)
			extras = NO_EXTRAS;
	}

}
