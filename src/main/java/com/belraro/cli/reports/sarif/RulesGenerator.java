/*
 * Builds the SARIF rule list from three kinds of reports, plus an optional analysis result that
 * supplies the full-report URL. get walks the security, stability and licensing reports, appending
 * each qualifying finding's rule to one shared list. Each rule carries a HelpTextBuilder set to
 * the matching section. Ids come either from the advice's own UUID or from a name-based UUID over
 * the finding's identifying data, so the same input yields the same ids across runs. The
 * with-methods only store references and must be called before get.
 */
package com.belraro.cli.reports.sarif;

import com.belraro.cli.builds.BelraroAnalysisResult;
import com.belraro.cli.reports.Section;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareAdvice;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLatestVersions;
import com.belraro.common.concepts.bare.reports.BareLicenseV2;
import com.belraro.common.concepts.bare.reports.BareLicensingEntry;
import com.belraro.common.concepts.bare.reports.BareLicensingSingleReportV2;
import com.belraro.common.concepts.bare.reports.BareSecurityAdvice;
import com.belraro.common.concepts.bare.reports.BareSecuritySingleReportV2;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;
import com.belraro.common.concepts.bare.reports.BareStabilitySingleReport;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.StringFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Turns security, stability and licensing reports into SARIF rules, one rule per finding. Rule ids
 * start with BELRARO, then the language and the library name, and are upper-cased.
 */
public class RulesGenerator {

    /**
     * First segment of every rule id.
     */
    private static final String PREFIX = "BELRARO";

    /**
     * Empty lists by default, so get works when only some report kinds are supplied. The setters
     * need non-null lists because the loops iterate them directly.
     */
    private List<BareSecuritySingleReportV2> securityReports = new ArrayList<>();
    private List<BareStabilitySingleReport> stabilityReports = new ArrayList<>();
    private List<BareLicensingSingleReportV2> licensingReports = new ArrayList<>();
    /**
     * Optional; read only to supply the report URL for help text.
     */
    private BelraroAnalysisResult results;

    public RulesGenerator withSecurityReports(List<BareSecuritySingleReportV2> reports) {
        this.securityReports = reports;
        return this;
    }

    public RulesGenerator withStabilityReports(List<BareStabilitySingleReport> reports) {
        this.stabilityReports = reports;
        return this;
    }

    public RulesGenerator withLicensingReports(List<BareLicensingSingleReportV2> reports) {
        this.licensingReports = reports;
        return this;
    }

    public RulesGenerator withBelraroAnalysisResults(BelraroAnalysisResult results) {
        this.results = results;
        return this;
    }

    /**
     * Creates all the rules for all the three reports: security, stability and licensing.
     */
    public List<SarifReport.Rule> get() {
        // Order of the result: all security rules, then stability, then licensing.
        List<SarifReport.Rule> all = new ArrayList<>();
        loadSecurityRules(all);
        loadStabilityRules(all);
        loadLicensingRules(all);
        return all;
    }

    private void loadLicensingRules(List<SarifReport.Rule> all) {
        for (BareLicensingSingleReportV2 report : this.licensingReports) {
            for (BareLicensingEntry advice : report.results) {
                // An entry with exclusions is skipped only when it has violations or warnings. An
                // excluded entry with neither still goes on to the checks below. safe is reached
                // only when exclusions are non-empty.
                if (advice.exclusions != null && !advice.exclusions.isEmpty() && !safe(advice)) {
                    continue;
                }
                // A single entry can produce two rules: this one for policy violations and the one
                // below for an empty license list.
                if (advice.violations != null && !advice.violations.isEmpty()) {
                    String id = createRuleId(report.language, advice);
                    String description = "[licensing] " + fullDefinition(advice.name, advice.version) + " goes against your company policies";
                    HelpTextBuilder helpText = new HelpTextBuilder()
                            .forSection(Section.licensing)
                            .withLicensingAdvice(fullDefinition(advice.name, advice.version) + " licensed under " + licensesList(advice) + ", does not align with your company policies. Review which policies are being violated below.")
                            .withLicensingViolations(advice.violations)
                            .withReportUrl(reportUrl());
                    SarifReport.Rule rule = SarifReport.Rule.createLicensingRule(id, description, helpText);
                    all.add(rule);
                }

                // Only an empty license list counts as missing; a null one does not. This rule's
                // help has no report URL and no violation list. Its id comes from warnings or
                // violations, so it is null when the entry has neither.
                if (advice.licenses != null && advice.licenses.isEmpty()) {
                    String id = createRuleId(report.language, advice);
                    String description = "[licensing] " + fullDefinition(advice.name, advice.version) + " is missing a valid license";
                    HelpTextBuilder helpText = new HelpTextBuilder()
                            .forSection(Section.licensing)
                            .withLicensingAdvice(fullDefinition(advice.name, advice.version) + " is unlicensed. Take a moment to understand the intellectual property implications and your rights associated with its usage.")
                            ;
                    SarifReport.Rule rule = SarifReport.Rule.createLicensingRule(id, description, helpText);
                    all.add(rule);
                }


            }
        }

    }

