package com.belraro.cli;

import static com.belraro.cli.io.Tty.NEWLINE;
import static com.belraro.common.concepts.Language.clojure;
import static com.belraro.common.concepts.Language.cpp;
import static com.belraro.common.concepts.Language.dart;
import static com.belraro.common.concepts.Language.dotnet;
import static com.belraro.common.concepts.Language.erlang;
import static com.belraro.common.concepts.Language.golang;
import static com.belraro.common.concepts.Language.java;
import static com.belraro.common.concepts.Language.javascript;
import static com.belraro.common.concepts.Language.nodejs;
import static com.belraro.common.concepts.Language.perl;
import static com.belraro.common.concepts.Language.php;
import static com.belraro.common.concepts.Language.python;
import static com.belraro.common.concepts.Language.r;
import static com.belraro.common.concepts.Language.ruby;
import static com.belraro.common.concepts.Language.rust;
import static com.belraro.common.concepts.Language.scala;
import static com.belraro.common.concepts.Language.swift;
import static com.belraro.common.functions.CollectionFunctions.first;
import static java.lang.Boolean.FALSE;

import com.google.gson.stream.MalformedJsonException;
import com.belraro.cli.builds.LocalBuild;
import com.belraro.cli.io.Tty;
import com.belraro.cli.remote.Server;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.concepts.exclusions.DotBelraro;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.conan.ConanDependencyGenerator;
import com.belraro.servers.dependency.conan.ConanRunner;
import com.belraro.servers.dependency.dotnet.DotnetDependencyGenerator;
import com.belraro.servers.dependency.dotnet.DotnetRunner;
import com.belraro.servers.dependency.dotnet.dll.DllScanner;
import com.belraro.servers.dependency.dotnet.dll.Exiftool;
import com.belraro.servers.dependency.elixir.mix.MixDependencyGenerator;
import com.belraro.servers.dependency.flutter.PubDependencyGenerator;
import com.belraro.servers.dependency.flutter.PubRunner;
import com.belraro.servers.dependency.perl.CartonRunner;
import com.belraro.servers.dependency.perl.PerlDependencyGenerator;
import com.belraro.servers.dependency.r.RDependencyGenerator;
import com.belraro.servers.dependency.r.RenvRunner;
import com.belraro.servers.dependency.ruby.BundlerRunner;
import com.belraro.servers.dependency.ruby.RubyDependencyGenerator;
import com.belraro.servers.dependency.rust.CargoDependencyGenerator;
import com.belraro.servers.dependency.rust.CargoRunner;
import com.belraro.servers.dependency.scala.sbt.SbtDependencyGenerator;
import com.belraro.servers.dependency.scala.sbt.SbtRunner;
import com.belraro.servers.dependency.unity.UnityDependencyGenerator;
import com.belraro.servers.dependency.unity.UnityPluginsProcessor;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command-line entry point that runs each enabled language scanner on the client folder and
 * uploads dependencies, licenses and exclusion metadata to the build.
 */
public class Main {
	private static final Logger log = LoggerFactory.getLogger(Main.class);
	
    /**
     * One shell instance is shared by every runner created below.
     */
    private static Shell shell = new Shell();
    
