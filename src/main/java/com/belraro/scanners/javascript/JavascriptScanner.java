/*
 * Walks a project directory tree, hands each readable, non-excluded file to the file scanners that
 * accept it (plain JavaScript first, then HTML-like files), and collects the detected libraries.
 * In execute, raw detections are first merged into ourResults and their vulnerabilities grouped by
 * advice id in resultsByAdvice. The detections are then renamed through the name resolver and
 * merged again, turned into sorted components, and rescanned per component for more
 * vulnerabilities. Finally each vulnerability gains the locations of every detection with the same
 * library name and version. All three collections are mutable instance state shared by these
 * steps, and the getters only read what execute has accumulated.
 */
package com.belraro.scanners.javascript;

import com.h3xstream.retirejs.repo.JsLibrary;
import com.h3xstream.retirejs.repo.JsLibraryResult;
import com.h3xstream.retirejs.repo.JsVulnerability;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareAdvice;
import com.belraro.common.concepts.bare.BareComponent;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLibrary;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.concepts.bare.BareLinkage;
import com.belraro.common.concepts.bare.BareVulnerability;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.io.RecursionDetector;
import com.belraro.common.io.SmartDownloader;
import com.belraro.scanners.javascript.h3xe.OurJsLibraryResult;
import com.belraro.scanners.javascript.h3xe.OurScannerFacade;
import com.belraro.scanners.javascript.h3xe.OurVulnerabilitiesRepository;
import com.belraro.scanners.javascript.licenses.LicenseStatementScanner;
import com.belraro.scanners.javascript.resolvers.NameResolver;
import com.belraro.scanners.javascript.specials.PackedFileScanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class JavascriptScanner {

	public static final String JS_REPOSITORY_URL = "/retirejs/repository/jsrepository.json";
	public static final String NPM_REPOSITORY_URL = "/retirejs/repository/npmrepository.json";

	private static final Logger log = LoggerFactory.getLogger(JavascriptScanner.class);

	/**
	 * Upper bound on lines the HTML sniffing reads from a file that no extension rule decided.
	 */
	private static final int MAX_SNIFFED_LINES = 2000;

	/**
	 * Accepts .js files and .axd files whose probed content type is text. Its total() counts
	 * library results rather than files, unlike the HTML scanner.
	 */
	static class LocalJavascriptFileScanner implements FileScanner {

		private int count;
		private PackedFileScanner packScanner;

		public LocalJavascriptFileScanner(PackedFileScanner packedScanner) {
			this.packScanner = packedScanner;
		}

		@Override
		public List<OurJsLibraryResult> scan(OurScannerFacade scanner, String path, byte[] contents) {
			List<OurJsLibraryResult> results = scanner.scanScript(path, contents, 0);
			try {
				// Packed scanning may replace the list contents in place, so the count below
				// reflects the final list. An IOException only logs and keeps the plain results.
				combinePackedFileScanResults(path, contents, results);
			} catch (IOException ex) {
				log.warn("Cannot add results from packed file scanning", ex);
			}
			this.count += results.size();
			return results;
		}

		public void combinePackedFileScanResults(String path, byte[] contents, List<OurJsLibraryResult> results)
				throws IOException {
			if (!PackedFileScanner.isPackedFile(contents, SmartDownloader.ENCODING)) {
				return;
			}
			if (hasVulnerabilities(results)) {
				log.debug("No need to scan the packed file {}, vulnerabilities already found: {}", path, results);
				return;
			}

			// The flag makes the list clear at most once, on the first packed result with a final
			// name. Example: results [A], packed [x (no name), B, C] gives [B, C]. If no packed
			// result has a name, [A] stays.
			boolean cleanup = false;
			List<OurJsLibraryResult> packedResults = packScanner.scan(path, contents, SmartDownloader.ENCODING);
			for (OurJsLibraryResult packedResult : packedResults) {
				// This is a bit dodgy... but clean up the first list only when results are
				// available
				if (packedResult.getFinalName() != null) {
					if (!cleanup) {
						results.clear();
						cleanup = true;
					}
					results.add(packedResult);
				}
			}

			if (cleanup && log.isDebugEnabled()) {
				log.debug("New results after packed scanning on {}:", path);
				for (OurJsLibraryResult result : results) {
					log.debug("- {} {}", result.getDetectedName(), result.getDetectedVersion());
				}
			}
		}

		/**
		 * True when at least one result has a vulnerability; an empty list gives false.
		 */
		private boolean hasVulnerabilities(List<OurJsLibraryResult> results) {
			for (OurJsLibraryResult result : results) {
				if (result.getVuln() != null) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int total() {
			return count;
		}

		@Override
		public boolean appliesTo(File target) {
			return canScan(target);
		}

		/**
		 * The name is stripped of any query suffix first, so "app.js?v=3" is checked as "app.js".
		 * The extension comparison is case-sensitive.
		 */
		public static boolean canScan(File target) {
			String name = getPurifiedName(target);
			String ext = com.google.common.io.Files.getFileExtension(name);
			if ("js".equals(ext)) {
				return true;
			}

			if (isASPHandlerFile(ext) && isTextFile(target)) {
				return true;
			}

			return false;
		}

		private static boolean isASPHandlerFile(String ext) {
			return "axd".equals(ext);
		}

		private static boolean isTextFile(File file) {
			try {
				String type = Files.probeContentType(file.toPath());
				// A null content type makes startsWith throw, and the catch below turns that into
				// false.
				return type.startsWith("text");
			} catch (Exception any) {
				log.debug("Cannot probe file " + file, any);
				return false;
			}
		}

	}

	/**
	 * Substrings searched in each sniffed line; one hit is enough.
	 */
	private static final String[] JS_MARKERS = { "<script", "type=\"text/javascript\"" };

	/**
	 * Loaded once at class initialisation from a classpath resource, or taken from a built-in set
	 * when loading fails.
	 */
	private static final Set<String> BLACKLIST = loadNonHTML();
	/**
	 * Checked before BLACKLIST, so an extension listed in both is accepted.
	 */
	private static final Set<String> WHITELIST = Stream.of("html", "htm", "xhtml", "js", "jsp", "asp", "aspx", "php").collect(Collectors.toSet());

	private final JsConfig config;
	private final File root;
	private final OurScannerFacade scanner;
	/**
	 * Advice id to the vulnerabilities sharing that advice, filled by storeAdvice from both file
	 * scanning and component scanning.
	 */
	private final Map<UUID, Set<BareVulnerability>> resultsByAdvice;
	/**
	 * Merged detections. Dedup replaces the whole content, and components are built from it.
	 */
	private final Set<OurJsLibraryResult> ourResults;
	private final List<BareComponent> components;
	/**
	 * Every scanner whose appliesTo accepts a file scans it, in this order.
	 */
	private final FileScanner[] scanners;

	private static class LocalHtmlFileScanner implements FileScanner {

		private int count;

		@Override
		public boolean appliesTo(File target) throws IOException {
			return canScan(target);
		}

		/**
		 * Decides in order: .js names (already handled by the other scanner) and dot-prefixed
		 * names are rejected. Whitelisted extensions are accepted and blacklisted ones rejected.
		 * Images are rejected. Anything else is sniffed for markers. Example: "page.HTML"
		 * lowercases to "html" and is accepted without reading the file.
		 */
		public static boolean canScan(File target) throws IOException, FileNotFoundException {
			String name = getPurifiedName(target);

			// the javascript scanner has already taken care of those
			if (name.endsWith(".js")) {
				return false;
			}

			// try to shortcut with some sanity
			if (name.charAt(0) == '.') {
				return false;
			}

			String extn = getExtension(name);

			if (WHITELIST.contains(extn)) {
				return true;
			}

			if (BLACKLIST.contains(extn)) {
				return false;
			}

			// try to shortcut with some sanity again
			if (isImage(target)) {
				return false;
			}

			log.debug("Looking deeper to check if {} can contain javascript...", name);
			// FileReader decodes with the platform default charset. A read failure is logged and
			// the method returns false.
			try (BufferedReader reader = new BufferedReader(new FileReader(target))) {
				String line;
				int max = MAX_SNIFFED_LINES;
				while ((line = reader.readLine()) != null && max > 0) {
					max--;
					for (String marker : JS_MARKERS) {
						if (line.indexOf(marker) != -1) {
							return true;
						}
					}
				}
			} catch (IOException ignore) {
				log.debug("Unexpected", ignore);
			}

			return false;
		}

		private static boolean isImage(File target) {
			String mimetype;
			try {
				mimetype = Files.probeContentType(target.toPath());
			} catch (IOException e) {
				mimetype = null;
			}
			log.debug("mimetype of file {} is: {}", target, mimetype);
			// For "image/png", the part before the slash is "image".
			return mimetype != null && mimetype.split("/")[0].equals("image");
		}

		/**
		 * Takes the text after the last dot, lowercased: "a.tar.GZ" gives "gz", and a name with no
		 * dot gives "".
		 */
		private static String getExtension(String name) {
			String extn = "";
			int i = name.lastIndexOf('.');
			if (i >= 0) {
				extn = name.substring(i + 1);
			}
			return extn.toLowerCase();
		}

		@Override
		public List<OurJsLibraryResult> scan(OurScannerFacade scanner, String path, byte[] contents) {
			// Counts files scanned, whatever the number of results.
			this.count++;
			return scanner.scanHtml(path, contents, 0);
		}

		@Override
		public int total() {
			return count;
		}

	}

	/**
	 * No scanning happens here; the repository is only wrapped in the facade used by both file and
	 * component scans.
	 */
	public JavascriptScanner(JsConfig config, File root, OurVulnerabilitiesRepository repo, PackedFileScanner packedScanner) throws IOException {
		this.root = root;
		this.config = config;
		this.scanner = new OurScannerFacade(repo);
		this.resultsByAdvice = new HashMap<>();
		this.ourResults = new HashSet<>();
		this.components = new ArrayList<>();
		this.scanners = new FileScanner[] { new LocalJavascriptFileScanner(packedScanner), new LocalHtmlFileScanner() };
	}

	public void execute(NameResolver nameResolver) throws IOException {
		scanDirectory(root, new RecursionDetector());
		// Each step reads what the previous one left: dedup needs the raw results, components need
		// deduped results, and component scanning needs components.
		dumpResults("AFTER SCAN");

		dedupOurResults(nameResolver);
		dumpResults("AFTER DEDUP");

		loadComponents();
		scanComponents(nameResolver);
		// Matches internal results by library name and by detected version (Objects.equals also
		// matches two null versions), then adds their locations as project paths.
		Stream<BareVulnerability> values = resultsByAdvice.values().stream().flatMap(x -> x.stream());
		values.forEach(result -> {
			String name = result.dependency.library.name;
			String version = result.dependency.version;
			ourResults.stream().filter(x -> name.equals(x.getLibraryName())).filter(x -> Objects.equals(version, x.getDetectedVersion()))
					.forEach(x -> result.locations.addAll(toProjectPath(x.getLocations())));
		});
		dumpResults("FINAL OUTPUT");
	}

	/**
	 * Runs the facade once per component with the name resolver. Only vulnerable results are
	 * stored, and they take the component's already project-relative locations.
	 */
	private void scanComponents(NameResolver names) {
		log.debug("Final scanning of components...");
		for (BareComponent component : components) {
			List<OurJsLibraryResult> results = this.scanner.scanComponent(names, component);
			for (OurJsLibraryResult result : results) {
				if (result.getVuln() == null) {
					continue;
				}
				BareVulnerability vulne = storeAdvice(result);
				vulne.locations.addAll(component.locations);
			}
		}
	}

	/**
	 * The advice id is derived from library name, version bounds and first link. Results for the
	 * same library and advisory therefore land in the same group, which is created on first use.
	 */
	private BareVulnerability storeAdvice(JsLibraryResult result) {
		BareAdvice advice = toAdvice(result);
		Set<BareVulnerability> vulnes = this.resultsByAdvice.get(advice.id);
		if (vulnes == null) {
			vulnes = new HashSet<>();
			this.resultsByAdvice.put(advice.id, vulnes);
		}
		BareLibrary library = toLibrary(result);
		BareLinkage dependency = new BareLinkage(library, result.getDetectedVersion(), null);
		BareVulnerability vulne = new BareVulnerability(dependency, advice);
		// Results are grouped by advice id and, within a group, by hash(). An equal hash merges
		// locations into the stored entry instead of adding a second one, and that entry is
		// returned so that callers add their locations to the one kept.
		if (vulnes.size() > 0) {
			boolean found = false;
			for (BareVulnerability curr : vulnes) {
				if (curr.hash() == vulne.hash()) {
					curr.mergeLocations(vulne);
					vulne = curr;
					found = true;
					break;
				}
			}
			if (!found) {
				vulnes.add(vulne);
			}
			return vulne;
		}
		vulnes.add(vulne);
		return vulne;
	}

	/**
	 * Builds one component per internal result with project-relative locations, then sorts using
	 * BareComponent's natural ordering.
	 */
	private void loadComponents() {
		for (OurJsLibraryResult res : ourResults) {
			this.components
					.add(new BareComponent(Language.javascript, res.getFinalName(), res.getDetectedVersion(), res.getSha1s(), res.getFile().header, toProjectPath(res.getLocations()), res.getFile().maybeCompanyScript(), res.getRelevance()));

		}
		Collections.sort(components);
	}

	/**
	 * With a null resolver the results stay as they are. Results flagged by maybeCompanyScript
	 * keep their names; others take the official name when the resolver knows one. Merging into a
	 * fresh set lets renamed results that now match fold together, without changing ourResults
	 * while it is iterated.
	 */
	private void dedupOurResults(NameResolver resolver) {
		if (resolver == null) {
			return;
		}

		Set<OurJsLibraryResult> deduped = new HashSet<>();

		for (OurJsLibraryResult result : this.ourResults) {
			if (!result.getFile().maybeCompanyScript()) {
				String officialName = resolver.getLibraryName(result.getFinalName());
				if (officialName != null) {
					log.debug("Name resolved from '{}' to official name '{}'", result.getFinalName(), officialName);
					result.setVerifiedName(officialName);
				}
			}
			mergeAndstoreResult(deduped, result);
		}

		log.debug("Dedup: current results size is {}", this.ourResults.size());
		this.ourResults.clear();
		this.ourResults.addAll(deduped);
		log.debug("Dedup: after dedup size is {}", this.ourResults.size());
	}

	public List<BareComponent> getComponents() {
		// A new list: adding or removing entries does not touch the stored components.
		return new ArrayList<>(components);
	}

	public Collection<BareVulnerability> getVulnerabilities() {
		// Flattens every advice group into one list, built anew on each call.
		return this.resultsByAdvice.values().stream().flatMap(x -> x.stream()).collect(Collectors.toList());
	}

	private void dumpResults(String title) {
		// Skips all report work when INFO logging is off.
		if (!log.isInfoEnabled()) {
			return;
		}

		log.info("***************************************************");
		log.info("          " + title);
		log.info("***************************************************");
		log.info("Scanned files details:");
		for (FileScanner fileScanner : this.scanners) {
			log.info("  {} - scanned: {}", fileScanner.getClass().getSimpleName(), fileScanner.total());
		}

		Collection<BareVulnerability> allVulns = getVulnerabilities();
		log.info("Found {} vulnerable libraries!", allVulns.size());
		for (BareVulnerability result : allVulns) {
			BareAdvice adv = result.advice;
			BareLinkage dep = result.dependency;
			log.info("  {}:{}", dep.library.name, dep.version);
			log.info("  {} - severity: {}", adv.description, adv.severity);
			dumpLocations(result.locations);
		}

		log.info("Found {} components!", this.components.size());
		for (BareComponent dep : components) {
			log.info("- {}:{} -> {}", dep.name, dep.version, Arrays.asList(dep.sha1s));
			dumpLocations(dep.locations);
		}

		log.info("Scanner internal results: {}", ourResults.size());
		for (OurJsLibraryResult ourResult : ourResults) {
			log.info("- {} v={}", ourResult.getFinalName(), ourResult.getDetectedVersion());
		}
		log.info("\n");
	}

	/**
	 * Prints the first four locations, and at the fifth prints a remainder line. Example: 10
	 * locations print four entries plus "...plus 6 more"; exactly 5 print four plus "...plus 1
	 * more".
	 */
	private void dumpLocations(Set<String> locations) {
		int count = 5;
		for (String location : locations) {
			if (--count > 0) {
				log.info("  - {}", location);
				continue;
			}
			if (count == 0) {
				log.info("  ...plus {} more", locations.size() - 4);
			}
		}
	}

	/**
	 * Skips unreadable, already visited and dot-prefixed folders. A folder is also skipped when
	 * any segment of its project-relative path equals an exclusion, ignoring case.
	 */
	protected void scanDirectory(File directory, RecursionDetector rd) throws IOException {
		if (!directory.canRead()) {
			log.debug("Cannot read folder {}", directory);
			return;
		}

		if (!rd.canVisit(directory)) {
			log.debug("Cannot visit folder {} (recursive)", directory);
			return;
		}

		String name = getPurifiedName(directory);

		// try to shortcut with some sanity
		if (name.startsWith(".")) {
			return;
		}

		List<String> parts = splitFilenameIntoParts(directory);

		for (String part : parts) {
			for (String exclusion : this.config.jsPathExclusions()) {
				if (part.equalsIgnoreCase(exclusion)) {
					log.debug("Excluding from analysys folder {}", directory);
					return;
				}
			}
		}

		for (File child : directory.listFiles()) {
			if (child != null && child.isDirectory()) {
				scanDirectory(child, rd);
			} else {
				scanFile(child);
			}
		}

	}

	/**
	 * Collects path segments from the innermost outwards. Example: root "/p" and folder
	 * "/p/src/vendor" give "/src/vendor" and then [vendor, src]. The root itself maps to "", whose
	 * empty name returns [] at once.
	 */
	private List<String> splitFilenameIntoParts(File directory) {
		List<String> parts = new ArrayList<>();
		File f = new File(toProjectPath(directory));
		while (true) {
			String name = f.getName().trim();
			if (StringFunctions.isEmpty(name)) {
				return parts;
			}
			parts.add(name);
			f = f.getParentFile();
			if (f.getParentFile() == null) {
				break;
			}
		}
		return parts;
	}

	/**
	 * File exclusions match any substring of the purified name, case-sensitively, unlike the
	 * whole-segment folder match.
	 */
	private void scanFile(File child) throws IOException {

		if (!child.canRead()) {
			log.debug("Cannot read file {}", child);
			return;
		}

		String name = getPurifiedName(child);

		for (String exclusion : this.config.jsFileExclusions()) {
			if (name.contains(exclusion)) {
				log.debug("Excluding from analysys folder {}", name);
				return;
			}
		}

		for (FileScanner fileScanner : this.scanners) {
			if (fileScanner.appliesTo(child)) {
				scanFile(child, fileScanner);
			}
		}
	}

	/**
	 * The whole file is read into memory. Its absolute path is passed to the scanner and added to
	 * each result; conversion to project paths happens later.
	 */
	private void scanFile(File file, FileScanner fileScanner) throws IOException {
		log.debug("Scanning {} - {}", file.getName(), file.getPath());
		byte[] fileContents = readAllBytes(file);
		String path = file.getAbsolutePath();

		List<OurJsLibraryResult> results = fileScanner.scan(scanner, path, fileContents);

		// add path to each of the libraries
		results.stream().forEach(x -> x.addLocation(path));

		// store all the results for later elaboration
		storeResults(results, file);

		if (log.isDebugEnabled() && results.size() > 0) {
			int vulns = 0;
			log.debug("{} contains {} JavaScript library/ies", file, results.size());
			for (JsLibraryResult result : results) {
				JsLibrary lib = result.getLibrary();
				JsVulnerability vuln = result.getVuln();
				if (vuln != null) {
					vulns++;
					log.debug("{} version {} is vulnerable.", lib.getName(), result.getDetectedVersion());
					for (String url : vuln.getInfo()) {
						log.debug("- {}", url);
					}
				}
			}
			log.debug("Found {} vulnerabilities", vulns);
		}

	}

	/**
	 * A read failure yields an empty array instead of an exception, so scanners see zero bytes.
	 */
	public byte[] readAllBytes(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException ex) {
			log.debug("Unexpected", ex);
			return new byte[0];
		}
	}

	/**
	 * Every result is merged into ourResults. Vulnerable ones are also stored under their advice
	 * with this file's project-relative path.
	 */
	private void storeResults(List<OurJsLibraryResult> results, File where) {
		for (OurJsLibraryResult result : results) {
			mergeAndstoreResult(this.ourResults, result);
			if (result.getVuln() == null) {
				continue;
			}
			BareVulnerability vulne = storeAdvice(result);
			vulne.locations.add(toProjectPath(where));
		}
	}

	/**
	 * Merges into the first stored result whose canMerge accepts it, otherwise adds it. With
	 * several candidates, set iteration order picks one.
	 */
	private static void mergeAndstoreResult(Set<OurJsLibraryResult> allResults, OurJsLibraryResult result) {
		Optional<OurJsLibraryResult> mergeable = allResults.stream().filter(x -> x.canMerge(result)).findFirst();
		if (mergeable.isPresent()) {
			mergeable.get().merge(result);
		} else {
			allResults.add(result);
		}
	}

	private Set<String> toProjectPath(Set<String> locations) {
		return locations.stream().map(x -> toProjectPath(x)).collect(Collectors.toSet());
	}

	private String toProjectPath(File where) {
		String fullPath = where.getAbsolutePath();
		return toProjectPath(fullPath);
	}

	/**
	 * When the path contains the root's absolute path, as many leading characters as that path has
	 * are dropped: root "/p" and "/p/lib/a.js" give "/lib/a.js". Otherwise a leading slash is
	 * ensured: "lib/a.js" gives "/lib/a.js".
	 */
	private String toProjectPath(String path) {
		if (path.contains(root.getAbsolutePath())) {
			return path.substring(root.getAbsolutePath().length());
		}
		return path.startsWith("/") ? path : "/" + path;
	}

	private static BareAdvice toAdvice(JsLibraryResult result) {
		BareLibrary library = toLibrary(result);
		JsVulnerability vuln = result.getVuln();
		return toAdvice(vuln, library);
	}

	/**
	 * Links list CVEs before info entries, so the id includes the first CVE when there is one,
	 * else the first info entry, else "".
	 */
	public static BareAdvice toAdvice(JsVulnerability vuln, BareLibrary library) {
		String versionRange = computeVersionRange(vuln);
		List<BareAdvice.Link> links = computeLinks(vuln);
		UUID uuid = computeUUID(library, vuln, links.size() > 0 ? links.get(0).toString() : "");
		return new BareAdvice(uuid, library, computeSummary(vuln), computeV2Severity(vuln), null, BareAdvice.AdviceType.SECURITY, links, versionRange);
	}

	/**
	 * Example: below "3.5.0" and atOrAbove "1.2.0" give "mm:< 3.5.0 || >= 1.2.0". Only one bound
	 * gives no separator, and neither gives "mm:".
	 */
	private static String computeVersionRange(JsVulnerability vuln) {
		StringBuilder sb = new StringBuilder();
		sb.append("mm:");
		if (vuln.getBelow() != null) {
			sb.append("< ");
			sb.append(vuln.getBelow());
		}
		if (vuln.getAtOrAbove() != null) {
			if (sb.length() > "mm:".length()) {
				sb.append(" || ");
			}
			sb.append(">= ");
			sb.append(vuln.getAtOrAbove());
		}
		return sb.toString();
	}

	private static BareAdvice.Severity computeV2Severity(JsVulnerability vuln) {
		// After upper-casing, "CRITICAL" maps to HIGH. Any other text must name a Severity
		// constant, or valueOf throws IllegalArgumentException.
		String severity = vuln.getSeverity().toUpperCase();
		if ("CRITICAL".equals(severity)) {
			return BareAdvice.Severity.HIGH;
		}

		return BareAdvice.Severity.valueOf(severity);
	}

	private static BareLibrary toLibrary(JsLibraryResult result) {
		return new BareLibrary(result.getLibrary().getName(), Language.javascript);
	}

	private static List<BareAdvice.Link> computeLinks(JsVulnerability vuln) {
		List<BareAdvice.Link> links = new ArrayList<>();
		// A missing "CVE" key gives null, which adds no links.
		List<String> cves = vuln.getIdentifiers().get("CVE");
		if (cves != null && cves.size() > 0) {
			for (String cve : cves) {
				links.add(new BareAdvice.Link(BareAdvice.LinkType.CVE, cve));
			}
		}

		List<String> infos = vuln.getInfo();
		for (String info : infos) {
			links.add(new BareAdvice.Link(BareAdvice.LinkType.INFO, info));
		}

		return links;
	}

	private static UUID computeUUID(BareLibrary library, JsVulnerability vuln, String extras) {
		// Parts are concatenated without separators in the order name, atOrAbove, below, extras.
		// The bytes use the platform charset and feed a name-based (MD5) UUID, so equal inputs
		// always give the same id.
		String text = library.name + parseNull(vuln.getAtOrAbove(), "") + parseNull(vuln.getBelow(), "") + extras;
		return UUID.nameUUIDFromBytes(text.getBytes());
	}

	/**
	 * Uses the first "summary" identifier, else the first "advisory", else "".
	 */
	private static String computeSummary(JsVulnerability vuln) {
		List<String> res = vuln.getIdentifiers().get("summary");
		if (res != null && res.size() > 0) {
			return res.get(0);
		}
		res = vuln.getIdentifiers().get("advisory");
		if (res != null && res.size() > 0) {
			return res.get(0);
		}
		return "";
	}

	public static String parseNull(String s, String defval) {
		return s == null ? defval : s;
	}

	/**
	 * True as soon as any non-hidden file anywhere under the folder is accepted by either
	 * scanner's canScan.
	 */
	public static boolean supports(File folder) {
		return supports(folder, new RecursionDetector());
	}

	private static boolean supports(File folder, RecursionDetector rd) {
		boolean supports = false;
		try {
			if (!rd.canVisit(folder)) {
				return supports;
			}
			File[] children = folder.listFiles();
			if (children == null) {
				return supports;
			}
			for (File child : children) {
				if (!child.getName().startsWith(".")) {
					if (child.isDirectory()) {
						supports |= supports(child, rd);
					} else {
						supports |= LocalHtmlFileScanner.canScan(child);
						supports |= LocalJavascriptFileScanner.canScan(child);
					}
					if (supports) {
						return true;
					}
				}
			}
		} catch (IOException ex) {
			// An IOException ends the walk with false, because any earlier true has already
			// returned.
			log.warn("Unexpected IO exception while checking folder " + folder, ex);
		}
		return supports;
	}

	/**
	 * One trimmed extension per UTF-8 line. Any failure, including a missing resource (whose null
	 * stream makes the reader throw), falls back to the built-in set.
	 */
	private static Set<String> loadNonHTML() {
		try (InputStream resource = JavascriptScanner.class.getResourceAsStream("/non-html.txt")) {
			Set<String> types = new BufferedReader(new InputStreamReader(resource, StandardCharsets.UTF_8)).lines().filter(x -> x != null).map(x -> x.trim())
					.collect(Collectors.toSet());
			log.debug("Loaded {} binary types", types.size());
			return types;
		} catch (Exception any) {
			log.warn("Unable to access non-html resource file!");
		}

		return Stream.of("java", "md", "cks", "txt", "json", "pack", "obj", "bin", "js", "map", "class", "clazz", "jar").collect(Collectors.toSet());
	}

	/**
	 * Cuts at the first '?': "lib.js?ver=2" gives "lib.js".
	 */
	private static String getPurifiedName(File child) {
		String name = child.getName();
		int i = name.indexOf('?');
		if (i != -1) {
			name = name.substring(0, i);
		}
		return name;
	}

	/**
	 * Gives an empty map when there are no components. Licenses come from statements found in each
	 * component's license text. With none found, a component marked proprietary gets a single
	 * PROPRIETARY license, and any other component is left out.
	 */
	public Map<BareDependency, Set<BareLicense>> getLicenses() {
		if (components.isEmpty()) {
			return Collections.emptyMap();
		}
		LicenseStatementScanner scanner = new LicenseStatementScanner();
		BareLicense proprietary = new BareLicense("PROPRIETARY");
		Map<BareDependency, Set<BareLicense>> licenses = new HashMap<>();
		for (BareComponent component : this.components) {
			Set<BareLicense> res = scanner.findAll(component.licenseText);
			if (!res.isEmpty()) {
				licenses.put(component.toBareDependency(), res);
			} else if (component.proprietary) {
				licenses.put(component.toBareDependency(), CollectionFunctions.asSet(proprietary));
			}
		}
		return licenses;
	}

	/**
	 * appliesTo selects files, scan returns the detections for their bytes, and total feeds the
	 * counts in the report.
	 */
	public static interface FileScanner {

		abstract boolean appliesTo(File target) throws IOException;

		abstract List<OurJsLibraryResult> scan(OurScannerFacade scanner, String path, byte[] contents) throws IOException;

		abstract int total();

	}

}
