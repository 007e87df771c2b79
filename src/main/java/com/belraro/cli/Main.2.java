package com.belraro.cli;
import com.belraro.cli.auth.Authorization;
import com.belraro.cli.autofix.Autofixer;
import com.belraro.cli.autofix.versions.VersionsFixer;
import com.belraro.cli.builds.AnalysisScopes;
import com.belraro.cli.builds.LocalBuild;
import com.belraro.cli.builds.MinimumScores;
import com.belraro.cli.io.Tty;
import com.belraro.cli.remote.ProjectInfo;
import com.belraro.cli.remote.RemoteAccount;
import com.belraro.cli.remote.Server;
import com.belraro.cli.reports.Section;
import com.belraro.cli.reports.console.ConsoleReportPrinter;
import com.belraro.cli.scminfo.ScmInfo;
import com.belraro.cli.scminfo.ScmInfoLoader;
import com.belraro.cli.support.Troubleshooter;
import com.belraro.common.concepts.Scopes;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.io.FileFinder;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

	/**
	 * Fallback minimums in security, stability, licensing order (90, 80, 95). They are merged
	 * last, so they only fill what config and server leave unset.
	 */
	private static final MinimumScores DEFAULT_MINIMUM_SCORES = new MinimumScores(90, 80, 95);
	/**
	 * Fallback scopes, merged last in computeAnalysisScopes after config and account.
	 */
	private static final AnalysisScopes DEFAULT_ANALYSYS_SCOPES = new AnalysisScopes(Scopes.ScopeGroup.prod, Scopes.ScopeGroup.all, Scopes.ScopeGroup.prod);
	
	private static final Logger log = LoggerFactory.getLogger(Main.class);

	private static class Modus {
		boolean autofix;
		boolean publish;
		boolean analysis;
		boolean pullreqs;

		@Override
		public String toString() {
			return "[autofix=" + this.autofix + ", publish=" + this.publish + ", analysis=" + this.analysis + ", pullreqs=" + this.pullreqs + "]";
		}

		public static Modus create(List<String> argsAsList) {
			Modus mode = new Modus();
            // "--no-analysis" turns every other mode off, whatever other flags are given.
            mode.analysis = !argsAsList.contains("--no-analysis");
            if (!mode.analysis) {
            	mode.autofix = false;
            	mode.publish = false;
            	mode.pullreqs = false;
            } else {
                mode.autofix = isAutofixRequested(argsAsList);
                mode.publish = argsAsList.contains("--publish-to-public");
                mode.pullreqs = argsAsList.toString().contains("--pullreqs");
            }
			log.debug("CLI modus: {}", mode);
			return mode;
		}
	};

	/**
	 * Every path ends in Sys.exit, either early on a failed check or with the exit code from
	 * displayFinalResults.
	 */
	private static void run(Configuration config, Modus modus) throws IOException {
		Tty.println("System information:");
		File folder = config.getClientFolder();
		Tty.println("- working on folder: ", folder);
		if (modus.analysis) {
			Tty.println("- running locally:   ", config.isRunningLocally() ? "yes" : "no");
			Tty.println("- interactive mode:  ", config.isClientInteractive() ? "on" : "off");
			Tty.println("- autofix mode:      ", modus.autofix ? "on" : "off");
			if (config.mavenProfile() != null) {
				Tty.println("- maven profile:     ", config.mavenProfile());
			}
		} else {
			Tty.println("- running analysis:  no");
		}

		// Checked before any server contact, so an unreadable folder exits without network
		// traffic.
		if (!folder.exists() || !folder.canRead()) {
			Tty.println(Tty.NEWLINE, "Sorry, we cannot run on this folder, as it's not accessible or does not exist!", Tty.NEWLINE);
			log.debug("Folder {} - exists={}, canRead={}", folder, folder.exists(), folder.canRead());
			Sys.exit(Sys.Reason.CONFIG_ERROR);
		}

		Server server = getServer(config, modus);
		if (! new Troubleshooter(server).validate()) {
			Sys.exit(Sys.Reason.TROUBLESHOOT_FAILED);
		}
		
		if (modus.publish) {
			Tty.println(Tty.NEWLINE, "THE PROJECT WILL ALSO BE PUBLISHED IN THE PUBLIC SPACE!");
		}

		Tty.println(Tty.NEWLINE, "Checking folder...");
		if (detectSupportedLanguages(config, server, true).isEmpty()) {
			Tty.println("Sorry, we cannot run on this folder!");
			Tty.println("Languages supported by this system: ", getSystemSupportedLanguages(config, server));
			Tty.println("More information on languages and ecosystems support at https://docs.acme.example", Tty.NEWLINE);
			Sys.exit(Sys.Reason.UNSUPPORTED_PROJECT);
		}
		
		ScmInfo scmInfo = ScmInfoLoader.load(config);
		if (scmInfo.url == null) {
			Tty.println(Tty.NEWLINE, "Unable to start the build, I was unable to get a valid project url");
			Tty.println("Please use the \"--project-url\" parameter to specify it", Tty.NEWLINE);
			Sys.exit(Sys.Reason.URL_UNSPECIFIED);
		}

		Tty.println("Folder ", folder, " contains a viable project!");
		RemoteAccount account = getRemoteAccount(config, server);
		
		// The build has to exist before the minimum scores are computed, because the server side
		// of the scores is looked up by build UUID.
		LocalBuild build = getOrCreateBuild(config, server, account, scmInfo);
		MinimumScores minimumScores = computeMinimumScores(config, server, account, build.getUUID());
		AnalysisScopes analysisScopes = computeAnalysisScopes(account, config);
		
		// Scopes are set before build() starts the build, so the start request carries them.
		build.setScopes(analysisScopes.toScopes());
		
		if (modus.analysis) {
			Tty.println(Tty.NEWLINE, "Account: \"", account.isOSS() ? "Acme OSS account" : account.getName(), "\"");
			
			Tty.println("- Minimum scores:  ");
			Tty.println("  - security:  ", minimumScores.security);
			Tty.println("  - stability: ", minimumScores.stability);
			Tty.println("  - licensing: ", minimumScores.licensing);
			
			Tty.println("- Analysis scopes:  ");
			Tty.println("  - security:  ", analysisScopes.security.description);
			Tty.println("  - stability: ", analysisScopes.stability.description);
			Tty.println("  - licensing: ", analysisScopes.licensing.description);
		}

		// Blocks until the build finishes, unless "--start-only" makes build() exit first.
		build(config, server, build);

		if (modus.autofix) {
			Autofixer fixer = Autofixer.create(config, build, config.getAutofixModestring(), modus.pullreqs);
			if (fixer.supports(build)) {
				Tty.println(Tty.NEWLINE, "Autofix requested - current scores:");
				// Scores are shown before autofix so they can be compared with the final results.
				displayFinalScores(config, build.getResults(config, minimumScores), minimumScores);
				Autofixer.AutofixResult autofixOutcome = runAutofix(fixer);
				// runAutofix returns null when no change of any kind was produced. In that case
				// nothing is recorded and no PR reports are made.
				if (autofixOutcome != null) {
					if (autofixOutcome.hasLiveChanges()) {
						Tty.println("Autofix applied, will run the build again.");
						// This uses createBuild rather than getOrCreateBuild, so the rebuild never
						// reuses a running build. With pull requests it uses the volatile form of
						// the SCM info.
						build = createBuild(config, server, account, (modus.pullreqs) ? scmInfo.asVolatile() : scmInfo);
						build(config, server, build);
					}
					// After live changes this records on the rebuilt build, not on the one autofix
					// ran against.
					build.recordAutofixResult(autofixOutcome);
					if (modus.pullreqs) {
						log.info("Generating PR reports...");
						generatePullRequestReports(build, build.getResults(config, minimumScores), config.getPullRequestReportingMode());
						log.info("PR reports generation completed!");
					}
				}
			} else {
				Tty.println(Tty.NEWLINE, "Sorry, autofix is not supported on this project", Tty.NEWLINE);
				detectPlatforms(config); // just to let the user know
			}
		}

		// The exit code is taken here. Publishing and the console report below do not change it.
		int exitCode = displayFinalResults(config, modus, build, minimumScores);
		
		if (modus.publish) {
			Tty.println("Publishing project...");
			ProjectInfo res = build.publish();
			if (res != null) {
				String url = config.getBelraroBaseUrl() +
								res.uuid + "&branch=" + build.getProjectBranch();
				Tty.println("Project published at public accessible url: ", Tty.NEWLINE, url, Tty.NEWLINE);
			} else {
				Tty.println("Unable to publish the project in the public space", Tty.NEWLINE);
			}
		}

		
		String maybeStyleInfo = config.consoleReportStyle();
		// The style "none" skips the console report entirely.
		if(!"none".equals(maybeStyleInfo)) {
			Map<String,Boolean> styleMap = createConsoleReportStyleMap(maybeStyleInfo);
			if(styleMap.get(ConsoleReportPrinter.Look.nocolor.name())) {
				log.debug("Using output style for console report to plain text");
			} else {
				log.debug("Using output style for console report to ansi/color");
			}
			new ConsoleReportPrinter(build.getFullReport(), styleMap, config.isSelfContained()).emit();
		}

		log.info("Exiting with status code {}", exitCode);
		Sys.exit(exitCode);

	}

	/**
	 * Every supported style gets an entry, true if listed in styleInfo and false otherwise.
	 * Unknown tokens are ignored and duplicates change nothing. For example, "nocolor" gives
	 * nocolor=true, color=false and false for every other style.
	 */
	public static Map<String, Boolean> createConsoleReportStyleMap(String styleInfo) {
		Map<String, Boolean> styleMap = new HashMap<>();
		List<String> styleInfoList = Arrays.asList(styleInfo.split(","));
		List<String> styles = ConsoleReportPrinter.getSupportedSyles();
		for (String style : styles) {
			if(styleInfoList.contains(style)) {
				styleMap.put(style, true);
				if(Section.getValues().contains(style)) {
					log.debug("The console report output will be restricted to the {} section",style);
				}
			} else {
				styleMap.put(style, false);
			}
		}
		
		// handle initial state where none is specified
		if(!(styleMap.get(ConsoleReportPrinter.Look.color.name())) && !(styleMap.get(ConsoleReportPrinter.Look.nocolor.name()))) {
			// Only when neither look was given, exactly one of color or nocolor is set from
			// console detection. If both were given, both stay true.
			log.debug("Auto-detecting output style for console report...");
			boolean isSystemConsoleAnsiCompatible = ConsoleReportPrinter.isSystemConsoleAnsiCompatible();
			if(!isSystemConsoleAnsiCompatible) {
				styleMap.put(ConsoleReportPrinter.Look.nocolor.name(), true);
			} else {
				styleMap.put(ConsoleReportPrinter.Look.color.name(),true);
			}
		}
		return styleMap;
	}

	/**
	 * The OSS account is used only when normal access fails and OSS is enabled.
	 */
	private static RemoteAccount getRemoteAccount(Configuration config, Server server) throws IOException {
		RemoteAccount account = null;

		Tty.println(Tty.NEWLINE, "Authorizing the client...");
		boolean authorized = ensureServerAccess(config, server);
		if (!authorized && config.isOssEnabled()) {
			Tty.println("Attempting OSS authorization...");
			account = server.getOSSAccount();
		} else {
			Authorization auth = server.getAuth();
			log.info("auth: {}", auth);
			Tty.println("Client successfully authorized");
			account = auth.remoteAccount();
		}
		
		return account;
	}

	/**
	 * Always requests a new build and never looks for one already running.
	 */
	private static LocalBuild createBuild(Configuration config, Server server, RemoteAccount account, ScmInfo scmInfo) throws IOException {
		LocalBuild build;
		if (account.isOSS()) {
			build = LocalBuild.createOSS(config, server, scmInfo);
			Tty.println("OSS build allowed");
		} else {
			build = LocalBuild.create(config, server, scmInfo);
			Tty.println("Build allowed");
		}

		build.setAccount(account);
		return build;
	}

	/**
	 * OSS accounts always get a new build. Otherwise an unfinished build is reused, but only if it
	 * belongs to the same client folder, or the client exits. A finished build counts as none.
	 */
	private static LocalBuild getOrCreateBuild(Configuration config, Server server, RemoteAccount account, ScmInfo scmInfo) throws IOException {
		LocalBuild build;
		if (account.isOSS()) {
			build = LocalBuild.createOSS(config, server, scmInfo);
			Tty.println("OSS build allowed");
		} else {
			Tty.println(Tty.NEWLINE, "Loading build status...");
			build = LocalBuild.current(config, server, scmInfo);
			if (build == null) {
				log.info("No build is in progress");
			} else if (build.isFinished()) {
				log.info("A finished build was found and    : {}", build);
				build = null;
			} else {
				log.info("A build is in progress: {}", build);
			}

			if (build == null) {
				Tty.println("No build running found!");
				Tty.println(Tty.NEWLINE, "Requesting build...");
				build = LocalBuild.create(config, server, scmInfo);
				Tty.println("Build allowed");
			} else {
				Tty.println("A running build is found!");
				if (!config.getClientFolder().equals(build.getProjectFolder())) {
					Tty.println(Tty.NEWLINE, "Another build is present, related to folder \"", build.getProjectFolder(), "\"", Tty.NEWLINE, "Please specify \"--clean\" if you want to start a new one!", Tty.NEWLINE);
					Sys.exit(Sys.Reason.RUNNING_BUILD_FOUND);
				}
			}
		}
		
		build.setAccount(account);
		return build;
	}

	/**
	 * Each source fills only what earlier ones left unset, so priority is config, then server,
	 * then the defaults.
	 */
	private static MinimumScores computeMinimumScores(Configuration config, Server server, RemoteAccount account, UUID buildUUID) {
		MinimumScores result = new MinimumScores();
		
		MinimumScores fromConfig = new MinimumScores(config.getMinSecurityScore(), config.getMinStabilityScore(),
				config.getMinLicensingScore());
		result = result.mergeMissings(fromConfig);
		log.debug("Minimum scores after config: {}", fromConfig);

		MinimumScores fromServer = computeMinimumScoresFromServer(server, account, buildUUID);
		result = result.mergeMissings(fromServer);
		log.debug("Minimum scores after server: {}", fromServer);

		result = result.mergeMissings(DEFAULT_MINIMUM_SCORES);
		log.debug("FINAL Minimum scores: {}", result);
		return result;
	}

	/**
	 * Account and build minimums are both folded in with mergeToMinimums, account first.
	 */
	private static MinimumScores computeMinimumScoresFromServer(Server server, RemoteAccount account, UUID buildUUID) {
		log.debug("Computing minimum scores from server");
		MinimumScores fromServer = new MinimumScores();
		
		MinimumScores fromAccount = account.getMinimumScores();
		log.debug("- minimum from account: {}", fromAccount);
		
		fromServer = fromServer.mergeToMinimums(fromAccount);
		
		MinimumScores fromBuild = server.getBuildMiminumScores(buildUUID);
		log.debug("- minimum from build: {}", fromBuild);
		
		fromServer = fromServer.mergeToMinimums(fromBuild);
		log.debug("- final from server: {}", fromServer);
		
		return fromServer;
	}

	private static AnalysisScopes computeAnalysisScopes(RemoteAccount account, Configuration config) {
		AnalysisScopes result = new AnalysisScopes();
		
		AnalysisScopes fromConfig = AnalysisScopes.createFromParameter(config.getScopes());
		result = result.merge(fromConfig);
		log.debug("Minimum scores after config: {}", fromConfig);

		AnalysisScopes fromServer = account.getAnalysisScopes();
		result = result.merge(fromServer);
		log.debug("Minimum scores after server: {}", fromServer);

		result = result.merge(DEFAULT_ANALYSYS_SCOPES);
		log.debug("FINAL Minimum scores from config: {}", result);
		return result;
	}

	/**
	 * A build that is already running skips upload and start and is only polled to completion.
	 */
	private static void build(Configuration config, Server server, LocalBuild build) throws IOException {
		displayProjectInfo(build);

		// if we have a running build let's not upload the build files
		if (!build.isRunning()) {
			
			// Files are uploaded when there is no SCM info or when the build does not run locally.
			if (build.getScmInfo() == null || !config.isRunningLocally()) {
				Tty.println(Tty.NEWLINE, "Uploading build files...");
				List<File> buildFiles = collectBuildFiles(config);
				uploadBuildFiles(config, build, buildFiles);
			}

			if (config.isRunningLocally()) {
				runLocally(config, server, build);
			}

			Tty.println(Tty.NEWLINE, "Starting build...");
			ProjectInfo project = build.start(isForced(config));
			if (project.opensource) {
				Tty.println("Current build status: initialized - the project has been classified as opensource");
			} else {
				Tty.println("Current build status: initialized");
			}
		}

		// Exits after starting and before polling, so a later run picks the build up through
		// getOrCreateBuild.
		if (config.isStartOnly()) {
			Tty.println("Build was started successfully! As you specified \"--start-only\" I am exiting now: please rerun the client to see how it went!", Tty.NEWLINE);
			Sys.exit(Sys.Reason.END);
		}

		updateUntilFinished(config, build);
	}

	private static void displayProjectInfo(LocalBuild build) {
		Tty.println(Tty.NEWLINE, "Project information:");
		Tty.println("- url:    ", build.getProjectUrl());
		Tty.println("- branch: ", StringFunctions.parseNull(build.getProjectBranch(), "n/a"));
		String commitId = build.getProjectCommit();
		if (!"ffffaaaaffffbbbbffffccccffffccccffffffff".equals(build.getProjectCommit())) {
			Tty.println("- commit: ", StringFunctions.parseNull(commitId, "n/a"));
		}
	}

	/**
	 * Returns the outcome, or null only when possible, live and all changes are all empty.
	 * Possible changes take precedence over live ones in the listing.
	 */
	private static Autofixer.AutofixResult runAutofix(Autofixer autofix) throws IOException {
		List<Autofixer.Program> programs = autofix.programs();
		Tty.println(Tty.NEWLINE);
		// Pluralised by count: 1 gives "program", 0 or 2 give "programs".
		Tty.println("Running autofix, ", programs.size(), " program", (programs.size() != 1) ? "s" : "");
		for (int i = 0; i < programs.size(); i++) {
			Autofixer.Program program = programs.get(i);
			if (programs.size() > 0) {
				Tty.println("(program ", (i + 1), ")");
			}
			Tty.println("- reach:     ", program.reach.helptext, " (", program.reach.name().toLowerCase(), ")");
			Tty.println("- strategy:  ", program.strategy.helptext, " (", program.strategy.name().toLowerCase(), ")");
			Tty.println("- override:  ", program.overridePackages ? "will override packages" : "will not override packages");
			Tty.println("- variables: ", program.updateVariables ? "will update variables" : "will not touch variables");
		}
		Tty.println();

		Autofixer.AutofixResult outcome = autofix.process();

		if (!outcome.possibleChanges.isEmpty()) {
			listAutofixChanges("Changes that could be applied", outcome.possibleChanges, " would be");
		} else if (!outcome.liveChanges.isEmpty()) {
			listAutofixChanges("Changes applied", outcome.liveChanges, " was");
		} else if (outcome.allChanges.isEmpty()) {
			Tty.println("Sorry, no changes made. Try a different reach or strategy!", Tty.NEWLINE);
			outcome = null;
		}

		return outcome;
	}

	private static void listAutofixChanges(String title, List<VersionsFixer.Change> changes, String form) {
		Tty.println(title, ": ", changes.size());
		for (VersionsFixer.Change change : changes) {
			Tty.println("- dependency ", change.name, " version ", change.version, form, " upgraded to ", change.newVersion, " (" + change.source.reason + ")");
		}
	}

	/**
	 * Java build files come first, then npm ones.
	 */
	private static List<File> collectBuildFiles(Configuration config) {
		List<File> buildFiles = new ArrayList<>();

		buildFiles.addAll(collectBuildFilesForJava(config));
		buildFiles.addAll(collectBuildFilesForNpm(config));

		return buildFiles;
	}

	private static List<File> collectBuildFilesForNpm(Configuration config) {
		FileFinder finder = new FileFinder("package.json");
		// Dependency folders are skipped so only the project's own package.json files are
		// uploaded.
		finder.excludeFolder("node_modules");
		List<File> npmFiles = finder.search(config.getClientFolder());
		log.info("total package.json files: {}", npmFiles.size());
		return npmFiles;
	}

	/**
	 * pom.xml takes precedence. build.gradle is searched only when no pom.xml is found anywhere
	 * under the folder.
	 */
	private static List<File> collectBuildFilesForJava(Configuration config) {
		List<File> pomFiles = new FileFinder("pom.xml").search(config.getClientFolder());
		log.info("total pom.xml files: {}", pomFiles.size());
		if (!pomFiles.isEmpty()) {
			return pomFiles;
		}
		List<File> gradleFiles = new FileFinder("build.gradle").search(config.getClientFolder());
		log.info("total build.gradle files: {}", gradleFiles.size());
		if (!gradleFiles.isEmpty()) {
			return gradleFiles;
		}
		return Collections.emptyList();
	}

}
