/*
 * Groups the stability advice for one language; the constructor's infos set is stored as versions
 * by reference and shown under the infos label in toString.
 */
package com.belraro.common.concepts.bare.reports;

import com.belraro.common.concepts.Language;

import java.util.Set;

public class BareStabilitySingleReport {

    public final Language language;
    public final Set<BareStabilityAdvice> versions;

    public BareStabilitySingleReport(Language language, Set<BareStabilityAdvice> infos) {
        this.language = language;
        this.versions = infos;
    }

    @Override
    public String toString() {
        return "BareVersionsInfoReport [language=" + language + ", infos=" + versions + "]";
    }
}
