/*
 * Holds one advisory about a library as public final fields: severity, CVSS, EPSS, CVE and CWE,
 * version range, exclusions and typed links. The nested Link type pulls CVE ids out of CVE and NVD
 * links, expands bare CVE ids into full detail addresses, and compares links while ignoring the
 * scheme and a trailing slash. When no cve is passed, the main constructor takes it from the first
 * link that yields one. withExpandedUrls rebuilds the advice with expanded links, and computeScore
 * turns a Severity into a fixed number.
 */
package com.belraro.common.concepts.bare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BareAdvice {

	/**
	 * These are the scores that computeScore returns. SUGGEST gets 0.9 (this value minus 0.1), LOW
	 * gets this 1.0, and MEDIUM, HIGH and CRITICAL get the next three values.
	 */
	private static final BigDecimal SEVERITY_THRESHOLD_SUGG = BigDecimal.valueOf(1.0);
	private static final BigDecimal SEVERITY_THRESHOLD_MEDI = BigDecimal.valueOf(4.0);
	private static final BigDecimal SEVERITY_THRESHOLD_HIGH = BigDecimal.valueOf(7.0);
	private static final BigDecimal SEVERITY_THRESHOLD_CRIT = BigDecimal.valueOf(9.5);

	public static enum Severity {
		CRITICAL,
		HIGH,
		MEDIUM,
		LOW,
		NONE,
		NA,
		SUGGEST;
	}

	public static enum AdviceType {
		SECURITY,
		DEFECT,
		LEGAL,
		SUGGEST;
	}

	public static enum LinkType {
		BUGTRACKER,
		CVE, //may contain a CVE ID, may be a link to a CVE (normal or custom)
		ANNOUNCE,
		NVD, //link to NVD
		INFO, //generic link to an info page
		FIX; //link to fix info
	}

	public static class Link {
		public final LinkType type;
		public final String url;

		public Link(LinkType type, String url) {
			this.type = type;
			this.url = url;
		}

		@Override
		public String toString() {
			return type + ":" + url;
		}

		/**
		 * Only the sanitized URLs are compared, so the link types are ignored; both urls must be
		 * non-null.
		 */
		public boolean equivalentTo(Link other) {
			String thisUrl = sanitize(this.url);
			String othrUrl = sanitize(other.url);
			return thisUrl.equals(othrUrl);
		}

		public String normalizedUrl() {
			if (LinkType.CVE == type) {
				return normalizeCVEUrl(url);
			} else {
				return url;
			}
		}

		/**
		 * Only CVE and NVD links are searched, and other types or urls without "CVE-" give null.
		 * The result runs from the last "CVE-" to the end of the url, so any trailing text is
		 * kept.
		 */
		public String computeCVE() {
			String cve = null;
			if (type == LinkType.CVE || type == LinkType.NVD) {
				int i = url.lastIndexOf("CVE-");
				if (i != -1) {
					cve = url.substring(i);
				}
			}
			return cve;
		}

		public static String sanitize(String url) {
			int slash = url.indexOf("/");
			if (slash == -1) {
				return url;
			} else {
				//////////////////////////////////////////////////////////
				// we drop anything before the first slash and a trailing slash
				//////////////////////////////////////////////////////////
				int end = url.length();
				if (url.endsWith("/")) {
					end--;
				}
				String text = url.substring(slash, end);
				return text;
			}
		}

		/**
		 * A value without any slash is taken as a bare CVE id and gets the NVD detail page prefix;
		 * anything with a slash is returned as is.
		 */
		public static String normalizeCVEUrl(String url) {
			if (url.indexOf('/') == -1) {
				return "https://nvd.nist.gov/vuln/detail/" + url;
			} else {
				return url;
			}
		}
	}

	public final UUID id;
	public final BareLibrary library;
	public final String description;
	public final Severity severity;
	public final List<Link> links;
	public final AdviceType type;
	public final BigDecimal cvss;
	public final String versionRange;
	public final Set<String> exclusions;
	public final String cve;
	public final String cwe;
	public final BigDecimal epss;

	public BareAdvice(UUID id, BareLibrary library, String description,
			Severity severity, BigDecimal cvss, AdviceType type,
			List<Link> links, String versionRange) {
		this(id, library, description, severity, cvss, type, links, versionRange, Collections.emptySet(), null, null);
	}

	public BareAdvice(UUID id, BareLibrary library, String description,
			Severity severity, BigDecimal cvss, AdviceType type,
			List<Link> links, String versionRange, Set<String> exclusions, String cwe, String cve) {
		this(id, library, description, severity, cvss, type, links, versionRange, exclusions, cwe, cve, null);
	}

	public BareAdvice(
			UUID id,
			BareLibrary library,
			String description,
			Severity severity,
			BigDecimal cvss,
			AdviceType type,
			List<Link> links,
			String versionRange,
			Set<String> exclusions,
			String cwe,
			String cve,
			BigDecimal epss) {
		this.id = id;
		this.library = library;
		this.description = description;
		this.severity = severity;
		// The list is wrapped, not copied, so links must be non-null and later changes to the
		// caller's list show through.
		this.links = Collections.unmodifiableList(links);
		this.type = type;
		this.cvss = cvss;
		this.versionRange = versionRange;
		this.exclusions = exclusions;
		this.cwe = cwe;

		// An explicit cve wins. Otherwise the first link whose computeCVE is non-null supplies it,
		// or the field is null if no link does.
		this.cve = (cve != null ? cve : computeCVE(links));
		this.epss = epss;
	}

	@Override
	public String toString() {
		return "BareAdvice [id=" + id + ", library=" + library + ", description=" + description + ", severity=" + severity + ", links=" + links + ", type=" + type + ", cvss=" + cvss + ", versionRange=" + versionRange + ", exclusions=" + exclusions + ", cve=" + cve + ", cwe=" + cwe + ", epss=" + epss + "]";
	}

	/**
	 * cve is passed through unchanged rather than recomputed from the expanded links.
	 */
	public BareAdvice withExpandedUrls() {
		List<Link> newLinks = new ArrayList<>();
		for (Link link : links) {
			newLinks.add(new Link(link.type, link.normalizedUrl()));
		}
		return new BareAdvice(id, library, description, severity, cvss, type, newLinks, versionRange, exclusions, cwe, cve, epss);
	}

	public String computeCVE() {
		return computeCVE(links);
	}

	/**
	 * Links are checked in list order and the first hit is returned.
	 */
	public static String computeCVE(List<Link> links) {
		for (Link link : links) {
			String cve = link.computeCVE();
			if (cve != null) {
				return cve;
			}
		}
		return null;
	}

	/**
	 * A null severity makes the switch throw; the default branch leaves the score null.
	 */
	public static BigDecimal computeScore(Severity severity) {
		BigDecimal score = null;
		switch (severity) {
		case NA:
		case NONE:
			score = BigDecimal.valueOf(0L);
			break;
		case SUGGEST:
			score = SEVERITY_THRESHOLD_SUGG.subtract(BigDecimal.valueOf(0.1));
			break;
		case LOW:
			score = SEVERITY_THRESHOLD_SUGG;
			break;
		case MEDIUM:
			score = SEVERITY_THRESHOLD_MEDI;
			break;
		case HIGH:
			score = SEVERITY_THRESHOLD_HIGH;
			break;
		case CRITICAL:
			score = SEVERITY_THRESHOLD_CRIT;
			break;
		default:
			break;
		}
		return score;
	}
}