	/**
	 * Runs every scanner that is both enabled in the configuration and among the languages the
	 * system supports, then exits early if nothing useful was produced. Node.js must run before
	 * vanilla Javascript, because the Javascript decision depends on whether Node.js produced a
	 * result.
	 */
	private static void runLocally(Configuration config, Server server, LocalBuild build) throws IOException {
		Set<Result> results = new HashSet<>();
		Tty.println(NEWLINE, "Detecting scan configuration...");	
		Set<Language> langs = getSystemSupportedLanguages(config, server);
		log.info("Supported languages: {}", langs);
		// The comparison is by reference against Boolean.FALSE, so a null (unset) flag does not
		// disable a scanner. Only an explicit false turns it off.
		if (config.doesScanJava()!=FALSE && langs.contains(java)) {
			log.debug("Considering java...");
			runJavaLocally(config, build, results);
		}
		if (config.doesScanDotnet()!=FALSE && langs.contains(dotnet)) {
			log.debug("Considering dotnet...");
			runDotnetLocally(config, build, results);
		}
		if (config.doesScanPHP()!=FALSE && langs.contains(php)) {
			log.debug("Considering php...");
			runPHPLocally(config, build, results);
		}
		if (config.doesScanRuby()!=FALSE && langs.contains(ruby)) {
			log.debug("Considering ruby...");
			runRubyLocally(config, build, results);
		}
		if (config.doesScanRust()!=FALSE && langs.contains(rust)) {
			log.debug("Considering rust...");
			runRustLocally(config, build, results);
		}
		// Elixir is gated on the erlang language, and its results are uploaded under erlang as
		// well.
		if (config.doesScanElixir()!=FALSE && langs.contains(erlang)) {
			log.debug("Considering elixir...");
			runElixirLocally(config, build, results);
		}
		if (config.doesScanScala()!=FALSE && langs.contains(scala)) {
			log.debug("Considering scala...");
			runScalaLocally(config, build, results);
		}
		if (config.doesScanPython()!=FALSE && langs.contains(python)) {
			log.debug("Considering python...");
			runPythonLocally(config, build, results);
		}
		if (config.doesScanGolang()!=FALSE && langs.contains(golang)) {
			log.debug("Considering golang...");
			runGolangLocally(config, build, results);
		}
		if (config.doesScanSwift()!=FALSE && langs.contains(swift)) {
			log.debug("Considering swift...");
			runSwiftLocally(config, build, results);
		}
		if (config.doesScanPerl()!=FALSE && langs.contains(perl)) {
			log.debug("Considering perl...");
			runPerlLocally(config, build, results);
		}
		if (config.doesScanCpp()!=FALSE && langs.contains(cpp)) {
			log.debug("Considering cpp...");
			runCppLocally(config, build, results);
		}
		// Unity has no language of its own here. It is gated on dotnet support and uploads under
		// dotnet.
		if (config.doesScanUnity()!=FALSE && langs.contains(dotnet)) {
			log.debug("Considering unity...");
			runUnityLocally(config, build, results);
		}
		if (config.doesScanR()!=FALSE && langs.contains(r)) {
			log.debug("Considering r...");
			runRLocally(config, build, results);
		}
		if (config.doesScanClojure()!=FALSE && langs.contains(clojure)) {
			log.debug("Considering clojure...");
			runClojureLocally(config, build, results);
		}
		if (config.doesScanDart()!=FALSE && langs.contains(dart)) {
			log.debug("Considering dart...");
			runDartLocally(config, build, results);
		}
		// Third-party, Bazel and Yocto do not depend on the supported-language set, only on their
		// own flags.
		if (config.doesScanThirdParty()!=FALSE) {
			log.debug("Considering third-party...");
			runThirdPartyLocally(config, build, results);
		}
		if (config.doesScanBazel()!=FALSE) {
			log.debug("Considering bazel...");
			runBazelLocally(config, build, results);
		}
		if (config.doesScanYocto()!=FALSE) {
			log.debug("Considering yocto...");
			runYoctoLocally(config, build, results);
		}
		// Stays false when the Node.js scanner is disabled or unsupported, which lets the default
		// Javascript rule turn the vanilla scanner on.
		boolean nodeJsScanned = false;
		if (config.doesScanNodejs()!=FALSE && langs.contains(nodejs)) {
			log.debug("Considering nodejs...");
			nodeJsScanned = runNodejsLocally(config, build, results);
		}
		if (willScanJavascript(config, nodeJsScanned) && langs.contains(javascript)) {
			log.debug("Considering vanillajs...");
			runJavascriptLocally(config, server, build, results);
		}
		// An empty set means no scanner got past its "scan possible" check.
		if (results.size()==0) {
			Tty.println(NEWLINE, "No successful analysis was run, please check your configuration");
			// The hint is shown unless Javascript was explicitly set to "false" and a Javascript
			// scan would be possible.
			if (!"false".equals(config.doesScanJavascript()) && isJavascriptScanPossible(config)) {
				Tty.println("You may want to activate the Javascript scanner adding the parameter \"--scan-javascript=true\"");
			}
			Tty.println();
			Sys.exit(Sys.Reason.NO_ANALYSIS_RUN);
		}
		else if (results.size()==1 && !first(results).success()) {
			Result result = first(results);
			Tty.println(
					NEWLINE, "Overall execution was unsuccessful: ", 
					NEWLINE, result.errorText(), 
					NEWLINE, "Please make sure the project is building correctly", NEWLINE);
			Sys.exit(Sys.Reason.ANALYSIS_FAILED);
		}
		
		// Exclusions are loaded only after the scans, so an invalid file never blocks them. Empty
		// metadata is never uploaded.
		DotBelraro metadata = loadDotBelraro(config);
		if (!metadata.isEmpty()) {
			if (!config.doesIgnoreExclusions()) {
				if (log.isDebugEnabled()) log.debug("Uploading metadata {}", metadata.toJson());
				build.uploadMetadata(metadata);
			}
		}
	}
	
