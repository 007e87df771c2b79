/*
 * A contract for anything that produces pull request reports.
 */
package com.belraro.cli.pullrequests;

public interface PullRequestReportGenerator {
	
	void generate();

}
