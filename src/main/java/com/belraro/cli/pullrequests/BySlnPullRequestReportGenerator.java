/*
 * Bundles .NET dependency-fix PRs per solution. PRs are gathered from each project folder of a
 * solution and grouped by the key of their first change. Any group holding more than one PR is
 * merged into one PR under a fresh id, and its manifest copies are duplicated to that id. Only
 * after every solution is handled are the superseded manifest copies deleted. Then one report per
 * resulting PR is written, with the solution attached under "manifests". The collatingID counter
 * and the collatedIDs set are shared state that carries over from the collation step to the
 * deletion step.
 */
package com.belraro.cli.pullrequests;

import com.google.common.io.Files;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.belraro.cli.autofix.PRInfo;
import com.belraro.cli.autofix.versions.VersionsFixer;
import com.belraro.cli.reports.json.JsonReportGenerator;
import com.belraro.common.concepts.Language;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.common.io.FileFinder;
import com.belraro.servers.dependency.dotnet.ProjectManifest;
import com.belraro.servers.dependency.dotnet.minfo.ManifestsInfoBySolutionFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.aeonbits.owner.util.Collections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Version of {@link PullRequestReportGenerator} that collates PR to solution projects 
 * so that common dependency changes in projects of the same solution are bundled together.
 * In addition, each of the generated PR in the report contain information about the
 * solution the dependency changes were found within.
 */
public class BySlnPullRequestReportGenerator extends AbstractPullRequestReportGenerator {

	private static final Logger log = LoggerFactory.getLogger(BySlnPullRequestReportGenerator.class);

	private Set<ManifestsInfoBySolutionFile> solutions;
	/**
	 * Next fresh id for a collated group. It starts one above the highest existing PR id under the
	 * project folder and grows by one per group that has more than one PR.
	 */
	private int collatingID;
	/**
	 * Ids of the PRs that collateCommonChanges merged under a fresh id.
	 */
	private final Set<Integer> collatedIDs = new HashSet<>();

	public BySlnPullRequestReportGenerator(Set<ManifestsInfoBySolutionFile> solutions, File projectFolder,
			JsonReportGenerator jsonGenerator) {
		super(projectFolder, jsonGenerator);
		this.solutions = solutions;
		Set<Integer> existingIDs = this.asSortedIDs(PRInfo.collectPRs(this.projectFolder));
		// The TreeSet keeps the ids sorted, so its last element is the maximum. For example, ids
		// {1, 4, 7} give a starting value of 8, and no PRs give 1.
		this.collatingID = existingIDs.isEmpty() ? 1 : CollectionFunctions.last(existingIDs) + 1;
	}

	@Override
	public void generate() {
		List<PRInfo> prs = new ArrayList<>();
		Map<ManifestsInfoBySolutionFile, List<PRInfo>> prsBySolution = new HashMap<>();
		for (ManifestsInfoBySolutionFile solution : solutions) {
			log.debug("Fetching PR data from projects within solution {}", solution.getSolution());
			Map<String, List<PRInfo>> prsByChangeInSolution = collectChangesAndPrsInSolution(solution);
			List<PRInfo> collatedPrs = collateCommonChanges(prsByChangeInSolution);
			prs.addAll(collatedPrs);
			prsBySolution.put(solution, collatedPrs);
		}
		// This runs after the loop because relevantIDs must span all solutions. An id merged away
		// in one solution but still kept alone in another keeps its files.
		removeAllOldManifestCopies(prsBySolution);
		log.info("Collected {} prs", prs.size());
		generateReports(prsBySolution);
	}

