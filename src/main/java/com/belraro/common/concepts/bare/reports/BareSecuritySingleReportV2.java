/*
 * Immutable pairing of a language with its security advices in the second report form.
 */
package com.belraro.common.concepts.bare.reports;

import com.belraro.common.concepts.Language;

import java.util.Set;

public class BareSecuritySingleReportV2 {

	public final Language language;
	/**
	 * Field is named reports although it holds advices; the constructor parameter and toString use
	 * the name advices.
	 */
	public final Set<BareSecurityAdvice> reports;

	public BareSecuritySingleReportV2(Language language, Set<BareSecurityAdvice> advices) {
		this.language = language;
		this.reports = advices;
	}

	@Override
	public String toString() {
		return "[language=" + language + ", advices=" + reports + "]";
	}

}
