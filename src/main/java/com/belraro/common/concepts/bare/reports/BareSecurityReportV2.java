/*
 * Second-form security report: an overall score plus per-language sub-reports.
 */
package com.belraro.common.concepts.bare.reports;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BareSecurityReportV2 {
	public final Integer score;
	/**
	 * Gson fills reports from the JSON member "reports" or, when that is missing, from
	 * "assessments".
	 */
	@SerializedName(value = "reports", alternate = "assessments") 
	public final List<BareSecuritySingleReportV2> reports;

	public BareSecurityReportV2(Integer score, List<BareSecuritySingleReportV2> reports) {
		this.score = score;
		this.reports = reports;
	}
}
