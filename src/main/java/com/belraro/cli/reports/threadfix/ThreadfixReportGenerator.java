/*
 * Turns a full report into a ThreadfixReport. It walks each language's security report, then each
 * component advice inside it, and turns every advice into one finding. Before a finding is built,
 * the advice's CWE is checked against a local CWE database. A missing or unknown CWE is replaced
 * by the best match for the advice's description. Severity, summary, recommendation text, tags,
 * metadata and mappings are then derived from the possibly updated advice.
 */
package com.belraro.cli.reports.threadfix;

import com.belraro.cli.reports.CWEDatabase;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareAdvice;
import com.belraro.common.concepts.bare.BareLatestVersions;
import com.belraro.common.concepts.bare.reports.BareFullReport;
import com.belraro.common.concepts.bare.reports.BareSecurityAdvice;
import com.belraro.common.concepts.bare.reports.BareSecuritySingleReportV2;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.StringFunctions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadfixReportGenerator {

	private final static Logger log = LoggerFactory.getLogger(ThreadfixReportGenerator.class);
	/**
	 * computeSeverity checks for a CVSS strictly greater than 9, so a score of exactly 9.0 falls
	 * through to the severity-based mapping.
	 */
	private final static BigDecimal SEVERITY_CRITICAL_TRESHOLD = BigDecimal.valueOf(9);
	private final static String NO_SAFE_VERSION_TEXT = "We were not able to provide a safe version for this library. You should consider replacing this component as it could be an issue for the safety of your application.";
	/**
	 * Total length of a truncated summary, including the three trailing dots.
	 */
	private final static int MAX_SUMMARY_LENGTH = 120;
			
	private final CWEDatabase cweDatabase = new CWEDatabase(); 
	
	public ThreadfixReport build(BareFullReport bareReport) {
		ThreadfixReport tfxReport = new ThreadfixReport(bareReport.timestamp);
		addSecurityFindings(tfxReport, bareReport);
		return tfxReport;
	}

	private void addSecurityFindings(ThreadfixReport tfxReport, BareFullReport fullReport) {
		// A report without a security section produces a report with no findings.
		if (fullReport.security != null)
			for (BareSecuritySingleReportV2 report : CollectionFunctions.parseNull(fullReport.security.reports))
				for (BareSecurityAdvice advice : CollectionFunctions.parseNull(report.reports))
					addSecurityFinding(tfxReport, fullReport, advice, report.language);
	}

	private void addSecurityFinding(ThreadfixReport tfxReport, BareFullReport fullReport, BareSecurityAdvice adviceForComponent, Language language) {
		// Each advice on a component becomes its own finding, and all of them share the
		// component's locations, version and safe versions.
		for (BareAdvice advice : adviceForComponent.advices) {
			// The advice is replaced before anything else is derived, so the summary and mappings
			// all see the corrected CWE.
			advice = withValidatedCWE(advice);
			TfxDependencyDetails details = computeDependencyDetails(fullReport, adviceForComponent, advice);
			TfxFinding finding = new TfxFinding(); 
			finding.setNativeId(advice.id.toString());
			finding.setSeverity(computeSeverity(advice));
			finding.setNativeSeverity(advice.severity.name());
			finding.setDescription(advice.description);
			finding.setSummary(computeSummary(advice));
			finding.setScannerDetail("Details available at: " + details.getReferenceLink());
			finding.setScannerRecommendation(computeReccomendations(adviceForComponent.safeVersions));
			finding.setDependencyDetails(details);
			finding.setMetadata(computeMetadata(language));
			finding.setTags(computeTags(language));
			finding.setMappings(computeMappings(advice));
			tfxReport.addFinding(finding);
		}
	}
	
	/**
	 * Any exception from a database lookup leaves the advice unchanged instead of aborting the
	 * report.
	 */
	private BareAdvice withValidatedCWE(BareAdvice advice) {
		try {
			if (advice.cwe == null)
				return updateAdviceCWEWhenNotPresent(advice);
			else
				return updateAdviceCWEIfRequired(advice);
		} catch (Exception e) {
			return advice;
		}
	}

	private BareAdvice updateAdviceCWEIfRequired(BareAdvice advice) {
		BareAdvice result = advice;
		CWEDatabase.CWEData data = cweDatabase.find(advice.cwe);
		// A CWE the database knows is kept as given. An unknown one is replaced only when the
		// description finds a match, and is otherwise left as it was.
		if (data == null) { 
			data = cweDatabase.findBestMatch(advice.description);
			if (data != null)
				result = withUpdatedCWE(advice, data);
		}
		return result;
	}

	private BareAdvice updateAdviceCWEWhenNotPresent(BareAdvice advice) {
		CWEDatabase.CWEData data = cweDatabase.findBestMatch(advice.description);
		if (data != null)
			return withUpdatedCWE(advice, data);
		else
			return advice;
	}

	/**
	 * Builds a copy in which only the CWE field is changed; every other field is carried over in
	 * constructor order.
	 */
	private BareAdvice withUpdatedCWE(BareAdvice advice, CWEDatabase.CWEData data) {
		log.debug("CWE {} added to advice {}", data.id, advice);
		return new BareAdvice(advice.id, advice.library, advice.description, advice.severity, advice.cvss, advice.type, advice.links, 
				advice.versionRange, advice.exclusions, data.id, advice.cve);
	}
	
	private String computeSummary(BareAdvice advice) {
		// Priority: the database summary for a known CWE plus a period, then a fixed text for a
		// blank description, then the description itself, shortened if needed.
		if (advice.cwe != null) {
			CWEDatabase.CWEData data = cweDatabase.find(advice.cwe);
			if (data != null)
				return data.summary + ".";
		}
		
		if (StringFunctions.isEmptyOrWhitespaces(advice.description))
			return "No summary available.";
		
		return computeSummaryFromText(advice.description);
	}

	/**
	 * A 200-character text becomes its first 117 characters plus "...", 120 in total; a text of
	 * exactly 120 characters is kept unchanged.
	 */
	private String computeSummaryFromText(String text) {
		if (text.length() > MAX_SUMMARY_LENGTH)
			return text.substring(0, MAX_SUMMARY_LENGTH-3) + "...";
		return text;
	}

	private List<TfxMapping> computeMappings(BareAdvice advice) {
		List<TfxMapping> mappings = new ArrayList<>();
		// Only the first mapping added is marked primary. With "CWE-79" and a CVE present, the CWE
		// mapping "79" is primary. With neither present, the vendor mapping is primary.
		boolean primary = true;
		
		if (advice.cwe != null && advice.cwe.startsWith("CWE-")) {
			// The CWE value drops its "CWE-" prefix, while the CVE value below keeps its full
			// "CVE-" text.
			String value = advice.cwe.substring("CWE-".length());
			mappings.add(new TfxMapping(TfxMapping.TfxMappingType.CWE, value, primary));
			primary = false;
		}
		
		if (advice.cve != null && advice.cve.startsWith("CVE-")) {
			mappings.add(new TfxMapping(TfxMapping.TfxMappingType.CVE, advice.cve, primary));
			primary = false;
		}

		// This mapping is always added, keyed by the advice id under the "belraro-uuids"
		// namespace.
		mappings.add(new TfxMapping(TfxMapping.TfxMappingType.TOOL_VENDOR, advice.id.toString(), primary, "belraro-uuids"));
		
		return mappings;
	}

	private List<String> computeTags(Language language) {
		return Arrays.asList("language:" + language);
	}

	private Map<String, String> computeMetadata(Language language) {
		HashMap<String, String> metas = new HashMap<>();
		metas.put("language", language.name());
		return metas;
	}

	private String computeReccomendations(BareLatestVersions safeVersions) {
		// A missing safe-version object, or one reporting no safe version, gets the fixed advice
		// to replace the component.
		if (safeVersions == null || !safeVersions.hasSafeVersion())
			return NO_SAFE_VERSION_TEXT;
		
		StringBuilder sb = new StringBuilder();
		
		// The order here is patch, minor, major. For example, patch "1.2.4" and major "2.0.0" give
		// "Safe versions are available: 1.2.4 (patch), 2.0.0 (major)".
		appendVersion(sb, "patch", () -> safeVersions.getLatestPatch());
		appendVersion(sb, "minor", () -> safeVersions.getLatestMinor());
		appendVersion(sb, "major", () -> safeVersions.getLatestMajor());
			
		// The prefix is inserted only after the versions are appended. appendVersion relies on an
		// empty builder to decide whether a comma separator is needed.
		sb.insert(0, "Safe versions are available: ");
		
		return sb.toString();
	}

	private void appendVersion(StringBuilder sb, String type, Supplier<String> supplier) {
		String version = supplier.get();
		// Null or empty versions are skipped, so a missing minor version leaves no gap or extra
		// comma.
		if (version != null && !version.isEmpty()) {
			if (sb.length() != 0)
				sb.append(", ");
			sb.append(version);
			sb.append(" (");
			sb.append(type);
			sb.append(")");
		}
	}

	/**
	 * Package-private rather than private, so it can be reached from within the package.
	 */
	TfxDependencyDetails computeDependencyDetails(BareFullReport fullReport, BareSecurityAdvice adviceForComponent, BareAdvice advice) {
		return new TfxDependencyDetails(fullReport, adviceForComponent, advice);
	}

	private TfxSeverity computeSeverity(BareAdvice advice) {
		// A CVSS above the threshold wins over the advice's own severity. Otherwise HIGH, MEDIUM
		// and LOW map directly, and every other severity becomes Info.
		if (advice.cvss != null && SEVERITY_CRITICAL_TRESHOLD.compareTo(advice.cvss) < 0)
			return TfxSeverity.Critical;
		
		switch (advice.severity) {
		case HIGH:
			return TfxSeverity.High;
		case MEDIUM:
			return TfxSeverity.Medium;
		case LOW:
			return TfxSeverity.Low;
		default:
			return TfxSeverity.Info;
		}
	}
}
