/*
 * Finds and parses dependency manifest files in the project folder for each language named in a
 * dependency report. The constructor fills two tables from the configuration: file finders per
 * language, and parser functions keyed by file name. collect walks the report's languages and
 * calls doCollect for each one. doCollect searches the folder, either with that language's finders
 * or, for dotnet, with a separate project-file search. loadManifests then turns each found file
 * into a ManifestFile through the parser registered for its name and keeps only the valid results.
 */
package com.belraro.cli.metadata;

import com.belraro.cli.Configuration;
import com.belraro.cli.reports.sarif.locations.UnknownManifestFile;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.reports.BareDependencyReport;
import com.belraro.common.io.FileFinder;
import com.belraro.metadata.manifests.ManifestFile;
import com.belraro.metadata.manifests.cpp.ConanManifest;
import com.belraro.metadata.manifests.dotnet.DotnetManifest;
import com.belraro.metadata.manifests.java.gradle.GradleManifest;
import com.belraro.metadata.manifests.java.maven.MavenManifest;
import com.belraro.metadata.manifests.nodejs.NodeJsManifest;
import com.belraro.metadata.manifests.rust.cargo.CargoManifest;
import com.belraro.servers.dependency.dotnet.generators.AbstractBasicGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestCollector {
    private static final Logger LOGGER = LoggerFactory.getLogger(ManifestCollector.class);
    /**
     * Fallback for files whose name has no registered parser; the results still go through the
     * isValid filter.
     */
    private static final Function<File, ManifestFile> UNKNOWN_MANIFESTFILE_MAPPER = aFile -> new UnknownManifestFile(aFile);
    /**
     * A single key stands for every project file whose name matches the proj pattern in
     * computeKeyForParsersMap.
     */
    private static final String DOTNET_KEY_FOR_PARSERS_MAP = "DOTNET";

    private Map<Language, List<FileFinder>> languageToFinders;
    private Map<String, Function<File, ManifestFile>> manifestFileToParserMapper;
    private File projectDir;
    private BareDependencyReport dependencyReport;

    public ManifestCollector(Configuration config, BareDependencyReport bareDependencyReport) {
        projectDir = config.getClientFolder();
        dependencyReport = bareDependencyReport;

        // Dotnet gets no finder entry, because doCollect handles it in a separate branch.
        languageToFinders = new HashMap<>();
        languageToFinders.put(Language.java, createFindersForJava(config));
        languageToFinders.put(Language.nodejs, Arrays.asList(new FileFinder(config.npmLockFile())));
        languageToFinders.put(Language.rust, Arrays.asList(new FileFinder(config.cargoTomlFilename())));
        languageToFinders.put(Language.cpp, createFindersForConanCpp(config));

        manifestFileToParserMapper = new HashMap<>();
        loadParsersForJava(config);
        loadParsersForNodeJs(config);
        loadParsersForDotnet();
        loadParsersForRust(config);
        loadParsersForConanCpp(config);
    }

    /**
     * There is one entry per language in the report, even when that language has no manifests. A
     * language with no finders and no dotnet branch maps to an empty list, and a null language map
     * yields an empty result.
     */
    public Map<Language, List<ManifestFile>> collect() {
        Map<Language, List<ManifestFile>> results = new HashMap<>();
        Map<Language, Collection<BareDependency>> dependenciesByLaguage = this.dependencyReport.dependenciesByLaguage;

        if (dependenciesByLaguage != null) {
            for (Language language : dependenciesByLaguage.keySet()) {
                Set<ManifestFile> manifests = doCollect(this.projectDir, language);
				// The list order follows HashSet iteration, not the order in which files were
				// found, and manifests that are equal collapse into one.
				results.put(language, new ArrayList<>(manifests));
            }
        }
        return results;
    }

    /* package */ Set<ManifestFile> doCollect(File projectDir, Language language) {
        Set<ManifestFile> results = new HashSet<>();
        LOGGER.debug("Employing finders for {} to collect manifests within folder {}", language.name().toUpperCase(), projectDir);
        if (Language.dotnet.equals(language)) {
            results.addAll(loadManifests(AbstractBasicGenerator.findAllMsprojFiles(projectDir)));
        } else {
            List<FileFinder> finders = this.languageToFinders.getOrDefault(language, Collections.emptyList());
            for (FileFinder finder: finders) {
                List<File> manifests = finder.search(projectDir);
                results.addAll(loadManifests(manifests));
            }
        }
        LOGGER.debug("Collected manifests {}", results);
        return results;
    }

    private void loadParsersForConanCpp(Configuration config) {
        this.manifestFileToParserMapper.put(config.conanPyFileName(), file -> new ConanManifest(file));
        this.manifestFileToParserMapper.put(config.conanTxtFileName(), file -> new ConanManifest(file));
    }

    private void loadParsersForRust(Configuration config) {
        this.manifestFileToParserMapper.put(config.cargoTomlFilename(), file -> new CargoManifest(file));
    }

    private void loadParsersForDotnet() {
        this.manifestFileToParserMapper.put(DOTNET_KEY_FOR_PARSERS_MAP, file -> new DotnetManifest(file));
    }

    private void loadParsersForJava(Configuration config) {
        manifestFileToParserMapper.put(config.pomFile(), file -> new MavenManifest(file));
        manifestFileToParserMapper.put(config.buildGradleStd(), file -> new GradleManifest(file));
        manifestFileToParserMapper.put(config.buildGradleKts(), file -> new GradleManifest(file));
    }

    private void loadParsersForNodeJs(Configuration config) {
        manifestFileToParserMapper.put(config.npmLockFile(), file -> new NodeJsManifest(file));
    }

    private List<FileFinder> createFindersForConanCpp(Configuration config) {
        return Arrays.asList(
            new FileFinder(file -> file.getName().equals(config.conanPyFileName()) || file.getName().equals(config.conanTxtFileName()))
        );
    }

    private List<FileFinder> createFindersForJava(Configuration config) {
        List<FileFinder> finders = new ArrayList<>();
        // Names are compared through computeKeyForParsersMap, so a file such as App.csproj is
        // reduced to the dotnet key and never matches a Gradle file name.
        Predicate<File> predicate = f -> computeKeyForParsersMap(f).equals(config.buildGradleStd())
                                    || computeKeyForParsersMap(f).equals(config.buildGradleKts());
        FileFinder forGradle = new FileFinder(predicate);
        // Maven comes before Gradle, but because doCollect gathers everything into a set, this
        // order does not change the result.
        finders.add(FileFinder.forMaven());
        finders.add(forGradle);

        return finders;
    }


    private Set<ManifestFile> loadManifests(List<File> manifests) {
        LOGGER.debug("Working with files {}", manifests);
        // Files are parsed one by one, and any manifest that reports itself invalid is dropped.
        return manifests.stream()
             .map(file -> manifestFileToParserMapper.getOrDefault(computeKeyForParsersMap(file), UNKNOWN_MANIFESTFILE_MAPPER).apply(file))
             .filter(manifest -> manifest.isValid())
             .collect(Collectors.toSet());
    }

    private String computeKeyForParsersMap(File file) {
        // The whole name must match. App.csproj matches with cs as the middle group. Foo.proj does
        // not match, because at least one character must come between the dot and proj.
        if (file.getName().matches("(.*)\\.(.+)proj")) return DOTNET_KEY_FOR_PARSERS_MAP;
        return file.getName();
    }
}
