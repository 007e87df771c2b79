/*
 * Turns the full analysis report into a SarifReport. Findings from the security report, the
 * optional stability report and the licensing report each become a SarifResult, paired with a Rule
 * looked up by id and a Location in a project manifest. Rules are built once in the constructor
 * from the same reports plus the analysis result, then indexed by id. generate walks each report,
 * skips entries carrying exclusions, and resolves locations through getLocation. getLocation tries
 * a direct manifest match first, then a manifest entry for a parent in the dependency tree, then
 * the first manifest file recorded on the tree dependency. The kind of match decides how the
 * message is worded.
 */
package com.belraro.cli.reports.sarif;

import static com.belraro.cli.reports.sarif.RulesGenerator.createRuleId;

import com.belraro.cli.builds.BelraroAnalysisResult;
import com.belraro.cli.reports.sarif.SarifReport.Location;
import com.belraro.cli.reports.sarif.SarifReport.Rule;
import com.belraro.cli.reports.sarif.SarifReport.SarifResult;
import com.belraro.cli.reports.sarif.locations.HierarchyGenerator;
import com.belraro.cli.reports.sarif.locations.LocationResult;
import com.belraro.cli.reports.sarif.locations.UnknownManifestFile;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareAdvice;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.reports.BareDependencyReport;
import com.belraro.common.concepts.bare.reports.BareFullReport;
import com.belraro.common.concepts.bare.reports.BareLicensingEntry;
import com.belraro.common.concepts.bare.reports.BareLicensingReportV2;
import com.belraro.common.concepts.bare.reports.BareLicensingSingleReportV2;
import com.belraro.common.concepts.bare.reports.BareSecurityAdvice;
import com.belraro.common.concepts.bare.reports.BareSecurityReportV2;
import com.belraro.common.concepts.bare.reports.BareSecuritySingleReportV2;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;
import com.belraro.common.concepts.bare.reports.BareStabilityReport;
import com.belraro.common.concepts.bare.reports.BareStabilitySingleReport;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.metadata.base.TextPointer;
import com.belraro.metadata.base.TextRange;
import com.belraro.metadata.manifests.DependencyLocation;
import com.belraro.metadata.manifests.ManifestFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SarifReportGenerator {

    private static final Logger LOG = LoggerFactory.getLogger(SarifReportGenerator.class);

    private static final TextRange FIRST_LINE = new TextRange(
            new TextPointer(1, 1),
            new TextPointer(1, 1));

    /**
     * Shared by all unresolved results; its uri is the relative path "unknown".
     */
    private static final Location UNKNOWN_LOCATION = new Location(
            new File("unknown"),
            FIRST_LINE);

    private final File projectFolder;
    private final Map<Language, List<ManifestFile>> manifestsByLanguage;
    private final BareFullReport fullReport;
    /**
     * Filled once by loadRules; lookups for ids the rule generator did not produce return null.
     */
    private final Map<String, Rule> idsToRules;
    private final BareDependencyReport dependencyReport;

    public SarifReportGenerator(
            File projectFolder,
            Map<Language, List<ManifestFile>> manifestsByLanguage,
            BareFullReport fullReport,
            BareDependencyReport dependencyReport,
            BelraroAnalysisResult belraroResults) {
        this.projectFolder = projectFolder;
        this.manifestsByLanguage = manifestsByLanguage;
        this.fullReport = fullReport;
        this.dependencyReport = dependencyReport;
        this.idsToRules = loadRules(this.fullReport, belraroResults);
    }

    /**
     * A missing stability report is passed as an empty list, while security and licensing reports
     * are read without a null check. If two rules share an id, the later one in the generator's
     * list replaces the earlier, so each id maps to one rule.
     */
    private static Map<String, Rule> loadRules(
            BareFullReport report,
            BelraroAnalysisResult belraroResults) {
        final RulesGenerator builder = new RulesGenerator()
                .withSecurityReports(report.security.reports)
                .withStabilityReports(report.stability == null ? List.of() : report.stability.reports)
                .withLicensingReports(report.licensing.reports)
                .withBelraroAnalysisResults(belraroResults);

        final List<Rule> rules = builder.get();
        final Map<String, Rule> idsToRules = new HashMap<>();
        rules.forEach(rule -> idsToRules.put(rule.id, rule));

        return idsToRules;
    }

    /**
     * Returns a new list in HashMap order, so rule order in the output does not follow generation
     * order.
     */
    List<Rule> getRules() {
        return new ArrayList<Rule>(this.idsToRules.values());
    }

    /**
     * Results are gathered security first, then stability (only when present), then licensing. The
     * report lists every known rule, including rules that matched no result.
     */
    public SarifReport generate() {

        final List<SarifResult> results = new ArrayList<>();

        // generate sarif messages
        results.addAll(generateSecurityResults(fullReport.security));
        if (fullReport.stability != null) {
            results.addAll(generateStabilityResults(fullReport.stability));
        }
        results.addAll(generateLicensingResults(fullReport.licensing));

        return new SarifReport(getRules(), results);
    }

    // security

    private List<SarifResult> generateSecurityResults(BareSecurityReportV2 securityReport) {
        final List<SarifResult> results = new ArrayList<>();

        for (final BareSecuritySingleReportV2 report : securityReport.reports) {
            for (final BareSecurityAdvice advice : report.reports) {
                for (final BareAdvice anAdvice : advice.advices) {
                    // Any non-empty exclusion list drops the advice; a null list counts as no
                    // exclusions.
                    if (anAdvice.exclusions != null && !anAdvice.exclusions.isEmpty())
                        continue;

                    final String ruleId = createRuleId(anAdvice);
                    final Rule rule = idsToRules.get(ruleId);
                    // Advice whose id maps to no rule yields no result.
                    if (rule == null) {
                        continue;
                    }
                    LocationResult res = getLocation(report.language, advice.dependency.name(), advice.dependency.version());
                    // An exact manifest entry uses the bare description, and a parent's entry
                    // (precise placeholder) adds "Sub-dependency". The first line of the file
                    // recorded in the tree (imprecise placeholder) becomes a relative clause, so
                    // "foo 1.0 is vulnerable" turns into "This file introduces foo 1.0 which is
                    // vulnerable". Any other outcome goes to UNKNOWN_LOCATION with "Your project
                    // introduces". replace rewrites every occurrence of " is ", not just the
                    // first.
                    if (res.success()) {
                        results.add(new SarifResult(rule, res.getLocation(), untagged(rule.shortDescription)));
                    } else if (res.isPrecise() && res.isPlaceholder()) {
                        results.add(new SarifResult(rule, res.getLocation(),
                                "Sub-dependency " + untagged(rule.shortDescription)));
                    } else if (!res.isPrecise() && res.isPlaceholder()) {
                        results.add(new SarifResult(rule, res.getLocation(),
                        		"This file introduces " + untagged(rule.shortDescription).replace(" is ", " which is ")));
                    } else {
                        LOG.debug("Unexpected, unable to locate advice {}; it will be assigned to an unknown location.", advice);
                        results.add(new SarifResult(rule, UNKNOWN_LOCATION,
                        		"Your project introduces " + untagged(rule.shortDescription).replace(" is ", " which is ")));
                    }
                    
                }
            }
        }

        return results;
    }
    
    // licensing
    
    private List<SarifResult> generateLicensingResults(BareLicensingReportV2 licensing) {
        final List<SarifResult> results = new ArrayList<>();

        for (final BareLicensingSingleReportV2 report : licensing.reports) {
            for (final BareLicensingEntry advice : report.results) {
                // Skipped when exclusions holds an entry or the entry has neither violations nor
                // warnings.
                if ((advice.exclusions != null && !advice.exclusions.isEmpty()) || safe(advice))
                    continue;

                // Licensing rule ids are derived from the report language and the whole entry.
                final String ruleId = createRuleId(report.language, advice);
                final Rule rule = idsToRules.get(ruleId);
                LocationResult res = getLocation(report.language, advice.name, advice.version);
                if (res.success()) {
                    results.add(new SarifResult(rule, res.getLocation(), untagged(rule.shortDescription)));
                } else if (res.isPrecise() && res.isPlaceholder()) {
                    results.add(new SarifResult(rule, res.getLocation(), "Sub-dependency " + untagged(rule.shortDescription)));
                } else if (!res.isPrecise() && res.isPlaceholder()) {
                	// Licensing descriptions can also use " goes against ", so that phrase is
                	// turned into a relative clause as well, after " is ".
                	String message = "This file introduces " + untagged(rule.shortDescription);
                	message = message.replace(" is ", " which is ");
                	message = message.replace(" goes against ", " which goes against ");
                    results.add(new SarifResult(rule, res.getLocation(), message));
                } else {
                    LOG.debug("Unexpected, unable to locate advice {}; it will be assigned to an unknown location.", advice);
                	String message = "Your project introduces " + untagged(rule.shortDescription);
                	message = message.replace(" is ", " which is ");
                	message = message.replace(" goes against ", " which goes against ");
                    results.add(new SarifResult(rule, UNKNOWN_LOCATION, message));
                }
            }
        }
        return results;
    }

    /**
     * True when the entry has neither violations nor warnings, with null lists treated as empty;
     * such entries produce no result.
     */
    private boolean safe(BareLicensingEntry advice) {
        return (advice.violations == null || advice.violations.isEmpty()) && (advice.warnings == null || advice.warnings.isEmpty());
    }

    // stability
    
    private List<SarifResult> generateStabilityResults(BareStabilityReport stability) {
        final List<SarifResult> results = new ArrayList<>();

        for (final BareStabilitySingleReport report : stability.reports) {
            for (final BareStabilityAdvice advice : report.versions) {
                if (advice.exclusions != null && !advice.exclusions.isEmpty())
                    continue;

                // Stability ids include the available upgrades, so the same name and version with
                // a different set of upgrades maps to a different rule.
                final String ruleId = createRuleId(
                        report.language,
                        advice.name,
                        advice.version,
                        collectUpdates(advice));
                final Rule rule = idsToRules.get(ruleId);
                LocationResult res = getLocation(report.language, advice.name, advice.version);
                if (res.success()) {
                    results.add(new SarifResult(rule, res.getLocation(), untagged(rule.shortDescription)));
                } else if (res.isPrecise() && res.isPlaceholder()) {
                    results.add(new SarifResult(rule, res.getLocation(), "Sub-dependency " + untagged(rule.shortDescription)));
                } else if (!res.isPrecise() && res.isPlaceholder()) {
                    results.add(new SarifResult(rule, res.getLocation(), "This file introduces " + untagged(rule.shortDescription).replace(" is ", " which is ")));
                } else {
                    LOG.debug("Unexpected, unable to locate advice {}; it will be assigned to an unknown location.", advice);
                    results.add(new SarifResult(rule, UNKNOWN_LOCATION, "Your project introduces " + untagged(rule.shortDescription).replace(" is ", " which is ")));
                }
            }
        }

        return results;
    }

    // helpers

    private LocationResult getLocation(Language language, String name, String version) {
        // search all project dependencies
        List<ManifestFile> manifests = manifestsByLanguage.getOrDefault(language, Collections.emptyList());
        // Manifests are tried in list order, and each is checked for a direct match before its
        // parents are searched. A parent match in an earlier manifest therefore wins over a direct
        // match in a later one. A language with no manifests skips straight to the tree fallback.
        for (ManifestFile manifest : manifests) {
            DependencyLocation candidate = manifest.findDependency(name, version);
            if (candidate != null) {
                return LocationResult.asPreciseLocation(projectFolder, manifest, candidate);
            } else {
                candidate = findParentDependencyOnManifest(language, name, version, manifest);
                if (candidate != null) {
                    return LocationResult.asPrecisePlaceholder(projectFolder, manifest, candidate);
                }
            }
        }
        
        // find the dependency regardless of project context
        BareDependency bareDependency = findDependency(dependencyReport.dependenciesByLaguage.getOrDefault(language, Collections.emptyList()), name, version);
        // The tree search covers every root of the language. createUnknownManifest yields null
        // when the dependency is absent, has no recorded locations, or its first recorded file
        // does not exist.
        final UnknownManifestFile unknownManifest = createUnknownManifest(bareDependency);
        if (unknownManifest != null) {
            DependencyLocation candidate = unknownManifest.findDependency(name, version);
            LOG.debug("Unable to locate dependency {}@{} within project manifests, its result will be marked at the first line of file {}", name, version, unknownManifest.getFile());
            return LocationResult.asUnprecisePlaceholder(projectFolder, unknownManifest, candidate);
        } else {
        	// Both null cases fall through to failure; the extra log only marks a finding whose
        	// dependency is missing from the tree.
        	if (bareDependency == null) {
        		LOG.debug("Really weird, dependency {}@{} generated by analysis not found on dependency tree?", name, version);
        	}
        }

        LOG.debug("Unable to locate dependency {}@{}({})", name, version, language);
        // Callers respond to a failure by using UNKNOWN_LOCATION.
        return LocationResult.asFailure();
    }

    private UnknownManifestFile createUnknownManifest(BareDependency bareDependency) {
        if (bareDependency == null) {
            return null;
        } else if (bareDependency.locations().isEmpty()) {
            LOG.debug("Unexpected: dependency has no locations set?");
            return null;
        } else {
            // TODO see if we can use dependency location in tree - for the moment just pick the first dependency location
            final File file = new File(projectFolder, CollectionFunctions.first(bareDependency.locations()));
            // The recorded path is resolved against projectFolder; a file missing on disk yields
            // null so no placeholder points at it.
            if (!file.exists()) {
                LOG.debug("Unexpected: manifest file {} does not exist", file);
                return null;
            } else {
                return new UnknownManifestFile(file);
            }
        }
    }

    /**
     * Depth-first search in list order that checks each node before its children, so the first
     * match in preorder wins. A null version matches any version of that name. Otherwise both
     * versions go through BareDependency.parseNullVersion before they are compared.
     */
    private BareDependency findDependency(Collection<BareDependency> dependencies, String name, String version) {
        for (BareDependency depe : dependencies) {
            if (name.equals(depe.name())
                    && (version == null || BareDependency.parseNullVersion(depe.version()).equals(BareDependency.parseNullVersion(version)))) {
                return depe;
            } else {
                BareDependency found = findDependency(depe.dependencies(), name, version);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * For each root of the language's tree, HierarchyGenerator lists the parents of the target
     * dependency. Each parent is looked up in this manifest by name and version, then by name
     * alone. The first hit over roots and parents, in order, is returned, and null means no parent
     * appears in this manifest.
     */
    private DependencyLocation findParentDependencyOnManifest(Language language, String name, String version, ManifestFile manifest) {
        Collection<BareDependency> roots = dependencyReport.dependenciesByLaguage.getOrDefault(language, Collections.emptyList());
        for (BareDependency root : roots) {
            HierarchyGenerator hierarchy = new HierarchyGenerator(root);
            // get all parents for given dependency
            List<BareDependency> parents = hierarchy.getParents(name, version);

            // now lets scan for parent dependency in current manifest
            for (BareDependency parent : parents) {
                DependencyLocation candidate = manifest.findDependency(parent.name(), parent.version());
                if (candidate == null) {
                    // wasn't able to find dependency - try a little harder
                    candidate = findDependencyWithoutSpecificVersion(manifest, parent.name(), parent.locations());
                }
                if (candidate != null) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * A name-only match counts only if one of the parent's recorded locations, resolved against
     * projectFolder, equals this manifest's file. File.equals compares path names, so the paths
     * must match exactly after resolution.
     */
    private DependencyLocation findDependencyWithoutSpecificVersion(ManifestFile manifest, String name, Set<String> locations) {
        for (DependencyLocation dependency : manifest.getDependencies()) {
            if (dependency.getName().equals(name)) {
                for (String path : locations) {
                    File aManifestFile = new File(projectFolder, path);
                    if (manifest.getFile().equals(aManifestFile)) {
                        return dependency;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Removes one leading tag and trims, so "[security] foo is vulnerable" becomes "foo is
     * vulnerable". A tag that is not at the start stays.
     */
    private String untagged(String shortDescription) {
        return shortDescription.replaceAll("^\\[(stability|security|licensing)\\]", "").trim();
    }

    /**
     * Collects the upgrades in patch, minor, major order and skips nulls, so a missing minor gives
     * a two-element list. This list feeds the stability rule id, so order and content must match
     * what the rule generator used.
     */
    private List<String> collectUpdates(BareStabilityAdvice advice) {
        final List<String> upgrades = new ArrayList<>();

        for (String upgrade : Arrays.asList(advice.latestPatch, advice.latestMinor, advice.latestMajor)) {
            if (upgrade != null) {
                upgrades.add(upgrade);
            }
        }
        return upgrades;
    }
}
