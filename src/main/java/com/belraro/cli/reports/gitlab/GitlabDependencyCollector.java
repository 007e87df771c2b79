/*
 * Turns a dependency report into the manifest entries of a GitLab report, one Manifest per
 * non-null root dependency of every language. A manifest's path is the root's first location made
 * relative to the scanned folder, and its package manager is a single space. Its dependency list
 * holds the root followed only by the root's direct dependencies.
 */
package com.belraro.cli.reports.gitlab;

import com.belraro.cli.reports.gitlab.GitlabReport.GitlabDependency;
import com.belraro.cli.reports.gitlab.GitlabReport.Manifest;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.reports.BareDependencyReport;
import com.belraro.common.functions.CollectionFunctions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitlabDependencyCollector {

	/**
	 * The same single space is written as the package manager of every manifest and as the path of
	 * a root that has no locations.
	 */
	private static final String NO_PACKAGE_MANAGER = " ";
	private static final Logger log = LoggerFactory.getLogger(GitlabDependencyCollector.class);

	public List<Manifest> collect(File rootFolder, BareDependencyReport dependencyReport) {
		List<Manifest> manifests = new ArrayList<>();
		
		for (Map.Entry<Language, Collection<BareDependency>>entry : dependencyReport.dependenciesByLaguage.entrySet()) {
			Collection<BareDependency> deps = entry.getValue();
			for (BareDependency rootDependency : deps) {
				if (rootDependency==null) {
					continue;
				}
				String path = getDescriptivePath(rootFolder, rootDependency);
				log.debug("new dependency '{}'@'{}'", rootDependency.name(), path);
				manifests.add(new Manifest(path, NO_PACKAGE_MANAGER, toGitlabDependencies(rootDependency)));
			}
		}
		
		return manifests;
	}
	
	
	private String getDescriptivePath(File rootFolder, BareDependency root) {
		if (root.locations().isEmpty()) {
			return NO_PACKAGE_MANAGER;
		}
		// Only the first location is used, even when the root lists several.
		String path = CollectionFunctions.first(root.locations());
		return getRelativeLocation(rootFolder, path);
	}

	
	/**
	 * Strips the root folder where subPath starts with it, as its full path or as "/" and its name:
	 * root "/work/app" with "/work/app/lib/pom.xml" or "/app/lib/pom.xml" gives "lib/pom.xml". A
	 * null root, or a path that does not start with the folder ("/pom.xml"), returns subPath
	 * unchanged.
	 */
	public static String getRelativeLocation(File root, String subPath) {
		if (root==null) {
			return subPath;
		}
		for (String folder : new String[] { root.getPath(), File.separator + root.getName() }) {
			if (subPath.startsWith(folder + File.separator)) {
				// The +1 drops the separator that follows the matched prefix.
				return subPath.substring(folder.length() + 1);
			}
		}
		return subPath;
	}


	private List<GitlabDependency> toGitlabDependencies(BareDependency root) {
		if (root==null) {
			return Collections.<GitlabDependency>emptyList();
		}
		// The ordered copy supplies both the root entry and its children, so direct dependencies
		// appear in that copy's order.
		BareDependency tree = root.copyWithOrderedTree();
		GitlabDependency rootDependency = new GitlabDependency(tree);
		
		// only the direct dependencies are added after the root
		List<GitlabDependency> directDependencies = tree.dependencies().stream()
				.map((dep) -> new GitlabDependency(dep))
				.collect(Collectors.toList());
		
		List<GitlabDependency> dependencies = new ArrayList<>();
		dependencies.add(rootDependency);
		dependencies.addAll(directDependencies);
		
		return dependencies;
	}
	
}
