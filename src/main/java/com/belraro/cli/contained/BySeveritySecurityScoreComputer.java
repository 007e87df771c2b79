/*
 * Turns per-language security reports into one score between 0 and 100. It starts at 100 and
 * subtracts a fixed penalty for each advice according to its severity. Any other severity costs
 * nothing.
 */
package com.belraro.cli.contained;

import com.belraro.common.concepts.bare.BareAdvice;
import com.belraro.common.concepts.bare.reports.BareSecurityAdvice;
import com.belraro.common.concepts.bare.reports.BareSecuritySingleReportV2;

import java.util.List;

public class BySeveritySecurityScoreComputer {

	public int calculate(List<BareSecuritySingleReportV2> assessments) {

		double value = 100.0;

		for (BareSecuritySingleReportV2 assessment : assessments) {

			for (BareSecurityAdvice report : assessment.reports) {

				for (BareAdvice advice : report.advices) {
					double penalty;
					switch (advice.severity) {
					case HIGH:
						penalty = 20.0;
						break;
					case MEDIUM:
						penalty = 10.0;
						break;
					case LOW:
						penalty = 5.0;
						break;
					case SUGGEST:
						penalty = 0.25;
						break;
					default:
						penalty = 0;
						break;
					}

					value -= penalty;
				}
			}
		}

		// The value is floored and then clamped at zero. For example, 100 - 20 - 10 - 0.25 = 69.75
		// gives 69, and six HIGH advices give -20, which is returned as 0.
		int score = (int) Math.floor(value);
		return Math.max(0, score);
	}
}
