/*
 * Drives Perl dependency discovery over a project tree. run finds every folder that holds a
 * cpanfile, META.json or META.yml, skips folders rejected by folderMatcher, and calls
 * generateDependencies on each. That method may have carton create a snapshot, parses cpanfile
 * data and fills its missing versions, reads META.json or else META.yml, merges the two into one
 * root, and records it per folder together with any licenses. Once every folder is processed, run
 * chooses the final dependency collection. Results are read afterwards through getDependencies and
 * licenses.
 */
package com.belraro.servers.dependency.perl;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.io.FileFinder;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.CircularDependencyKiller;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.FolderMatcher;
import com.belraro.servers.dependency.MultiPathMatcher;
import com.belraro.servers.dependency.Reporter;
import com.belraro.servers.dependency.perl.PerlManifestParser.MetaInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerlDependencyGenerator extends AbstractDependencyGenerator {

    /**
     * Returned when no supported folder exists or when no folder produced a result.
     */
    private static final BareResult NOTHING_DONE = BareResult
            .asFailure("Nothing done");
    private static final Logger log = LoggerFactory
            .getLogger(PerlDependencyGenerator.class);
    /**
     * Reported as the build tool when carton gives no version.
     */
    private static final BuildTool INTERNAL = BuildTool
            .create("BelraroMetaParser", "1.0", Language.perl);

    private final Reporter reporter;

    private final PerlConfig config;
    private final CartonRunner runner;

    private final MetaJsonParser jsonParser;
    private final MetaYamlParser yamlParser;
    private final CpanParser cpanFilesParser;

    /**
     * setFolderInclusion and setFolderExclusion must be called before run for their patterns to
     * apply.
     */
    private FolderMatcher folderMatcher = new FolderMatcher();

    private BuildTool tool = null;
    private Collection<BareDependency> dependencies;
    /**
     * Insertion-ordered and keyed by folder, so a folder processed twice keeps only its latest
     * root.
     */
    private Map<File, Collection<BareDependency>> dependenciesByFolder;

    /**
     * Keyed by the root dependency of each folder; it only grows and is never cleared between
     * runs.
     */
    private Map<BareDependency, Set<BareLicense>> licenses = new HashMap<>();

    public PerlDependencyGenerator(PerlConfig config, CartonRunner runner,
            Reporter reporter) {
        this.config = config;
        this.runner = runner;
        this.reporter = reporter;
        this.jsonParser = new MetaJsonParser(config);
        this.yamlParser = new MetaYamlParser(config);
        this.cpanFilesParser = new CpanParser(config);
        this.dependencies = Collections.emptySet();
        this.dependenciesByFolder = new LinkedHashMap<>();
    }

    @Override
    public void setFolderInclusion(String[] patterns) {
        log.debug("Using inclusion patterns for folders: '{}'",
                Arrays.toString(patterns));
        folderMatcher.setInclusions(MultiPathMatcher.create(patterns));
    }

    @Override
    public void setFolderExclusion(String[] patterns) {
        log.debug("Using exclusion patterns for folders: '{}'",
                Arrays.toString(patterns));
        folderMatcher.setExclusions(MultiPathMatcher.create(patterns));
    }

    @Override
    public Result run(File root) {
        List<File> folders = findSupportedFolders(root);
        if (folders.isEmpty()) {
            log.info("Unexpected - no suitable folders found at " + root);
            return NOTHING_DONE;
        }
        
        BareResult finalResult = null;
        for (File folder: folders) {
            if (!folderMatcher.isIncluded(folder)) {
                reporter.onProgress("skipping folder "
                        + DependencyGenerator.asRelative(root, folder) + " as excluded");
                continue;
            }
            Result result = null;
            try {
                // On IOException result stays null and is handed to toBareResult or merge
                // unchanged.
                result = generateDependencies(root, folder);
            } catch (IOException e) {
                log.warn("Unexpected exception processing dependencies!", e);
            }

            // The first included folder seeds finalResult; each later folder's result is merged
            // into it.
            finalResult = (finalResult == null ? BareResult.toBareResult(result)
                    : finalResult.merge(result));
        }
        
        // With exactly one processed folder its set is used as is; with none or several,
        // computeDependencies builds a combined list.
        if (dependenciesByFolder.size() == 1) {
            Map.Entry<File, Collection<BareDependency>> entry = CollectionFunctions
                    .first(dependenciesByFolder.entrySet());
            log.debug("Single dependency list found at {}", entry.getKey());
            this.dependencies = entry.getValue();
            log.debug("Result: {} - Dependencies: {}", finalResult, dependencies);
        } else {
            log.debug("Multiple dependency lists found: {}", dependenciesByFolder.size());
            this.dependencies = computeDependencies(root);
            log.debug("Result: {} - Dependencies: {}", finalResult, dependencies);
        }

        return (finalResult == null ? NOTHING_DONE : finalResult);
    }

    /**
     * Concatenates the per-folder sets in discovery order into one list, then lets
     * CircularDependencyKiller adjust that list in place before it is returned.
     */
    private Collection<BareDependency> computeDependencies(File root) {
        Collection<BareDependency> all = new ArrayList<>();
        dependenciesByFolder.values().forEach(x -> all.addAll(x));
        CircularDependencyKiller.apply(all);
        return all;
    }

    public Result generateDependencies(File rootFolder, File folder)
            throws IOException {
        String path = DependencyGenerator.asRelative(rootFolder, folder);
        // A failed snapshot generation is only reported; parsing still goes ahead with whatever
        // files exist.
        if (shouldGenerateSnapshot(folder)) {
            reporter.onProgress(
                    "Generating cpan snapshot file using carton on folder "
                            + path + "...");
            Result result = runner.generateSnapshot(folder);
            if (!result.success()) reporter
                    .onProgress("-> failed: " + result.errorText());
        }

        try {
            reporter.onProgress(
                    "Collecting information from perl manifest files on folder "
                            + path + "...");

            MetaInfo infoCpan;

            infoCpan = cpanFilesParser.parse(folder);
            log.debug("Info from cpan: {}", infoCpan);

            // Partial cpanfile data has its versions filled first from carton's installed list,
            // then from the local cache; adjustVersions skips versions already complete, so the
            // cache only supplies ones still missing.
            if (infoCpan != null && infoCpan.partial) {
                log.debug(
                        "Attempting to adjust versions using packages installation output");

                Set<BareDependency> installedDeps = runner
                        .getInstalledDependencies();
                adjustVersions(infoCpan.root.dependencies(), installedDeps);

                // the local cache parser does nothing when the cache dir is not present
                Set<BareDependency> locallyCached = new LocalCacheDependencyParser(
                        folder).parse();
                adjustVersions(infoCpan.root.dependencies(), locallyCached);
            }
            // Must run right after the parser's parse, because originalManifest reflects the
            // latest successful parse.
            if (infoCpan != null)
                updateLocations(cpanFilesParser, rootFolder, infoCpan);

            MetaInfo infoMeta;

            // META.json wins; META.yml is read only when the JSON parser returns null because its
            // file is missing or unreadable.
            infoMeta = jsonParser.parse(folder);
            if (infoMeta == null) {
                infoMeta = yamlParser.parse(folder);
                if (infoMeta != null)
                    updateLocations(yamlParser, rootFolder, infoMeta);
            } else {
                updateLocations(jsonParser, rootFolder, infoMeta);
            }
            log.debug("Info from metas: {}", infoMeta);

            BareDependency root = computeRoot(infoCpan, infoMeta);
            if (root == null) {
                return BareResult
                        .asFailure("Unable to compute root of the project");
            }
            // Stored as a one-element set holding the root, whose children are the first-level
            // dependencies.
            dependenciesByFolder.put(folder, CollectionFunctions.asSet(root));

            log.debug("Loaded dependencies (1st level): {}",
                    root.dependencies().size());

            // Licenses come only from META data; each name is trimmed and they are recorded
            // against this folder's root.
            if (infoMeta != null && !CollectionFunctions.isEmpty(infoMeta.licenses)) {
                final Set<BareLicense> lics = infoMeta.licenses.stream()
                        .map(x -> new BareLicense(x.trim()))
                        .collect(Collectors.toSet());
                licenses.put(root, lics);
                log.debug("Loaded licenses: {}", licenses);
            }

            // Both META parsers build partial MetaInfo, and null counts as partial too, so the
            // result is a full success only when the cpanfile data is present and not partial.
            final boolean partial = (getPartial(infoCpan) && getPartial(infoMeta));
            if (partial) {
                return BareResult.asPartial(
                        "Only partial informations were collected from manifest files",
                        root.dependencies().size());
            }
            return BareResult.asSuccess();

        } catch (Exception ex) {
            log.warn("Unexpected exception parsing folder " + folder, ex);
            return BareResult.asFailure("Unable to parse perl manifest files");
        }
    }

    /**
     * For each target the first source with the same name replaces its version when the target's
     * version is incomplete, e.g. target Moose "--" and source Moose "2.2" makes the target 2.2;
     * the break stops after that first match.
     */
    private void adjustVersions(Set<BareDependency> targets,
            Set<BareDependency> sources) {

        for (BareDependency target : targets) {
            for (BareDependency source : sources) {
                if (target.name().equals(source.name())
                        && !isVersionComplete(target)) {
                    log.debug("Updating version for {}: {} -> {}",
                            target.name(), target.version(), source.version());
                    target.updateVersion(source);
                    break;
                }
            }
        }
    }

    /**
     * A version counts as complete when it is non-empty and not the "--" placeholder.
     */
    private boolean isVersionComplete(BareDependency target) {
        return !StringFunctions.isEmpty(target.version())
                && !"--".equals(target.version());
    }

    /**
     * Records the manifest path, relative to rootFolder, as the location of the root dependency.
     */
    private void updateLocations(
            PerlManifestParser parser,
            File rootFolder,
            MetaInfo info) {
        final File manifest = parser.originalManifest();
        final String path = DependencyGenerator.asRelativeForFile(rootFolder,
                manifest);
        DependencyGenerator.updateAllLocations(
                Collections.singleton(info.root),
                Collections.singleton(path));

    }

    /**
     * Carton is run only when a cpanfile is present, its snapshot is absent, carton reports a
     * version, and generation is enabled in config.
     */
    private boolean shouldGenerateSnapshot(File folder) {
        return (cpanFilesParser.supports(folder)
                && !cpanFilesParser.isSnapshotPresent(folder)
                && runner.getVersion() != null && config
                        .generateCpanSnapshot());
    }

    private boolean getPartial(MetaInfo info) {
        return info == null ? true : info.partial;
    }

    /**
     * The cpanfile root keeps its dependencies and takes only name and version from META data, so
     * META dependencies are dropped when both exist; if both infos are null, the result is null.
     */
    private BareDependency computeRoot(MetaInfo infoCpan, MetaInfo infoMeta) {
        BareDependency root = null;
        if (infoCpan != null) {
            root = infoCpan.root;
            if (infoMeta != null) {
                root.updateName(infoMeta.root.name());
                root.updateVersion(infoMeta.root.version());
            }
        } else if (infoMeta != null) {
            root = infoMeta.root;
        }

        return root;
    }

    @Override
    public Map<BareDependency, Set<BareLicense>> licenses() {
        return licenses;
    }

    @Override
    public Collection<BareDependency> getDependencies() {
        return dependencies;
    }

    /**
     * The choice is made on the first call and cached; the folder argument is not consulted.
     */
    @Override
    public synchronized BuildTool tool(File folder) {
        if (tool == null) {
            if (runner.getVersion() != null) {
                tool = runner;
            } else {
                tool = INTERNAL;
            }
        }
        return tool;
    }

    @Override
    public boolean canProcess(File folder) {
        return yamlParser.supports(folder) || jsonParser.supports(folder)
                || cpanFilesParser.supports(folder);
    }

    @Override
    public Language language() {
        return Language.perl;
    }

    /**
     * The throwaway instance has a null runner and reporter, which is fine because
     * findSupportedFolders touches neither.
     */
    public static boolean supports(File clientFolder, PerlConfig config) {
        return !(new PerlDependencyGenerator(config, null, null)
                .findSupportedFolders(clientFolder).isEmpty());
    }

    private List<File> findSupportedFolders(File root) {
        // Only directories holding one of the three manifests pass the filter.
        final List<File> found = new FileFinder(f -> {
            if (!f.isDirectory()) {
                return false;
            }
            boolean supported = isFolderSupported(f);
            log.debug("Folder {} supported: {}", f, supported);
            return supported;
        }).scan(root);
        // The root is checked separately and appended last if it holds a manifest.
        if (isFolderSupported(root)) {
            found.add(root);
        }
        return found;
    }

    private boolean isFolderSupported(File folder) {
        return yamlParser.supports(folder) || jsonParser.supports(folder)
                || cpanFilesParser.supports(folder);
    }

    /**
     * Builds a generator configured from system properties, a real carton runner and the debug
     * reporter.
     */
    public static PerlDependencyGenerator forTest() {
        final PerlConfig config = ConfigFactory.create(PerlConfig.class,
                System.getProperties());
        final CartonRunner carton = new CartonRunner(config, new Shell());
        return new PerlDependencyGenerator(config, carton,
                Reporter.DEBUG_REPORTER);
    }

}
