/*
 * Builds security and licensing reports from dependency trees grouped by language. For security,
 * it walks each tree depth first, matches every dependency's name and version against the
 * language's advisories, and records each match with its path from the root. It then scores all
 * matches by severity. For licensing, it lists each distinct name and version pair, sorted by
 * name, with no license data filled in. The dependency map is read but never changed.
 */
package com.belraro.cli.contained;

import com.belraro.cli.contained.advisories.AdvisoriesDatabase;
import com.belraro.cli.contained.advisories.AdvisoriesDatabases;
import com.belraro.cli.contained.advisories.Advisory;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareAdvice;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLatestVersions;
import com.belraro.common.concepts.bare.reports.BareLicensingEntry;
import com.belraro.common.concepts.bare.reports.BareLicensingReportV2;
import com.belraro.common.concepts.bare.reports.BareLicensingSingleReportV2;
import com.belraro.common.concepts.bare.reports.BareSecurityAdvice;
import com.belraro.common.concepts.bare.reports.BareSecurityReportV2;
import com.belraro.common.concepts.bare.reports.BareSecuritySingleReportV2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainedReportGenerator {

	private static final Logger log = LoggerFactory.getLogger(ContainedReportGenerator.class);
	private final AdvisoriesDatabases advisories;
	private final Map<Language, Collection<BareDependency>> baresByLanguage;

	public ContainedReportGenerator(AdvisoriesDatabases advisories,
			Map<Language, Collection<BareDependency>> dependenciesByLaguage) {
		this.advisories = advisories;
		this.baresByLanguage = dependenciesByLaguage;
	}

	/**
	 * Fails on the first language that has no database, with a message listing the supported
	 * languages. No partial report is returned.
	 */
	public BareSecurityReportV2 computeSecurityReport() {
		log.debug("Computing security reports");
		List<BareSecuritySingleReportV2> singleSecurityReports = new ArrayList<>();
		for (Map.Entry<Language, Collection<BareDependency>> entry : baresByLanguage.entrySet()) {
			Language lang = entry.getKey();

			log.debug("- computing security report for {}", lang);

			AdvisoriesDatabase db = advisories.getDatabase(lang);

			if (db == null) {
				String message = computeUnsopportedLanguageMessage(lang);
				throw new UnsupportedOperationException(message);
			}

			// A fresh path stack for each language. Push and pop in addAdvisories keep it empty
			// between top-level dependencies.
			Deque<String> hierarchy = new ArrayDeque<>();
			Set<BareSecurityAdvice> reports = new HashSet<>();

			addAdvisories(reports, hierarchy, db, entry.getValue());

			log.debug("- found {} security reports", reports.size());

			singleSecurityReports.add(new BareSecuritySingleReportV2(lang, reports));
		}

		BySeveritySecurityScoreComputer computer = new BySeveritySecurityScoreComputer();
		int score = computer.calculate(singleSecurityReports);

		log.debug("- security score: {}", score);

		return new BareSecurityReportV2(score, singleSecurityReports);
	}

	private void addAdvisories(Set<BareSecurityAdvice> reports, Deque<String> hierarchy, AdvisoriesDatabase db,
			Collection<BareDependency> depes) {

		for (BareDependency dep : depes) {
			BareSecurityAdvice bas = createSecurityAdvice(db, dep, hierarchy);
			if (bas != null) {
				reports.add(bas);
			}

			// Pushing before recursing makes children see this dependency as their nearest
			// ancestor. Popping restores the path for the next sibling. Under A@1 then B@2, a
			// child of B@2 gets the path A@1, B@2 after reversal.
			hierarchy.push(dep.name() + "@" + dep.version());
			addAdvisories(reports, hierarchy, db, dep.dependencies());
			hierarchy.pop();
		}

	}

	private BareSecurityAdvice createSecurityAdvice(AdvisoriesDatabase db, BareDependency dep,
			Deque<String> hierarchy) {
		// Returns null when no advisory applies, so callers add only real matches.
		BareSecurityAdvice bas = null;
		Set<BareAdvice> advices = new HashSet<>();

		db.advisories().stream().filter(a -> a.appliesTo(dep.name(), dep.version())).map(Advisory::toBareAdvice)
				.forEach(advices::add);

		BareLatestVersions safeVersions = null;
		if (!advices.isEmpty()) {
			// The advice carries the matched dependency without its subtree, since the subtree is
			// reported through its own matches.
			BareDependency bd = dep.withDependencies(Collections.emptySet());
			// the deque holds the path innermost-first, reports want it from the root
			ArrayList<String> realHierarchy = new ArrayList<>(hierarchy);
			Collections.reverse(realHierarchy);
			bas = new BareSecurityAdvice(bd, advices, realHierarchy, Collections.emptyList(), safeVersions,
					hierarchy.size() > 21);
		}

		log.debug("Found {} advisories applicable for dependency {}", advices.size(), dep);
		return bas;
	}

	private String computeUnsopportedLanguageMessage(Language lang) {
		StringBuilder sb = new StringBuilder();
		sb.append("No database for language '");
		sb.append(lang);
		sb.append("'\nAvailable are:");

		for (Language l : advisories.getSupportedLanguages()) {
			sb.append("\n");
			sb.append("- ");
			sb.append(l.toString());
		}

		return sb.toString();
	}

	/**
	 * Only names and versions are filled. License fields and report-level totals are left null.
	 */
	public BareLicensingReportV2 computeLicensingReport() {
		log.debug("Computing licensing reports");

		List<BareLicensingSingleReportV2> singleLicensingReports = new ArrayList<>();
		for (Map.Entry<Language, Collection<BareDependency>> entry : baresByLanguage.entrySet()) {
			Language lang = entry.getKey();

			log.debug("- computing licensing report for {}", lang);

			Set<BareLicensingEntry> entries = new HashSet<>();
			addEntries(entries, entry.getValue());

			singleLicensingReports.add(new BareLicensingSingleReportV2(lang, sorted(entries), null, null));
		}

		return new BareLicensingReportV2(null, singleLicensingReports, null, null);
	}

	private Set<BareLicensingEntry> sorted(Set<BareLicensingEntry> entries) {
		List<BareLicensingEntry> orderedList = new ArrayList<>(entries);
		// Sorts by name only. Collections.sort is stable, so versions of one name keep the order
		// they had in the set.
		Collections.sort(orderedList, (a, b) -> a.name.compareTo(b.name));
		// LinkedHashSet keeps the sorted order for iteration.
		return new LinkedHashSet<>(orderedList);
	}

	private void addEntries(Set<BareLicensingEntry> entries, Collection<BareDependency> depes) {
		for (BareDependency dep : depes) {

			// Uses a linear scan keyed by name and version. Objects.equals lets a null version
			// match another null version.
			BareLicensingEntry current = entries.stream()
					.filter(e -> e.name.equals(dep.name()) && Objects.equals(e.version, dep.version())).findAny().orElse(null);

			if (current == null) {
				entries.add(new BareLicensingEntry(dep.name(), dep.version(), null, null, null));
			}

			// Recurses even when the entry already existed, so repeated subtrees are walked again.
			addEntries(entries, dep.dependencies());
		}
	}

}