    private void loadStabilityRules(List<SarifReport.Rule> all) {
        for (BareStabilitySingleReport report : this.stabilityReports) {
            for (BareStabilityAdvice advice : report.versions) {
                // Any exclusion skips the version entry. Every other entry becomes a rule, whether
                // or not it has upgrade versions.
                if (advice.exclusions != null && !advice.exclusions.isEmpty()) {
                    continue;
                }
                // The non-null upgrade versions feed the id. The same library version gets a
                // different id when its available upgrades differ.
                List<String> upgrades = collectUpdates(advice);
                String id = createRuleId(report.language, advice.name, advice.version, upgrades);
                String description = "[stability] " + fullDefinition(advice.name, advice.version) + " is outdated";
                HelpTextBuilder helpText = new HelpTextBuilder()
                        .forSection(Section.stability)
                        .withStabilityAdvice(fullDefinition(advice.name, advice.version) + " is out of date. Review the safest upgrade paths we have detected below.")
                        .withSafeVersion(new BareLatestVersions(advice.latestPatch, advice.latestMinor, advice.latestMajor))
                        .withReportUrl(reportUrl())
                        ;
                SarifReport.Rule rule = SarifReport.Rule.createStabilityRule(id, description, helpText);
                all.add(rule);
            }
        }

    }

    private void loadSecurityRules(List<SarifReport.Rule> all) {
        for (BareSecuritySingleReportV2 securityReport : this.securityReports) {
            for (BareSecurityAdvice depAdvice : securityReport.reports) {
                for (BareAdvice advice : depAdvice.advices) {
                    // Skips advice that has any exclusion or has severity NONE.
                    if ((advice.exclusions != null && !advice.exclusions.isEmpty())
                        || advice.severity.equals(BareAdvice.Severity.NONE)) {
                        continue;
                    }
                    String id = createRuleId(advice);
                    // Names the CVE when one is set. Otherwise it uses MET- plus the last group of
                    // the advice UUID.
                    String description = "[security] " + fullDefinition(depAdvice.dependency) + " is vulnerable (" + getCveOrDefault(advice, toMETId(advice)) + ")";

                    HelpTextBuilder helpText = new HelpTextBuilder()
                            .forSection(Section.security)
                            .withSecurityAdvice(advice.description)
                            .withCvss(advice.cvss)
                            .withReportUrl(reportUrl())
                            .withSafeVersion(depAdvice.safeVersions)
                            .withEpss(advice.epss)
                            .withLinks(advice.links);

                    SarifReport.Rule rule;
                    // The overload that takes a CWE is used only when one is present. The CVSS
                    // score is truncated to an int, so 7.8 becomes 7.
                    if (advice.cwe != null)
                        rule = SarifReport.Rule.createSecurityRule(id, advice.cvss.intValue(), description, helpText, advice.cwe);
                    else
                        rule = SarifReport.Rule.createSecurityRule(id, advice.cvss.intValue(), description, helpText);
                    all.add(rule);
                }
            }
        }
    }


    /**
     * Joins license ids into readable text. Every id but the last is prefixed by a space and
     * followed by a comma, then the final double comma becomes " and " plus the last id. For ids
     * A, B, C: " A, B," becomes " A, B,," and then " A, B and C", with a leading space. A single
     * license is returned bare.
     */
    private String licensesList(BareLicensingEntry advice) {
        List<BareLicenseV2> licenses = new ArrayList<>(advice.licenses);
        if (licenses.size() == 1) {
            return licenses.get(0).id;
        }
        String commaSeparatedLics = "";
        for (int i = 0; i < licenses.size()-1; i++) {
            commaSeparatedLics = commaSeparatedLics + " " + licenses.get(i).id + ",";
        }
        commaSeparatedLics = commaSeparatedLics + ",";

        commaSeparatedLics = commaSeparatedLics.replace(",,", " and " + licenses.get(licenses.size()-1).id );

        return commaSeparatedLics;
    }

    /**
     * True when the entry has neither violations nor warnings. Both sets must be non-null.
     */
    private boolean safe(BareLicensingEntry advice) {
        return advice.violations.isEmpty() && advice.warnings.isEmpty();
    }

