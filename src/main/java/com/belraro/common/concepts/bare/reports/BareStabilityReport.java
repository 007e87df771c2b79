/*
 * Pairs an overall score with per-language stability reports; toString prints only the reports and
 * leaves the score out.
 */
package com.belraro.common.concepts.bare.reports;

import java.util.List;

public class BareStabilityReport {

    public final Integer score;
    public final List<BareStabilitySingleReport> reports;

    public BareStabilityReport(Integer score, List<BareStabilitySingleReport> reports) {
        this.score = score;
        this.reports = reports;
    }

    @Override
    public String toString() {
        return "BareStabilityReport [reports=" + reports + "]";
    }
}
