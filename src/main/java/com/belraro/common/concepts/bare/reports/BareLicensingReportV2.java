/*
 * Second-form licensing report whose score may be missing from the JSON and is then derived from
 * the counts in postProcess.
 */
package com.belraro.common.concepts.bare.reports;

import com.belraro.common.functions.GsonFunctions;

import java.util.List;

public class BareLicensingReportV2 implements GsonFunctions.PostProcessable {

	public final List<BareLicensingSingleReportV2> reports;
	public final Integer warningsCount;
	public final Integer violationsCount;
	public Integer score;

	public BareLicensingReportV2(Integer score, List<BareLicensingSingleReportV2> reports, Integer warningsCount,
			Integer violationsCount) {
		this.score = score;
		this.reports = reports;
		this.warningsCount = warningsCount;
		this.violationsCount = violationsCount;
	}

	@Override
	public void postProcess() {
		// An explicit score is kept. A missing one uses the same rule as BareLicensingReport: no
		// violations and 5 warnings give 95, while any violation gives 0.
		if (score == null) {
			this.score = violationsCount > 0 ? 0 : Math.max(0, 100 - warningsCount);
		}
	}
}
