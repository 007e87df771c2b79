/*
 * Shared base for PR report generators: it keeps the project folder and JSON report generator that
 * subclasses use, and turns a collection of PRs into report files. Each report gets an "autofix"
 * section, and the PR's change files are then removed.
 */
package com.belraro.cli.pullrequests;

import com.belraro.cli.autofix.PRInfo;
import com.belraro.cli.reports.json.JsonReportGenerator;

import java.io.File;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract PR report generator that contains basic functionality to post-process
 * generated report JSON file before deleting change files used to generate the PR.
 */
public abstract class AbstractPullRequestReportGenerator implements PullRequestReportGenerator {

	private static final Logger log = LoggerFactory.getLogger(AbstractPullRequestReportGenerator.class);

	protected File projectFolder;
	protected JsonReportGenerator generator;

	public AbstractPullRequestReportGenerator(File projectFolder, JsonReportGenerator generator) {
		this.projectFolder = projectFolder;
		this.generator = generator;
	}

	@Override
	public abstract void generate();
	
	public void generateReports(Collection<PRInfo> prs) {
		for (PRInfo pr : prs) {
			// Each PR gets its own report file, derived from report.json in the project folder and
			// marked for that PR.
			File reportFile = pr.asPRFile(new File(projectFolder, "report.json"));
			try {
				generator.generateOnFile(reportFile, (report) -> {
					report.add("autofix", pr.jsonReport());
					return report;
				});
				// Change files are deleted only after the report is written. On any exception they
				// stay, the error is logged and the loop goes on to the next PR.
				pr.deleteChangeFiles();
				log.info("Generated PR report {}", reportFile);
			} catch (Exception ex) {
				log.error("Unable to generate PR report " + reportFile, ex);
			}
		}
	}

}
