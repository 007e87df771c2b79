/*
 * Renders a full dependency report to the console in up to three sections: security, stability and
 * licensing. createConsoleReportStyleMap turns a comma-separated option string into section and
 * look flags, and auto-detects colour when neither look is given. The constructor reads that map
 * to choose the sections and whether styling is off. emit stores the report's exclusion map and
 * then walks the sections in a fixed order, filtering out excluded entries before printing titles,
 * tables or lists. All output goes through print, which applies a one-shot ANSI style code that
 * updatePrintingStyle sets and print itself resets to PLAIN afterwards.
 */
package com.belraro.cli.reports.console;

import com.diogonunes.jcdp.color.api.Ansi;
import com.google.common.collect.Lists;
import com.belraro.cli.reports.Section;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareAdvice;
import com.belraro.common.concepts.bare.BareExclusionByLibrary;
import com.belraro.common.concepts.bare.BareExclusionsMap;
import com.belraro.common.concepts.bare.reports.BareFullReport;
import com.belraro.common.concepts.bare.reports.BareLicenseV2;
import com.belraro.common.concepts.bare.reports.BareLicenseViolation;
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

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.fusesource.jansi.AnsiConsole;
import org.fusesource.jansi.AnsiMode;
import org.jline.terminal.TerminalBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleReportPrinter {

	private static final Logger log = LoggerFactory.getLogger(ConsoleReportPrinter.class);

	/**
	 * Gives every supported style key a value: true only if it matches one of the comma-separated
	 * tokens exactly, since tokens are not trimmed, and false otherwise. Unknown tokens are
	 * ignored. For example, "security,nocolor" sets security and nocolor to true and every other
	 * section and look to false.
	 */
	public static Map<String, Boolean> createConsoleReportStyleMap(String styleInfo) {
		Map<String, Boolean> styleMap = new HashMap<>();
		List<String> styleInfoList = Arrays.asList(styleInfo.split(","));
		List<String> styles = getSupportedSyles();
		for (String style : styles) {
			if (styleInfoList.contains(style)) {
				styleMap.put(style, true);
				if (Section.getValues().contains(style)) {
					log.debug("The console report output will be restricted to the {} section", style);
				}
			} else {
				styleMap.put(style, false);
			}
		}
		// Both look keys are always present because the loop covers Look.getValues(), so these
		// unboxing lookups cannot hit a missing key. If both looks were requested, both stay true
		// and the constructor's nocolor check wins.
		if (!styleMap.get(Look.color.name()) && !styleMap.get(Look.nocolor.name())) {
			log.debug("Auto-detecting output style for console report...");
			boolean isSystemConsoleAnsiCompatible = isSystemConsoleAnsiCompatible();
			if (!isSystemConsoleAnsiCompatible) {
				styleMap.put(Look.nocolor.name(), true);
			} else {
				styleMap.put(Look.color.name(), true);
			}
		}
		return styleMap;
	}

	/**
	 * The constant names double as the look tokens accepted in the style string.
	 */
	public static enum Look {

		nocolor, color;

		public static List<String> getValues() {
			return Arrays.asList(Look.values()).stream().map(s -> s.name()).collect(Collectors.toList());
		}

	}

	/**
	 * Integer.getInteger reads the system property and falls back to 132 when it is absent or not
	 * a valid integer. getTerminalWidth uses this value whenever the detected width is too small.
	 */
	private static final int DEFAULT_TERMINAL_WIDTH = Integer.getInteger("default.terminal.width", 132);
	private static final PrintStream DEFAULT_OUTPUT_STREAM = AnsiConsole.out();

	/**
	 * The licensing table stores one of these four characters as the first character of each row's
	 * column 1. Sorting, colouring and the exclusion check all read the character back from there.
	 */
	private static final char FORBIDDEN_LICENSE_SYMBOL = 0x2717;
	private static final char UNKNOWN_LICENSE_SYMBOL = '?';
	private static final char VALID_LICENSE_SYMBOL = 0x2713;
	private static final char EXCLUDED_LICENSE_SYMBOL = '-';

	/**
	 * True in nocolor mode, where updatePrintingStyle ignores every change, so ansiStyleCode stays
	 * at the PLAIN code set in the constructor.
	 */
	private boolean dontUseStyle;

	/**
	 * All sections print by default and are overridden only when the style map turns on at least
	 * one section name.
	 */
	private boolean printSecuritySection = true;
	private boolean printStabilitySection = true;
	private boolean printLicensingSection = true;

	/**
	 * Holds the style for the next print call only, because print resets it to PLAIN after
	 * writing.
	 */
	private String ansiStyleCode;

	private final BareFullReport fullReport;

	private final boolean bomEnabled;

	/**
	 * Assigned in emit before any section runs, and the exclusion helpers for stability and
	 * licensing dereference it.
	 */
	private BareExclusionsMap exclusionsMap;

	/**
	 * Returns false exactly when jansi strips ANSI codes from its output (not a terminal).
	 */
	public static boolean isSystemConsoleAnsiCompatible() {
		return AnsiConsole.out().getMode() != AnsiMode.Strip;
	}

	/**
	 * Section names come first, then look names, and together they form the full key set of the
	 * style map.
	 */
	public static List<String> getSupportedSyles() {
		List<String> styles = new ArrayList<>();
		styles.addAll(Section.getValues());
		styles.addAll(Look.getValues());
		return styles;
	}

	/**
	 * True when any section flag is true, which means the user asked to restrict output to the
	 * named sections.
	 */
	private static boolean hasSectionOmission(Map<String, Boolean> styleMap) {
		for (String section : Section.getValues()) {
			if (styleMap.containsKey(section) && styleMap.get(section)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The style map must hold the nocolor key and, when a section is named, every section key,
	 * because a missing key would unbox null and throw. For example, a map from "stability" turns
	 * off security and licensing and leaves only stability on.
	 */
	public ConsoleReportPrinter(BareFullReport fullReport, Map<String, Boolean> styleMap, boolean bomEnabled)
			throws IOException {
		this.fullReport = fullReport;
		this.ansiStyleCode = ReportStyleConfig.PLAIN.ansiStyleCode();
		this.bomEnabled = bomEnabled;
		dontUseStyle = styleMap.get(Look.nocolor.name());
		if (hasSectionOmission(styleMap)) {
			printSecuritySection = styleMap.get(Section.security.name());
			printStabilitySection = styleMap.get(Section.stability.name());
			printLicensingSection = styleMap.get(Section.licensing.name());
		}
	}

	/**
	 * A null report prints nothing. Otherwise the sections run in the order security, stability,
	 * licensing, each gated by its flag.
	 */
	public void emit() throws IOException {
		if (fullReport == null) {
			log.debug("No report present - nothing to emit!");
			return;
		}
		// This must happen before the sections run, because the stability and licensing filters
		// read exclusionsMap.
		exclusionsMap = fullReport.exclusions;
		if (printSecuritySection) {
			emitSecuritySection();
		}
		if (printStabilitySection) {
			emitStabilitySection();
		}
		if (printLicensingSection) {
			emitLicensingSection();
		}
	}

	private void emitSecuritySection() throws IOException {
		BareSecurityReportV2 securityReport = fullReport.security;
		if (securityReport == null) {
			log.warn("No security report found");
			return;
		}
		for (BareSecuritySingleReportV2 singleSecReport : securityReport.reports) {
			emit(singleSecReport);
		}
	}

	/**
	 * The language title is printed only if at least one advisory still has advice left after the
	 * exclusion filter, so a fully excluded language is silent.
	 */
	private void emit(BareSecuritySingleReportV2 singleSecReport) throws IOException {
		List<BareSecurityAdvice> advisories = Lists.newArrayList(singleSecReport.reports);
		if (!advisories.isEmpty() && hasAdvisoriesToPrint(advisories)) {
			emitTitle("Security assessment for: " + singleSecReport.language);
			for (BareSecurityAdvice advisory : advisories) {
				emit(advisory);
			}
		}
	}

	private boolean hasAdvisoriesToPrint(List<BareSecurityAdvice> entries) {
		for (BareSecurityAdvice entry : entries) {
			if (!withoutExclusions(entry.advices).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws a blank line, a horizontal rule, the centred title, a second rule and a blank line.
	 * The TITLE style applies only to the title line, because the printLine call for the title
	 * resets it.
	 */
	private void emitTitle(String title) throws IOException {
		printLine();
		printLargeCentredTitleLine();
		updatePrintingStyle(ReportStyleConfig.TITLE);
		printLine(center(title));
		printLargeCentredTitleLine();
		printLine();
	}

	/**
	 * Drops excluded advice and sorts the remainder, and prints nothing for the dependency if
	 * nothing is left. In plain mode the name and version are wrapped in >>> <<< markers, since no
	 * colour sets the header apart.
	 */
	private void emit(BareSecurityAdvice advice) throws IOException {
		List<BareAdvice> advisories = sortBySeverityDESC(withoutExclusions(advice.advices));
		if (!advisories.isEmpty()) {
			updatePrintingStyle(ReportStyleConfig.SUBHEADER);
			if (dontUseStyle) {
				printLine("  >>> ", advice.dependency.name(), " ", advice.dependency.version(), " <<<");
			} else {
				printLine("  ", advice.dependency.name(), " ", advice.dependency.version());
			}
			if (!advice.hierarchy.isEmpty()) {
				emitHierarchy(advice.hierarchy);
			}
			if (!advice.locations.isEmpty()) {
				emitLocations(advice.locations);
			}

			// A null safeVersions skips the block entirely. Otherwise each of patch, minor and
			// major is listed only when it is non-null.
			boolean hasSafeUpdates = (advice.safeVersions != null);
			if (hasSafeUpdates) {
				printLine();
				printLine("  safe versions:");
				if (advice.safeVersions.getLatestPatch() != null) {
					printLine("     patch:  " + advice.safeVersions.getLatestPatch());
				}
				if (advice.safeVersions.getLatestMinor() != null) {
					printLine("     minor:  " + advice.safeVersions.getLatestMinor());
				}
				if (advice.safeVersions.getLatestMajor() != null) {
					printLine("     major:  " + advice.safeVersions.getLatestMajor());
				}
				printLine();
			}
			emit(advisories);
		}
	}

	/**
	 * Filters on each advice's own exclusions field, not on exclusionsMap. Advice is kept when
	 * that field is null or empty.
	 */
	private List<BareAdvice> withoutExclusions(Collection<BareAdvice> advisories) {
		return advisories.stream().filter(a -> a.exclusions == null || a.exclusions.isEmpty())
				.collect(Collectors.toList());
	}

	/**
	 * Sorts the given list in place by Severity's natural order, which is the order the enum
	 * declares its constants. That declaration order decides which severity is printed first.
	 */
	private List<BareAdvice> sortBySeverityDESC(List<BareAdvice> advices) {
		advices.sort(new Comparator<BareAdvice>() {
			@Override
			public int compare(BareAdvice o1, BareAdvice o2) {
				return o1.severity.compareTo(o2.severity);
			}
		});
		return advices;
	}

	/**
	 * Each level is indented two more spaces than the one before it. For example, level 0 gets 2+2
	 * spaces and level 1 gets 2+4 spaces.
	 */
	private void emitHierarchy(List<String> hierarchy) throws IOException {
		printLine("  hierarchy: ");
		for (int i = 0; i < hierarchy.size(); i++) {
			printLine("  " + indent((i + 1) * 2) + hierarchy.get(i));
		}

	}

	private void emitLocations(List<String> locations) throws IOException {
		printLine("  locations: ");
		for (int i = 0; i < locations.size(); i++)
			printLine("    * " + locations.get(i));
	}

	/**
	 * For each advice it prints a coloured severity label, then the CVSS score and an optional
	 * EPSS percentage, then a link line, then the wrapped description.
	 */
	private void emit(List<BareAdvice> advices) throws IOException {
		printLine("  advisories:");
		List<BareAdvice> target = Lists.newArrayList(advices);
		for (int i = 0; i < target.size(); i++) {
			print("    -> severity: ");
			// Setting the style right before printLine colours only the severity label, and the
			// surrounding spaces pad the coloured block.
			setSeverityStyle(target.get(i).severity);
			printLine(" ", target.get(i).severity, " ");
			print("       CVSS: ", target.get(i).cvss.toString());
			if (target.get(i).epss != null) {
				// EPSS is stored as a fraction and shown as a percentage with two decimals. For
				// example, 0.1234 becomes 12.34 and prints as "12.34%".
				print(", EPSS: ", String.format("%.2f%%", target.get(i).epss.multiply(new BigDecimal(100))));
			}
			printLine();
			BareAdvice.Link link = findRelevantLink(target.get(i));
			if (link != null) {
				print("       info: ");
				updatePrintingStyle(ReportStyleConfig.INFOLINK);
				printLine(BareAdvice.Link.normalizeCVEUrl(link.url));
			}

			printAdviceDescription(target.get(i).description);
			printLine();
		}
	}

	/**
	 * Prefers the first CVE or NVD link in list order and otherwise falls back to the first link.
	 * It returns null when CollectionFunctions.isEmpty reports no links.
	 */
	private BareAdvice.Link findRelevantLink(BareAdvice advice) {
		if (CollectionFunctions.isEmpty(advice.links))
			return null;
		return advice.links.stream()
				.filter(l -> l.type.equals(BareAdvice.LinkType.CVE) || l.type.equals(BareAdvice.LinkType.NVD))
				.findFirst()
				.orElse(advice.links.get(0));
	}

	/**
	 * Wraps at a fixed character count rather than at word boundaries, then trims each chunk. With
	 * a 132-column terminal, chunks are 125 characters long after the 7-space indentation.
	 */
	private void printAdviceDescription(String description) throws IOException {
		final String indentation = "       ";
		List<String> descLines = splitEqually(description, getTerminalWidth() - indentation.length());
		for (String line : descLines) {
			printLine(indentation + line.trim());
		}
	}

	/**
	 * Column widths are computed across all languages before any table is printed, so every
	 * language's stability table shares the same widths.
	 */
	private void emitStabilitySection() throws IOException {
		BareStabilityReport stabilityReport = fullReport.stability;
		if (stabilityReport == null) {
			log.warn("No stability report found");
			return;
		}
		int maxLibNameLength = getMaxStabilityAdviceLibNameLength(stabilityReport);
		int maxVersionLength = getMaxStabilityAdviceVersionLength(stabilityReport);
		for (BareStabilitySingleReport singleStabReport : stabilityReport.reports) {
			emit(singleStabReport, maxLibNameLength, maxVersionLength);
		}
	}

	private int getMaxStabilityAdviceLibNameLength(BareStabilityReport stabilityReport) {
		int maxLibNameLen = 0;
		for (BareStabilitySingleReport bssr : stabilityReport.reports) {
			for (BareStabilityAdvice bsa : withoutExclusions(bssr)) {
				if (bsa.name.length() > maxLibNameLen) {
					maxLibNameLen = bsa.name.length();
				}
			}
		}
		return maxLibNameLen;
	}

	/**
	 * Takes the longest of the latest major, minor and patch strings over all non-excluded advice,
	 * counting a null version as 0.
	 */
	private int getMaxStabilityAdviceVersionLength(BareStabilityReport stabilityReport) {
		int maxVersionLen = 0;
		for (BareStabilitySingleReport bssr : stabilityReport.reports) {
			for (BareStabilityAdvice bsa : withoutExclusions(bssr)) {
				List<Integer> libVersionsLen = Arrays.asList(
						bsa.latestMajor == null ? 0 : bsa.latestMajor.length(),
						bsa.latestMinor == null ? 0 : bsa.latestMinor.length(),
						bsa.latestPatch == null ? 0 : bsa.latestPatch.length());
				for (int libVer : libVersionsLen) {
					if (libVer > maxVersionLen) {
						maxVersionLen = libVer;
					}
				}
			}
		}
		return maxVersionLen;
	}

	/**
	 * The language title and table appear only when at least one library survives the exclusion
	 * filter.
	 */
	private void emit(BareStabilitySingleReport singleReport, int maxLibNameLen, int maxVersionLen) throws IOException {
		List<BareStabilityAdvice> stabilityAdvisiories = withoutExclusions(singleReport);
		if (stabilityAdvisiories.size() > 0) {
			emitTitle("Stability assessment for: " + singleReport.language);
			emit(stabilityAdvisiories, maxLibNameLen, maxVersionLen);
		}
	}

	/**
	 * Checks each library against the stability library exclusions for this report's language,
	 * matched by name and version, so emit must already have set exclusionsMap.
	 */
	private List<BareStabilityAdvice> withoutExclusions(BareStabilitySingleReport singleReport) {
		List<BareStabilityAdvice> result = new ArrayList<>();
		Set<BareStabilityAdvice> versions = singleReport.versions;
		for (BareStabilityAdvice version : versions) {
			if (!hasExclusion(version.name, version.version, exclusionsMap.getStability().getLibraries(),
					singleReport.language)) {
				result.add(version);
			}
		}

		return result;
	}

	/**
	 * Uses the boxed table when the table plus its two-space indentation fits the terminal.
	 * Otherwise it falls back to one block per library.
	 */
	private void emit(List<BareStabilityAdvice> stabilityAdvisories, int maxLibNameLen, int maxVersionLen)
			throws IOException {
		int stabilityAssessmentTableWidth = getStabilityAssessmentTableWidth("Library Name", "Patch Release",
				"Minor Release", "Major Release", maxLibNameLen, maxVersionLen);
		if (stabilityAssessmentTableWidth + 2 <= getTerminalWidth()) {
			emitStabilityAdviceTable(stabilityAdvisories, maxLibNameLen, maxVersionLen, stabilityAssessmentTableWidth);
		} else {
			for (BareStabilityAdvice stabilityAdvice : Lists.newArrayList(stabilityAdvisories)) {
				emit(stabilityAdvice);
			}
		}
	}

	private void emitStabilityAdviceTable(List<BareStabilityAdvice> stabilityAdvisories, int maxLibNameLen,
			int maxVersionLen, int stabilityAssessmentTableWidth) throws IOException {
		if (!dontUseStyle) {
			emitStyledStabilityAdviceTable(Lists.newArrayList(stabilityAdvisories), maxLibNameLen, maxVersionLen);
		} else {
			emitPlainStabilityAdviceTable(Lists.newArrayList(stabilityAdvisories), maxLibNameLen, maxVersionLen,
					stabilityAssessmentTableWidth);
		}
	}

	/**
	 * The rule spans 70% of the terminal width and is then centred. For example, at 132 columns it
	 * is 92 characters long with 20 spaces on each side.
	 */
	private void printLargeCentredTitleLine() throws IOException {
		char separator = dontUseStyle ? '-' : 0x2500;
		printLine(center(indent((int) (getTerminalWidth() * 0.7), separator)));
	}

	/**
	 * Headers are padded to the wider of their own text and the data maximum, and body cells are
	 * padded to the header widths, so every column lines up.
	 */
	private void emitStyledStabilityAdviceTable(List<BareStabilityAdvice> versions, int maxLibNameLen,
			int maxVersionLen) throws IOException {
		String indentation = "  ";
		String libraryHeader = formatForTableDisplay("Library Name", maxLibNameLen);
		String patchVerHeader = formatForTableDisplay("Patch Release", maxVersionLen);
		String minorVerHeader = formatForTableDisplay("Minor Release", maxVersionLen);
		String majorVerHeader = formatForTableDisplay("Major Release", maxVersionLen);
		printHead(indentation, libraryHeader, patchVerHeader, minorVerHeader, majorVerHeader);
		printBody(versions, indentation, libraryHeader, patchVerHeader, minorVerHeader, majorVerHeader, "│");
		printFoot(indentation, libraryHeader, patchVerHeader, minorVerHeader, majorVerHeader);
	}

	private void printBody(List<BareStabilityAdvice> versions, String indentation, String libraryHeader,
			String patchVerHeader, String minorVerHeader, String majorVerHeader, String separator) throws IOException {
		for (int i = 0; i < versions.size(); i++) {
			String latestPatch = getLatestPatchVer(versions.get(i));
			String latestMinor = getLatestMinorVer(versions.get(i));
			String latestMajor = getLatestMajorVer(versions.get(i));
			printLine(indentation, separator + " ",
					formatForTableDisplay(versions.get(i).name, libraryHeader.length()), " " + separator + " ",
					formatForTableDisplay(latestPatch, patchVerHeader.length()), " " + separator + " ",
					formatForTableDisplay(latestMinor, minorVerHeader.length()), " " + separator + " ",
					formatForTableDisplay(latestMajor, majorVerHeader.length()), " " + separator + " ");
		}
	}

	/**
	 * Each rule segment is the header width plus 2, which covers the single space on each side of
	 * the cell text. The TITLE style applies only to the header text line.
	 */
	private void printHead(String indentation, String libraryHeader, String patchVerHeader, String minorVerHeader,
			String majorVerHeader) throws IOException {
		printLine(indentation, "┌", indent(libraryHeader.length() + 2, '─'), "┬",
				indent(patchVerHeader.length() + 2, '─'), "┬", indent(minorVerHeader.length() + 2, '─'), "┬",
				indent(majorVerHeader.length() + 2, '─'), "┐");
		updatePrintingStyle(ReportStyleConfig.TITLE);
		printLine(indentation, "│ ", libraryHeader, " │ ", patchVerHeader, " │ ", minorVerHeader, " │ ", majorVerHeader,
				" │");
		printLine(indentation, "├", indent(libraryHeader.length() + 2, '─'), "┼",
				indent(patchVerHeader.length() + 2, '─'), "┼", indent(minorVerHeader.length() + 2, '─'), "┼",
				indent(majorVerHeader.length() + 2, '─'), "┤");
	}

	private void printFoot(String indentation, String libraryHeader, String patchVerHeader, String minorVerHeader,
			String majorVerHeader) throws IOException {
		printLine(indentation, "└", indent(libraryHeader.length() + 2, '─'), "┴",
				indent(patchVerHeader.length() + 2, '─'), "┴", indent(minorVerHeader.length() + 2, '─'), "┴",
				indent(majorVerHeader.length() + 2, '─'), "┘");
	}

	/**
	 * Right-pads text with spaces up to maxLength. Longer text is returned unchanged, because
	 * indent adds nothing for a negative count. For example, "Library Name" (12 characters) padded
	 * to 20 gains 8 spaces.
	 */
	private String formatForTableDisplay(String text, int maxLength) {
		text = text + indent(maxLength - text.length());
		return text;
	}

	/**
	 * The plain variant prints a pipe-separated header, a dash rule as wide as the computed table
	 * width, and the body, with no top or bottom border.
	 */
	private void emitPlainStabilityAdviceTable(List<BareStabilityAdvice> versions, int maxLibNameLen, int maxVersionLen,
			int tabWidth) throws IOException {
		String indentation = "  ";
		String libraryHeader = formatForTableDisplay("Library Name", maxLibNameLen);
		String patchVerHeader = formatForTableDisplay("Patch Release", maxVersionLen);
		String minorVerHeader = formatForTableDisplay("Minor Release", maxVersionLen);
		String majorVerHeader = formatForTableDisplay("Major Release", maxVersionLen);

		printLine(indentation, "| ", libraryHeader, " | ", patchVerHeader, " | ", minorVerHeader, " | ", majorVerHeader,
				" | ");
		printLine(indentation, indent(tabWidth, '-'));
		printBody(versions, indentation, libraryHeader, patchVerHeader, minorVerHeader, majorVerHeader, "|");
	}

	/**
	 * In this fallback each library name is printed in title style, followed by only the releases
	 * that are non-empty.
	 */
	private void emit(BareStabilityAdvice stabilityAdvice) throws IOException {
		String indentation = "  ";
		updatePrintingStyle(ReportStyleConfig.TITLE);
		printLine(indentation, stabilityAdvice.name);
		String latestPatch = getLatestPatchVer(stabilityAdvice);
		if (!latestPatch.isEmpty()) {
			printLine(indentation, "- Patch release: ", latestPatch);
		}
		String latestMinor = getLatestMinorVer(stabilityAdvice);
		if (!latestMinor.isEmpty()) {
			printLine(indentation, "- Minor release: ", latestMinor);
		}
		String latestMajor = getLatestMajorVer(stabilityAdvice);
		if (!latestMajor.isEmpty()) {
			printLine(indentation, "- Major release: ", latestMajor);
		}
	}

	private String getLatestMajorVer(BareStabilityAdvice stabilityAdvice) {
		return stabilityAdvice.latestMajor == null ? "" : stabilityAdvice.latestMajor;
	}

	private String getLatestMinorVer(BareStabilityAdvice stabilityAdvice) {
		return stabilityAdvice.latestMinor == null ? "" : stabilityAdvice.latestMinor;
	}

	private String getLatestPatchVer(BareStabilityAdvice stabilityAdvice) {
		return stabilityAdvice.latestPatch == null ? "" : stabilityAdvice.latestPatch;
	}

	/**
	 * Sums the padded header widths plus 4×2 padding spaces and 5 separators. For example, with
	 * maxLibNameLen 20 and maxVersionLen 8, the widths are 20+13+13+13, because each release
	 * header is longer than 8, plus 13, giving 72.
	 */
	private int getStabilityAssessmentTableWidth(String libraryHeader, String patchVerHeader, String minorVerHeader,
			String majorVerHeader, int maxLibNameLen, int maxVersionLen) {
		int spaces = 2;
		int separators = 5;
		int headers = 4;
		return formatForTableDisplay(libraryHeader, maxLibNameLen).length()
				+ formatForTableDisplay(patchVerHeader, maxVersionLen).length()
				+ formatForTableDisplay(minorVerHeader, maxVersionLen).length()
				+ formatForTableDisplay(majorVerHeader, maxVersionLen).length() + (headers * spaces + separators);
	}

	private List<String> getLicenseIDs(Set<BareLicenseV2> licenses) {
		List<String> licIDs = new ArrayList<>();
		for (BareLicenseV2 license : CollectionFunctions.parseNull(licenses)) {
			licIDs.add(license.id);
		}
		return licIDs;
	}

	private List<String> getPolicyIDs(Set<BareLicenseViolation> violations) {
		List<String> policyIDs = new ArrayList<>();
		for (BareLicenseViolation bareLicenseViolation : violations) {
			policyIDs.add(bareLicenseViolation.policyName);
		}
		return policyIDs;
	}

	/**
	 * For each language it builds rows keyed 1 (status symbol, a space, then the name), 2
	 * (version) and 3 (text), tracks the column widths, and then prints a sorted table. The text
	 * column checks exclusion first, then warnings, then violations, then licenses, while the
	 * symbol checks violations before warnings. An entry with both therefore gets the forbidden
	 * symbol next to the "No licenses found" text.
	 */
	private void emitLicensingSection() throws IOException {
		BareLicensingReportV2 licensingReport = fullReport.licensing;
		if (licensingReport == null) {
			log.warn("No licensing report found");
			return;
		}
		if ((licensingReport != null) && !licensingReport.reports.isEmpty()) {
			for (BareLicensingSingleReportV2 singleReport : licensingReport.reports) {
				int maxLibNameLen = 0;
				int maxVersionLen = 0;
				int maxlicenseColLen = 0;
				List<Map<Integer, String>> licTable = new ArrayList<>();
				for (BareLicensingEntry entry : singleReport.results) {
					maxLibNameLen = Math.max(maxLibNameLen, entry.name.length());
					// String.valueOf turns a null version into "null", and that is also the text
					// measured for the column width.
					maxVersionLen = Math.max(maxVersionLen, String.valueOf(entry.version).length());
					Map<Integer, String> row = new HashMap<>();
					boolean excluded = hasExclusion(entry.name, entry.version,
							exclusionsMap.getLicensing().getLibraries(),
							singleReport.language);
					// The symbol is the first character and the name starts at index 2, and
					// emitLicenseTable relies on this layout when it reads the row back.
					row.put(1, licenseStatusSymbol(entry, excluded) + " " + entry.name);
					row.put(2, String.valueOf(entry.version));
					if (excluded) {
						// This lookup is non-null because hasExclusion just matched the same name,
						// version, list and language. Exclusion text is left out of
						// maxlicenseColLen and is truncated when printed instead.
						BareExclusionByLibrary exclusion = getExclusion(entry.name, entry.version,
								exclusionsMap.getLicensing().getLibraries(),
								singleReport.language);
						row.put(3, exclusion.description);
					} else if (!CollectionFunctions.isEmpty(entry.warnings)) {
						String warningText = "No licenses found";
						row.put(3, warningText);
						maxlicenseColLen = Math.max(maxlicenseColLen, warningText.length());
					} else if (!CollectionFunctions.isEmpty(entry.violations)) {
						String violationText = "License denied due to policies: "
								+ String.join(", ", getPolicyIDs(entry.violations));
						row.put(3, violationText);
						maxlicenseColLen = Math.max(maxlicenseColLen, violationText.length());
					} else {
						String licText = String.join(", ", getLicenseIDs(entry.licenses));
						row.put(3, licText);
						maxlicenseColLen = Math.max(maxlicenseColLen, licText.length());
					}
					licTable.add(row);
				}
				emitTitle(createLicensingTitle(singleReport));
				emitLicenseTable(sortByLicenseSymbolDESC(licTable), maxLibNameLen, maxVersionLen, maxlicenseColLen);
				printLine();
			}
		}
	}

	private String createLicensingTitle(BareLicensingSingleReportV2 singleReport) {
		if (bomEnabled) {
			return "Bill of materials for: " + singleReport.language;
		}
		return "Licensing assessment for: " + singleReport.language;
	}

	/**
	 * Sorts in place so that forbidden rows (3 points) come first, then unknown (2), excluded (1)
	 * and valid (0). List.sort is stable, so rows with the same symbol keep their input order.
	 */
	private List<Map<Integer, String>> sortByLicenseSymbolDESC(List<Map<Integer, String>> licTable) {
		licTable.sort(new Comparator<Map<Integer, String>>() {

			@Override
			public int compare(Map<Integer, String> row1, Map<Integer, String> row2) {
				return getLicenseSymbolPoints(row2) - getLicenseSymbolPoints(row1);
			}

			private int getLicenseSymbolPoints(Map<Integer, String> row) {
				char symbol = row.get(1).charAt(0);
				if (symbol == FORBIDDEN_LICENSE_SYMBOL)
					return 3;
				else if (symbol == UNKNOWN_LICENSE_SYMBOL)
					return 2;
				else if (symbol == EXCLUDED_LICENSE_SYMBOL)
					return 1;
				return 0;
			}

		});
		return licTable;
	}

	/**
	 * A row's width is 4 (indent, symbol and space) plus the name width, the version width, two
	 * 6-space gaps and the license width. For example, 4+30+10+12+40 = 96, which is under 132, so
	 * each row fits on one line. Otherwise the version and text move to a second line.
	 */
	private void emitLicenseTable(List<Map<Integer, String>> licenseTable, int maxLibNameLen, int maxVersionLen,
			int maxlicenseColLen) throws IOException {
		int colSpace = 6;
		int maxRowLen = 4 + maxLibNameLen + maxVersionLen + colSpace * 2 + maxlicenseColLen;
		boolean useFullscreenLayout = maxRowLen < getTerminalWidth();
		for (Map<Integer, String> row : licenseTable) {
			print("  ");
			// The symbol is printed alone so that only it takes the status colour, and the name
			// then gets the TITLE style.
			char statusSymbol = row.get(1).charAt(0);
			styleLicenseStatusSymbol(statusSymbol);
			print(statusSymbol);
			print(" ");
			updatePrintingStyle(ReportStyleConfig.TITLE);
			String componentName = row.get(1).substring(2);
			print(componentName);
			String version = row.get(2);
			if (useFullscreenLayout) {
				print(indent((maxLibNameLen - componentName.length()) + colSpace));
				print(version);
				print(indent((maxVersionLen - version.length()) + colSpace));
				if (statusSymbol == EXCLUDED_LICENSE_SYMBOL) {
					// The used space is everything before the text column. For example, 96−40 = 56
					// leaves 76 columns for the exclusion description on a 132-column terminal.
					printExclusionDescription(row.get(3), maxRowLen - maxlicenseColLen);
				} else {
					printLine(row.get(3));
				}
			} else {
				printLine();
				print("    " + version);
				print(" | ");
				if (statusSymbol == EXCLUDED_LICENSE_SYMBOL) {
					// The four spaces and " | " before the version add up to this used width.
					printExclusionDescription(row.get(3), 4 + 3 + version.length());
				} else {
					printLine(row.get(3));
				}
			}
		}
	}

	/**
	 * Text that fits in one chunk prints in full. Longer text prints only its first chunk, cut
	 * down by ellipsis. Empty text splits into zero chunks and prints as an empty line.
	 */
	private void printExclusionDescription(String text, int usedSpace) throws IOException {
		List<String> lines = splitEqually(text, getTerminalWidth() - usedSpace);
		if (lines.size() > 1) {
			printLine(ellipsis(lines.get(0)));
		} else {
			printLine(text);
		}
	}

	/**
	 * Drops the last three characters, trims, and appends "...", so the result is never longer
	 * than the input. For example, "abcdefgh" becomes "abcde...". Text shorter than 4 characters
	 * is returned unchanged.
	 */
	private String ellipsis(String text) {
		if (text.length() >= 4) {
			return text.substring(0, text.length() - 3).trim() + "...";
		}
		return text;
	}

	/**
	 * Exclusion outranks violations, which outrank warnings. An entry with none of these counts as
	 * valid.
	 */
	private char licenseStatusSymbol(BareLicensingEntry entry, boolean excluded) {
		if (excluded)
			return EXCLUDED_LICENSE_SYMBOL;
		if (!CollectionFunctions.isEmpty(entry.violations))
			return FORBIDDEN_LICENSE_SYMBOL;
		if (!CollectionFunctions.isEmpty(entry.warnings))
			return UNKNOWN_LICENSE_SYMBOL;
		return VALID_LICENSE_SYMBOL;
	}

	private boolean hasExclusion(String name, String version, List<BareExclusionByLibrary> exclusions,
			Language language) {
		return (getExclusion(name, version, exclusions, language) != null);
	}

	/**
	 * Returns the first exclusion in list order whose appliesTo matches, so list order decides
	 * which description is shown. It returns null if none match.
	 */
	private BareExclusionByLibrary getExclusion(String name, String version, List<BareExclusionByLibrary> exclusions,
			Language language) {
		for (BareExclusionByLibrary exclusion : exclusions) {
			if (exclusion.appliesTo(language, name, version)) {
				return exclusion;
			}
		}
		return null;
	}

	/**
	 * A character outside the four symbols leaves the current style unchanged.
	 */
	private void styleLicenseStatusSymbol(char symbol) {
		switch (symbol) {
		case EXCLUDED_LICENSE_SYMBOL:
			updatePrintingStyle(ReportStyleConfig.BOLD_GRAY);
			break;
		case UNKNOWN_LICENSE_SYMBOL:
			updatePrintingStyle(ReportStyleConfig.BOLD_YELLOW);
			break;
		case VALID_LICENSE_SYMBOL:
			updatePrintingStyle(ReportStyleConfig.BOLD_GREEN);
			break;
		case FORBIDDEN_LICENSE_SYMBOL:
			updatePrintingStyle(ReportStyleConfig.BOLD_RED);
			break;
		}
	}

	/**
	 * Builds a new terminal on every call, with a dumb terminal allowed, so the width is re-read
	 * at each layout step. Any width under 60, including 0, is replaced by DEFAULT_TERMINAL_WIDTH.
	 */
	private int getTerminalWidth() throws IOException {
		TerminalBuilder terminalBuilder = TerminalBuilder.builder().dumb(true);
		int terminalWidth = terminalBuilder.build().getWidth();
		if (terminalWidth < 60) {
			terminalWidth = DEFAULT_TERMINAL_WIDTH;
		}
		return terminalWidth;
	}

	private String indent(int nSpaces) {
		return indent(nSpaces, ' ');
	}

	/**
	 * A zero or negative count yields the empty string, and formatForTableDisplay and center rely
	 * on this.
	 */
	private String indent(int nSpaces, char symbol) {
		String indentation = "";
		for (int i = 0; i < nSpaces; i++) {
			indentation = indentation + symbol;
		}
		return indentation;
	}

	/**
	 * Cuts the text into fixed-size chunks, where the last chunk may be shorter. For example,
	 * "abcdefg" with size 3 gives "abc", "def" and "g". A size of zero or less returns the whole
	 * text as one chunk, and empty text returns an empty list.
	 */
	private List<String> splitEqually(String text, int size) {
		List<String> ret = new ArrayList<String>();
		size = size <= 0 ? text.length() : size;
		for (int start = 0; start < text.length(); start += size) {
			ret.add(text.substring(start, Math.min(text.length(), start + size)));
		}
		return ret;
	}

	/**
	 * Every argument in one call shares the current style, and null arguments print as "null". The
	 * reset to PLAIN afterwards is what makes each updatePrintingStyle call affect only the next
	 * print or printLine.
	 */
	private void print(Object... texts) {
		for (Object text : texts) {
			DEFAULT_OUTPUT_STREAM.print(Ansi.formatMessage(text == null ? "null" : text.toString(), ansiStyleCode));
		}
		updatePrintingStyle(ReportStyleConfig.PLAIN);
	}

	private void printLine(Object... texts) {
		print(texts);
		System.out.println();

	}

	/**
	 * Pads both sides with half of the leftover width, using integer division. An odd leftover
	 * loses one column, and a line wider than the terminal gets no padding.
	 */
	private String center(String line) throws IOException {
		int remainingSpaceHalved = (getTerminalWidth() - line.length()) / 2;
		return indent(remainingSpaceHalved) + line + indent(remainingSpaceHalved);
	}

	/**
	 * In nocolor mode every style change is ignored.
	 */
	private void updatePrintingStyle(ReportStyleConfig style) {
		if (!dontUseStyle) {
			this.ansiStyleCode = style.ansiStyleCode();
		}
	}

	/**
	 * Maps each known severity to its colour, and any other value falls back to PLAIN.
	 */
	private void setSeverityStyle(BareAdvice.Severity severity) {
		switch (severity) {
		case CRITICAL:
			updatePrintingStyle(ReportStyleConfig.CRITICAL_SEVERITY);
			break;
		case HIGH:
			updatePrintingStyle(ReportStyleConfig.HIGH_SEVERITY);
			break;
		case MEDIUM:
			updatePrintingStyle(ReportStyleConfig.MEDIUM_SEVERITY);
			break;
		case LOW:
			updatePrintingStyle(ReportStyleConfig.LOW_SEVERITY);
			break;
		default:
			updatePrintingStyle(ReportStyleConfig.PLAIN);
		}
	}
}
