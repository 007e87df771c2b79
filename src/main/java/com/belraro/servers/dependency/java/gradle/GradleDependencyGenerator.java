/*
 * Builds the dependency tree of a Gradle project. run picks the folders to process (the root only,
 * or every folder holding a build file), runs Gradle in each through GradleRunner with a fresh
 * parser, and merges the per-folder Results and dependency sets. In a multi-project build it then
 * drops root entries whose names are not among the listed modules, breaks cycles, and returns the
 * merged Result, while getDependencies exposes the tree. Instances are prototype-scoped and keep
 * mutable state between run and getDependencies.
 */
package com.belraro.servers.dependency.java.gradle;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.concepts.bare.tools.BareDependencyTreeNavigator;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.io.FileFinder;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.CircularDependencyKillerAggressive;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.MultiPathMatcher;
import com.belraro.servers.dependency.Reporter;

import java.io.File;
import java.io.IOException;
import java.nio.file.PathMatcher;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@NotThreadSafe
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class GradleDependencyGenerator extends AbstractDependencyGenerator {

    private static final Logger log = LoggerFactory.getLogger(GradleDependencyGenerator.class);

    private final Reporter reporter;
    private final GradleRunner runner;
    private final GradleConfig config;

    /**
     * Replaced by run; it starts empty, so getDependencies before any run returns an empty set.
     */
    private Collection<BareDependency> dependencies;

    /**
     * Matches no folder until setFolderExclusion installs patterns.
     */
    private PathMatcher exclusionMatcher = MultiPathMatcher.FALSE;

    public GradleDependencyGenerator(GradleRunner gradle, Reporter reporter) {
        this.runner = gradle;
        this.reporter = reporter;
        this.config = gradle.getConfig();
        this.dependencies = new HashSet<>();
    }

    @Override
    public void setFolderExclusion(String[] patterns) {
        log.debug("Using exclusion patterns for folders: '{}'", Arrays.toString(patterns));
        this.exclusionMatcher = MultiPathMatcher.create(patterns);
    }

    @Override
    public Result run(File root) throws IOException {
        BareResult finalResult = null;
        // The root's wrapper, if any, is used for every folder, nested modules included; when it
        // is null the runner chooses the tool for each folder.
        Gradle topLevelGradle = Gradle.findWrapper(root);
        if (topLevelGradle != null) {
            log.debug("Established tool {} to be used throughout dependency generation", topLevelGradle);
        }

        Map<File, Collection<BareDependency>> dependenciesByFolder = new HashMap<>();

        // Folders named in gradle.folders.excluded are skipped by the search itself; the pattern
        // exclusions below are then applied to each folder path.
        Set<File> folders = findFolders(root, config); // this is where we search for Gradle build files
        for (File folder : folders) {

            if (exclusionMatcher.matches(folder.toPath())) {
                reporter.onProgress("skipping folder " + DependencyGenerator.asRelative(root, folder) + " as excluded");
                continue;
            }

            log.info("Generating dependencies using runner on folder {}...", folder);
            GradleDependencyParser theParser = newParser();
            Result result = generateDependencies(topLevelGradle, root, folder, theParser);

            // Stored even when the run failed, so partial parser output still counts.
            dependenciesByFolder.put(folder, theParser.dependencies());

            if (result.success()) {
                reporter.onProgress("dependencies generated within folder "+ DependencyGenerator.asRelative(root, folder));
            } else {
                reporter.onProgress("dependencies generation failed within folder "+ DependencyGenerator.asRelative(root, folder) + "!");
            }
            // The first Result is converted to a BareResult and later ones are merged into it; it
            // stays null if no folder was processed.
            finalResult = finalResult == null ? BareResult.toBareResult(result) : finalResult.merge(result);
        }
        // With one folder its collection is used as is, with no renaming. With none, dependencies
        // keeps its previous value.
        if (dependenciesByFolder.size() == 1) { //single folder
            this.dependencies = CollectionFunctions.first(dependenciesByFolder.values());
        } else if (dependenciesByFolder.size() > 1) {
            Set<BareDependency> all =  new HashSet<>();
            for (Map.Entry<File, Collection<BareDependency>> entry : dependenciesByFolder.entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    // Roots named "Project" are renamed after their folder before merging; empty
                    // collections are skipped.
                    ensureRootNamesValid(entry);
                    mergeEntries(all, entry);
                } 
            }
            this.dependencies = all;
        } 

        GradleDependencyParser parser = newParser();
        if (isMultiProjectSetup(root, parser)) {
            // Collects every node the navigator visits in the subproject listing and keeps only
            // their names for the root filter below.
            Set<String> knownModulesNames = listModules(parser.dependencies()) .stream()
                                                                                 .map(m -> m.name())
                                                                                 .collect(Collectors.toSet());
            log.debug("Adjusting results considering known modules in the project ({})", knownModulesNames);
            this.dependencies = adjustTree (this.dependencies, knownModulesNames);
        }

        // Runs last so cycles are broken on the final tree; its return value is not used, so it
        // acts on the collection passed in.
        CircularDependencyKillerAggressive.apply(dependencies);
        return computeFinalResult(finalResult);
    }

    
    private Collection<BareDependency> listModules(Collection <BareDependency> subprojects) {
        Set<BareDependency> result = new HashSet<>();
        for (BareDependency subproject : subprojects) {
            BareDependencyTreeNavigator.navigateAndApply(subproject, d -> {
                result.add(d);
                return false;
            });
        }
        return result;
    }

    /**
     * Recursive: entries of root scope are dropped at any depth when their name is not a known
     * module, and kept entries get their children replaced by a filtered copy. With known {app,
     * lib}, a root "docs" is discarded, while a root "app" stays and its children are filtered the
     * same way.
     */
    private Collection <BareDependency> adjustTree (Collection <BareDependency> dependencies, Set<String> knownModulesNames) {
        Set<BareDependency> newDependencies =  new HashSet<>();
        for (BareDependency dep : dependencies) {
            if (dep.scope().equals(BareDependency.Scope.root) && !knownModulesNames.contains(dep.name())) {
                log.debug("Discarded {} as the module name was not recognised", dep.name());
                continue;
            }
            if (!dep.dependencies().isEmpty()) {
                dep.setDependencies(new HashSet <> (adjustTree (dep.dependencies(), knownModulesNames)));
            }
            newDependencies.add(dep);
        }
        return newDependencies;
    }

    private boolean isMultiProjectSetup(File root, GradleDependencyParser parser) throws IOException {
        // Either settings file counts. With the default gradleRootOnly of true this always returns
        // false without running Gradle.
        boolean gradleSettingsPresent = new File(root,config.settingsGradleKts()).exists() || new File(root,config.settingsGradle()).exists();
        if (!config.gradleRootOnly() && gradleSettingsPresent) {
            // Fills the parser with the project listing; the check only succeeds if at least one
            // project was reported.
            runner.getSubprojects(root, parser);
            if (!parser.dependencies().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private void mergeEntries(Set<BareDependency> all, Map.Entry<File, Collection<BareDependency>> entry) {
        for (BareDependency candidate : entry.getValue()) { 
            BareDependency current = all.stream()
              .filter(x -> x.hashCode() == (candidate.hashCode()))
              .findFirst()
              .orElse(null);

            if (current != null) {
                for (BareDependency child : candidate.dependencies()) {
                    current.addDependency(child);
                }
            } else {
                all.add(candidate);
            }
        }
    }

    private void ensureRootNamesValid(Map.Entry<File, Collection<BareDependency>> entry) {
        Collection<BareDependency> deps = entry.getValue();
        for (BareDependency dep : deps) {
            // Exact, case-sensitive match; the new name is the folder's last path segment, so
            // /repo/core gives "core".
            if (dep.name().equals("Project")) {
                String validName = entry.getKey().getName();
                log.debug("Updating dependency {} with name {}", dep.name(), validName);
                dep.updateName(validName);
            }
        }
    }

    private Result generateDependencies(Gradle topLevelGradle, File root, File folder, GradleDependencyParser theParser) throws IOException {
        if (topLevelGradle == null) {
            return runner.generateDependencies(root, folder, theParser, reporter);
        }
        return runner.generateDependencies(root, folder, topLevelGradle, theParser, reporter);
    }

    private Result computeFinalResult(BareResult finalResult) {
        if (finalResult == null) {
            // Reached when no folder was processed, for example when every folder was excluded.
            return BareResult.asFailure("n/a");
        }
        return finalResult;
    }

    private GradleDependencyParser newParser() {
        return new GradleDependencyParser(config);
    }

    public static Set<File> findFolders(File root, GradleConfig config) {
        // In root-only mode the root is returned without checking that it holds a build file.
        if (config.gradleRootOnly()) {
            return CollectionFunctions.asSet(root);
        }
        Set<File> folders = new HashSet<>();
        // Collects the parent folders of matching build files. For root/build.gradle and
        // root/app/build.gradle.kts the result is {root, root/app}.
        FileFinder finder = new FileFinder(GradleDependencyGenerator::isSupportedFile);
        finder.excludeFolders(config.gradleFoldersExcluded());
        List<File> files = finder.search(root);
        log.debug("Found {} files: {}", files.size(), files);
        folders.addAll(files.stream().map(f -> f.getParentFile()).distinct().collect(Collectors.toList()));
        return folders;
    }

    private static boolean isSupportedFile(File file) {
        return file.isFile() && GradleRunner.isGradleBuildFile(file);
    }

    @Override
    public Collection<BareDependency> getDependencies() {
        return dependencies;
    }

    @Override
    public BuildTool tool(File folder) {
        return runner.getBuildTool(folder);
    }

    @Override
    public boolean canProcess(File folder) {
        return supports(folder, config);
    }

    public static boolean supports(File folder, GradleConfig config) {
        // Backs canProcess: returns true as soon as any candidate folder has a Gradle file by
        // GradleRunner.findGradleFile. In recursive mode this searches the whole tree first.
        log.debug("Checking support for folder {} {}", folder, (config.gradleRootOnly() ? "(root-only)" : "(recursive)"));
        Set<File> folders = findFolders(folder, config);

        for (File dir : folders) {
            File gradleFile = GradleRunner.findGradleFile(dir);
            if (gradleFile != null) {
                log.debug("Supported - found runner build file: {}", gradleFile);
                return true;
            }
        }
        log.debug("No support for folder {} {}", folder, (config.gradleRootOnly() ? "(root-only)" : "(recursive)"));
        return false;
    }

	@Override
	public Language language() {
		return Language.java;
	}

}
