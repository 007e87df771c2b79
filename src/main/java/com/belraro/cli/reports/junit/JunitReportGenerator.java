/*
 * Builds a JUnit-style XML report from a full scan report, covering security, stability and
 * licensing findings. The constructor flattens the report into ReportSections, which holds
 * per-language maps of advice for each section. write then fills a DOM document in three ordered
 * steps: the root testsuites element with totals and score comments, one testsuite per language
 * for each requested section, and a time attribute copied onto every element that already has one.
 * Each finding becomes a testcase whose failure or skipped child carries its details. The finished
 * document is written to the given file with indentation.
 */
package com.belraro.cli.reports.junit;

import static com.belraro.common.functions.CollectionFunctions.asSet;
import static com.belraro.common.functions.CollectionFunctions.isEmpty;

import com.belraro.cli.reports.Section;
import com.belraro.common.concepts.bare.BareAdvice;
import com.belraro.common.concepts.bare.reports.BareFullReport;
import com.belraro.common.concepts.bare.reports.BareLicenseV2;
import com.belraro.common.concepts.bare.reports.BareLicenseViolation;
import com.belraro.common.concepts.bare.reports.BareLicensingEntry;
import com.belraro.common.concepts.bare.reports.BareLicensingSingleReportV2;
import com.belraro.common.concepts.bare.reports.BareSecurityAdvice;
import com.belraro.common.concepts.bare.reports.BareSecuritySingleReportV2;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;
import com.belraro.common.concepts.bare.reports.BareStabilitySingleReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JunitReportGenerator {

    private static final Logger log = LoggerFactory.getLogger(JunitReportGenerator.class);

    /**
     * Per-language findings, extracted once in the constructor and read by every later step of
     * write.
     */
    private final ReportSections reportSections;

    /**
     * Sections to emit; it is never empty after construction, because an empty request is widened
     * to every Section value.
     */
    private final Set<Section> requestedSections;

    /**
     * These suffixes are appended to a language key to form a suite id and testcase classname,
     * e.g. "java" + SECURITY_SECTION gives "java.security".
     */
    public static final String SECURITY_SECTION = ".security";
    public static final String STABILITY_SECTION = ".stability";
    public static final String LICENSING_SECTION = ".licensing";

    /**
     * Emits every section by passing the full set of Section values to the main constructor.
     */
    public JunitReportGenerator(BareFullReport report) {
        this(report, asSet(Section.values()));
    }

    public JunitReportGenerator(BareFullReport report, Set<Section> userRequestedSections) {
        this.reportSections = new ReportSections(report);
        this.requestedSections = userRequestedSections.isEmpty() ? asSet(Section.values()) : userRequestedSections;
    }

    /**
     * Holds the report's project name, scores and per-language advice maps. Keys are the
     * language's toString, so a language appearing twice in a section keeps only its last entry,
     * as HashMap.put replaces the earlier one. HashMap iteration order is not fixed, so the order
     * of suites in the output may vary between runs.
     */
    public static class ReportSections {
        public String name;
        public HashMap<String, Set<BareSecurityAdvice>> securityAdvice = new HashMap<>();
        public HashMap<String, Set<BareLicensingEntry>> licenseAdvice = new HashMap<>();
        public HashMap<String, Set<BareStabilityAdvice>> stabilityAdvice = new HashMap<>();
        public final int securityScore;
        /** Null for a section the analysis did not make (self-contained: stability, licensing). */
        public final Integer stabilityScore;
        public final Integer licensingScore;

        public ReportSections(BareFullReport report) {
            this.name = report.project.name;
            this.securityScore = report.security.score;
            // A missing stability part yields a null score, and the loop below then iterates an
            // empty list, leaving stabilityAdvice empty.
            this.stabilityScore = report.stability == null ? null : report.stability.score;
            this.licensingScore = report.licensing.score;
            for (BareSecuritySingleReportV2 securityReports : report.security.reports) {
                // Security languages with no reports get no map entry, so they produce no suite
                // and add nothing to the totals.
                if (!securityReports.reports.isEmpty()) {
                    securityAdvice.put(securityReports.language.toString(), securityReports.reports);
                }
            }
            for (BareStabilitySingleReport stabilityReports : stabilityScore == null ? List.<BareStabilitySingleReport>of() : report.stability.reports) {
                stabilityAdvice.put(stabilityReports.language.toString(), stabilityReports.versions);
            }
            // When licensingScore is null, the empty list is used and report.licensing.reports is
            // not read.
            for (BareLicensingSingleReportV2 licensingReports : licensingScore == null ? List.<BareLicensingSingleReportV2>of() : report.licensing.reports) {
                licenseAdvice.put(licensingReports.language.toString(), licensingReports.results);
            }
        }
    }

    /**
     * Step order matters. addSuitesDeclarations attaches the root to the document, which
     * getElementsByTagName in addSuitesDurations needs in order to find anything. Contents come
     * after the score comments so the comments stay first. Durations run last so the measured time
     * covers building the whole tree.
     */
    public void write(File file) throws ParserConfigurationException, IOException, TransformerException {
        log.debug("Junit report generation started...");
        long startTime = System.currentTimeMillis();
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document xmlReport = docBuilder.newDocument();
        Element testsuites = xmlReport.createElement("testsuites");

        addSuitesDeclarations(xmlReport, testsuites);
        addSuitesContents(xmlReport, testsuites);
        addSuitesDurations(startTime, xmlReport, testsuites);

        // try-with-resources closes the stream even if transform throws; the file is truncated or
        // created before serializing starts.
        try (FileOutputStream fsout = new FileOutputStream(file)) {
            TransformerFactory formFactory = TransformerFactory.newInstance();
            Transformer transformer = formFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource dom = new DOMSource(xmlReport);
            StreamResult res = new StreamResult(fsout);
            transformer.transform(dom, res);
        }
    }

    /**
     * Elapsed milliseconds are widened to float before dividing, so 1500 ms becomes "1.5" seconds
     * rather than an integer-truncated 1.
     */
    protected void addSuitesDurations(long startTime, Document xmlReport, Element testsuites) {
        float duration = System.currentTimeMillis() - startTime;
        String strDuration = String.valueOf(duration / 1000);
        testsuites.setAttribute("time", strDuration);

        // Overwrite the time on elements that already carry a time attribute
        updateTime(xmlReport.getElementsByTagName("testsuites"), strDuration);
        updateTime(xmlReport.getElementsByTagName("testsuite"), strDuration);
        updateTime(xmlReport.getElementsByTagName("testcase"), strDuration);
    }

    /**
     * Sections are added in a fixed order (security, stability, licensing), each only if
     * requested, so suites appear grouped by section.
     */
    protected void addSuitesContents(Document xmlReport, Element testsuites) {
        if (requestedSections.contains(Section.security)) {
            addSecurityReports(reportSections, xmlReport, testsuites);
        }

        if (requestedSections.contains(Section.stability)) {
            addStabilityReports(reportSections, xmlReport, testsuites);
        }

        if (requestedSections.contains(Section.licensing)) {
            addLicensingReports(reportSections, xmlReport, testsuites);
        }
    }

    /**
     * The errors attribute is set to the same value as tests. Neither is recomputed later from the
     * suites actually added.
     */
    protected void addSuitesDeclarations(Document xmlReport, Element testsuites) {
        /*
         * Amount of tests run is the sum of requested suites
         */
        int globalTests = computeGlobalTests();
        testsuites.setAttribute("name", reportSections.name);
        testsuites.setAttribute("tests", Integer.toString(globalTests));
        testsuites.setAttribute("errors", Integer.toString(globalTests));
        Comment belraroScan = xmlReport.createComment("Belraro Scan");
        // Security score is an int and always present; stability and licensing scores are Integers
        // and are written only when non-null.
        Comment securityScore = xmlReport.createComment("security score: " + Integer.toString(reportSections.securityScore) + "/100");
        testsuites.appendChild(belraroScan);
        testsuites.appendChild(securityScore);
        if (reportSections.stabilityScore != null) {
            testsuites.appendChild(xmlReport.createComment("stability score: " + reportSections.stabilityScore + "/100"));
        }
        if (reportSections.licensingScore != null) {
            testsuites.appendChild(xmlReport.createComment("licensing score: " + reportSections.licensingScore + "/100"));
        }
        xmlReport.appendChild(testsuites);
    }

    /**
     * Each requested map adds its number of entries, i.e. the number of languages, not the number
     * of advices. For example, two security languages plus one stability language give 3.
     */
    protected int computeGlobalTests() {
        int globalTests = 0;
        /*
         * Security section
         */
        if (requestedSections.contains(Section.security)) {
            globalTests += reportSections.securityAdvice.values().size();
        }
        /*
         * Stability section
         */
        if (requestedSections.contains(Section.stability)) {
            globalTests += reportSections.stabilityAdvice.values().size();
        }
        /*
         * Licensing section
         */
        if (requestedSections.contains(Section.licensing)) {
            globalTests += reportSections.licenseAdvice.values().size();
        }
        return globalTests;
    }

    /**
     * Builds one testsuite per language. tests counts every advice, including skipped ones, while
     * errors and failures both count only non-skipped advices. Example: 5 advices with 2 excluded
     * give tests=5, errors=3, failures=3. The returned total is the sum of non-skipped advices
     * across all languages.
     */
    private int addSecurityReports(ReportSections junit, Document xml, Element parent) {
        int securityErrors = 0;
        for (String languages : junit.securityAdvice.keySet()) {
            int numTests = 0;
            int suiteErrors = 0;
            Element securitySuite = xml.createElement("testsuite");
            String suiteID = languages + SECURITY_SECTION;
            securitySuite.setAttribute("id", suiteID);
            securitySuite.setAttribute("name", languages + " security");
            securitySuite.setAttribute("time", "N/A");

            for (BareSecurityAdvice vulnerabilities : junit.securityAdvice.get(languages)) {
                // A single vulnerability can hold several advices, and each becomes its own
                // testcase.
                for (BareAdvice adv : vulnerabilities.advices) {
                    numTests++;

                    // Excluded advices are counted in tests but produce a skipped testcase with
                    // the description as message, and no failure.
                    if (isExcluded(adv)) {
                        log.debug("Security advice excluded: {}", adv);

                        Element skippedTest = makeSkippedTestcase(xml, makeSecurityTestCaseName(vulnerabilities, adv), adv.description);
                        securitySuite.appendChild(skippedTest);

                        continue;
                    }

                    Element langTestCase = xml.createElement("testcase");
                    langTestCase.setAttribute("name", makeSecurityTestCaseName(vulnerabilities, adv));
                    langTestCase.setAttribute("time", "N/A");
                    langTestCase.setAttribute("classname", suiteID);
                    Element langFailure = xml.createElement("failure");
                    langFailure.setAttribute("type", adv.severity.toString());
                    langFailure.setAttribute("message", adv.description);
                    StringBuilder textNode = new StringBuilder();
                    // Failure text layout: a SEVERITY line, then the hierarchy, then each link on
                    // its own line. For hierarchy [a, b] this reads "Hierarchy: --[a]--[b]--x".
                    textNode.append("\nSEVERITY: " + adv.severity.toString() + "\n");

                    StringBuilder strHierarchy = new StringBuilder("Hierarchy: ");

                    for (String node : vulnerabilities.hierarchy) {
                        strHierarchy.append("--[" + node + "]");
                    }
                    strHierarchy.append("--x");

                    // The hierarchy string is always built, but it is appended only when there is
                    // at least one node, so an empty hierarchy never shows a bare "--x".
                    if (!vulnerabilities.hierarchy.isEmpty()) {
                        textNode.append(strHierarchy.toString());
                    }
                    if (!adv.links.isEmpty()) {
                        for (BareAdvice.Link lnk : adv.links) {
                            textNode.append("\n");
                            textNode.append(lnk.toString());
                        }
                    }

                    langFailure.setTextContent(textNode.toString());

                    langTestCase.appendChild(langFailure);
                    securitySuite.appendChild(langTestCase);
                    suiteErrors++;
                    securityErrors++;
                }
            }
            String nTest = Integer.toString(numTests);
            securitySuite.setAttribute("tests", nTest);
            securitySuite.setAttribute("errors", Integer.toString(suiteErrors));
            securitySuite.setAttribute("failures", Integer.toString(suiteErrors));
            parent.appendChild(securitySuite);
        }
        return securityErrors;
    }

    /**
     * Skipped cases get no classname attribute, unlike failing cases. Their time of "N/A" is
     * overwritten later by addSuitesDurations.
     */
    private Element makeSkippedTestcase(Document xml, String name, String msg) {
        Element ignoredCase = xml.createElement("testcase");
        ignoredCase.setAttribute("name", name);
        ignoredCase.setAttribute("time", "N/A");

        Element skipElement = xml.createElement("skipped");
        skipElement.setAttribute("message", msg);

        ignoredCase.appendChild(skipElement);

        return ignoredCase;
    }

    /**
     * Builds one testsuite per language. Every advice counts toward tests, and only non-excluded
     * advices count toward errors and failures.
     */
    private void addStabilityReports(ReportSections junit, Document xml, Element parent) {
        for (String language : junit.stabilityAdvice.keySet()) {
            int numTests = 0;
            int stabilityIssues = 0;
            Set<BareStabilityAdvice> outdated = junit.stabilityAdvice.get(language);
            Element stabilitySuite = xml.createElement("testsuite");
            String suiteID = language + STABILITY_SECTION;
            stabilitySuite.setAttribute("id", suiteID);
            stabilitySuite.setAttribute("name", language + " stability");
            stabilitySuite.setAttribute("time", "N/A");
            for (BareStabilityAdvice adv : outdated) {
                // For patch "1.2.4" and major "2.0.0" with no minor, this produces "\nupdates
                // available:\nlatest patch:[1.2.4]   latest major:[2.0.0]   ".
                String updates = "\nupdates available:\n";
                if (adv.latestPatch != null) {
                    updates += "latest patch:[" + adv.latestPatch + "]" + "   ";
                }
                if (adv.latestMinor != null) {
                    updates += "latest minor:[" + adv.latestMinor + "]" + "   ";
                }
                if (adv.latestMajor != null) {
                    updates += "latest major:[" + adv.latestMajor + "]" + "   ";
                }
                numTests++;

                // Any stability exclusion turns the advice into a skipped testcase whose message
                // is the updates text. Unlike security, severity plays no part here.
                if (!isEmpty(adv.exclusions)) {
                    log.debug("Stability advice excluded: {}", adv);

                    Element skippedTest = makeSkippedTestcase(xml, makeStabilityTestCaseName(adv), updates);
                    stabilitySuite.appendChild(skippedTest);

                    continue;
                }

                Element stabTestCase = xml.createElement("testcase");
                stabTestCase.setAttribute("name", makeStabilityTestCaseName(adv));
                stabTestCase.setAttribute("time", "N/A");
                stabTestCase.setAttribute("classname", suiteID);
                Element stabFailure = xml.createElement("failure");
                String msg = "Component '" + adv.name + "' is out of date";
                stabFailure.setAttribute("message", msg);
                stabFailure.setTextContent(updates);
                stabTestCase.appendChild(stabFailure);
                stabilitySuite.appendChild(stabTestCase);
                stabilityIssues++;
            }
            stabilitySuite.setAttribute("tests", Integer.toString(numTests));
            stabilitySuite.setAttribute("errors", Integer.toString(stabilityIssues));
            stabilitySuite.setAttribute("failures", Integer.toString(stabilityIssues));
            parent.appendChild(stabilitySuite);
        }
    }

    /**
     * Builds one suite per language, with tests equal to the number of entries. Each entry becomes
     * a testcase with one failure per violation and one WARNING failure per warning.
     */
    private void addLicensingReports(ReportSections junit, Document xml, Element parent) {
        for (String language : junit.licenseAdvice.keySet()) {
            Element licTestSuite = xml.createElement("testsuite");
            String suiteID = language + LICENSING_SECTION;
            // The entry set is fetched twice from the map; both lookups return the same set
            // because the map is not modified here.
            String tests = Integer.toString(junit.licenseAdvice.get(language).size());
            licTestSuite.setAttribute("id", suiteID);
            licTestSuite.setAttribute("name", language + " licensing");
            licTestSuite.setAttribute("time", "N/A");
            licTestSuite.setAttribute("tests", tests);
            int errors = 0;
            for (BareLicensingEntry entry : junit.licenseAdvice.get(language)) {
                Element libTestCase = xml.createElement("testcase");
                libTestCase.setAttribute("name", makeLicensingTestCaseName(entry));
                libTestCase.setAttribute("classname", suiteID);
                StringBuilder licenses = new StringBuilder();
                for (BareLicenseV2 lics : entry.licenses) {
                    licenses.append("component is licensed under " + lics.name + "\n");
                }
                if (!entry.violations.isEmpty()) {
                    for (BareLicenseViolation violations : entry.violations) {
                        Element licFailures = xml.createElement("failure");
                        licFailures.setAttribute("name", makeLicensingFailureName(entry));
                        licFailures.setAttribute("type", "LICENSE VIOLATION");
                        // Every violation failure on an entry gets the same text, listing all of
                        // the entry's licenses one per line.
                        licFailures.setTextContent(licenses.toString());
                        String errMsg = "component '" + entry.name + "'[" + entry.version + "] violates rule: " + violations.policyName + "\n";
                        licFailures.setAttribute("message", errMsg);
                        libTestCase.appendChild(licFailures);
                        errors++;
                    }
                }
                if (!entry.warnings.isEmpty()) {
                    for (String warning : entry.warnings) {
                        // Warnings are also emitted as failure elements, so they raise the
                        // failures count below but not errors.
                        Element licWarning = xml.createElement("failure");
                        licWarning.setAttribute("message", "WARNING:" + warning);
                        licWarning.setAttribute("type", "WARNING");
                        libTestCase.appendChild(licWarning);
                    }
                }

                licTestSuite.appendChild(libTestCase);

                // These attributes are rewritten after each entry; the final values reflect the
                // whole suite. A language with no entries never reaches this code and gets no
                // errors or failures attribute.
                licTestSuite.setAttribute("errors", Integer.toString(errors));
                // failures
                int failures = countElements(licTestSuite, "failure");
                licTestSuite.setAttribute("failures", Integer.toString(failures));
            }
            parent.appendChild(licTestSuite);
        }
    }

    /**
     * Only nodes that already have a time attribute are updated; nodes without one are left as
     * they are rather than gaining the attribute.
     */
    private void updateTime(NodeList nodelist, String time) {
        for (int i = 0; i < nodelist.getLength(); i++) {
            Node item = nodelist.item(i);
            NamedNodeMap attributes = item.getAttributes();

            if (attributes != null) {
                Node timeAttribute = attributes.getNamedItem("time");

                if (timeAttribute != null) {
                    timeAttribute.setNodeValue(time);
                }
            }
        }
    }
    
    private int countElements(Element parent, String tagName) {
        NodeList list = parent.getElementsByTagName(tagName);
        return list.getLength();
    }

    /**
     * Produces names like "lib v1.0: HIGH vulnerability (ID)". The CVE is preferred over the CWE,
     * and the parenthesised id is omitted when both are null.
     */
    private String makeSecurityTestCaseName(BareSecurityAdvice vulnerability, BareAdvice advice) {
        String library = advice.library.name;
        String version = formatVersion(vulnerability.dependency.version());
        String severity = advice.severity.toString();
        String id = advice.cve != null ? advice.cve : advice.cwe;

        String name = library + " " + version + ": " + severity + " vulnerability";
        if (id != null) {
            name += " (" + id + ")";
        }
        return name;
    }

    /**
     * Only the smallest available update is named: patch wins over minor, and minor over major.
     * With none, the result is just "name version".
     */
    private String makeStabilityTestCaseName(BareStabilityAdvice advice) {
        String library = advice.name;
        String currentVersion = formatVersion(advice.version);
        String testcaseName = library + " " + currentVersion;
        if (advice.latestPatch != null) {
            return testcaseName + ": patch update available";
        }
        if (advice.latestMinor != null) {
            return testcaseName + ": minor update available";
        }
        if (advice.latestMajor != null) {
            return testcaseName + ": major update avaiable";
        }

        return testcaseName;

    }

    /**
     * License ids are each prefixed with a space, so two licenses give "lib v1.0: A B". With no
     * licenses, the colon part is omitted.
     */
    private String makeLicensingTestCaseName(BareLicensingEntry entry) {
        StringBuilder licenses = new StringBuilder();
        for (BareLicenseV2 lics : entry.licenses) {
            licenses.append(" " + lics.id);
        }

        String library = entry.name;
        String version = formatVersion(entry.version);
        String name = library + " " + version;

        if (licenses.length() > 0) {
            name += ":" + licenses.toString();
        }

        return name;
    }

    /**
     * The trimmed version must be non-empty, otherwise charAt(0) throws. For example, "1.2.3"
     * becomes "v1.2.3" and " v2.0 " becomes "v2.0".
     */
    private String formatVersion(String version) {
        String newVersion = version.trim();
        if (newVersion.charAt(0) != 'v') {
            return "v" + newVersion;
        }
        return newVersion;
    }

    /**
     * Appends " - NOT ALLOWED" to the testcase name, so the failure name matches the name of its
     * testcase.
     */
    private String makeLicensingFailureName(BareLicensingEntry entry) {
        String name = makeLicensingTestCaseName(entry);

        name += " - NOT ALLOWED";

        return name;
    }

    /**
     * An advice is excluded if it carries any exclusion, or if its severity is NA, NONE or
     * SUGGEST; such advices are reported as skipped.
     */
    private boolean isExcluded(BareAdvice advice) {
        if (!isEmpty(advice.exclusions)) {
            return true;
        }

        if ((advice.severity == BareAdvice.Severity.NA) || (advice.severity == BareAdvice.Severity.NONE) || (advice.severity == BareAdvice.Severity.SUGGEST)) {
            return true;
        }

        return false;
    }
}
