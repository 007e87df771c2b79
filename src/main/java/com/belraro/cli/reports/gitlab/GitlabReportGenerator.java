/*
 * Builds a GitLab dependency-scanning report from the inputs stored at construction, through one
 * call to generate. The scan metadata holds the start time, an end time, and a status derived from
 * the build outcome. The end time comes from the full report's timestamp, or the current clock
 * when it has none. Vulnerabilities and manifests come from the two collector classes, and the
 * report URL is handed to the vulnerability collector.
 */
package com.belraro.cli.reports.gitlab;

import com.belraro.cli.reports.gitlab.GitlabReport.GitlabScanner;
import com.belraro.cli.reports.gitlab.GitlabReport.GitlabVulnerability;
import com.belraro.cli.reports.gitlab.GitlabReport.Manifest;
import com.belraro.cli.reports.gitlab.GitlabReport.Scan;
import com.belraro.cli.reports.gitlab.GitlabReport.ScanStatus;
import com.belraro.common.concepts.BareOutcome;
import com.belraro.common.concepts.bare.reports.BareDependencyReport;
import com.belraro.common.concepts.bare.reports.BareFullReport;
import com.belraro.common.functions.StringFunctions;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assembles a GitLab dependency-scanning report from the Belraro full report, the dependency
 * report and the build outcome.
 */
public class GitlabReportGenerator {

	private static final Logger log = LoggerFactory.getLogger(GitlabReportGenerator.class);
	
	private final BareFullReport report;
	/**
	 * Kept as text already formatted by timestamp, so the start time is fixed when the generator
	 * is created.
	 */
	private final String startTime;
	private final BareDependencyReport dependencyReport;
	private final BareOutcome outcome;
	private final String reportUrl;
	
	
	public GitlabReportGenerator(LocalDateTime startTime, BareFullReport report, BareDependencyReport dependencyReport, BareOutcome outcome, String reportUrl) {
		this.report = report;
		this.dependencyReport = dependencyReport;
		this.startTime = timestamp(startTime);
		this.outcome = outcome;
		this.reportUrl = reportUrl;
	}
	
	
	/**
	 * Each call creates fresh collectors and a new report from the same stored inputs; the given
	 * scanner is recorded as both analyzer and scanner of the scan.
	 */
	public GitlabReport generate(File rootFolder, GitlabScanner scanner) {
		log.info("Recording results of {}", scanner.toString());
		return parseBelraroReport(rootFolder, scanner, report, dependencyReport);
	}

	
	private GitlabReport parseBelraroReport(File rootFolder, GitlabScanner scanner, BareFullReport report, BareDependencyReport dependencyReport) {
		Scan scanData = getScanMetadata(scanner, report);
		
		List<GitlabVulnerability> allVulnerabilities = new GitlabVulnerabilityCollector().collectAll(rootFolder, report, reportUrl);
		
		List<Manifest> dependencies = new GitlabDependencyCollector().collect(rootFolder, dependencyReport);
		
		return new GitlabReport(scanData, allVulnerabilities, dependencies);
	}

	
	private Scan getScanMetadata(GitlabScanner scanner, BareFullReport report) {
		log.info("getting scan meta data for report {}", report);
		return new Scan(
				scanner,
				this.startTime,
				getTimestampFromBareFullReport(report),
				toGitlabReportStatus(outcome)
				);
	}
	
	
	/**
	 * When the report has no usable timestamp, the end time becomes the moment this method runs.
	 */
	private String getTimestampFromBareFullReport(BareFullReport report) {
		if (containsSerialisableTimestamp(report)) {
			return timestamp(report.timestamp);
		} else {
			return timestamp(LocalDateTime.now());
		}
	}

	
	/**
	 * Decides from the report's toString text alone: a summary containing "timestamp=n/a" in any
	 * letter case counts as having no timestamp.
	 */
	private boolean containsSerialisableTimestamp(BareFullReport report) {
		String stringSummary = report.toString();
		return !StringFunctions.containsIgnoreCase(stringSummary, "timestamp=n/a");
	}

	
	/**
	 * Joins the date and a 24-hour clock with a literal T, to the second; five seconds past 9:05
	 * in the morning gives a time part of 09:05:05, and fractions and zone offset are dropped.
	 */
	private String timestamp(LocalDateTime time) {
		String date = DateTimeFormatter.ofPattern ("yyyy-MM-dd").format(time);
		String clock = DateTimeFormatter.ofPattern("HH:mm:ss").format(time);
		return String.format("%sT%s", date, clock);
	}
	
	
	private ScanStatus toGitlabReportStatus(BareOutcome outcome) {
		switch (outcome) {
			case PASS:
				return ScanStatus.success;
			default:
				// any other outcome is reported as a failed scan
				return ScanStatus.failure;
		}
	}

}
