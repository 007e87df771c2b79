/*
 * Resolves .NET dependencies for every .sln file found under a base folder. For each solution it
 * lists the projects through DotnetRunner and classifies each one as test, source or discarded. It
 * records them in a ManifestsInfoBySolutionFile added to the shared manifestsInfo set, and runs a
 * restore before any project is ingested. Each project folder is then passed to the first nested
 * generator that supports it and succeeds or partly succeeds. Source projects go first, so a later
 * project whose file name matches an existing root's name, ignoring case, is skipped. Roots with
 * test-like names end in test scope, and per-project failures become one partial result.
 */
package com.belraro.servers.dependency.dotnet.generators;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.io.FileFinder;
import com.belraro.servers.dependency.ManifestsInfo;
import com.belraro.servers.dependency.Reporter;
import com.belraro.servers.dependency.dotnet.DotnetConfig;
import com.belraro.servers.dependency.dotnet.DotnetRunner;
import com.belraro.servers.dependency.dotnet.minfo.ManifestsInfoBySolutionFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BySolutionsFile extends AbstractBasicGenerator {

    private final Reporter reporter;
    private final DotnetConfig config;
    private final DotnetRunner dotnet;
    /**
     * Order matters: ingest tries these generators in array order and stops at the first one that
     * succeeds or partly succeeds, while isSourceProject accepts a folder if any of them supports
     * it.
     */
    private final BasicGenerator[] generators;

    public BySolutionsFile(Set<ManifestsInfo> manifestsInfos, Reporter reporter, DotnetConfig config,
            DotnetRunner runner) {
        super(manifestsInfos);
        this.reporter = reporter;
        this.config = config;
        this.dotnet = runner;

        // The nested generators share this instance's manifests set, config, reporter and runner.
        this.generators = new BasicGenerator[] {
                new ByAssetsJson(manifestsInfos, config),
                new ByPackagesConfig(manifestsInfos),
                new ByPackagesFolder(manifestsInfos),
                new ByCsproj(manifestsInfos, reporter, config, runner),
        };
    }

    @Override
    public boolean supports(File folder) {
        return hasSolutionsFile(folder);
    }

    @Override
    public Outcome generateDependencies(File baseFolder, PathMatcher exclusions, Scope scope) throws IOException {

        // The extension is matched after lowercasing, so ".SLN" files are found too. Only the
        // configured dotnet folder exclusions apply to this search, not the exclusions matcher.
        FileFinder finder = new FileFinder(file -> file.getName().toLowerCase().endsWith(".sln"));
        finder.excludeFolders(config.dotnetFoldersExcluded());
        List<File> slnFiles = finder.search(baseFolder);
        log().info("total sln files: {} - {}", slnFiles.size(), slnFiles);

        BareResult res = BareResult.asSuccess();
        List<File> testProjects = new ArrayList<>();
        List<File> sourceProjects = new ArrayList<>();
        for (File slnFile : slnFiles) {
            //
            // Dotnet restore foreach slnfile
            //
            ManifestsInfoBySolutionFile minfo = new ManifestsInfoBySolutionFile(dotnet, slnFile);
            // The info object is added to the shared set before its projects are filled in during
            // the loop below.
            manifestsInfo.add(minfo);
            File folder = slnFile.getParentFile();
            // Each listed project name is resolved against the solution's folder. A name that
            // passes both checks counts as a test project, because the test check runs first.
            for (String projectName : dotnet.listProjectsInSolution(folder, slnFile.getName())) {
                File manifest = new File(folder, projectName);
                if (isTestProject(projectName)) {
                    log().debug("Found test project: {}", projectName);
                    testProjects.add(manifest);
                    minfo.addProject(Scope.test, manifest);
                } else if (isSourceProject(folder, projectName)) {
                    log().debug("Found source project: {}", projectName);
                    sourceProjects.add(manifest);
                    minfo.addProject(Scope.compile, manifest);
                } else {
                    log().debug("Discading project: {}", projectName);
                }
            }
            // A restore runs for every solution, including one with no usable projects, and its
            // result is merged into the running result.
            Result r = dotnet.executeRestore(folder, reporter, slnFile.getName());
            res = res.merge(r);
        }

        log().info("source projects: {}", sourceProjects);
        log().info("test projects: {}", testProjects);
        // The no-projects check comes before the restore check, so an empty scan reports this
        // message even if a restore also failed.
        if (testProjects.size() == 0 && sourceProjects.size() == 0) {
            return Outcome.failure(this, "No source/test folders found!");
        }

        if (!res.success()) {
            return Outcome.failure(this, res.errorText());
        }

        Set<BareDependency> roots = new HashSet<>();

        // first we ingest sources
        BareResult srcResult = ingestProjects(exclusions, roots, sourceProjects, Scope.compile);
        // Sources are ingested before tests so that the skip check in ingestProjects favours the
        // compile-scope root.
        BareResult tstResult = ingestProjects(exclusions, roots, testProjects, Scope.test);
        BareResult endResult = BareResult.asSuccess().merge(srcResult).merge(tstResult);

        // roots whose names mark them as test projects are moved to the test scope
        for (BareDependency root : roots) {
            // The same name rules used for projects are applied to root names, so a root from a
            // source project can still end up in test scope here.
            if (isTestProject(root.name())) {
                log().debug("Root {} moved to scope test", root.name());
                root.updateScope(Scope.test);
            }
        }

        // The outcome is built directly so that a partial result keeps the roots gathered so far.
        return new Outcome(this, endResult, roots);
    }

    /**
     * The prefix check uses the full name as given, while the word check lowercases the name and
     * prefix-matches each dot-separated token. For example, if the configured words included
     * "test", then "MyApp.Tests.csproj" gives the tokens "myapp", "tests" and "csproj", and
     * "tests" matches.
     */
    private boolean isTestProject(String projectName) {
        if (isListed(projectName, config.dotnetSolutionTestFolderPrefixes())) return true;
        String[] tokens = projectName.toLowerCase().split("\\.");
        for (String token : tokens) {
            if (isListed(token, config.dotnetSolutionTestFolderWords())) return true;
        }
        return false;
    }

    private boolean isSourceProject(File folder, String project) {
        if (isListed(project, config.dotnetSolutionSourceFolderPrefixes())) return true;
        // Generators are asked about the folder that holds the project file, not about the file
        // itself.
        File projectFolder = new File(folder, project).getParentFile();
        for (BasicGenerator generator : generators) {
            if (generator.supports(projectFolder)) return true;
        }

        return false;
    }

    /**
     * Failures are joined into "project:error" entries separated by commas. An empty list or a
     * list with no failures gives plain success.
     */
    private BareResult ingestProjects(PathMatcher exclusions, Set<BareDependency> roots, List<File> projects,
            Scope scope)
            throws JsonSyntaxException, JsonIOException, IOException {

        log().debug("Ingesting with scope {} projects {}", scope, projects);
        StringBuilder errors = new StringBuilder();
        for (File project : projects) {
            // The project's file name, extension included, is compared with root names ignoring
            // case.
            if (isRootPresent(roots, project.getName())) {
                log().debug("Skipping project {} as already present within current roots", project.getName());
                continue;
            }

            File projectFolder = project.getParentFile();
            Outcome outcome = ingest(projectFolder, exclusions, scope);
            log().debug("Outcome: {}", outcome);
            // Roots are kept only from successful outcomes. Any other outcome adds an error entry
            // instead.
            if (outcome.result.success()) {
                roots.addAll(outcome.roots);
            } else {
                if (errors.length() > 0) {
                    errors.append(',');
                }
                errors.append(project);
                errors.append(':');
                errors.append(outcome.result.errorText());
            }
        }

        if (errors.length() == 0) {
            return BareResult.asSuccess();
        }
        return BareResult.asPartial(errors.toString(), -1);
    }

    private boolean isRootPresent(Set<BareDependency> roots, String name) {
        return roots.stream().anyMatch(d -> name.equalsIgnoreCase(d.name()));
    }

    /**
     * An excluded folder, or one that no generator supports, gives a noop. A failure is returned
     * only when at least one supporting generator was tried and none succeeded. An exception from
     * any generator ends the loop, so later generators are not tried.
     */
    private Outcome ingest(File folder, PathMatcher exclusions, Scope scope)
            throws JsonSyntaxException, JsonIOException, IOException {

        if (exclusions.matches(folder.toPath())) {
            log().info("Folder {} excluded", folder);
            return Outcome.noop();
        }

        log().info("Ingesting project {}", folder);
        try {
            boolean attempted = false;
            for (BasicGenerator generator : generators) {
                if (!generator.supports(folder)) {
                    log().debug("Folder {} unsupported by generator {}", folder, generator);
                    continue;
                }

                Outcome outcome = generator.generateDependencies(folder, exclusions, scope);
                if (outcome.result.success() || outcome.result.partial()) {
                    log().debug("Success with strategy {}", generator.getClass().getSimpleName());
                    return outcome;
                } else {
                    log().debug("Attempted and failed strategy {}", generator.getClass().getSimpleName());
                    attempted = true;
                }
            }

            if (attempted) {
                log().info("Ingestion of folder {} failed!", folder);
                return Outcome.failure(this, "Error ingesting folder " + folder + "\n");

            }

            log().debug("Nothing to do on folder {}", folder);
            return Outcome.noop();

        } catch (Exception ex) {
            log().warn("Unrecoverable exception ingesting folder " + folder, ex);
            return Outcome.failure(BySolutionsFile.this, "Unrecoverable exception ingesting folder " + folder + "\n");
        }
    }

    /**
     * Matching is a case-sensitive prefix match, so an empty set never matches.
     */
    private boolean isListed(String one, Set<String> all) {
        for (String prefix : all) {
            if (one.startsWith(prefix))
                return true;
        }
        return false;
    }

    private boolean hasSolutionsFile(File folder) {
        File sln = findFileWithExtension(folder, ".sln", true);
        log().debug("SLN found from folder {}: {}", folder, sln);
        return sln != null;
    }

}
