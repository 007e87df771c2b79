/*
 * Collects the optional parts of a single finding's help through chained setters, then renders
 * them as Markdown or plain text. A getter first arranges a Document whose sections depend on the
 * chosen section kind. It then passes that document to the matching formatter and finally swaps
 * the advice placeholder for the raw security advice text. Each setter only stores its value and
 * returns the same builder, so setters can be called in any order before a getter. Getters read
 * the fields without changing them, so one builder can be rendered in both formats.
 */
package com.belraro.cli.reports.sarif;

import com.belraro.cli.reports.Section;
import com.belraro.cli.reports.sarif.textformatting.Document;
import com.belraro.cli.reports.sarif.textformatting.DocumentSection;
import com.belraro.common.concepts.bare.BareAdvice;
import com.belraro.common.concepts.bare.BareLatestVersions;
import com.belraro.common.concepts.bare.reports.BareLicenseViolation;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.StringFunctions;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

public class HelpTextBuilder {

    /**
     * Shown in place of an upgrade list when the security view has safe-version data but none of
     * patch, minor or major holds a value.
     */
    private static final String NO_SAFE_VERSIONS_DEFAULT_MESSAGE = "We were not able to provide a safe version for this library.\n" +
            "You should consider replacing this component as it could be an issue for the safety of your application.";
    /**
     * Only links whose normalized URL begins with one of these three https prefixes are listed
     * under More Information. matches() needs the whole string to match, which the trailing .*
     * allows.
     */
    private static final Pattern ALLOWED_INFO_URLS = Pattern.compile("^(https:\\/\\/cve|https:\\/\\/nvd|https:\\/\\/github\\.com).*");

    /**
     * Placeholder put into the document instead of the security advice. getDocumentInFormat
     * replaces it after formatting, so the advice text itself never passes through the Markdown or
     * plain-text conversion.
     */
    private static final String ADVICE_DESCRIPTION_MARKER = "ADVICEDESCRIPTION";

    /**
     * Defaults to the security view when forSection is never called.
     */
    private Section section = Section.security;

    private String securityAdvice;
    private String stabilityAdvice;
    private String licensingAdvice;

    private BigDecimal cvss;
    private BigDecimal epss;
    private BareLatestVersions safeVersions;
    private String reportUrl;
    /**
     * Empty defaults let the isEmpty checks in the arrange methods run when withLinks or
     * withLicensingViolations is never called. For the same reason, both setters need a non-null
     * argument.
     */
    private List<BareAdvice.Link> links = Collections.emptyList();
    private Set<BareLicenseViolation> violations = Collections.emptySet();

    public HelpTextBuilder forSection(Section section) {
        this.section = section;
        return this;
    }

    public HelpTextBuilder withSecurityAdvice(String advice) {
        this.securityAdvice = advice;
        return this;
    }

    public HelpTextBuilder withCvss(BigDecimal cvss) {
        this.cvss = cvss;
        return this;
    }

    public HelpTextBuilder withEpss(BigDecimal epss) {
        this.epss = epss;
        return this;
    }

    public HelpTextBuilder withSafeVersion(BareLatestVersions safeVersions) {
        this.safeVersions = safeVersions;
        return this;
    }