    /**
     * Keeps only non-null versions, in patch, minor, major order. Empty strings are kept.
     */
    private List<String> collectUpdates(BareStabilityAdvice advice) {
        List<String> upgrades = new ArrayList<>();
        for (String upgrade : Arrays.asList(advice.latestPatch, advice.latestMinor, advice.latestMajor)) {
            if (upgrade != null)
                upgrades.add(upgrade);
        }
        return upgrades;
    }



    /**
     * Null when no analysis result was supplied.
     */
    private String reportUrl() {
        if (this.results == null) {
            return null;
        }
        return this.results.url;
    }

    /**
     * Yields MET- followed by the last dash-separated group of the advice UUID.
     */
    private String toMETId(BareAdvice advice) {
        return "MET-" + endOfUuid(advice.id);
    }

    /**
     * Any non-empty CVE wins; the default is used only otherwise.
     */
    private String getCveOrDefault(BareAdvice advice, String def) {
        if (!StringFunctions.isEmpty(advice.cve))
            return advice.cve;
        return def;
    }



    private String fullDefinition(BareDependency depe) {
        return fullDefinition(depe.name(), depe.version());
    }


    private String fullDefinition(String name, String version) {
        return name + "@" + version;
    }

    /**
     * Creates a rule id for security rules
     */
    static String createRuleId(BareAdvice advice) {
        // For a library named foo/bar the id reads BELRARO-<LANGUAGE>-FOO-BAR-<last group of the
        // advice id>.
        return String.join("-", PREFIX, advice.library.language.name(), replaceSlashesWithDashes(advice.library.name), endOfUuid(advice.id.toString())).toUpperCase();
    }

    /**
     * Creates a rule id for a stability rule.
     */
    static String createRuleId(Language language, String libName, String version, List<String> upgrades) {
        // Name-based UUID over the concatenation of name, version and upgrades, so identical input
        // gives an identical id. getBytes uses the platform default charset, and only the UUID's
        // last group is kept.
        UUID uuid = UUID.nameUUIDFromBytes((libName + version + String.join("", upgrades)).getBytes());
        // For library a/b in a language named X, the id reads as the prefix, then X, then A-B,
        // then the 12-character UUID tail, all dash-joined and upper-cased.
        return String.join("-", PREFIX, language.name(), replaceSlashesWithDashes(libName), endOfUuid(uuid.toString())).toUpperCase();
    }

    /**
     * Generates a rule id for licensing rules.
     */
    static String createRuleId(Language language, BareLicensingEntry licensingEntry) {
        // licensing warnings
        if (!licensingEntry.warnings.isEmpty()) {
            // Warnings take precedence. When any exist, the key uses the name, the version and
            // CollectionFunctions.first of the warnings, and violations are ignored.
            String key = licensingEntry.name + licensingEntry.version + CollectionFunctions.first(licensingEntry.warnings);
            String uuid = UUID.nameUUIDFromBytes(key.getBytes()).toString();
            return String.join("-", PREFIX, language.name(), replaceSlashesWithDashes(licensingEntry.name), endOfUuid(uuid)).toUpperCase();
        }
        // licensing violations
        if (!licensingEntry.violations.isEmpty()) {
            // Policy names are concatenated in the set's iteration order, so the key, and thus the
            // id, depends on that order.
            List<String> allPolicyIDS = licensingEntry.violations.stream().map(v -> v.policyName).collect(Collectors.toList());
            String key = licensingEntry.name + licensingEntry.version + String.join("", allPolicyIDS);
            String uuid = UUID.nameUUIDFromBytes(key.getBytes()).toString();
            return String.join("-", PREFIX, language.name(), replaceSlashesWithDashes(licensingEntry.name), endOfUuid(uuid)).toUpperCase();
        }
        // Reached when the entry has neither warnings nor violations.
        return null;
    }

    /**
     * Both kinds of slash become dashes, so group/artifact turns into group-artifact inside the
     * id.
     */
    private static String replaceSlashesWithDashes(String name) {
        name = name.replace("/", "-");
        name = name.replace("\\", "-");
        return name;
    }

    private static String endOfUuid(UUID uuid) {
        return endOfUuid(uuid.toString());
    }

    /**
     * Returns the text after the last dash. A string with no dash is returned whole, since
     * lastIndexOf gives -1 and substring starts at 0. For a standard UUID string this is its final
     * 12 hex digits.
     */
    private static String endOfUuid(String uuid) {
        int lastIndexOfDash = uuid.lastIndexOf("-");
        return uuid.substring(lastIndexOfDash+1);
    }
}