	/**
	 * doesScanJavascript is a string with three states. "true" and "false" force the choice. Any
	 * other value, including null, scans vanilla Javascript only when Node.js did not scan.
	 */
	private static boolean willScanJavascript(Configuration config, boolean nodeJsScanned) {
		boolean isScanningJavascript;
		
		log.debug("config.doesScanJavascript(): {}", config.doesScanJavascript());
		
		if ("false".equals(config.doesScanJavascript())) {
			isScanningJavascript = false;
			log.debug("Javascript scanner was specifically disabled");
		}
		else if ("true".equals(config.doesScanJavascript())) {
			isScanningJavascript = true;
			log.debug("Javascript scanner was specifically enabled");
		}
		else {
			isScanningJavascript = !nodeJsScanned;
			log.debug("Javascript scanner enabled: {} - nodejs scanned: {}", isScanningJavascript, nodeJsScanned);
		}
		return isScanningJavascript;
	}

	/**
	 * Returns empty metadata when exclusions are ignored or fail validation, so callers never
	 * receive an invalid DotBelraro.
	 */
	private static DotBelraro loadDotBelraro(Configuration config) throws IOException, MalformedJsonException {
		if (config.doesIgnoreExclusions()) {
			log.info("Ignoring exclusions as instructed");
			return DotBelraro.empty();
		}
		
		File exclusionsSource;
		// An external exclusions location takes precedence over the client folder.
		if (config.getExternalExclusions()!=null) {
			log.info("Loading external exclusions from {}", config.getExternalExclusions().toString());
			exclusionsSource = config.getExternalExclusions(); 
		}
		else {
			exclusionsSource = config.getClientFolder();
		}
		DotBelraro metadata = DotBelraro.loadFromFolder(exclusionsSource);
		try {
			metadata.validate();
		}
		catch (MalformedJsonException ex) {
			Tty.println(NEWLINE, ".belraro metadata are incorrect: ", ex.getMessage(), NEWLINE);
			metadata = DotBelraro.empty();
		}
		catch (Exception ex) {
			Tty.println(NEWLINE, ".belraro metadata are incorrect: ", ex.getMessage(), NEWLINE);
			metadata = DotBelraro.empty();
		}
		log.info(".belraro information loaded from folder {}: {}", exclusionsSource, (metadata.isEmpty() ? "none" : metadata.exclusions()));
		return metadata;
	}
	
