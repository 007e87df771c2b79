/*
 * Immutable per-language licensing section of the second report form: its entries plus boxed
 * warning and violation counts, which may be null.
 */
package com.belraro.common.concepts.bare.reports;

import com.belraro.common.concepts.Language;

import java.util.Set;

public class BareLicensingSingleReportV2 {

	public final Language language;
	/**
	 * Entries are built by BareLicensingEntryDeserializer when the Gson has it registered.
	 */
	public final Set<BareLicensingEntry> results;
	public final Integer warningsCount;
	public final Integer violationsCount;

	public BareLicensingSingleReportV2(Language language, Set<BareLicensingEntry> results, Integer warningsCount,
			Integer violationsCount) {
		this.language = language;
		this.results = results;
		this.warningsCount = warningsCount;
		this.violationsCount = violationsCount;
	}

}
