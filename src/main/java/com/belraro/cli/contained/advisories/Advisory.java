/*
 * Models one security advisory for a library and decides whether a dependency name and version
 * fall under it. The constructor stores raw fields, and cleanup() then normalizes them in place:
 * it strips range whitespace, derives fixed versions and the CVE, drops malformed CVE/CWE ids,
 * fills a missing severity or CVSS from the other, and caps CVSS by severity. appliesTo combines a
 * name rule chosen by the library's language with a version check delegated to a VersionMatcher,
 * which is picked from the range on first use and kept. A static table loaded from a classpath
 * resource can replace the range per CVE, and toBareAdvice exports the advisory.
 */
package com.belraro.cli.contained.advisories;

import com.belraro.cli.contained.advisories.VersionMatchers.VersionMatcher;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareAdvice;
import com.belraro.common.concepts.bare.BareAdvice.AdviceType;
import com.belraro.common.concepts.bare.BareAdvice.Link;
import com.belraro.common.concepts.bare.BareAdvice.Severity;
import com.belraro.common.concepts.bare.BareLibrary;
import com.belraro.common.functions.FileFunctions;
import com.belraro.common.functions.StringFunctions;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Advisory {

	private static final Logger log = LoggerFactory.getLogger(Advisory.class);

	private UUID id;

	private String source;

	private BareLibrary library;

	private String description;

	private Severity severity;

	private List<Link> links;

	private BigDecimal cvss;

	private String versionRange;

	private String cve;

	private String cwe;

	private List<String> fixedVersions;
	
	/**
	 * Set lazily by versionMatcher() on first version check or cleanup, and left out of serialized
	 * state.
	 */
	private transient VersionMatcher versionMatcher;

	public Advisory(UUID id, String source, BareLibrary library, String description, Severity severity, BigDecimal cvss,
			List<Link> links, String versionRange) {
		this(id, source, library, description, severity, cvss, links, versionRange, null, null);
	}

	public Advisory(UUID id, String source, BareLibrary library, String description, Severity severity, BigDecimal cvss,
			List<Link> links, String versionRange, String cwe, String cve) {
		this.id = id;
		this.source = source;
		this.library = library;
		this.description = description;
		this.severity = severity;
		// The list is never null, so getLinks callers and computeCVE can iterate it directly.
		this.links = links == null ? Collections.emptyList() : Collections.unmodifiableList(links);
		this.cvss = cvss;
		this.versionRange = versionRange;
		this.cwe = cwe;
		// Without an explicit CVE, one is derived from the links by BareAdvice.computeCVE.
		this.cve = (cve != null) ? cve : BareAdvice.computeCVE(this.links);
	}

	public UUID getId() {
		return id;
	}

	public String getSource() {
		return source;
	}

	public BareLibrary getLibrary() {
		return library;
	}

	public String getDescription() {
		return description;
	}

	public Severity getSeverity() {
		return severity;
	}

	public List<Link> getLinks() {
		return links;
	}

	public BigDecimal getCvss() {
		return cvss;
	}

	public String getVersionRange() {
		return versionRange;
	}

	public String getCve() {
		return cve;
	}

	public String getCwe() {
		return cwe;
	}

	public void forceSource(String source) {
		this.source = source;
	}

	public List<String> getFixedVersions() {
		return fixedVersions;
	}

	/**
	 * Any exception from name or version matching, e.g. the IllegalArgumentException from
	 * findForRange, is logged and counted as no match.
	 */
	public boolean appliesTo(String name, String version) {
		try {
			return nameMatches(name) && versionMatches(version);
		} catch (Exception ex) {
			log.error(
					"Something went wrong with advice " + this.id + " while checking " + "library " + library
							+ " version " + version,
					ex);
			return false;
		}
	}

	public boolean versionMatches(String other) {
		// A null version counts as affected, so a dependency of unknown version matches on its
		// name alone.
		return (other == null) ? true : versionMatcher().matches(versionRange, other);
	}

	private boolean nameMatches(String depeName) {
		String currName = library.name;
		// Every asterisk is removed and the rest becomes a case-insensitive prefix: "org.foo*"
		// matches "org.foo.bar".
		if(currName.contains("*")) {
			return depeName.toLowerCase().startsWith(currName.toLowerCase().replace("*", ""));
		}
		// Go names match by case-insensitive prefix, so packages below the advised module path
		// also match.
		if (library.language == Language.golang) {
			return depeName.toLowerCase().startsWith(currName.toLowerCase());
		} else if (library.language == Language.perl) {
			// advices are stored with :: while dependency names may
			// use -
			depeName = convertToCpanName(depeName);
			// Case-sensitive comparison after dashes become "::", e.g. "Foo-Bar" is compared as
			// "Foo::Bar".
			return depeName.equals(currName);
		}

		else {
			return depeName.equalsIgnoreCase(currName);
		}
	}
	
	public static String convertToCpanName(String name) {
		return name.replaceAll("-", "::");
	}

	/**
	 * The matcher is chosen once from the current range and reused for later checks and fix
	 * computation.
	 */
	private final VersionMatcher versionMatcher() {
		if (versionMatcher == null) {
            versionMatcher = VersionMatchers.findForRange(versionRange);			
		}
		return versionMatcher;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		Advisory advice = (Advisory) o;
		// Identity rests only on id, so two advisories with the same UUID are equal whatever their
		// other fields.
		return id.equals(advice.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return "[id=" + id + ", library=" + library + ", severity=" + severity + ", range=" + versionRange + ", cvss=" + cvss+"]";
	}

	/**
	 * Mutates this instance and returns it for chaining. The severity/CVSS filling must come
	 * before the cap below, which reads both and would fail on a null cvss.
	 */
	public Advisory cleanup() {
		// remove whitespace from the version range
		versionRange = cleanupVersionRange(versionRange);

		// Let's compute list of fixes
		if (fixedVersions == null) {
			// Stays null when the matcher returns null, so a later cleanup call tries again.
			fixedVersions = computeFixedVersions();
		}

		if (cve == null) {
			cve = computeCVE();
		}
		// The id is trimmed and kept only if it starts with "cve-" in any case; otherwise it
		// becomes null.
		if (cve != null) {
			cve = cve.trim();
			if (!isValidCVE(cve)) {
				cve = null;
			}
		}

		if (!isValidCWE(cwe)) {
			if (cwe != null) {
				log.debug("Detected advice with invalid CWE: {}", cwe);
			}
			cwe = null;
		}

		if (library.name.indexOf(' ') != -1) {
			log.debug("Detected advice with name containing spaces: library='{}', uuid={} - trimmed it :)", library, id);
			library = new BareLibrary(library.name.trim(), library.language);
		}

		// Each missing value is derived from the other: cvss 8.1 with no severity gives HIGH, and
		// LOW with no cvss gives 2. With both missing, severity becomes MEDIUM first and then cvss
		// 5, plus a warning.
		if ((cvss == null) || (severity == null)) {
			boolean warn = ((cvss == null) && (severity == null));

			if (severity == null) {
				if(cvss==null) {
					this.severity = Severity.MEDIUM;
				} else {
					this.severity = computeSeverity(cvss);
				}
				log.debug("Advice {} in database {} does not declare severity, asssuming severity = {}, cvss = {}", id,
						source, severity, cvss);
			}

			if (cvss == null) {
				this.cvss = computeCvss(severity);
				log.debug("Advice {} in database {} does not declare cvss, asssuming severity = {}, cvss = {}", id,
						source, severity, cvss);
			}

			if (warn) {
				log.warn("Advice {} in database {} does not declare cvss or severity: asssuming severity = {}, cvss = {}", id,
						source, severity, cvss);
			}
		}
		
		// Caps the score to what the severity allows: MEDIUM with cvss 9.8 becomes 8.75, LOW with
		// 6.0 becomes 4.75. HIGH is not capped, and a severity missing from the table is capped at
		// 10.
		if(this.severity != Severity.HIGH) {
			BigDecimal maxCvss = MAX_CVSS_BY_SEVERITY.getOrDefault(this.severity, BigDecimal.TEN);
			if (log.isDebugEnabled() && this.cvss.compareTo(maxCvss) > 0) {
				log.debug("Advice {} in database {} has severity {} and cvsss {}: will be adjusted!", id, source, severity,
						cvss);
			}
			this.cvss = this.cvss.min(maxCvss);
		}

		// Stored with "::" so nameMatches can compare it against the converted dependency name.
		if (library.language == Language.perl) {
			library = new BareLibrary(convertToCpanName(library.name), library.language);
		}

		if(StringFunctions.hasHighSurrogateChars(description)) {
			description = StringFunctions.removeHighSurrogateChars(description);
		}
		
		return this;
	}

	/**
	 * Delegates to the matcher picked for the current range; the result may be empty or null.
	 */
	private List<String> computeFixedVersions() {
		List<String> res = versionMatcher().getFixedVersions(this.versionRange);
		if (res == null) {
			log.debug("No fixes for advice {}", this);
		}
		return res;
	}

	/**
	 * The first link that yields a CVE id wins.
	 */
	private String computeCVE() {
		if (links != null) {
			for (Link link : links) {
				String cve = link.computeCVE();
				if (cve != null)
					return cve;
			}
		}

		return null;
	}

	public static boolean isValidCVE(String cveid) {
		return cveid != null && cveid.toLowerCase().startsWith("cve-");
	}

	private static String cleanupVersionRange(String range) {
		if(range != null) {
			range = range.replaceAll("\\s", "");
		}
		return range;
	}
	
	public static boolean isValidCWE(String cweid) {
		return cweid != null && cweid.toLowerCase().startsWith("cwe-");
	}

	private static final BigDecimal SEVERITY_THRESHOLD_SUGG = BigDecimal.valueOf(1.0); 
	private static final BigDecimal SEVERITY_THRESHOLD_MEDI = BigDecimal.valueOf(4.0); 
	private static final BigDecimal SEVERITY_THRESHOLD_HIGH = BigDecimal.valueOf(7.0); 
	
	/**
	 * Lower bounds are inclusive: null or 0 gives NONE, 0.5 gives SUGGEST, 3.9 gives LOW, 4.0
	 * gives MEDIUM and 7.0 gives HIGH.
	 */
	public static Severity computeSeverity(BigDecimal score) {
		if(score != null && score.doubleValue() != 0.0) {
			if(score.compareTo(SEVERITY_THRESHOLD_SUGG) < 0) {
				return Severity.SUGGEST;
			}
			if(score.compareTo(SEVERITY_THRESHOLD_MEDI) < 0) {
				return Severity.LOW;
			}
			if(score.compareTo(SEVERITY_THRESHOLD_HIGH) < 0) {
				return Severity.MEDIUM;
			}
			return Severity.HIGH;
		} else {
			return Severity.NONE;
		}
	}

	/**
	 * A null severity throws NullPointerException at the switch. Each score maps back through
	 * computeSeverity to its severity (9 to HIGH, 5 to MEDIUM, 2 to LOW, 0.25 to SUGGEST); NA and
	 * NONE both give 0.
	 */
	public static BigDecimal computeCvss(Severity severity) {
		BigDecimal res;
		switch (severity) {
		case HIGH:
			res = BigDecimal.valueOf(9L);
			break;
		case MEDIUM:
			res = BigDecimal.valueOf(5L);
			break;
		case LOW:
			res = BigDecimal.valueOf(2L);
			break;
		case SUGGEST:
			res = BigDecimal.valueOf(0.25);
			break;
		case NA:
		case NONE: {
			res = BigDecimal.ZERO;
			break;
		}
		default: {
			log.warn("Unknown severity when parsing advice - wtf?");
			res = BigDecimal.ZERO;
			break;
		}
		}

		return res;

	}

	/**
	 * Built from computeCvss, so each cap sits a quarter below the default score of the next
	 * severity up: MEDIUM 8.75 and LOW 4.75.
	 */
	private static final Map<Severity, BigDecimal> MAX_CVSS_BY_SEVERITY = new HashMap<>();
	static {
		BigDecimal quarter = BigDecimal.valueOf(0.25);
		MAX_CVSS_BY_SEVERITY.put(Severity.HIGH, BigDecimal.TEN);
		MAX_CVSS_BY_SEVERITY.put(Severity.MEDIUM, computeCvss(Severity.HIGH).subtract(quarter));
		MAX_CVSS_BY_SEVERITY.put(Severity.LOW, computeCvss(Severity.MEDIUM).subtract(quarter));
		MAX_CVSS_BY_SEVERITY.put(Severity.SUGGEST, quarter);
		MAX_CVSS_BY_SEVERITY.put(Severity.NONE, BigDecimal.ZERO);
		MAX_CVSS_BY_SEVERITY.put(Severity.NA, BigDecimal.ZERO);
	}

	/**
	 * Maps a CVE id to a replacement version range; it is filled once while the class initializes.
	 */
	private static final Map<String, String> CVE_RANGE_CORRECTIONS = new HashMap<>();

	static {
		// we load the internal database of corrections
		Properties props = FileFunctions.loadPropertiesFromResource("/cve-range-corrections.properties", false);
		for (Entry<Object, Object> entry : props.entrySet()) {
			CVE_RANGE_CORRECTIONS.put(entry.getKey().toString(), entry.getValue().toString());
		}
		log.debug("Loaded {} range corrections from internal database", CVE_RANGE_CORRECTIONS.size());
	}

	/**
	 * Uses the CVE as held now, so calling it after cleanup picks up a CVE derived from the links.
	 */
	public void applyCveRangeCorrection() {
		applyCveRangeCorrection(this.cve);
	}

	private void applyCveRangeCorrection(String cve) {
		if (cve != null) {
			String range = CVE_RANGE_CORRECTIONS.get(cve);
			if (range != null) {
				// The replacement range gets the same whitespace removal as cleanup applies.
				this.versionRange = cleanupVersionRange(range);

				if (log.isDebugEnabled()) {
					log.debug("Advice {} CVE {} corrected its range to {}", id, cve, range);
				}
			}
		}
	}

	/**
	 * Exported as a SECURITY advice with an empty set; source and fixedVersions are not carried
	 * over.
	 */
	public BareAdvice toBareAdvice() {
		return new BareAdvice(
				id, library, description,
				severity, cvss, AdviceType.SECURITY, links, 
				versionRange, Collections.emptySet(), cwe, cve);
	}

}
