/*
 * Builds a one-level dependency tree for a .NET project folder that lists its packages in
 * packages.config. The project file in the same folder supplies the single root, and each listed
 * package becomes a direct child of that root.
 */
package com.belraro.servers.dependency.dotnet.generators;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.io.FileSource;
import com.belraro.servers.dependency.ManifestsInfo;
import com.belraro.servers.dependency.dotnet.MsprojFile;
import com.belraro.servers.dependency.dotnet.PackagesConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.PathMatcher;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ByPackagesConfig extends AbstractBasicGenerator {

	public ByPackagesConfig(Set<ManifestsInfo> manifestsInfo) {
		super(manifestsInfo);
	}

	@Override
	public boolean supports(File folder) {
		// Looks only in the folder itself, not in its subfolders.
		File packagesConfig = packagesConfig(folder);
		boolean exist = packagesConfig.exists();
		log().debug("Package file exists in {}: {}", folder, exist);
		return exist;
	}

	@Override
	public Outcome generateDependencies(File folder, PathMatcher exclusions, BareDependency.Scope scope) throws IOException {
		// Returns the shared EXCLUDED outcome, whose from field reads "system".
		if (exclusions.matches(folder.toPath())) {
			log().debug("Folder {} excluded", folder);
			return EXCLUDED;
		}

		log().debug("Generating .NET dependencies using packages config on folder {}", folder);

		Set<BareDependency> roots = new HashSet<>();

		MsprojFile csproj = new MsprojFile(findMsprojFile(folder));
		BareDependency root = csproj.extractProjectRoot("Project", "--");
		roots.add(root);

		PackagesConfig pc = new PackagesConfig(new FileSource(packagesConfig(folder)));
		List<BareDependency> dependencies = pc.extractDependencies();
		// Every package from packages.config is attached to this one root, so the outcome always
		// holds exactly one root.
		for (BareDependency dependency : dependencies) {
			root.addDependency(dependency);
		}

		return Outcome.success(this, roots);
	}

	private File packagesConfig(File folder) {
		return new File(folder, "packages.config");
	}
}
