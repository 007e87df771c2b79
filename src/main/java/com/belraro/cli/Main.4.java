package com.belraro.cli;
import com.belraro.cli.builds.LocalBuild;
import com.belraro.cli.io.Tty;
import com.belraro.cli.remote.RemoteServer;
import com.belraro.cli.remote.Server;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareComponent;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.concepts.bare.BareVulnerabilityReport;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.system.Shell;
import com.belraro.scanners.javascript.JavascriptScanner;
import com.belraro.scanners.javascript.JsHeaderParserOnline;
import com.belraro.scanners.javascript.RetirejsRepositoryLoader;
import com.belraro.scanners.javascript.cdnjs.Cdnjs;
import com.belraro.scanners.javascript.h3xe.OurVulnerabilitiesRepository;
import com.belraro.scanners.javascript.resolvers.CdnjsNameResolver;
import com.belraro.scanners.javascript.resolvers.HardwiredNameResolver;
import com.belraro.scanners.javascript.resolvers.SimpleNameResolver;
import com.belraro.scanners.javascript.specials.PackedFileScanner;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.go.GolangDependencyGenerator;
import com.belraro.servers.dependency.go.GolangParserForGraph;
import com.belraro.servers.dependency.go.GolangRunner;
import com.belraro.servers.dependency.javascript.nodemods.NodeModulesProcessor;
import com.belraro.servers.dependency.javascript.npm.NodejsDependencyGenerator;
import com.belraro.servers.dependency.jupyter.Jupyter;
import com.belraro.servers.dependency.licenses.LicenseScanner;
import com.belraro.servers.dependency.licenses.ProjectPomLicenseScanner;
import com.belraro.servers.dependency.php.composer.ComposerDependencyGenerator;
import com.belraro.servers.dependency.php.composer.ComposerRunner;
import com.belraro.servers.dependency.python.PythonDependencyGenerator;
import com.belraro.servers.dependency.python.notebooks.NotebooksProcessor;
import com.belraro.servers.dependency.python.notebooks.PipReqs;
import com.belraro.servers.dependency.python.pipenv.PipenvRunner;
import com.belraro.servers.dependency.python.poetry.PoetryDependencyGenerator;
import com.belraro.servers.dependency.python.requirements.RequirementsValidator;
import com.belraro.servers.dependency.python.uv.UvDependencyGenerator;
import com.belraro.servers.dependency.swift.PodDependencyGenerator;
import com.belraro.servers.dependency.swift.PodRunner;
import com.belraro.servers.dependency.swift.SwiftPmDependencyGenerator;
import com.belraro.servers.dependency.swift.SwiftPmRunner;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.http.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

	private static final Logger log = LoggerFactory.getLogger(Main.class);

	/**
	 * These fixed names and versions are reported as the tool for the built-in JavaScript and
	 * node_modules scans.
	 */
	private static final BuildTool JSTOOL = BuildTool.create("Belraro VanillaJS parser", "1.1", Language.javascript);
	private static final BuildTool NMTOOL = BuildTool.create("Belraro NodeModules scanner", "1.0", Language.nodejs);

	/**
	 * This single shell instance is shared by every runner created in this class.
	 */
	private static Shell shell = new Shell();

	/**
	 * At the moment we don't have a general mechanism to help us deal with .NET
	 * dependencies for wich the scope is "test" and not be flagged.
	 * 
	 * As a first iteration, we will provide a white list mechanism such that, for
	 * projects that match the white the passed sub-depes are all downgraded to
	 * scope = test and so any vulnerabilities found will now be ignored
	 * 
	 * @param dependencies
	 * @param dotnetWhitelistForTest
	 */
	private static void adjustDotnetDependenciesScopes(Collection<BareDependency> dependencies,
			List<String> dotnetWhitelistForTest) {

		// A null whitelist means no scopes are changed.
		if (dotnetWhitelistForTest == null)
			return;

		for (BareDependency root : dependencies) {

			for (String testRegex : dotnetWhitelistForTest) {
				// String.matches needs the whole name to match. For example, the regex "Tests"
				// does not match "MyTests", while ".*Tests" does.
				if (root.name().matches(testRegex)) {

					log.debug("Downgrading to test scope all dependencies of {} as it matches regex {}", root,
							testRegex);
					// Only the subtree below the matching root is downgraded; the root's own scope
					// is left as it is.
					updateScope(root.dependencies(), BareDependency.Scope.test);
				}
			}
		}

	}

	/**
	 * This walks depth-first through the whole subtree. The dependency graph must have no cycles
	 * for the recursion to end.
	 */
	private static void updateScope(Set<BareDependency> depes, BareDependency.Scope scope) {
		for (BareDependency depe : depes) {
			depe.updateScope(scope);
			updateScope(depe.dependencies(), scope);
		}
	}

	private static void runPHPLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {

		if (!isPHPScanPossible(config))
			return;

		ComposerDependencyGenerator generator = new ComposerDependencyGenerator(config, reporter("php"),
				new ComposerRunner(config, shell));

		configureGenerator(config, generator);

		Collection<BareDependency> dependencies = runPHPDependency(generator, config, build, results);

		// License upload failures are logged rather than thrown, so the scan still reaches
		// "Done!".
		try {
			// try to collect licenses
			build.uploadLicenses(Language.php, BareResult.asSuccess(), generator.licenses(), dependencies);
		} catch (Exception ex) {
			// in case of failure, log it but don't stop flow
			// as it's not critical but it's worth understanding the cause of the problem
			log.warn("Unable to upload php licenses", ex);
		}

		Tty.println("Done!");
	}

	private static void runPythonLocally(Configuration config, LocalBuild build, Set<Result> results)
			throws IOException {

		if (!isPythonScanPossible(config))
			return;

		PythonDependencyGenerator generator = new PythonDependencyGenerator(reporter("python"),
				new PipenvRunner(shell, config), config, new RequirementsValidator(config, shell),
				getNotebookProcessor(config), new PoetryDependencyGenerator(config, shell),
				new UvDependencyGenerator(config, shell));

		configureGenerator(config, generator);

		runPythonDependency(generator, config, build, results);

		Tty.println("Done!");
	}

	private static NotebooksProcessor getNotebookProcessor(Configuration config) {

		// This returns null when notebooks are not requested or when jupyter or pipreqs is
		// missing. In the missing case a warning is printed and the Python scan continues without
		// notebooks.
		NotebooksProcessor notebookProcessor = null;
		if (config.doesProcessJupyterNotebooks()) {

			Jupyter jupyter = new Jupyter(config, shell);
			String jupyterVersion = jupyter.getVersion(true);
			log.debug("Detected jupyter version {}", jupyterVersion);

			if (jupyterVersion == null) {
				Tty.println(Tty.NEWLINE,
						"WARNING - Notebook scan requested but jupyter cannot be found, please check your environment");
				return null;
			}

			PipReqs pipreqs = new PipReqs(config, shell);
			String pipreqsVersion = pipreqs.getVersion(true);
			log.debug("Detected pipreqsVersion version {}", pipreqsVersion);

			if (pipreqsVersion == null) {
				Tty.println(Tty.NEWLINE,
						"WARNING - Notebook scan requested but pipreqs cannot be found, please check your environment or install it via 'pip install pipreqs'");
				return null;
			}

			notebookProcessor = new NotebooksProcessor(jupyter, pipreqs);
		}
		return notebookProcessor;
	}

	private static void runGolangLocally(Configuration config, LocalBuild build, Set<Result> results)
			throws IOException {

		if (!isGolangScanPossible(config))
			return;

		GolangDependencyGenerator generator = new GolangDependencyGenerator(config, new GolangParserForGraph(),
				reporter("golang"), new GolangRunner(config, shell));

		configureGenerator(config, generator);
		Collection<BareDependency> dependencies = runGolangDependency(generator, config, build, results);
		// There is no guard here, unlike PHP and Java, so a license upload failure propagates and
		// "Done!" is not printed.
		build.uploadLicenses(Language.golang, BareResult.asSuccess(), generator.licenses(), dependencies);
		Tty.println("Done!");
	}

	private static void runSwiftLocally(Configuration config, LocalBuild build, Set<Result> results)
			throws IOException {

		if (!isSwiftScanPossible(config))
			return;

		DependencyGenerator generator;
		// CocoaPods takes precedence; SwiftPM is used only when the folder is not supported by the
		// Pod generator.
		if (PodDependencyGenerator.supports(config, config.getClientFolder())) {
			generator = new PodDependencyGenerator(reporter("cocoapods"), new PodRunner(config, shell));
		} else {
			generator = new SwiftPmDependencyGenerator(config, reporter("swiftPM"), new SwiftPmRunner(config, shell));
		}
		configureGenerator(config, generator);

		Collection<BareDependency> dependencies = runSwiftDependency(generator, config, build, results);
		// There is no guard here either, so a license upload failure propagates.
		build.uploadLicenses(Language.swift, BareResult.asSuccess(), generator.licenses(), dependencies);
		Tty.println("Done!");
	}

	private static Collection<BareDependency> runPHPDependency(DependencyGenerator generator, Configuration config,
			LocalBuild build, Set<Result> results) throws IOException {
		// PHP tolerates a missing tool, while Python, Go, Swift and Node.js require it through
		// getValidTool.
		BuildTool tool = getOptionalTool(generator, config.getClientFolder(), Language.php);
		Tty.println(Tty.NEWLINE, "PHP scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		// The set keeps the result exactly as the generator returned it; only the upload below
		// uses the adjusted result.
		results.add(result);

		// check whether we need to adjust the results (i.e. in case the configuration
		// requires to ignore something)
		result = showAndAdjustResult(config, result);

		Collection<BareDependency> dependencies = generateDependencies(generator, build);
		Tty.println(Tty.NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
		build.uploadDependencies(Language.php, tool, BareResult.createFrom(result), dependencies);
		return dependencies;
	}

	private static Collection<BareDependency> runPythonDependency(DependencyGenerator generator, Configuration config,
			LocalBuild build, Set<Result> results) throws IOException {
		BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(Tty.NEWLINE, "Python scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);

		// check whether we need to adjust the results (i.e. in case the configuration
		// requires to ignore something)
		result = showAndAdjustResult(config, result);

		Collection<BareDependency> dependencies = generateDependencies(generator, build);
		Tty.println(Tty.NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
		build.uploadDependencies(Language.python, tool, BareResult.createFrom(result), dependencies);
		build.uploadLicenses(Language.python, BareResult.asSuccess(), generator.licenses(), dependencies);
		return dependencies;

	}

	private static Collection<BareDependency> runGolangDependency(DependencyGenerator generator, Configuration config,
			LocalBuild build, Set<Result> results) throws IOException {
		BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(Tty.NEWLINE, "Golang scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);

		// check whether we need to adjust the results (i.e. in case the configuration
		// requires to ignore something)
		result = showAndAdjustResult(config, result);

		Collection<BareDependency> dependencies = generateDependencies(generator, build);
		Tty.println(Tty.NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
		build.uploadDependencies(Language.golang, tool, BareResult.createFrom(result), dependencies);
		return dependencies;

	}

	private static Collection<BareDependency> runSwiftDependency(DependencyGenerator generator, Configuration config,
			LocalBuild build, Set<Result> results) throws IOException {
		BuildTool tool = getValidTool(generator, config.getClientFolder());
		Tty.println(Tty.NEWLINE, "Swift scan - running ", tool.getName(), " ", tool.getVersion(), " locally...");
		Result result = generator.run(config.getClientFolder());
		results.add(result);

		// check whether we need to adjust the results (i.e. in case the configuration
		// requires to ignore something)
		result = showAndAdjustResult(config, result);

		Collection<BareDependency> dependencies = generateDependencies(generator, build);
		Tty.println(Tty.NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
		build.uploadDependencies(Language.swift, tool, BareResult.createFrom(result), dependencies);
		return dependencies;

	}

	/**
	 * A null version means the tool was not found. The process then exits through Sys.exit with
	 * TOOL_NOT_FOUND instead of returning.
	 */
	private static BuildTool getValidTool(DependencyGenerator generator, File folder) {
		BuildTool tool;
		tool = generator.tool(folder);
		if (tool.getVersion() == null) {
			Tty.println(Tty.NEWLINE, "Sorry, we are not able to detect '", tool.getName(),
					"' in this environment.");
			Tty.println("Please make sure it's set up correctly as we require it to support the ", generator.language(),
					" language.");
			Tty.println(
					"You may want to consider using the dockerized client, that contains all the necessary toolong. Please refer to the documentation at docs.example",
					Tty.NEWLINE);
			Sys.exit(Sys.Reason.TOOL_NOT_FOUND);
		}
		return tool;
	}

	/**
	 * Unlike getValidTool, a missing tool is not fatal here. A placeholder named "(no tooling)"
	 * with an empty version is returned, so the messages and upload that follow still have a tool.
	 */
	private static BuildTool getOptionalTool(DependencyGenerator generator, File folder, Language language) {
		BuildTool tool;
		tool = generator.tool(folder);
		if (tool.getVersion() == null) {
			log.warn("Unable to detect tool '{}' but we will continue as it may be optional (i.e. there's a lockfile)",
					tool.getName());
			tool = BuildTool.create("(no tooling)", "", language);
		}
		return tool;
	}

	private static boolean runNodejsLocally(Configuration config, LocalBuild build, Set<Result> results)
			throws IOException {

		boolean done = false;

		// This stays empty when node modules are not processed, so the merge and the check below
		// become no-ops.
		Set<BareDependency> nodeModuleDependencies = Collections.emptySet();
		if (isNodeModulesProcessingPossible(config)) {
			Tty.println(Tty.NEWLINE, "NodeJS scan - running ", NMTOOL.getName(), " version ", NMTOOL.getVersion(),
					" locally...");
			NodeModulesProcessor nmp = new NodeModulesProcessor(reporter("node-modules"));
			nodeModuleDependencies = nmp.process(config.getClientFolder());
		}

		if (NodejsDependencyGenerator.supports(config.getClientFolder())) {
			DependencyGenerator generator = createNodejsDependencyGenerator(config);
			BuildTool tool = getValidTool(generator, config.getClientFolder());
			Tty.println(Tty.NEWLINE, "NodeJS scan - running ", tool.getName(), " version ", tool.getVersion(),
					" locally...");
			Result result = generator.run(config.getClientFolder());

			// if necessary, adjust results (i.e. removing some issues depending on the
			// configuration)
			result = showAndAdjustResult(config, result);
			// Here the result is added after adjustment, so the set holds the adjusted one.
			results.add(result);

			// generate dependencies
			Collection<BareDependency> dependencies = generateDependencies(generator, build);

			// add node modules dependencies if there was any
			dependencies.addAll(nodeModuleDependencies);

			// Emptying the set here stops the node-modules-only block below from uploading these
			// entries a second time. They already travel with the generator's dependencies.
			nodeModuleDependencies.clear();
			Tty.println(Tty.NEWLINE, "Uploading dependencies information - ", sizeof(dependencies), " found...");
			build.uploadDependencies(Language.nodejs, tool, BareResult.createFrom(result), dependencies);

			build.uploadLicenses(Language.nodejs, BareResult.asSuccess(), generator.licenses(), dependencies);
			done = true;
		}

		// This is reached only when node modules were found and the folder has no project the
		// Node.js generator supports. It uploads under the fixed scanner tool and with an empty
		// license map.
		if (!nodeModuleDependencies.isEmpty()) {
			BareResult result = BareResult.asSuccess();
			Tty.println(Tty.NEWLINE, "Uploading dependencies information - ", sizeof(nodeModuleDependencies),
					" found...");
			build.uploadDependencies(Language.nodejs, NMTOOL, BareResult.asSuccess(), nodeModuleDependencies);
			build.uploadLicenses(Language.nodejs, BareResult.asSuccess(), Collections.emptyMap(),
					nodeModuleDependencies);
			results.add(result);
			done = true;
		}

		// The flag only decides whether "Done!" is printed. The method returns true in every case.
		if (done) {
			Tty.println("Done!");
		}

		return true;
	}

	private static void runJavascriptLocally(Configuration config, Server server, LocalBuild build,
			Set<Result> results) throws IOException {

		if (!isJavascriptScanPossible(config)) {
			log.info("Javascript scan was requested but it's not viable on this folder: {}", config.getClientFolder());
			return;
		}

		Tty.println(Tty.NEWLINE, "JAVASCRIPT scan - running locally...");

		Tty.println("- scanning recursively files containing javascript...");
		OurVulnerabilitiesRepository repo = loadVulnerabilitiesRepository(config, server);
		PackedFileScanner packScanner = createPackeFileScanner(config, server);
		JavascriptScanner scanner = new JavascriptScanner(config, config.getClientFolder(), repo, packScanner);

		scanner.execute(createJsNameResolver(config, server));

		Tty.println("- checking local licenses...");
		Map<BareDependency, Set<BareLicense>> licenses = scanner.getLicenses();

		Tty.println("- generating report...");
		BareVulnerabilityReport report = generateJavascriptReport(config, server, scanner, licenses);
		results.add(report.result);

		Tty.println(Tty.NEWLINE, "Uploading information - ",
			report.vulnerabilities.size(), " possible advices found, ",
			CollectionFunctions.first(report.components).dependencies().size(), " components found...");

		build.uploadVulnerabilities(Language.javascript, BareResult.asSuccess(), report.vulnerabilities);
		build.uploadDependencies(Language.javascript, JSTOOL, BareResult.asSuccess(), report.components);

		try {
			// The licenses go up with an empty dependency collection, and a failure here is only
			// logged.
			build.uploadLicenses(Language.javascript, BareResult.asSuccess(), licenses, Collections.emptyList());
		} catch (Exception ex) {
			// any failure is not vital
			// but we should understand better the kind of problem we encountered
			log.warn("Unable to upload javascript licenses", ex);
		}

		Tty.println("Done!");
	}

	private static OurVulnerabilitiesRepository loadVulnerabilitiesRepository(Configuration config, Server server)
			throws IOException {
		// Any exception from the primary proxy URI, including a failed download, triggers one
		// retry against the legacy URI. A failure there propagates to the caller.
		try {
			String url = RemoteServer.asURI(config.getServerProxyURI(), "/retirejs/repository/jsrepository.json").toString();
			return new RetirejsRepositoryLoader(server.getHttpClient()).load(url);
		} catch (Exception ex) {
			log.warn("Using the legcy URI {}", config.getServerProxyURILegacy());
			String url = RemoteServer.asURI(config.getServerProxyURILegacy(), "/retirejs/repository/jsrepository.json").toString();
			return new RetirejsRepositoryLoader(server.getHttpClient()).load(url);
		}
	}

	private static PackedFileScanner createPackeFileScanner(Configuration config, Server server) {
		HttpClient client = getHttpClient(server);
		Cdnjs cdnjs = new Cdnjs(config, client);
		JsHeaderParserOnline parser = new JsHeaderParserOnline(cdnjs, client);
		return new PackedFileScanner(parser);
	}

	private static BareVulnerabilityReport generateJavascriptReport(Configuration config, Server server,
			JavascriptScanner scanner, Map<BareDependency, Set<BareLicense>> licenses) throws IOException {

		// 1. Get all components
		List<BareComponent> components = collecComponents(config, scanner, licenses, server);
		if (log.isDebugEnabled()) {
			log.debug("Found {} components", components.size());
			for (BareComponent result : components) {
				log.debug("{} {}:{} -> {}", result.relevance, result.name, result.version, Arrays.asList(result.sha1s));
			}
		}
		// With listing of all components off, only components at or above the configured minimum
		// relevance survive. The relevance filter in generateDependencies still applies
		// afterwards.
		if (!config.jsListAllComponents()) {
			components = components.stream().filter(c -> c.relevance >= config.jsMinimumComponentsRelevance())
					.collect(Collectors.toList());
			if (log.isDebugEnabled()) {
				log.debug("Found {} reduced components", components.size());
				for (BareComponent result : components) {
					log.debug("{} {}:{} -> {}", result.relevance, result.name, result.version,
							Arrays.asList(result.sha1s));
				}
			}
		}

		// 2. Generate dependencies
		List<BareDependency> dependencies = generateDependencies(components);

		return new BareVulnerabilityReport(BareResult.asSuccess(), Language.javascript, scanner.getVulnerabilities(),
				dependencies);

	}

	private static List<BareComponent> collecComponents(Configuration config, JavascriptScanner scanner,
			Map<BareDependency, Set<BareLicense>> licenses, Server server) throws IOException {
		try {

			// 1. start with raw components from the scanner
			List<BareComponent> components = scanner.getComponents();

			// 2. now match them against the server using their sha1s
			components = enrichComponentsUsingShas(components, server);

			// 3. now, raise relevance of components with local licenses
			components = enrichComponentsUsingLicenses(components, licenses);

			return components;
		} catch (Exception any) {
			// should not happen, but at least we are able to recover and provide *some*
			// results
			log.warn("Unexpected exception looking while introspecting javascript artifacts", any);
			// Any failure during enrichment falls back to the raw scanner components, with no sha1
			// or license relevance boosts.
			return scanner.getComponents();
		}
	}

	private static List<BareComponent> enrichComponentsUsingLicenses(List<BareComponent> components,
			Map<BareDependency, Set<BareLicense>> licenses) {

		// The key is name and version joined with no separator. For example, name "jquery" and
		// version "3.1.0" give "jquery3.1.0"; components are looked up with the same
		// concatenation.
		Set<String> licensed = licenses.keySet().stream().map(x -> x.name() + x.version()).collect(Collectors.toSet());

		return components.stream().map(c -> {

			if (licensed.contains(c.name + c.version)) {
				// adjust relevance
				c = c.withRelevance(16);
			}
			return c;
		}).sorted().collect(Collectors.toList());

	}

	private static List<BareComponent> enrichComponentsUsingShas(List<BareComponent> components, Server server)
			throws IOException {
		List<String> shas = new ArrayList<>();
		for (BareComponent component : components) {
			for (String sha : component.sha1s) {
				shas.add(sha);
			}
			log.debug("{}@{}: {}", component.name, component.version, shas);
		}
		// All sha1s of all components go to the server in a single call. The results are then
		// looked up per sha1 below.
		Map<String, BareComponent[]> resultsMap = server.findComponentsBySha1(shas, Language.javascript);

		if (log.isDebugEnabled()) {
			for (String resultSha : resultsMap.keySet()) {
				BareComponent[] comps = resultsMap.get(resultSha);
				log.debug("{} = {}", resultSha, comps);
			}
		}

		List<BareComponent> mappedComponents = new ArrayList<>();
		// Every local component yields exactly one entry, so the output keeps the input's size and
		// order. Components with no matching sha1 pass through unchanged.
		for (int i = 0; i < components.size(); i++) {
			BareComponent local = components.get(i);
			BareComponent found = local;

			for (String sha1 : local.sha1s) {
				BareComponent remote = CollectionFunctions.first(resultsMap.get(sha1));
				if (remote != null) {
					// The server match replaces name, version and sha1s, but keeps location,
					// license text and the proprietary flag from the local file. A sha1 hit adds
					// 32 to the relevance, so a local relevance of 4 becomes 36. The break means
					// the first matching sha1 wins.
					found = new BareComponent(local.language, remote.name, remote.version, // <== name and version
																							// from the server
							remote.sha1s, local.licenseText, local.locations(), local.proprietary,
							local.relevance + 32); // <= increase
					// relevance as the sha1 matched a known component
					break;
				}
			}
			mappedComponents.add(found);

		}
		return mappedComponents;
	}

	private static List<BareDependency> generateDependencies(List<BareComponent> components) {

		// The cut is strictly above 1, so components with relevance 1 or less never become
		// dependencies. This applies even when all components are listed.
		List<BareDependency> dependencies = components.stream().filter(x -> x.relevance > 1)
				.map(BareComponent::toBareDependency).collect(Collectors.toList());

		// The dependencies are sorted by their natural order before upload.
		Collections.sort(dependencies);

		if (log.isDebugEnabled()) {
			BareDumper.dump("Dependencies: ", dependencies);
		}
		return dependencies;
	}

	/**
	 * Any server other than RemoteServer yields a null client, which is then handed to Cdnjs and
	 * the header parser.
	 */
	private static HttpClient getHttpClient(Server server) {
		if (server instanceof RemoteServer) {
			return ((RemoteServer) server).getHttpClient();
		}
		return null;
	}

	private static SimpleNameResolver createJsNameResolver(Configuration config, Server server) {
		Cdnjs cdnjs = new Cdnjs(config, getHttpClient(server));
		CdnjsNameResolver cdnjsResolver = new CdnjsNameResolver(cdnjs);
		return new SimpleNameResolver(new HardwiredNameResolver(), cdnjsResolver);
	}

	private static void runJavaLocally(Configuration config, LocalBuild build, Set<Result> results) throws IOException {

		if (!isJavaScanPossible(config))
			return;

		Collection<BareDependency> dependencies = runJavaDependencies(config, build, results);

		try {
			// if licenses don't work we don't want to crash the whole flow
			runJavaLicenses(config, build, dependencies);
		} catch (Exception ex) {
			// any failure is not vital
			// but we should understand better the kind of problem we encountered
			log.warn("Unable to upload java licenses", ex);
		}

		Tty.println("Done!");
	}

	private static void runJavaLicenses(Configuration config, LocalBuild build, Collection<BareDependency> dependencies)
			throws IOException {
		LicenseScanner scanner = new ProjectPomLicenseScanner();
		Map<BareDependency, Set<BareLicense>> allLicenses = scanner.run(config.getClientFolder());
		build.uploadLicenses(Language.java, BareResult.asSuccess(), allLicenses, dependencies);
	}

}
