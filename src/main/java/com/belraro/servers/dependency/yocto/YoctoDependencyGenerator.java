/*
 * Builds a dependency tree from Yocto license.manifest files. run finds and parses every manifest
 * under a folder, keeping the entries of each manifest in entriesByManifest together with the scan
 * root. getDependencies and licenses read that state later, so run must be called first, and each
 * new run replaces the previous results. getDependencies groups packages by recipe under one fake
 * root per manifest, while licenses maps each package to the license identifiers split from its
 * LICENSE row.
 */
package com.belraro.servers.dependency.yocto;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.FolderMatcher;
import com.belraro.servers.dependency.MultiPathMatcher;
import com.belraro.servers.dependency.Reporter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YoctoDependencyGenerator extends AbstractDependencyGenerator {

    private static final YoctoTool TOOL = new YoctoTool();
    private static final Logger log = LoggerFactory.getLogger(YoctoDependencyGenerator.class);

    /**
     * Built empty, then filled by setFolderInclusion and setFolderExclusion; run hands it to the
     * manifest finder.
     */
    private final FolderMatcher folderMatcher = new FolderMatcher();
    private final Reporter reporter;

    /**
     * Set by run; aggregateByRecipes turns manifest paths into paths relative to it.
     */
    private File root;

    // results of the analysis of the folder
    private Map<File, List<YoctoManifestEntry>> entriesByManifest;

    public YoctoDependencyGenerator(final Reporter reporter) {
        this.reporter = reporter;
    }

    @Override
    protected Language getLanguage(final BareDependency dependency) {
        // Dependencies tagged with the yocto ecosystem, which both YoctoManifestEntry.toBare and
        // getDependencies set, report C++.
        if ("yocto".equals(dependency.getEcosystem())) {
            return Language.cpp;
        }
        return super.getLanguage(dependency);
    }

    @Override
    public void setFolderInclusion(final String[] paths) {
        log.debug("Using inclusion patterns for folders: '{}'", Arrays.toString(paths));
        folderMatcher.setInclusions(MultiPathMatcher.create(paths));
    }

    @Override
    public void setFolderExclusion(final String[] paths) {
        log.debug("Using exclusion patterns for folders: '{}'", Arrays.toString(paths));
        folderMatcher.setExclusions(MultiPathMatcher.create(paths));
    }

    @Override
    public Result run(final File folder) throws IOException {
        root = folder;
        entriesByManifest = new HashMap<>();
        final YoctoManifestFinder finder = new YoctoManifestFinder(folder, folderMatcher);

        final List<File> manifests = finder.collectManifests();
        if (manifests.isEmpty()) {
            final String msg = "Unable to find any manifest file in folder " + folder;
            reporter.onProgress(msg);
            return BareResult.asFailure(msg);
        }

        for (final File manifest : manifests) {
            try {
                final YoctoManifestLoader loader = new YoctoManifestLoader(manifest);
                final List<YoctoManifestEntry> manifestEntries = loader.parse();
                reporter.onProgress("Collected " + manifestEntries.size() + " entries from manifest " + manifest);
                entriesByManifest.put(manifest, manifestEntries);
            } catch (final Exception any) {
                final String error = "Unable to load manifest at " + manifest;
                log.warn(error, any);
                reporter.onProgress(error);
            }
        }

        return BareResult.asSuccess();
    }

    @Override
    public BuildTool tool(final File folder) {
        return TOOL;
    }

    @Override
    public Language language() {
        return TOOL.getLanguage();
    }

    @Override
    public boolean canProcess(final File folder) {
        // Delegates to the static supports, which builds its own FolderMatcher, so the inclusion
        // and exclusion patterns set on this instance play no part here.
        return supports(folder);
    }

    @Override
    public Collection<BareDependency> getDependencies() {
        // A TreeSet orders the fake roots through BareDependency's comparison, and roots that
        // compare equal are kept only once.
        final Collection<BareDependency> dependencies = new TreeSet<>();
        for (final Map.Entry<File, List<YoctoManifestEntry>> entry : entriesByManifest.entrySet()) {

            final File manifestFile = entry.getKey();
            final TreeSet<BareDependency> manifestBares = aggregateByRecipes(manifestFile, entry.getValue());

            // The root is named after the folder holding the manifest; for example,
            // images/qemu/license.manifest gives a root named "qemu".
            final BareDependency parent = BareDependency.createFakeRoot(manifestBares,
                    manifestFile.getParentFile().getName());
            parent.setEcosystem("yocto");

            dependencies.add(parent);
        }
        return dependencies;
    }

    /**
     * Example: packages libfoo and libfoo-dev in recipe libfoo give libfoo with child libfoo-dev.
     * Packages bar-a and bar-b in recipe bar, with no package named bar, get a placeholder "bar"
     * above them. A single package baz-x in recipe baz is added as it is.
     */
    protected TreeSet<BareDependency> aggregateByRecipes(final File manifestFile,
            final List<YoctoManifestEntry> entries) {

        final HashMap<String, Set<BareDependency>> recipeToBares = new HashMap<>();
        final String location = DependencyGenerator.asRelative(root, manifestFile);

        // also create an index of all the dependencies by name, so we can
        // associate a recipe name with its dependency
        // (eg. "libsample" -> libsample dependency)
        final Map<String, BareDependency> nameToBare = new HashMap<>();
        for (final YoctoManifestEntry entry : entries) {
            // Every bare from this manifest carries the manifest location relative to root.
            final BareDependency bare = entry.toBare(BareDependency.Scope.compile, location);
            // When two entries share a package name, the later one replaces the earlier in this
            // index.
            nameToBare.put(bare.name(), bare);
            recipeToBares.computeIfAbsent(entry.recipeName, k -> new TreeSet<>()).add(bare);
        }

        final TreeSet<BareDependency> results = new TreeSet<>();

        // now that we have all the names indexed, let's restructure them by recipe name
        for (final Map.Entry<String, Set<BareDependency>> entry : recipeToBares.entrySet()) {
            final String recipeName = entry.getKey();
            final Set<BareDependency> recipeDeps = entry.getValue();

            // try to see if we can find the root dependency for the recipe
            BareDependency recipeRoot = nameToBare.get(recipeName);

            if (recipeRoot != null) {
                log.debug("Adding recipe '{}' with {} dependencies", recipeName, recipeDeps.size() - 1);
                // do not allow self reference
                recipeDeps.remove(recipeRoot);
                recipeRoot.updateDependencies(recipeDeps);
                results.add(recipeRoot);
            } else {
                if (recipeDeps.size() > 1) {
                    // no root dependency found for the recipe, let's use a placeholder
                    log.debug("Creating placeholder parent for recipe '{}' with {} dependencies", recipeName,
                            recipeDeps.size() - 1);
                    // The placeholder has no version and uses the placeholder scope, so it only
                    // groups the recipe's packages.
                    recipeRoot = new BareDependency(recipeName, null, BareDependency.Scope.placeholder);
                    recipeRoot.updateDependencies(recipeDeps);
                    results.add(recipeRoot);
                } else {
                    // no deps to graft on; add them as they are
                    log.info("Unable to find root dependency for recipe '{}'", recipeName);
                    results.addAll(recipeDeps);
                }
            }
        }

        return results;
    }

    @Override
    public Map<BareDependency, Set<BareLicense>> licenses() {
        // Bares are rebuilt here without a location, so these keys are new objects, separate from
        // the ones getDependencies returns; when two entries map to equal bares, the later license
        // set replaces the earlier one.
        final HashMap<BareDependency, Set<BareLicense>> results = new HashMap<>();

        for (final Map.Entry<File, List<YoctoManifestEntry>> elems : entriesByManifest.entrySet()) {
            for (final YoctoManifestEntry entry : elems.getValue()) {
                final BareDependency dp = entry.toBare(BareDependency.Scope.compile);
                final Set<BareLicense> licenses = entry.getLicenseIdentifiers().stream()
                        .map(id -> new BareLicense(id))
                        .collect(Collectors.toSet());
                results.put(dp, licenses);
            }
        }

        return results;
    }

    public static boolean supports(final File folder) {
        try {
            // Checks only whether at least one manifest exists, and an IOException counts as not
            // supported.
            return new YoctoManifestFinder(folder, new FolderMatcher()).supports();
        } catch (final IOException e) {
            log.warn("Unexpected!", e);
            return false;
        }
    }

}