	/**
	 * Deletes every file ending in ".pr" plus digits whose id was merged under a fresh id, so the
	 * PRs of other tools keep their manifests. Report and .pr_change.json files are excluded here.
	 */
	private void removeAllOldManifestCopies(Map<ManifestsInfoBySolutionFile, List<PRInfo>> prsBySolution) {
		Set<Integer> relevantIDs = new HashSet<>();
		for (List<PRInfo> prs : prsBySolution.values()) {
			for (PRInfo pr : prs) {
				relevantIDs.add(pr.id());
			}
		}
		// Matches names ending in ".pr" followed by digits, in the project folder and whatever
		// FileFinder.scan walks from it.
		FileFinder finder = new FileFinder(f -> f.getName().matches(".*\\.pr\\d+$"));
		List<File> files = finder.scan(projectFolder);
		Set<File> oldCopies = files.stream()
			.filter(f -> !f.getName().startsWith("report.json"))
			.filter(f -> !f.getName().startsWith(".pr_change.json"))         
			.map(f -> {
				String fullFilename = f.getName();
				// The id is the text left after removing the unmarked name plus ".pr". For
				// a.csproj.pr012 with unmarked name a.csproj, "012" parses to 12.
				int id = Integer.parseInt(fullFilename.replace(PRInfo.withoutPRMarker(f).getName() + ".pr", ""));
				// A copy is deleted only if its id was merged into a group and is not also the id
				// of any resulting PR.
				if (!relevantIDs.contains(id) && collatedIDs.contains(id)) {
					f.delete();
					return f;
				}
				return null;
			})
			.filter(f -> f != null)
			.collect(Collectors.toSet());
		log.debug("The following old PR manifest were deleted: {}", oldCopies);
	}

	private void generateReports(Map<ManifestsInfoBySolutionFile, List<PRInfo>> prsBySolution) {
		for (Map.Entry<ManifestsInfoBySolutionFile, List<PRInfo>> entry : prsBySolution.entrySet()) {
			for (PRInfo pr : entry.getValue()) {
				File reportFile = pr.asPRFile(new File(projectFolder, "report.json"));
				try {
					// The "autofix" object is read back right after being added so the solution
					// can be attached. If jsonReport() is not a JSON object, the exception is
					// caught below and the PR's change files are kept.
					generator.generateOnFile(reportFile, (report) -> {
						report.add("autofix", pr.jsonReport());
						JsonObject autofixObj = report.get("autofix").getAsJsonObject();
						JsonArray manifests = new JsonArray();
						// The array always holds exactly one element, the serialized solution this
						// PR was collated in.
						manifests.add(GsonFunctions.prettyGson.toJsonTree(entry.getKey()));
						autofixObj.add("manifests", manifests);
						return report;
					});
					pr.deleteChangeFiles();
					log.info("Generated PR report {}", reportFile);
				} catch (Exception ex) {
					log.error("Unable to generate PR report " + reportFile, ex);
				}
			}
		}
	}

	private Map<String, List<PRInfo>> collectChangesAndPrsInSolution(ManifestsInfoBySolutionFile solution) {
		Map<String, List<PRInfo>> prsByChangeInSolution = new HashMap<>();
		for (ProjectManifest projectManifest : solution.getProjects()) {
			Map<String, List<PRInfo>> prsByChangeInProject = collectChangesAndPrsInProject(projectManifest);
			// When two projects carry the same change key, their PRs end up in one list, which is
			// what triggers collation.
			update(prsByChangeInSolution, prsByChangeInProject);
		}
		return prsByChangeInSolution;
	}

	private List<PRInfo> collateCommonChanges( Map<String, List<PRInfo>> prsByChangeInSolution) {
		List<PRInfo> collatedPrs = new ArrayList<>();
		for (Map.Entry<String, List<PRInfo>> entry : prsByChangeInSolution.entrySet()) {
			log.debug("- Attempting to collate changes and PR files for {}", entry.getKey());
			List<PRInfo> prs = entry.getValue();
			List<File> changeFiles = new ArrayList<>();
			VersionsFixer.Change mergeeChange = null;
			Set<File> prManifestFiles = new HashSet<>();
			for (PRInfo pr : prs) {
				VersionsFixer.Change change = getChange(pr);
				if (mergeeChange == null) {
					mergeeChange = change;
				} else {
					// The first PR's change object absorbs the others and becomes the single
					// change of the resulting PR.
					mergeeChange.merge(change);
				}
				changeFiles.addAll(pr.getChangeFiles());
				// Manifest copies are listed for each location of the change, marked with the PR's
				// current id, so they can be copied to the collated id.
				prManifestFiles.addAll(asPrManifests(change, pr.id())); 
			}
			int collatingID;
			// Lists are created only when a PR is added, so each holds at least one PR and
			// mergeeChange is never null.
			if (prs.size() > 1) {
				collatingID = this.collatingID++;
				// Recording the old ids lets removeAllOldManifestCopies delete their
				// now-duplicated manifest copies later.
				prs.forEach(p -> collatedIDs.add(p.id()));
				if (log.isDebugEnabled()) {
					List<String> idsToBeCollated = prs.stream().map(p -> String.format("%03d", p.id())).collect(Collectors.toList());
					log.debug("- Within current solution, PR manifests postfixed with IDs ({}) will be collated under ID {}", idsToBeCollated, String.format("%03d", collatingID));
				}
				copyCollatedManifests(prManifestFiles, collatingID);
			} else {
				log.debug("- No collation needed");				
				collatingID = prs.get(0).id();
			}
			// The resulting PR holds one change and all change files of its group. A single PR
			// keeps its own id, so nothing is copied or deleted for it.
			collatedPrs.add(new PRInfo(collatingID, Collections.list(mergeeChange), changeFiles));
		}
		return collatedPrs;
	}

