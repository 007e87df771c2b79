/*
 * Generates .NET dependencies for every MSBuild project file found under a folder by running a
 * restore in each project's folder and then reading the resulting assets file. Each call registers
 * a ManifestsInfoByCsProj in the shared manifests set and records in it each project folder
 * processed while the merged outcome is valid. Per-folder results are merged into one Outcome, so
 * a failing restore adds a failure without dropping roots found in other folders. When restore
 * succeeds but no assets file is found, the folder still contributes a root named after its
 * project file, with version "--".
 */
package com.belraro.servers.dependency.dotnet.generators;

import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.FileFunctions;
import com.belraro.common.io.FileSource;
import com.belraro.servers.dependency.ManifestsInfo;
import com.belraro.servers.dependency.Reporter;
import com.belraro.servers.dependency.dotnet.DotnetConfig;
import com.belraro.servers.dependency.dotnet.DotnetRunner;
import com.belraro.servers.dependency.dotnet.minfo.ManifestsInfoByCsProj;

import java.io.File;
import java.io.IOException;
import java.nio.file.PathMatcher;
import java.util.List;
import java.util.Set;

public class ByCsproj extends AbstractBasicGenerator {

	private final Reporter reporter;
	private final DotnetRunner dotnet;

	private final ByAssetsJson byAssetsJson;

	public ByCsproj(Set<ManifestsInfo> infos, Reporter reporter, DotnetConfig config, DotnetRunner runner) {
		super(infos);
		this.reporter = reporter;
		this.dotnet = runner;

		// Built with the same manifests set, so both generators add to one shared set.
		byAssetsJson = new ByAssetsJson(infos, config);
	}

	@Override
	public boolean supports(File folder) {
		List<FileSource> sources = findAllMsprojSources(folder);
		log().debug("Found {} msproj sources", sources.size());
		return sources.size() > 0;
	}

	@Override
	public Outcome generateDependencies(File projectFolder, PathMatcher exclusions, BareDependency.Scope scope) throws IOException {

		List<FileSource> sources = AbstractBasicGenerator.findAllMsprojSources(projectFolder);
		log().debug("Msproj sources found: {}", sources);

		ManifestsInfoByCsProj minfo = new ManifestsInfoByCsProj(dotnet);
		// Added before any folder is processed, even if every folder is later excluded or fails.
		manifestsInfo.add(minfo);

		Outcome overallOutcome = Outcome.noop();

		for (FileSource source : sources) {
			// Work is done per project folder, so two project files in one folder cause that
			// folder to be restored and read twice.
			File folder = source.file.getParentFile();

			// Exclusion is tested on the project's folder path, not on the project file.
			if (exclusions.matches(folder.toPath())) {
				log().debug("Folder {} excluded", folder);
				continue;
			}

			log().debug("Generating dependencies on folder {}", folder);

			Result res = dotnet.executeRestore(folder, reporter);
			if (!res.success()) {
				log().debug("Restore failed on folder {}: {}", folder, res);
				Outcome outcome = Outcome.failure(this, res.errorText());
				overallOutcome = overallOutcome.merge(outcome);
			} else {
				log().debug("Restore successful on folder {}: {}", folder, res);
				// Checked only after a successful restore, which is the step in dotnet that writes
				// the assets file.
				if (byAssetsJson.supports(folder)) {
					log().debug("Going to generate dependencies via assets.json on folder {}...", folder);
					Outcome outcome = byAssetsJson.generateDependencies(folder, exclusions, scope);
					log().debug("Outcome: {}", outcome);
					overallOutcome = overallOutcome.merge(outcome);
				} else {
					// Takes the first project-like name in the folder listing, which may not be
					// the file that led here when the folder holds several.
					String filename = findFilenameMatching(folder, MSBUILD_PROJ_REGEX);

					log().debug("Assets.json not found in {}, root={}", folder, filename);
					if (filename != null) {
						String name = FileFunctions.removeExtension(filename);
						BareDependency root = new BareDependency(name, "--", BareDependency.Scope.root);
						Outcome outcome = Outcome.success(null, CollectionFunctions.asSet(root));
						log().debug("Outcome: {}", outcome);
						overallOutcome = overallOutcome.merge(outcome);
					}
				}
			}

			// Tested against the merged outcome of all folders so far, not against this folder's
			// result alone.
			if (overallOutcome.isValid()) {
				minfo.addProject(BareDependency.Scope.compile, folder);
			}

			log().debug("Overall outcome: {}", overallOutcome);
		}

		log().debug("Final outcome: {}", overallOutcome);
		return overallOutcome;

	}

}
