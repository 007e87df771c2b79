/*
 * Runs several report generators as one, calling generate on each in the order they were added.
 * With none added, it does nothing.
 */
package com.belraro.cli.pullrequests;

import java.util.LinkedList;
import java.util.List;

public class MultiPullRequestReportGenerator implements PullRequestReportGenerator {

	private List<PullRequestReportGenerator> generators = new LinkedList<>();

	public void addGenerator(PullRequestReportGenerator generator) {
		this.generators.add(generator);
	}

	@Override
	public void generate() {
		for (int i = 0; i < generators.size(); i++) {
			generators.get(i).generate();
		}
	}

}