    public HelpTextBuilder withReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
        return this;
    }


    public HelpTextBuilder withLicensingAdvice(String advice) {
        this.licensingAdvice = advice;
        return this;
    }

    public HelpTextBuilder withLicensingViolations(Set<BareLicenseViolation> violations) {
        this.violations = violations;
        return this;
    }


    public HelpTextBuilder withStabilityAdvice(String advice) {
        this.stabilityAdvice = advice;
        return this;
    }



    public HelpTextBuilder withLinks(List<BareAdvice.Link> links) {
        this.links = links;
        return this;
    }

    /**
     * Builds a fresh document on each call, formats it, then substitutes the marker. The
     * replacement happens only when security advice is set, which is also the only case in which
     * arrangeSecurityHelpText adds the marker.
     */
    private String getDocumentInFormat(Function<Document, String> formatter) {
        Document doc = arrangeHelpText();
        String documentText = formatter.apply(doc);

        if (!StringFunctions.isEmpty(securityAdvice)) {
            documentText = documentText.replace(ADVICE_DESCRIPTION_MARKER, securityAdvice);
        }
        return documentText;
    }

    public String getAsMarkdown() {
        return getDocumentInFormat(doc -> doc.getAsMarkdown());
    }

    public String getAsPlainText() {
        return getDocumentInFormat(doc -> doc.getAsPlainText());
    }

    /**
     * The three checks are independent. A section value other than security, stability or
     * licensing leaves the document with no sections.
     */
    private Document arrangeHelpText() {
        Document doc = new Document();
        if (Section.security.equals(section)) {
            arrangeSecurityHelpText(doc);
        }
        if (Section.stability.equals(section)) {
            arrangeStabilityHelpText(doc);
        }
        if (Section.licensing.equals(section)) {
            arrangeLicensingHelpText(doc);
        }
        return doc;
    }

    /**
     * Adds, in this order, the advice text, the safe versions list and the report link, each only
     * when its value is present.
     */
    private void arrangeStabilityHelpText(Document doc) {
        if (!StringFunctions.isEmpty(stabilityAdvice)) {
            DocumentSection section = new DocumentSection();
            section.setHtmlContent(stabilityAdvice);
            doc.addSection(section);
        }

        if (safeVersions != null) {
            DocumentSection safeVersionsSection = new DocumentSection();
            safeVersionsSection.setHtmlTitle("<h2>Safe versions</h2>");
            // Pairs each upgrade kind with its version. The list below follows the map's iteration
            // order and skips kinds whose version is empty.
            Map<String, String> typeToUpgrades = CollectionFunctions.<String, String>asMap(
                    "patch", safeVersions.getLatestPatch(),
                    "minor", safeVersions.getLatestMinor(),
                    "major", safeVersions.getLatestMajor()
            );
            String listOfUpgrades = "";
            for (Map.Entry<String, String> entry : typeToUpgrades.entrySet()) {
                if (!StringFunctions.isEmpty(entry.getValue())) {
                    // For a latest minor of 2.4.1 this appends <li>2.4.1 (minor upgrade)</li>
                    // followed by a newline. The trim below drops the final newline.
                    listOfUpgrades += "<li>" + entry.getValue() + " (" + entry.getKey() + " upgrade)</li>\n";
                }
            }
            // Unlike the security view, no fallback message is used here. When all three versions
            // are empty, the section holds an empty list.
            safeVersionsSection.setHtmlContent("<ul>" + listOfUpgrades.trim() + "</ul>");
            doc.addSection(safeVersionsSection);
        }


        if (!StringFunctions.isEmpty(reportUrl)) {
            DocumentSection linkToReport = new DocumentSection();
            linkToReport.setHtmlTitle("<h2>Full Belraro Report</h2>");
            linkToReport.setHtmlContent("<a href=\"" + reportUrl + "\">" + reportUrl + "</a>");
            doc.addSection(linkToReport);
        }


    }
    /**
     * Adds the advice text, a list of violated policy names and the report link, each skipped when
     * its value is empty.
     */
    private void arrangeLicensingHelpText(Document doc) {
        if (!StringFunctions.isEmpty(licensingAdvice)) {
            DocumentSection description = new DocumentSection();
            description.setHtmlContent(licensingAdvice);
            doc.addSection(description);
        }

        if (!this.violations.isEmpty()) {
            DocumentSection section = new DocumentSection();
            section.setHtmlTitle("<h2>Policy violations</h2>");
            String content = "";
            for (BareLicenseViolation violation : violations) {
                // One list item per violation, holding only its policy name, in the set's
                // iteration order.
                content += "<li>" + violation.policyName + "</li>\n";
            }
            section.setHtmlContent("<ul>" + content + "</ul>");
            doc.addSection(section);
        }

        if (!StringFunctions.isEmpty(reportUrl)) {
            DocumentSection linkToReport = new DocumentSection();
            linkToReport.setHtmlTitle("<h2>Full Belraro Report</h2>");
            linkToReport.setHtmlContent("<a href=\"" + reportUrl + "\">" + reportUrl + "</a>");
            doc.addSection(linkToReport);
        }
    }

    /**
     * Builds the fullest view: advice placeholder, scores line, safe versions, report link and
     * filtered extra links, in that order.
     */
    private void arrangeSecurityHelpText(Document doc) {
        // Add a marker for the advice description, replaced once the document is formatted
        if (!StringFunctions.isEmpty(securityAdvice)) {
            DocumentSection adviceDescription = new DocumentSection();
            adviceDescription.setHtmlContent(ADVICE_DESCRIPTION_MARKER);
            doc.addSection(adviceDescription);
        }

        // Add the CVSS and EPSS scores
        if (cvss != null || epss != null) {
            // Both scores share one untitled section. The space after the CVSS badge separates it
            // from the EPSS badge when both are present.
            DocumentSection scoresSection = new DocumentSection();
            String scoresLine = "";
            if (cvss != null) {
                scoresLine += "<b>[CVSS: " + cvss.toString() + "]</b> ";
            }
            if (epss != null) {
                // EPSS is taken as a fraction and shown as a percentage with two decimals, so
                // 0.0345 becomes 3.45%. CVSS is printed through BigDecimal.toString, which keeps
                // its scale.
                scoresLine += "<b>[EPSS: " + String.format("%.2f%%", epss.doubleValue()*100) + "]</b>";
            }
            scoresSection.setHtmlContent(scoresLine);
            doc.addSection(scoresSection);
        }

        if (safeVersions != null) {
            DocumentSection safeVersionsSection = new DocumentSection();
            safeVersionsSection.setHtmlTitle("<h2>Safe versions</h2>");
            Map<String, String> typeToUpgrades = CollectionFunctions.<String, String>asMap(
                    "patch", safeVersions.getLatestPatch(),
                    "minor", safeVersions.getLatestMinor(),
                    "major", safeVersions.getLatestMajor()
            );
            String listOfUpgrades = "";
            for (Map.Entry<String, String> entry : typeToUpgrades.entrySet()) {
                if (!StringFunctions.isEmpty(entry.getValue())) {
                    listOfUpgrades += "<li>" + entry.getValue() + " (" + entry.getKey() + " upgrade)</li>\n";
                }
            }
            // When no upgrade kind had a version, the default message replaces the empty list.
            if (listOfUpgrades.isEmpty()) {
                safeVersionsSection.setHtmlContent(NO_SAFE_VERSIONS_DEFAULT_MESSAGE);
            } else {
                safeVersionsSection.setHtmlContent("<ul>" + listOfUpgrades.trim() + "</ul>");
            }

            doc.addSection(safeVersionsSection);
        }


        if (!StringFunctions.isEmpty(reportUrl)) {
            DocumentSection linkToReport = new DocumentSection();
            linkToReport.setHtmlTitle("<h2>Full Belraro Report</h2>");
            linkToReport.setHtmlContent("<a href=\"" + reportUrl + "\">" + reportUrl + "</a>");
            doc.addSection(linkToReport);
        }

        // The section is added whenever the link list is non-empty. If no link passes the prefix
        // filter, the section holds an empty list.
        if (!links.isEmpty()) {
            DocumentSection moreLinks = new DocumentSection();
            moreLinks.setHtmlTitle("<h2>More Information</h2>");
            String linksList = "";
            for (BareAdvice.Link link : links) {
                // The normalized form is both the one tested against the prefixes and the one
                // shown and linked.
                String aUrl = link.normalizedUrl();
                if (ALLOWED_INFO_URLS.matcher(aUrl).matches()) {
                    linksList += "<li><a href=\"" + aUrl + "\">" + aUrl + "</a></li>\n";
                }
            }
            moreLinks.setHtmlContent("<ul>" + linksList + "</ul>");
            doc.addSection(moreLinks);
        }

    }

}
