/*
 * Collects per-language licensing reports and keeps running totals of their warnings and
 * violations, from which it derives a score.
 */
package com.belraro.common.concepts.bare.reports;

import java.util.ArrayList;
import java.util.List;

public class BareLicensingReport {
	
	private List<BareLicensingSingleReport> reports = new ArrayList<>();
	private int warningsCount, violationsCount;

	public List<BareLicensingSingleReport> getReports() {
		return reports;
	}
	
	/**
	 * Totals are updated only here, so adding straight to the list returned by getReports leaves
	 * the counts and score stale.
	 */
	public void add(BareLicensingSingleReport report) {
		reports.add(report);
		warningsCount += report.warningsCount;
		violationsCount += report.violationsCount;
	}
	
	/**
	 * Any violation gives 0; otherwise 100 minus warnings, floored at 0, e.g. 30 warnings give 70
	 * and 120 warnings give 0.
	 */
	public int getScore() {
		return violationsCount > 0 ? 0 : Math.max(0, 100 - warningsCount);
	}

	public int getWarningsCount() {
		return warningsCount;
	}

	public int getViolationsCount() {
		return violationsCount;
	}
	
	@Override
	public String toString() {
		return "LicensesReport [reports=" + reports.size() + ", warningsCount=" + warningsCount + ", violationsCount=" + violationsCount + "]";
	}

	/**
	 * Compacts every sub-report in place and returns this, so it can be chained.
	 */
	public BareLicensingReport compact() {
		for (BareLicensingSingleReport report : reports)
			report.compact();
		return this;
	}
}