	/**
	 * Records manifest information on the build every time, not only when debug logging is on. The
	 * returned collection may be null, so the loop below guards against it.
	 */
	private static Collection<BareDependency> generateDependencies(DependencyGenerator generator, LocalBuild build) {
		Collection<BareDependency> dependencies;
		dependencies = generator.dependencies();
		build.recordManifestsInfo(generator);	
		if (log.isDebugEnabled()) {
			log.debug("Dependencies found: {}", CollectionFunctions.length(dependencies));
			if (dependencies != null) {
				for (BareDependency dependency: dependencies) {					
					log.debug("- {}", dependency);					
				}
				
			}
		}
		return dependencies;
	}

    /**
     * The shape shared by the per-language runners follows. Return quietly when the scan is not
     * possible. Resolve the tool, run the generator, and record the raw result. Then upload the
     * adjusted result with the dependencies, and upload the licenses marked as successful whatever
     * the outcome.
     */
    private static void runScalaLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
    	if (!isScalaScanPossible(config)) return;
    	SbtRunner runner = new SbtRunner(shell, config);
    	DependencyGenerator generator = new SbtDependencyGenerator(runner, reporter("sbt"));
    	configureGenerator(config, generator);
    	// Installed before the tool is resolved and sbt is run on the client folder.
    	installHookToPreserveSbtPlugins(config.getClientFolder());
    	BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(NEWLINE, "Scala scan - running ", tool.getName(), " locally...");
		Result result = generator.run(config.getClientFolder());
		// The raw result goes into the set, before showAndAdjustResult runs. runLocally therefore
		// judges failure on the unadjusted result, while the adjusted one is uploaded.
		results.add(result);
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
		build.uploadDependencies(scala, tool, BareResult.createFrom(result), dependencies);
		// Licenses are always reported with a success result, even when the dependency run failed.
		build.uploadLicenses(scala, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");
    }

