/*
 * Holds the inputs of one contained build: SCM info, advisories databases, and uploaded JSON files
 * grouped by path. It starts a single analysis on a background thread. Callers add files and then
 * call start, which builds the project info and launches the analyzer, which reads this build's
 * files and project. Status and report calls go through the analyzer and need start to have run.
 */
package com.belraro.cli.contained;

import com.google.gson.JsonElement;
import com.belraro.cli.contained.advisories.AdvisoriesDatabases;
import com.belraro.cli.remote.ProjectInfo;
import com.belraro.cli.scminfo.ExtendedScmInfo;
import com.belraro.cli.scminfo.ScmInfo;
import com.belraro.common.concepts.bare.reports.BareFullReport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ContainedBuild {

	/**
	 * A fixed UUID, so every build instance reports the same identifier.
	 */
	private final UUID uuid = UUID.fromString("afafafaf-afaf-afaf-afaf-afafafafafaf");
	private final Map<String, Set<JsonElement>> files = new HashMap<>();
	private final ScmInfo scmInfo;
	private final boolean analyze;

	private ProjectInfo project;
	private ContainedAnalyzer analyzer;
	private AdvisoriesDatabases advisories;

	public ContainedBuild(ScmInfo scminfo, AdvisoriesDatabases advisories, boolean analyze) {
		this.scmInfo = scminfo;
		this.advisories = advisories;
		this.analyze = analyze;
	}

	public UUID getUUID() {
		return uuid;
	}

	public AdvisoriesDatabases getAdvisories() {
		return advisories;
	}

	public Map<String, Set<JsonElement>> getFiles() {
		return files;
	}

	/**
	 * Files are grouped by path in a set, so an element equal to one already stored under the same
	 * path is not added again.
	 */
	public void addFile(String where, JsonElement data) {
		files.computeIfAbsent(where, k -> new HashSet<>()).add(data);
	}

	/**
	 * Can be called once. A second call throws, because project is already set.
	 */
	public ProjectInfo start() {
		if (project != null) {
			throw new RuntimeException("Cannot restart this build!");
		}

		project = new ProjectInfo();
		project.branches = Arrays.asList(scmInfo.branch);
		project.url = scmInfo.url;
		// The analyzer copies this uuid into its project info, so its reports carry getUUID().
		project.uuid = uuid.toString();
		project.scmToken = null;
		project.exposed = false;
		project.readonly = false;
		project.opensource = false;

		if (scmInfo instanceof ExtendedScmInfo) {
			project.tags = ((ExtendedScmInfo) scmInfo).tagstring;
		}

		analyzer = new ContainedAnalyzer(this, new ContainedStatus(project), analyze);
		// The daemon thread does not keep the JVM alive, and start returns before the analysis
		// ends.
		runAsync("analyzer", () -> analyzer.run());

		return project;
	}

	private void runAsync(String name, Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.setName(name);
		t.start();
	}

	/**
	 * Needs start to have run first, since the analyzer is created only there.
	 */
	public ContainedStatus status() {
		return analyzer.status();
	}

	public BareFullReport getFullReport() {
		return analyzer.fullReport();
	}

	public ScmInfo getScmInfo() {
		return scmInfo;
	}

	public ProjectInfo getProject() {
		return project;
	}
}