	private Set<Integer> asSortedIDs(Collection<PRInfo> prs) {
		return prs.stream().map(p -> p.id()).sorted().collect(Collectors.toCollection(TreeSet::new));
	}

	private void copyCollatedManifests(Set<File> prManifestFiles, int collatingID) {
		for (File prManifest : prManifestFiles) {
			if (prManifest.exists()) {
				// Files that do not exist are skipped, and so is any file whose collated name
				// equals its current one. A failed copy only logs a warning, and the remaining
				// manifests are still copied.
				File newPrManifest = PRInfo.asPRFile(PRInfo.withoutPRMarker(prManifest), collatingID);
				if (!newPrManifest.equals(prManifest)) {
					try {
						Files.copy(prManifest, newPrManifest);
						log.debug( "-- " + prManifest + " -> " + newPrManifest);
					} catch (IOException e) {
						log.warn("Unable to create copy of PR manifest file " + prManifest + " for collation", e);
					}
				}
			}
		}
	}
	
	private Set<File> asPrManifests(VersionsFixer.Change change, int prID) {
		return change.locations().stream().map(f -> PRInfo.asPRFile(f, prID)).collect(Collectors.toSet());
	}

	private void update(Map<String, List<PRInfo>> prsByChangeInSolution, Map<String, List<PRInfo>> prsByChangeInProject) {
		for (Map.Entry<String, List<PRInfo>> entry : prsByChangeInProject.entrySet()) {
			// Appends the project's PRs to the solution's list for the same key, creating the list
			// on first use.
			List<PRInfo> prInfos = prsByChangeInSolution.computeIfAbsent(entry.getKey(), k -> new ArrayList<>());
			prInfos.addAll(entry.getValue());
		}
	}

	private Map<String, List<PRInfo>> collectChangesAndPrsInProject(ProjectManifest projectManifest) {
		// PRs are looked up in the folder that contains the project manifest, not in the project
		// folder.
		Collection<PRInfo> prs = PRInfo.collectPRs(projectManifest.getManifest().getParentFile());
		log.debug("- Collected {} prs from project with manifest {}", prs.size(), projectManifest.getManifest());
		return collectChangeToPrInfo(prs);
	}

	private Map<String, List<PRInfo>> collectChangeToPrInfo(Collection<PRInfo> prs) {
		Map<String, List<PRInfo>> changeToPrInfo = new HashMap<>();
		for (PRInfo prInfo : prs) {
			VersionsFixer.Change change = getChange(prInfo);
			// A PR whose first change is not .NET is never grouped, collated or reported by this
			// generator.
			if (!Language.dotnet.equals(change.language)) {
				log.debug("Skipping non-dotnet change {}", change);
				continue;
			}
			List<PRInfo> prInfos = changeToPrInfo.computeIfAbsent(toKey(change), k -> new ArrayList<>());
			prInfos.add(prInfo);
		}
		return changeToPrInfo;
	}

	private String toKey(VersionsFixer.Change change) {
		// For example, name Foo moving from 1.0 to 1.2 gives "Foo::1.0::1.2", so only identical
		// upgrades share a key.
		return change.name + "::" + change.version + "::" + change.newVersion;
	}

	private VersionsFixer.Change getChange(PRInfo prInfo) {
		// Only the first change of a PR is used for grouping and merging.
		return CollectionFunctions.first(prInfo.getChanges());
	}

}