	private static void runRubyLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
		if (!isRubyScanPossible(config)) return;
		DependencyGenerator generator = new RubyDependencyGenerator(reporter("ruby"), new BundlerRunner(config, shell));
		configureGenerator(config, generator);
		BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(NEWLINE, "Ruby scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);        
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        build.uploadDependencies(ruby, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(ruby, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");	
	}

	private static void runPerlLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
		if (!isPerlScanPossible(config)) return;
		DependencyGenerator generator = new PerlDependencyGenerator(config, new CartonRunner(config, shell), reporter("perl"));
		configureGenerator(config, generator);
		BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(NEWLINE, "Perl scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);        
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        build.uploadDependencies(perl, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(perl, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");
	}
	
	private static void runRLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
		if (!isRScanPossible(config)) return;
		DependencyGenerator generator = new RDependencyGenerator(config, new RenvRunner(config, shell), reporter("R"));
		configureGenerator(config, generator);
		// R uses getOptionalTool, passing its language, rather than getValidTool, as Rust does
		// below.
		BuildTool tool = getOptionalTool(generator, config.getClientFolder(), r);
		Tty.println(NEWLINE, "R scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);        
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        build.uploadDependencies(r, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(r, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");
	}
 
	private static void runCppLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
		if (!isCppScanPossible(config)) return;
		DependencyGenerator generator = new ConanDependencyGenerator(config, reporter("conan"), new ConanRunner(config, shell));
		configureGenerator(config, generator);
		BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(NEWLINE, "C/C++ scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);        
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        build.uploadDependencies(cpp, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(cpp, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");
	}

	private static void runClojureLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
		if (!isClojureScanPossible(config)) return;
		DependencyGenerator generator = createClojureDependencyGenerator(config);
		configureGenerator(config, generator);
		BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(NEWLINE, "Clojure scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);        
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        build.uploadDependencies(clojure, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(clojure, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");
	}

	private static void runDartLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
		if (!isDartScanPossible(config)) return;
		DependencyGenerator generator = new PubDependencyGenerator(config, reporter("pub"), new PubRunner(config, shell));
		configureGenerator(config, generator);
		BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(NEWLINE, "Dart scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);	
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);        
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        build.uploadDependencies(dart, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(dart, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");
	}

	private static void runUnityLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
		if (!isUnityScanPossible(config)) return;
		DependencyGenerator generator = new UnityDependencyGenerator(config, getUnityPluginsProcessor(config), reporter("unity"));
		configureGenerator(config, generator);
		BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(NEWLINE, "Unity scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);        
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        // Unity dependencies and licenses are reported under the dotnet language.
        build.uploadDependencies(dotnet, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(dotnet, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");
	}

	/**
	 * Returns null when plugin processing is off, or when exiftool reports no version. In both
	 * cases the Unity generator is built without a plugins processor.
	 */
	private static UnityPluginsProcessor getUnityPluginsProcessor(Configuration config) {
		UnityPluginsProcessor pluginsProcessor = null;
		if (config.doesProcessUnityPlugins()) {
			Exiftool exifTool = new Exiftool(config, shell);
			// A null version is taken to mean exiftool is not installed. The scan then carries on
			// without plugin processing.
			if (exifTool.getVersion() == null) {
				Tty.println(NEWLINE, "WARNING - Unity plugins scan requested but exifTool cannot be found: please check your environment, you may need to use the dockerized client for this");
				return null;
			}
			pluginsProcessor = new UnityPluginsProcessor(config, exifTool);
		}
		return pluginsProcessor;
	}

	private static void runElixirLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
		if (!isElixirScanPossible(config)) return;
		DependencyGenerator generator = new MixDependencyGenerator(config, reporter("elixir"));
		configureGenerator(config, generator);
		BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(NEWLINE, "Elixir scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);	
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);        
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        build.uploadDependencies(erlang, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(erlang, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");
	}
 
	private static void runRustLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
		if (!isRustScanPossible(config)) return;
		DependencyGenerator generator = new CargoDependencyGenerator(config, new CargoRunner(config, shell), reporter("rust"));
		configureGenerator(config, generator);
		BuildTool tool = getOptionalTool(generator, config.getClientFolder(), rust);
		Tty.println(NEWLINE, "Rust scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);        
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        build.uploadDependencies(rust, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(rust, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");
	}
	
	private static void runDotnetLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {
		if (!isDotnetScanPossible(config)) return;
		DotnetDependencyGenerator generator = new DotnetDependencyGenerator(config, reporter("dotnet"), new DotnetRunner(config, shell));
		configureGenerator(config, generator);
		
		// The DLL scanner is attached after general configuration and before the run, and only
		// when DLL processing is requested.
		if (config.doesProcessDlls()) {
			generator.setDllScanner(new DllScanner(config, shell));
		}
		
		// .NET resolves the tool directly and tolerates its absence. A null version produces only
		// a warning, and the scan still runs.
		BuildTool tool = generator.tool(config.getClientFolder());
		if (tool.getVersion()==null) {
			Tty.println(NEWLINE, ".NET scan - running locally...");
			Tty.println("WARNING: the tool \"", tool.getName(), "\" cannot be found, it may be needed for this analysis");
		}
		else {
			Tty.println(NEWLINE, ".NET scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");			
		}
		
		Result result = generator.run(config.getClientFolder());
		results.add(result);
		result = showAndAdjustResult(config, result);
		Collection<BareDependency> dependencies = generateDependencies(generator, build);        
		
		// Scopes are adjusted with the account's dotnet test whitelist after generateDependencies
		// has logged the list. Debug output therefore shows the scopes before the adjustment,
		// while the upload uses the adjusted ones.
		adjustDotnetDependenciesScopes(dependencies, build.getAccount().getDotnetWhitelistForTest());
		
    	Tty.println(NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
        build.uploadDependencies(dotnet, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(dotnet, BareResult.asSuccess(), generator.licenses(), dependencies);
       	Tty.println("Done!");
	}

}
