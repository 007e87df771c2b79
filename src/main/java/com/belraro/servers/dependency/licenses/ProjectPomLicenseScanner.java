/*
 * Collects licenses for the Maven poms found under a folder, resolving inherited licenses through
 * parent poms. run first records, for each pom's own dependency, either the licenses it declares
 * or a pointer to its parent. It then repeats passes over those records, filling in a dependency
 * once its own licenses or its parent's resolved licenses are known, until a pass adds nothing.
 * Poms that fail to parse are logged and skipped.
 */
package com.belraro.servers.dependency.licenses;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.io.FileFinder;
import com.belraro.common.io.FileSource;
import com.belraro.common.tools.maven.PomLicenseInfo;
import com.belraro.common.tools.maven.PomScanner;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectPomLicenseScanner implements LicenseScanner{

	private static final Logger log = LoggerFactory.getLogger(ProjectPomLicenseScanner.class);

	private final PomScanner scanner;

	private final FileFinder finder;

	/**
	 * Holds either declared licenses or a parent to inherit from; the factory methods set at most
	 * one of them.
	 */
	private static class ScanResult {
		private final BareDependency parent;
		private final Set<BareLicense> licenses;


		public ScanResult(BareDependency parent, Set<BareLicense> licenses){
			this.parent = parent;
			this.licenses = licenses;
		}

		/**
		 * Declared licenses take precedence; otherwise returns the parent's entry from results,
		 * which is null while the parent is unresolved or absent.
		 */
		public Set<BareLicense> getLicenses(Map<BareDependency, Set<BareLicense>> results) {
			if (licenses != null) {
				return licenses;
			}
			if (parent != null) {
				return results.get(parent);
			}

			return null;
		}

		public static ScanResult withParent(BareDependency parent) {
			return new ScanResult(parent, null);
		}

		public static ScanResult withLicenses(List<PomLicenseInfo> pomLicenses) {
			Set<BareLicense> results = new HashSet<>();
			for (PomLicenseInfo pomLicense : pomLicenses){
				results.add(new BareLicense(pomLicense.getName(), pomLicense.getUrls()));
			}
			return new ScanResult(null, results);
		}

		@Override
		public String toString() {
			return "licenses=" + licenses +
					", parent=" + (parent == null ? null : parent.toStr());
		}
	}

	public ProjectPomLicenseScanner() {
		scanner = new PomScanner();
		finder = FileFinder.forMaven();
	}

	@Override
	public Map<BareDependency, Set<BareLicense>> run(File folder) throws IOException {
		final Map<BareDependency, ScanResult> scanResults = new ConcurrentHashMap<>();

		// Each pom is parsed on its own, so a failure only leaves out that pom's record.
		List<File> poms = finder.search(folder);
		for (File pom : poms) {
			try {
				parseLicense(pom, scanResults);
			} catch (Exception ex) {
				log.warn("Cannot parse licenses from pom {}: {}", pom, ex.getMessage());
				log.debug("Unexpected", ex);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Total packages scanned: {}", scanResults.size());
			for (BareDependency dependency : scanResults.keySet()) {
				ScanResult res = scanResults.get(dependency);
				log.debug("- {}={}", dependency.toStr(), res);
			}
		}

		Map<BareDependency, Set<BareLicense>> results = new ConcurrentHashMap<>();

		boolean finished = false;

		// Fixed-point loop: with C whose parent is B, whose parent A declares MIT, one pass may
		// fill only A, a later pass B, then C; a pass with no additions ends it, so there is at
		// most one pass more than there are records.
		while (!finished) {
			finished = true;
			for (BareDependency dependency : scanResults.keySet()) {
				//dependency has already known license
				if (results.get(dependency) != null) {
					continue;
				}

				ScanResult res = scanResults.get(dependency);
				Set<BareLicense> licenses = res.getLicenses(results);
				if (licenses != null) {
					results.put(dependency, licenses);
					finished = false;
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Results from scan of {} - total {}", folder, results.size());
			for (BareDependency dependency : results.keySet()) {
				Set<BareLicense> licenses = results.get(dependency);
				log.debug("- {}={}", dependency.toStr(), licenses);
			}
			log.debug("Packages without licenses:");
			// Lists records whose parent chain never reaches a declaring pom, or whose parent pom
			// was not among those scanned.
			for (BareDependency dependency : scanResults.keySet()) {
				ScanResult res = scanResults.get(dependency);
				if (res.getLicenses(results) == null) {
					log.debug("- {}", dependency.toStr());
				}

			}

		}

		return results;
	}

	private void parseLicense(File pom, Map<BareDependency, ScanResult> results) throws IOException {
		PomScanner.Context ctx = scanner.start(new FileSource(pom));
		// A null context means the pom could not be started, and it is skipped without logging.
		if (ctx == null) {
			return;
		}

		BareDependency current = scanner.extractDependency(ctx);
		List<PomLicenseInfo> pomLicenses = scanner.extractLicensesFromDeclaration(ctx);
		if (pomLicenses.size() == 0) {
			BareDependency parent = scanner.extractParentDependency(ctx);
			// A later pom with an equal dependency overwrites the earlier record.
			results.put(current, ScanResult.withParent(parent));
		} else {
			results.put(current, ScanResult.withLicenses(pomLicenses));
		}
	}
}
