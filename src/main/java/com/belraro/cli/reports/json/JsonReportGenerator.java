/*
 * Builds a JSON report by turning the full report into a Gson tree and overwriting its outcome,
 * thresholds, scores and url with the values of this analysis. It then hands the tree to a
 * caller's enricher and writes the result pretty-printed to a file. The analysis results and full
 * report are fixed at construction; withFullReport swaps only the report. One static Gson does
 * both the tree conversion and the writing, so the adapters used to read a full report also shape
 * the written file.
 */
package com.belraro.cli.reports.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.belraro.cli.builds.BelraroAnalysisResult;
import com.belraro.common.concepts.BareOutcomeDetailed;
import com.belraro.common.concepts.Thresholds;
import com.belraro.common.concepts.bare.reports.BareFullReport;
import com.belraro.common.functions.FileFunctions;
import com.belraro.common.functions.GsonFunctions;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the JSON report: the full report as the server sends it, with the outcome and thresholds
 * of this analysis, its scores and the link to the online report. Callers can add their own
 * entries (such as "ref", "autofix" or "tree") before the file is written.
 */
public class JsonReportGenerator {

	private static final Logger log = LoggerFactory.getLogger(JsonReportGenerator.class);

	/**
	 * Same adapters as the full report's own gson, so the written report keeps the shape the
	 * full report is read from. HTML escaping is off, so '<' and '&' are written literally.
	 */
	private static final Gson gson;
	static {
		// The full report's adapters are registered on the builder before create(), because a Gson
		// instance cannot be changed once it is built.
		GsonBuilder gsonBuilder = GsonFunctions.newGsonBuilder();
		BareFullReport.registerTypeAdapters(gsonBuilder);
		gson = gsonBuilder.setPrettyPrinting().disableHtmlEscaping().create();
	}

	private final BelraroAnalysisResult results;
	private final BareFullReport fullReport;

	public JsonReportGenerator(BelraroAnalysisResult results, BareFullReport fullReport) {
		this.results = results;
		this.fullReport = fullReport;
	}

	/**
	 * Returns a copy with the same analysis results and the given full report; this generator is
	 * left unchanged.
	 */
	public JsonReportGenerator withFullReport(BareFullReport fullReport) {
		return new JsonReportGenerator(this.results, fullReport);
	}

	/**
	 * The report object is built afresh on every call, so entries added by one caller never show
	 * in another's file. Missing parent folders are created, and an existing file is replaced.
	 */
	public File generateOnFile(File file, UnaryOperator<JsonObject> enricher) throws IOException {
		// Whatever the enricher returns is what gets written, so it may change the tree in place
		// and return it, or return a different object.
		JsonObject report = enricher.apply(createReport());

		// Files.newBufferedWriter does not create folders, so the parent path has to exist before
		// the writer is opened.
		FileFunctions.mkdirs(file.getParentFile());
		// With no open options the file is created or truncated; try-with-resources closes and
		// flushes the writer even when toJson throws, though the file may then be left partly
		// written.
		try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			gson.toJson(report, writer);
		}
		log.debug("JSON report written to {}", file);
		return file;
	}

	/**
	 * The outcome and thresholds of this analysis replace the ones stored in the full report, so
	 * the file agrees with the exit code. Null values (a missing score, or the url of a contained
	 * analysis) are left out of the file.
	 */
	private JsonObject createReport() {
		// Gson turns a null object into JsonNull, and getAsJsonObject then throws
		// IllegalStateException, so fullReport must not be null and must serialize to an object.
		JsonObject report = gson.toJsonTree(fullReport).getAsJsonObject();

		BareOutcomeDetailed outcome = results.outcome();
		// JsonObject.add replaces any member of the same name, so these values override the ones
		// that came from the full report.
		report.add("outcome", gson.toJsonTree(outcome.getOutcome()));
		report.add("thresholds", gson.toJsonTree(Thresholds.create(outcome)));

		// The scores object is built new on each call and replaces any "scores" member the full
		// report had.
		JsonObject scores = new JsonObject();
		scores.addProperty("security", results.securityScore);
		scores.addProperty("stability", results.stabilityScore);
		scores.addProperty("licensing", results.licensingScore);
		report.add("scores", scores);

		report.addProperty("url", results.url);
		return report;
	}

}
