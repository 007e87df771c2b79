/*
 * Holds a complete report: project info, timestamp, status, the security, stability and licensing
 * sections, exclusions, outcome and thresholds. Its static gson is built once when the class
 * loads, with deserializers for dependencies, stability advice and licensing entries registered
 * through registerTypeAdapters. computeLanguages derives the report's languages from the licensing
 * section, and toString prints only the section scores.
 */
package com.belraro.common.concepts.bare.reports;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belraro.common.concepts.BareOutcome;
import com.belraro.common.concepts.BareStatus;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Thresholds;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareExclusionsMap;
import com.belraro.common.concepts.bare.deserializers.BareDependencyDeserializer;
import com.belraro.common.concepts.bare.deserializers.BareLicensingEntryDeserializer;
import com.belraro.common.concepts.bare.deserializers.BareStabilityAdviceDeserializer;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.GsonFunctions;

import java.time.LocalDateTime;
import java.util.Set;
import java.util.stream.Collectors;

public class BareFullReport {

	public BareProjectInfo project;

	public LocalDateTime timestamp;
	public BareStatus status;

	public BareSecurityReportV2 security;
	public BareStabilityReport stability;
	public BareLicensingReportV2 licensing;
	public BareExclusionsMap exclusions;

	public BareOutcome outcome;
	public Thresholds thresholds;

	/**
	 * Collects the language of each licensing sub-report; any exception, such as a null licensing
	 * or reports, gives a set holding only linux.
	 */
	public Set<Language> computeLanguages() {
		try {
			return licensing.reports.stream().map(r -> r.language).collect(Collectors.toSet());
		} catch (Exception any) {
			// no language detail available: fall back to linux
			return CollectionFunctions.asSet(Language.linux);
		}
	}

	public static final Gson gson;
	static {
		// Starts from the shared builder settings, then adds this report's adapters before create,
		// because adapters added after create have no effect.
		GsonBuilder gsonBuilder = GsonFunctions.newGsonBuilder();
		registerTypeAdapters(gsonBuilder);
		gson = gsonBuilder.create();
	}

	/**
	 * Public so other GsonBuilders can be given the same adapters; each call registers new
	 * deserializer instances.
	 */
	public static void registerTypeAdapters(GsonBuilder gsonBuilder) {
		gsonBuilder.registerTypeAdapter(BareDependency.class, new BareDependencyDeserializer());
		gsonBuilder.registerTypeAdapter(BareStabilityAdvice.class, new BareStabilityAdviceDeserializer());
		gsonBuilder.registerTypeAdapter(BareLicensingEntry.class, new BareLicensingEntryDeserializer());
	}

	@Override
	public String toString() {
		// Each section is shown only by its score, or "n/a" when the section is null, which keeps
		// the text short.
		return "[project=" + this.project +
		", timestamp=" + toString(timestamp) +
		", status=" + status +
		", security=" + (this.security != null ? this.security.score : "n/a") +
		", stability=" + (this.stability != null ? this.stability.score : "n/a") +
		", licensing=" + (this.licensing != null ? this.licensing.score : "n/a") +
		", exclusions=" + exclusions +
		", outcome=" + this.outcome +
		", thresholds=" + this.thresholds + "]";
	}

	/**
	 * Returns "n/a" for a null timestamp; otherwise it returns the ISO text from
	 * LocalDateTime.toString.
	 */
	private String toString(LocalDateTime ts) {
		String res = "n/a";
		try {
			if (ts != null)
				res = ts.toString();
		} catch (Exception e) {
			// ignore
		}
		return res;
	}

}
