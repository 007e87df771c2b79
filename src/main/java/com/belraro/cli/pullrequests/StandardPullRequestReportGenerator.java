/*
 * Writes one report per PR found under the project folder, with no grouping. It collects the PRs
 * and hands them to the base class's generateReports, which writes each report and then removes
 * that PR's change files.
 */
package com.belraro.cli.pullrequests;

import com.belraro.cli.autofix.PRInfo;
import com.belraro.cli.reports.json.JsonReportGenerator;

import java.io.File;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardPullRequestReportGenerator extends AbstractPullRequestReportGenerator {

    private static final Logger log = LoggerFactory.getLogger(StandardPullRequestReportGenerator.class);

    public StandardPullRequestReportGenerator(File projectFolder, JsonReportGenerator jsonGenerator) {
        super(projectFolder, jsonGenerator);
    }

    @Override
    public void generate() {
        Collection<PRInfo> prs = PRInfo.collectPRs(projectFolder);
        log.info("Collected {} prs", prs.size());
        generateReports(prs);
    }

}
