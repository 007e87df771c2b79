/*
 * Runs one contained analysis and reports progress and the outcome through a shared status object.
 * The work has two steps. First it parses the uploaded "/dependencies" entries into dependency
 * sets keyed by language, tracking an overall status. Then it builds a full report from those sets
 * using the advisories databases. The build that owns this analyzer calls run on a background
 * thread. Any exception ends as a failure result on the status instead of escaping. The full
 * report stays null until analysis reaches it.
 */
package com.belraro.cli.contained;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.belraro.cli.contained.advisories.AdvisoriesDatabases;
import com.belraro.cli.scminfo.ScmInfo;
import com.belraro.common.concepts.BareStatus;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareExclusionsMap;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.concepts.bare.reports.BareDependencyReport;
import com.belraro.common.concepts.bare.reports.BareFullReport;
import com.belraro.common.concepts.bare.reports.BareProjectInfo;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.GsonFunctions;

import java.io.StringReader;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainedAnalyzer {

	private static final Logger log = LoggerFactory.getLogger(ContainedAnalyzer.class);

	private final BareProjectInfo project;
	private final ContainedStatus status;
	private final AdvisoriesDatabases advisories;
	/**
	 * Shared with the build, so entries are read at run time rather than at construction.
	 */
	private final Map<String, Set<JsonElement>> files;
	private final boolean analyze;

	/**
	 * Set to OK at the start of collection, lowered to PARTIAL or ERROR by bad entries or results,
	 * and set to ERROR on failure.
	 */
	private BareStatus overallStatus;

	private Map<Language, Collection<BareDependency>> dependenciesByLaguage;
	private BareFullReport fullReport;

	public ContainedAnalyzer(ContainedBuild build, ContainedStatus status, boolean analyze) {
		this.status = status;
		this.project = computeBareProjectInfo(build);
		this.advisories = build.getAdvisories();
		this.files = build.getFiles();
		this.analyze = analyze;

		updateStatus("initializing");
	}

	private static BareProjectInfo computeBareProjectInfo(ContainedBuild build) {
		BareProjectInfo pinfo = new BareProjectInfo();
		pinfo.uuid = build.getProject().uuid;

		ScmInfo scmInfo = build.getScmInfo();
		pinfo.name = scmInfo.url;
		pinfo.url = scmInfo.url;
		pinfo.branch = scmInfo.branch;
		pinfo.commit = scmInfo.commit;

		return pinfo;
	}

	public ContainedStatus status() {
		return status;
	}

	/**
	 * An UnsupportedOperationException, such as the one for a language with no advisories
	 * database, shows its message to the user. Other exceptions show only a generic failure.
	 */
	public void run() {

		try {

			doRun();

		} catch (UnsupportedOperationException e) {

			log.info("Recorded operation unsupported");
			markFailed(e.getLocalizedMessage());

		} catch (InterruptedException e) {

			log.error("Interrupted!", e);
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
			markFailed("User interrupt request");

		} catch (Exception e) {

			log.error("Unexpected!", e);
			markFailed(e);

		}
	}

	private void markFailed(Exception e) {
		overallStatus = BareStatus.ERROR;
		status.update("Analysis failed!");
		status.finished(ContainedResult.failure());
	}

	private void markFailed(String reason) {
		overallStatus = BareStatus.ERROR;
		status.update("Analysis failed!\n" + reason);
		status.finished(ContainedResult.failure());
	}

	/**
	 * Collection must come first, because analysis reads the dependency map it fills.
	 */
	private void doRun() throws InterruptedException {

		updateStatus("collecting dependencies");
		collectDependencies();

		updateStatus("analyzing dependencies");
		analyzeDependencies();

		log.info("Run finished!");
		// With analysis disabled, the result carries no score and is marked unprobed.
		status.finished(analyze ? ContainedResult.success(getSecurityScore()) : ContainedResult.unprobed());
	}

	private void analyzeDependencies() throws InterruptedException {

		fullReport = new BareFullReport();
		fullReport.project = project;
		fullReport.timestamp = LocalDateTime.now();
		// Copies the status left by collection, so the report tells whether every entry was read.
		fullReport.status = overallStatus;

		computeFullReport(fullReport);

		log.debug("Fulll report: {}", fullReport);
		Thread.sleep(1000);

	}

	private Integer getSecurityScore() {
		// Returns null only when analysis is disabled. doRun asks for it only when analysis is
		// enabled.
		return analyze ? fullReport.security.score : null;
	}

	private void computeFullReport(BareFullReport report) {

		ContainedReportGenerator generator = new ContainedReportGenerator(advisories, dependenciesByLaguage);

		// With analysis disabled no security report is built, so no advisory lookup can fail.
		// Licensing is still computed.
		report.security = analyze ? generator.computeSecurityReport() : null;
		report.stability = null;
		report.licensing = generator.computeLicensingReport();
		report.exclusions = new BareExclusionsMap();

	}

	private BareDependencyReport collectDependencies() {

		// Resets to OK for this run, then each entry can only lower it.
		overallStatus = BareStatus.OK;

		dependenciesByLaguage = new HashMap<>();

		// Each entry is an object holding a language name and a string content. If no
		// "/dependencies" key exists, get returns null and the loop throws, which run reports as a
		// failure.
		for (JsonElement entry : files.get("/dependencies")) {

			try {

				JsonObject obj = GsonFunctions.asJsonObject(entry);
				// Language.valueOf throws for an unknown name, and the catch below turns that into
				// a skipped entry.
				Language lang = Language.valueOf(GsonFunctions.asString(obj.get("language")));

				String contents = GsonFunctions.asString(obj.get("content"));

				// the content holds a result followed by the dependency array
				JsonReader reader = new JsonReader(new StringReader(contents));
				// The same reader is reused so the array is parsed right after the result, from
				// the same content string.
				BareResult res = GsonFunctions.gson.fromJson(reader, BareResult.class);
				updateOverallStatus(res);

				log.debug("Bare result for {}: {} - status: {}", lang, res, status());

				BareDependency[] bares = GsonFunctions.gson.fromJson(reader, BareDependency[].class);

				if (log.isDebugEnabled()) {
					BareDumper.dump("Dependencies for " + lang, CollectionFunctions.asSet(bares));
				}

				// Every upload of a language is kept: a second one adds its dependencies.
				dependenciesByLaguage.computeIfAbsent(lang, l -> new HashSet<>()).addAll(CollectionFunctions.asSet(bares));

			} catch (Exception ex) {
				log.warn("Cannot convert entry " + entry, ex);
				// Only this entry is skipped and the loop goes on. PARTIAL is set unconditionally
				// here, so it replaces an ERROR set by an earlier entry.
				overallStatus = BareStatus.PARTIAL;
			}

		}

		BareDependencyReport depeReport = new BareDependencyReport();
		depeReport.project = project;
		depeReport.timestamp = LocalDateTime.now();
		depeReport.dependenciesByLaguage = dependenciesByLaguage;
		return depeReport;
	}

	/**
	 * A failed result always forces ERROR. A partial result downgrades only from OK. For example,
	 * OK then a partial result gives PARTIAL, a failed one then gives ERROR, and a later partial
	 * one leaves ERROR.
	 */
	private void updateOverallStatus(BareResult res) {
		if (!res.success()) {
			overallStatus = BareStatus.ERROR;
		} else if (overallStatus == BareStatus.OK && res.partial()) {
			overallStatus = BareStatus.PARTIAL;
		}
	}

	private void updateStatus(String msg) {
		log.info(msg);
		status.update(msg);
	}

	public BareFullReport fullReport() {
		return fullReport;
	}

}
