/*
 * Immutable pairing of a language with its set of security advices.
 */
package com.belraro.common.concepts.bare.reports;

import com.belraro.common.concepts.Language;

import java.util.Set;

public class BareSecuritySingleReport {

	public final Language language;
	public final Set<BareSecurityAdvice> advices;

	public BareSecuritySingleReport(Language language, Set<BareSecurityAdvice> advices) {
		this.language = language;
		this.advices = advices;
	}

	@Override
	public String toString() {
		return "[language=" + language + ", advices=" + advices + "]";
	}

}
