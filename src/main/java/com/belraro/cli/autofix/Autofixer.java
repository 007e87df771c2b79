/*
 * Builds a list of fix programs from a mode string, runs them in order against one local build,
 * and collects the resulting version changes into an AutofixResult. create() expands the shorthand
 * mode strings, splits on commas and parses each piece into a Program. process() seeds a shared
 * change list with the build's recorded changes and runs each program. Each run turns the build's
 * security or stability report into autofix advices and hands each per-language report to every
 * registered fixer that matches one of the build's tool names. Static helpers cover fix-file
 * naming, backups and the JSON report shape.
 */
package com.belraro.cli.autofix;

import com.google.common.io.Files;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belraro.cli.Configuration;
import com.belraro.cli.autofix.Autofixer.Program.Fixing;
import com.belraro.cli.autofix.versions.VersionsFixer;
import com.belraro.cli.autofix.versions.VersionsFixer.Change;
import com.belraro.cli.autofix.versions.bundler.BundlerVersionFixer;
import com.belraro.cli.autofix.versions.cargo.CargoVersionFixer;
import com.belraro.cli.autofix.versions.composer.ComposerVersionFixer;
import com.belraro.cli.autofix.versions.dotnet.MsprojVersionsFixer;
import com.belraro.cli.autofix.versions.maven.MavenVersionsFixer;
import com.belraro.cli.autofix.versions.npm.NpmVersionFixer;
import com.belraro.cli.autofix.versions.pipenv.PipenvVersionFixer;
import com.belraro.cli.autofix.versions.poetry.PoetryVersionFixer;
import com.belraro.cli.autofix.versions.uv.UvVersionFixer;
import com.belraro.cli.autofix.versions.yarn.YarnVersionsFixer;
import com.belraro.cli.builds.LocalBuild;
import com.belraro.common.concepts.bare.BareAdvice;
import com.belraro.common.concepts.bare.BareAdvice.Severity;
import com.belraro.common.concepts.bare.BareLatestVersions;
import com.belraro.common.concepts.bare.reports.BareSecurityAdvice;
import com.belraro.common.concepts.bare.reports.BareSecuritySingleReportV2;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;
import com.belraro.common.concepts.bare.reports.BareStabilityReport;
import com.belraro.common.concepts.bare.reports.BareStabilitySingleReport;
import com.belraro.common.functions.CollectionFunctions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class Autofixer {
	/**
	 * Used when the mode string is null or empty: two live-file programs, one with SAFE strategy
	 * limited to vulnerable libraries, one limited to out-of-date libraries with package overrides
	 * turned off.
	 */
	private static final String DEFAULT_MODESTRING = "safe+vulns,safe+dated+no-overrides";
	/**
	 * Expansion of the "fixes" shorthand: both programs write fix files (Fixing.fixfiles); the
	 * first uses CONSERVATIVE on vulnerabilities, the second SAFE with ALL reach.
	 */
	private static final String DEFAULT_MODESTRING_FIXES = "conservative+vulns+fixes,safe+all+fixes";
	/**
	 * Expansion of the "readonly" shorthand: same two programs as the "fixes" form, but they only
	 * simulate (Fixing.simulate).
	 */
	private static final String DEFAULT_MODESTRING_READONLY = "conservative+vulns+readonly,safe+all+readonly";

	/**
	 * Snapshot of every change from a run, split by Change.isLive() into live and possible
	 * changes, and indexed by folder.
	 */
	public static class AutofixResult {
		public final List<Change> allChanges, liveChanges, possibleChanges;
		public final String modestring;
		private final Map<File, Set<Change>> allChangesByLocation;

		public AutofixResult(String modestring, List<Change> changes) {
			this.modestring = modestring;
			this.allChanges = Collections.unmodifiableList(new ArrayList<>(changes));
			this.liveChanges = changes.stream().filter(x -> x.isLive()).collect(Collectors.toList());
			this.possibleChanges = changes.stream().filter(x -> !x.isLive()).collect(Collectors.toList());
			this.allChangesByLocation = computeChangesByLocation(allChanges);
		}

		/**
		 * Groups changes by the parent folder of each of their locations. A change touching files
		 * in two folders is listed under both, and two locations in one folder add it once because
		 * the values are sets.
		 */
		private Map<File, Set<Change>> computeChangesByLocation(List<Change> allChanges) {
			Map<File, Set<Change>> result = new HashMap<>();
			for (Change change : allChanges) {
				for (File where : change.locations()) {
					File key = where.getParentFile();
					Set<Change> currChanges = result.getOrDefault(key, new HashSet<>());
					currChanges.add(change);
					result.put(key, currChanges);
				}
			}
			return result;
		}

		/**
		 * The "applied" flag depends only on whether any live change exists. liveOnly just narrows
		 * which changes are listed in the report.
		 */
		public JsonElement jsonReport(boolean liveOnly) {
			List<Change> changes = liveOnly ? liveChanges : allChanges;
			JsonObject object = createJsonReport(changes, !liveChanges.isEmpty(), this.modestring);
			log.debug("Provisioned report for changes - live={}\n{}", liveOnly, object);
			return object;
		}

		public Set<File> locations() {
			return allChangesByLocation.keySet();
		}

		public boolean hasLiveChanges() {
			return liveChanges.size() > 0;
		}
	}

	/**
	 * Settings for one fix run; the with* methods return modified copies instead of changing this
	 * object.
	 */
	public static class Program {
		public enum Fixing {
			simulate, fixfiles, pullreqs, livefiles,
		}

		public final Strategy strategy;
		public final Reach reach;
		public final boolean overridePackages;
		public final boolean updateVariables;
		public final Fixing fixingMode;

		public Program(Strategy strategy, Reach reach, boolean override, boolean variables, Fixing fixingMode) {
			this.strategy = strategy;
			this.reach = reach;
			this.overridePackages = override;
			this.updateVariables = variables;
			this.fixingMode = fixingMode;
		}

		public Program withOverride(boolean newOverride) {
			return new Program(strategy, reach, newOverride, updateVariables, fixingMode);
		}

		public boolean isPullRequest() {
			return fixingMode == Fixing.pullreqs;
		}

		@Override
		public String toString() {
			return "[strategy=" + strategy + ", reach=" + reach + ", overridePackages=" + overridePackages
					+ ", updateVariables=" + updateVariables + ", fixingMode=" + fixingMode + "]";
		}

		public Program withReach(Reach newReach) {
			return new Program(strategy, newReach, overridePackages, updateVariables, fixingMode);
		}

		public Program withFixing(Fixing newFixing) {
			return new Program(strategy, reach, overridePackages, updateVariables, newFixing);
		}
	}

	public static enum Reach {
		ALL("will update all versions"), VULNS("will update vulnerable libraries only"),
		DATED("will update out-of-date libraries only"), PARENT("will update parent packages only");

		public final String helptext;

		private Reach(String text) {
			this.helptext = text;
		}

		/**
		 * Matches the enum name case-insensitively and returns defval on any failure, including a
		 * null string. parseProgram relies on this to offer every token to both parsers: "vulns"
		 * gives VULNS, while "safe" leaves the reach unchanged.
		 */
		static Reach fromString(String str, Reach defval) {
			try {
				return valueOf(str.toUpperCase());
			} catch (Exception ignore) {
				return defval;
			}
		}
	}

	public static enum Strategy {
		SAFE("will update with patch releases"),
		CONSERVATIVE("will update with minor or patch releases"),
		AGGRESSIVE("will update with major, minor or patch releases");

		public final String helptext;

		private Strategy(String text) {
			this.helptext = text;
		}

		static Strategy fromString(String str, Strategy defval) {
			try {
				return valueOf(str.toUpperCase());
			} catch (Exception ignore) {
				return defval;
			}
		}
	}

	private static final Logger log = LoggerFactory.getLogger(Autofixer.class);

	private final LocalBuild build;
	private final List<Program> programs;
	private final Configuration config;
	private final String modestring;
	/**
	 * Keyed by the tool names the build reports; processNow only runs fixers whose key appears in
	 * getAutofixToolNames().
	 */
	private final Map<String, VersionsFixer> fixers;

	/*
	 * Creation should be via the static ::create() method.
	 */
	public Autofixer(Configuration config, LocalBuild build, List<Program> programs, String modestring) {
		this.build = build;
		this.programs = Collections.unmodifiableList(programs);
		this.config = config;
		this.modestring = modestring;
		this.fixers = new HashMap<>();
		this.fixers.put("maven", new MavenVersionsFixer());
		this.fixers.put("composer", new ComposerVersionFixer());
		this.fixers.put("bundle", new BundlerVersionFixer());
		this.fixers.put("pipenv", new PipenvVersionFixer(config));
		this.fixers.put("npm", new NpmVersionFixer(config));
		this.fixers.put("dotnet", new MsprojVersionsFixer());
		this.fixers.put("yarn", new YarnVersionsFixer(config));
		this.fixers.put("cargo", new CargoVersionFixer(config));
		this.fixers.put("poetry", new PoetryVersionFixer(config));
		this.fixers.put("uv", new UvVersionFixer(config));
	}

	public List<Program> programs() {
		return programs;
	}

	public AutofixResult process() throws IOException {
		List<Change> changes = new ArrayList<>();
		// Changes the build already recorded go in first, so the later deduplication also compares
		// against them.
		this.build.recordChanges(changes);
		// Programs run in list order and share one change list, so deduplication spans all of
		// them.
		for (Program program : this.programs) {
			process(changes, program);
		}
		return new AutofixResult(this.modestring, changes);
	}

	private void process(List<Change> changes, Program prog) throws IOException {
		log.info("Running program {}", prog);
		// Only ALL is split into two passes; the other reaches write straight into the shared
		// list.
		switch (prog.reach) {
		case ALL:
			// Process vulnerable and out-of-date libraries separately, merging the changes
			Change.addWithDedup(changes, processNow(new ArrayList<>(), prog.withReach(Reach.VULNS)));
			// Each pass gets a fresh list, so its log line inside processNow counts only that pass
			// before the merge.
			Change.addWithDedup(changes, processNow(new ArrayList<>(), prog.withReach(Reach.DATED)));
			break;
		case VULNS:
		case DATED:
		case PARENT:
			processNow(changes, prog);
			break;
		}
	}

	/*
	 * The security report is used only when reach == VULNS, the stability report
	 * in all the other cases.
	 */
	private List<Change> processNow(List<Change> changes, Program prog) throws IOException {
		BareStabilityReport stabilityReport;
		if (prog.reach == Reach.VULNS) {
			log.info("Reaching for security issues...");
			// Under VULNS the security report is converted into stability-shaped advices, so every
			// fixer sees a single report type.
			stabilityReport = getStabilityReportForSecurity(this.build);
		} else {
			log.info("Reaching for stability issues...");
			stabilityReport = getStabilityReportForStability(this.build);
		}
		// Each single report covers one language and is offered to every matching fixer in turn.
		for (BareStabilitySingleReport report : stabilityReport.reports) {

			// Wrap the advices into the Autofixer-specific ones
			report = convertToAutofixAdvisories(report);
			for (String name : getAutofixToolNames()) {
				VersionsFixer fixer = this.fixers.get(name);
				// Tool names with no registered fixer are skipped silently.
				if (fixer != null) {
					List<Change> localChanges = fixer.process(this.config, this.build, report, prog);
					log.info("Changes applied by fixer {} in folder {}: {}", fixer.getClass().getSimpleName(),
							this.build.getProjectFolder(), localChanges);
					Change.addWithDedup(changes, localChanges);
				}
			}
		}
		// When called with the shared list, the count here includes changes from earlier programs.
		log.info("Applied {} change(s): {}", changes.size(), changes);
		return changes;
	}

	private Set<String> getAutofixToolNames() {
		// "yarn" is added directly into the set returned by getToolNames().
		Set<String> names = this.build.getToolNames();
		// npm manifests are also handled by the yarn fixer
		if (names.contains("npm")) {
			names.add("yarn");
		}
		log.info("Autofix tool names: {}", names);
		return names;
	}

	/**
	 * Return a stability report, with suggestions in it for the dependencies listed
	 * in the stability report of the build.
	 *
	 * @param build
	 * @return
	 * @throws IOException
	 */
	BareStabilityReport getStabilityReportForStability(LocalBuild build) throws IOException {
		BareStabilityReport stability = build.getStabilityReport();
		List<BareStabilitySingleReport> outReports = new ArrayList<>();
		// A build without a stability report yields an empty report with a null score.
		if (stability == null) {
			return new BareStabilityReport(null, outReports);
		}
		// An exception ends the scan but keeps the single reports built so far, and they are
		// returned with the source score.
		try {
			for (BareStabilitySingleReport srcSingleReport : stability.reports) {
				Set<BareStabilityAdvice> outInfos = new HashSet<>();
				for (BareStabilityAdvice advice : srcSingleReport.versions) {
					if (!needsAutofix(advice)) {
						log.debug("Advices skipped: {}", advice);
						continue;
					}
					// Safe versions are looked up per language, name and current version, then
					// merged with the original advice.
					BareLatestVersions safeVersions = build.getSafeVersions(srcSingleReport.language, advice.name,
							advice.version);
					BareStabilityAdvice outInfo = new BareStabilityAdvice(advice, safeVersions);
					outInfos.add(outInfo);
				}
				BareStabilitySingleReport outSingleReport = new BareStabilitySingleReport(srcSingleReport.language,
						outInfos);
				outReports.add(outSingleReport);
			}
		} catch (Exception any) {
			log.warn("Unexpected", any);
		}
		return new BareStabilityReport(stability.score, outReports);
	}

	private boolean needsAutofix(BareStabilityAdvice advice) {
		// Only advices without exclusions are fixed.
		return CollectionFunctions.isEmpty(advice.exclusions);
	}

	BareStabilityReport getStabilityReportForSecurity(LocalBuild build) throws IOException {
		List<BareStabilitySingleReport> stabilityReports = new ArrayList<>();
		try {
			// If there is no security report, the null access is caught below and an empty report
			// is returned.
			for (BareSecuritySingleReportV2 securityReport : build.getSecurityReport().reports) {
				Set<BareStabilityAdvice> advices = new HashSet<>();
				for (BareSecurityAdvice advice : securityReport.reports) {
					if (!needsAutofix(advice)) {
						log.debug("Advices skipped: {}", advice);
						continue;
					}
					BareLatestVersions safe = advice.safeVersions;
					// Only advices with at least one safe version are converted, because the
					// autofix advice constructor reads its versions from safeVersions.
					if (safe != null && safe.hasSafeVersion()) {
						BareStabilityAdvice newStabilityAdvice = new BareStabilityAdviceForAutofix(advice);
						advices.add(newStabilityAdvice);
						log.debug("Added new stability advice based on vulnerability: {}", newStabilityAdvice);
					} else {
						log.debug("Autofix for {} skipped as there are no safe versions", advice.dependency);
					}
				}
				BareStabilitySingleReport stabilityReport = new BareStabilitySingleReport(securityReport.language,
						advices);
				stabilityReports.add(stabilityReport);
			}
		} catch (Exception any) {
			log.warn("Unexpected", any);
		}
		// The converted report always carries score 0.
		return new BareStabilityReport(0, stabilityReports);
	}

	private boolean needsAutofix(BareSecurityAdvice bsa) {
		// We can autofix a vulnerability provided at least one of its advices:
		// - has NO exclusions
		// - has a severity other than NA, NONE or SUGGEST
		for (BareAdvice advice : bsa.advices) {
			// A single advice must meet both conditions by itself. For example, one advice without
			// exclusions but with severity NONE, plus another with a real severity but with
			// exclusions, gives false. An empty advice list also gives false.
			if (CollectionFunctions.isEmpty(advice.exclusions)
					&& !(advice.severity == Severity.NA || advice.severity == Severity.NONE
							|| advice.severity == Severity.SUGGEST)) {
				return true;
			}
		}
		return false;
	}

	private BareStabilitySingleReport convertToAutofixAdvisories(BareStabilitySingleReport report) {
		Set<BareStabilityAdvice> autofixAdvisories = new HashSet<>();

		for (BareStabilityAdvice advice : report.versions) {
			BareStabilityAdviceForAutofix autofixAdvice;

			// Advices already converted on the security path are kept as they are, which preserves
			// their security reason and advisories. Plain advices are wrapped with the stability
			// reason.
			if (!(advice instanceof BareStabilityAdviceForAutofix)) {
				autofixAdvice = new BareStabilityAdviceForAutofix(advice);
			} else {
				autofixAdvice = (BareStabilityAdviceForAutofix) advice;
			}

			autofixAdvisories.add(autofixAdvice);
		}

		return new BareStabilitySingleReport(report.language, autofixAdvisories);
	}

	/**
	 * The shorthand words are matched only as the whole, case-sensitive mode string. The expanded
	 * string is what gets stored and later written into reports.
	 */
	public static Autofixer create(Configuration config, LocalBuild build, String modestring, boolean pullreqs) {
		List<Program> programs = new ArrayList<>();
		if ("readonly".equals(modestring)) {
			modestring = DEFAULT_MODESTRING_READONLY;
		} else if ("fixes".equals(modestring)) {
			modestring = DEFAULT_MODESTRING_FIXES;
		} else if (StringUtils.isEmpty(modestring)) {
			modestring = DEFAULT_MODESTRING;
		}
		log.debug("Using mode: \"{}\"", modestring);
		// Each comma-separated piece becomes one program; an empty piece such as the middle of
		// "a,,b" parses to the defaults (SAFE, ALL, livefiles).
		String[] tokens = modestring.split(",");
		for (String token : tokens) {
			Program prog = parseProgram(token);
			// Pull-request mode overrides each program's fixing mode, including a readonly one.
			if (pullreqs) {
				prog = prog.withFixing(Fixing.pullreqs);
			}
			programs.add(prog);
		}
		return new Autofixer(config, build, programs, modestring);
	}

	/**
	 * Tokens are split on '+', space or tab, and each is tried as a reach, a strategy and a flag,
	 * with later tokens winning. For example, "conservative+vulns+readonly" gives CONSERVATIVE,
	 * VULNS, overrides on, variables off and simulate.
	 */
	private static Program parseProgram(String text) {
		boolean variables = false;
		boolean overrides = true;
		Fixing fixing = Fixing.livefiles;
		Reach reach = Reach.ALL;
		Strategy strategy = Strategy.SAFE;
		for (StringTokenizer st = new StringTokenizer(text, "+ \t"); st.hasMoreTokens();) {
			String token = st.nextToken();
			reach = Reach.fromString(token, reach);
			strategy = Strategy.fromString(token, strategy);
			if ("variables".equalsIgnoreCase(token)) {
				variables = true;
			} else if ("no-overrides".equalsIgnoreCase(token)) {
				overrides = false;
			} else if ("readonly".equalsIgnoreCase(token)) {
				fixing = Fixing.simulate;
			} else if ("fixes".equalsIgnoreCase(token)) {
				fixing = Fixing.fixfiles;
			}
		}
		return new Program(strategy, reach, overrides, variables, fixing);
	}

	public boolean supports(LocalBuild aBuild) {
		return !supportedFixersNames(aBuild.getProjectFolder()).isEmpty();
	}

	/**
	 * Iterates in HashMap order; an exception from any fixer stops the loop and returns the names
	 * found so far.
	 */
	public Set<String> supportedFixersNames(File projectFolder) {
		Set<String> res = new HashSet<>();
		try {
			for (String name : this.fixers.keySet()) {
				VersionsFixer fixer = this.fixers.get(name);
				if (fixer.supports(projectFolder)) {
					res.add(name);
				}
			}
		} catch (Exception any) {
			log.warn("Unexpected", any);
		}
		return res;
	}

	/**
	 * Appends to the full name in the same folder, so pom.xml becomes pom.xml.fix.
	 */
	public static File asFixfile(File file) {
		return asFileWithExtension(file, ".fix");
	}

	public static File asFileWithExtension(File file, String extension) {
		File parent = file.getParentFile();
		String name = file.getName();
		return new File(parent, name + extension);
	}

	public static void moveFile(File src, File dst) throws IOException {
		// The destination is cleared first so the Guava move can replace it.
		dst.delete(); // we don't care if this fails
		com.google.common.io.Files.move(src, dst);
	}

	public static File createBackup(File manifest) throws IOException {
		// The copy is placed in the system temp folder; restoreBackup moves it back over the
		// manifest, which consumes the temp file.
		File backup = File.createTempFile("belraro-", ".manifest");
		com.google.common.io.Files.copy(manifest, backup);
		return backup;
	}

	public static void restoreBackup(File manifest, File backup) throws IOException {
		moveFile(backup, manifest);
	}

	/**
	 * Shared JSON shape: an "applied" flag, the mode string, and the "changes" array built from
	 * each Change's own report.
	 */
	public static JsonObject createJsonReport(List<Change> changes, boolean applied, String mode) {
		JsonArray listOfChanges = new JsonArray(changes.size());
		for (Change change : changes) {
			listOfChanges.add(change.jsonReport());
		}
		JsonObject object = new JsonObject();
		object.addProperty("applied", applied);
		object.addProperty("modestring", mode);
		object.add("changes", listOfChanges);
		return object;
	}

}
