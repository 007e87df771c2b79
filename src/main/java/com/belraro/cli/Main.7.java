package com.belraro.cli;

import com.belraro.cli.io.Tty;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.system.Shell;
import com.belraro.scanners.javascript.JavascriptScanner;
import com.belraro.servers.dependency.bazel.BazelDependencyGenerator;
import com.belraro.servers.dependency.clojure.ClojureCliRunner;
import com.belraro.servers.dependency.clojure.LeiningenRunner;
import com.belraro.servers.dependency.conan.ConanDependencyGenerator;
import com.belraro.servers.dependency.dotnet.DotnetDependencyGenerator;
import com.belraro.servers.dependency.dotnet.dll.DllScanner;
import com.belraro.servers.dependency.elixir.mix.MixDependencyGenerator;
import com.belraro.servers.dependency.flutter.PubDependencyGenerator;
import com.belraro.servers.dependency.go.GolangDependencyGenerator;
import com.belraro.servers.dependency.java.ant.AntDependencyGenerator;
import com.belraro.servers.dependency.java.gradle.GradleDependencyGenerator;
import com.belraro.servers.dependency.java.maven.MavenDependencyGenerator;
import com.belraro.servers.dependency.javascript.nodemods.NodeModulesProcessor;
import com.belraro.servers.dependency.javascript.npm.NodejsDependencyGenerator;
import com.belraro.servers.dependency.perl.PerlDependencyGenerator;
import com.belraro.servers.dependency.php.composer.ComposerDependencyGenerator;
import com.belraro.servers.dependency.python.PythonDependencyGenerator;
import com.belraro.servers.dependency.r.RDependencyGenerator;
import com.belraro.servers.dependency.ruby.RubyDependencyGenerator;
import com.belraro.servers.dependency.rust.CargoDependencyGenerator;
import com.belraro.servers.dependency.scala.sbt.SbtDependencyGenerator;
import com.belraro.servers.dependency.swift.PodDependencyGenerator;
import com.belraro.servers.dependency.swift.SwiftPmDependencyGenerator;
import com.belraro.servers.dependency.third_party.ThirdPartyDependencyGenerator;
import com.belraro.servers.dependency.unity.UnityDependencyGenerator;
import com.belraro.servers.dependency.yocto.YoctoDependencyGenerator;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

	private static final Set<String> PARAMS_TO_ALLOW = new HashSet<>(
			Arrays.asList(new String[] { "--help", "--no-analysis", "--tpn", "--publish-to-public", "--clean",
					"--debug", "--info", "--detect", "--flags", "--oss", "--pullreqs", "--fail-gracefully", "--canary",
					"--unbound", "--image" }));
	private static final Logger log = LoggerFactory.getLogger(Main.class);
	private static Shell shell = new Shell();
	private static boolean detectOnly = false;

	/**
	 * Runs only when the "dockerized.workspace" property is non-empty, and moves the client folder
	 * under that workspace using rebase.
	 */
	private static void updateClientFolderIfRunningInDockerizedEnv(Map<String, String> result) {
		if (!StringFunctions.isEmpty(System.getProperty("dockerized.workspace"))) {
			log.debug("Client running in Dockerized environment, reconfiguring relevant properties");
			File workspace = new File(System.getProperty("dockerized.workspace"));
			File newClientFolder = rebase(workspace, result.get("cli.param.folder"));
			result.put("cli.param.folder", newClientFolder.getAbsolutePath());
			log.debug("Reconfigured client folder to {}", newClientFolder);
		}
	}

	/**
	 * Returns dir when path is null or names dir itself. Otherwise one leading "." or ".." is
	 * stripped and the rest is put under dir: "../src" becomes "/src", then dir/src; "./a" gives
	 * dir/a; an absolute "/home/x" gives dir/home/x.
	 */
	static File rebase(File dir, String path) {
		if ((path == null) || (dir.equals(new File(path))))
			return dir;

		path = path.replaceAll("^(\\.\\.|\\.)", "");

		return new File(dir, path);
	}

	/**
	 * An explicit Unity request turns NodeJS off unless NodeJS was also named on the command line.
	 */
	private static void disableNodeJsWhenUnityIfNotRequestedFromCLI(String[] argsArray, Map<String, String> result) {
		Set<String> keys = result.keySet();
		if (keys.contains("cli.param.scan.unity") && !keys.contains("cli.param.scan.nodejs")) {
			log.info("Disabling NodeJS scanner as Unity scan is explicitly requested and NodeJS scanner is not explicitly requested");
			result.put("cli.param.scan.nodejs", "false");
		}
	}

	/**
	 * Matching is by prefix, so "--debug=true" is allowed through by the "--debug" entry.
	 */
	private static boolean isAllowed(String arg) {
		for (String allowed : PARAMS_TO_ALLOW) {
			if (arg.startsWith(allowed))
				return true;
		}
		return false;
	}

	/**
	 * Returns false when the argument is not this parameter. A value outside allowed throws
	 * IllegalArgumentException after it has already been stored in result.
	 */
	private static boolean loadStringProperty(Map<String, String> result, String property, String arg, String param,
			String defval, Set<String> allowed) {
		String res = loadProperty(result, property, arg, param, defval, String.class);

		if ((res != null) && (!allowed.contains(res)))
			throw new IllegalArgumentException(res + " is not a valid value for parameter '" + param
					+ "': please use one among " + allowed);
		return (res != null);
	}

	private static boolean loadStringProperty(Map<String, String> result, String property, String arg, String param,
			String defval) {
		return (loadProperty(result, property, arg, param, defval, String.class) != null);
	}

	private static boolean loadStringProperty(Map<String, String> result, String property, String arg, String param) {
		return (loadProperty(result, property, arg, param, null, String.class) != null);
	}

	private static boolean loadBooleanProperty(Map<String, String> result, String property, String arg, String param) {
		return (loadProperty(result, property, arg, param, true, Boolean.class) != null);
	}

	private static boolean loadIntegerProperty(Map<String, String> result, String property, String arg, String param) {
		return (loadProperty(result, property, arg, param, null, Integer.class) != null);
	}

	/**
	 * The value is written to result as text only when the argument matched; result is left
	 * unchanged otherwise.
	 */
	private static <T> T loadProperty(Map<String, String> result, String property, String arg, String param,
			T defaultval, Class<T> clazz) {
		T res = loadParamValue(param, arg, defaultval, clazz);

		if (res != null)
			result.put(property, res.toString());
		return res;
	}

	@SuppressWarnings("unchecked")
	static <T> T loadParamValue(String paramName, String argString, T defaultValue, Class<T> clazz) {
		T res = null;

		if (argString.startsWith(paramName)) {
			int eidx = computeEidx(argString);

			if (eidx != -1) {
				String val = argString.substring(eidx + 1);

				if (clazz == Boolean.class)
					res = (T) Boolean.valueOf(val);
				else if (clazz == Integer.class)
					res = (T) Integer.valueOf(val);
				else if (clazz == String.class)
					res = (T) String.valueOf(val);

				// A longer name that only shares the prefix, such as "--scan-javascript=x" against
				// "--scan-java", is not this parameter and yields null.
				String name = argString.substring(0, eidx);

				if (!name.equals(paramName))
					return null;
			} else {
				res = defaultValue;
			}

			if (res == null)
				throw new IllegalArgumentException(argString + " is not a valid or complete parameter!");
		}

		return res;
	}

	/**
	 * Index of whichever of ':' or '=' comes first, or -1 if neither occurs. For "--folder=C:/x"
	 * this is the '=', so the value keeps its ':' as "C:/x".
	 */
	private static int computeEidx(String argString) {
		int eidx1 = argString.indexOf(':');
		int eidx2 = argString.indexOf('=');

		int eidx;
		if (eidx1 == -1)
			eidx = eidx2;
		else if (eidx2 == -1)
			eidx = eidx1;
		else
			eidx = Math.min(eidx1, eidx2);
		return eidx;
	}

	private static int sizeof(Collection<BareDependency> dependencies) {
		if (dependencies == null)
			return 0;

		Set<BareDependency> counted = new HashSet<>();
		return computesizeof(dependencies, counted);
	}

	/**
	 * Counts each distinct dependency once across the whole tree. The counted set also stops
	 * repeat visits, so a cycle cannot recurse forever: A->{B,C} with B->{C} gives 3. Null entries
	 * are never counted.
	 */
	private static int computesizeof(Collection<BareDependency> dependencies, Set<BareDependency> counted) {
		int sum = 0;
		for (BareDependency dependency : dependencies) {
			if (!counted.add(dependency)) {
				continue;
			}

			if (dependency == null)
				continue;

			sum++;
			sum += computesizeof(dependency.dependencies(), counted);
		}
		return sum;
	}

	private static boolean isJavaScanPossible(Configuration config) {
		// Only an explicit false disables the scan; otherwise the files in the client folder
		// decide.
		if (Boolean.FALSE == config.doesScanJava()) { // if explicitly disabled
			return false;
		}

		File folder = config.getClientFolder();
		return GradleDependencyGenerator.supports(folder, config) || MavenDependencyGenerator.supports(folder)
				|| AntDependencyGenerator.supports(folder, config);
	}

	private static boolean isJavascriptScanPossible(Configuration config) {
		// In detect-only mode the disable flag is ignored, so detection still reports Javascript
		// support. This setting is compared as text, not as a Boolean.
		if (!detectOnly && "false".equals(config.doesScanJavascript())) { // if explicitly disabled
			return false;
		}
		return JavascriptScanner.supports(config.getClientFolder());
	}

	private static boolean isNodejsScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanNodejs()) { // if explicitly disabled
			return false;
		}

		boolean res = false;

		// Either an installed node_modules folder or an npm manifest is enough.
		res |= isNodeModulesProcessingPossible(config);
		res |= NodejsDependencyGenerator.supports(config.getClientFolder());

		return res;
	}

	private static boolean isDotnetScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanDotnet()) { // if explicitly disabled
			return false;
		}

		// The generator is built only so canProcess can be asked. The DLL scanner is attached
		// first so that answer reflects DLL processing.
		DotnetDependencyGenerator generator = new DotnetDependencyGenerator(config, null, null);
		configureGenerator(config, generator);

		if (config.doesProcessDlls()) {
			generator.setDllScanner(new DllScanner(config, null));
		}

		return generator.canProcess(config.getClientFolder());
	}

	private static boolean isClojureScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanClojure()) { // if explicitly disabled
			return false;
		}

		LeiningenRunner lein = new LeiningenRunner(shell);
		ClojureCliRunner clojureCli = new ClojureCliRunner(shell);

		return lein.isSupported(config.getClientFolder()) || clojureCli.isSupported(config.getClientFolder());
	}

	private static boolean isDartScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanDart()) { // if explicitly disabled
			return false;
		}

		return PubDependencyGenerator.supports(config, config.getClientFolder());
	}

	private static boolean isPHPScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanPHP()) { // if explicitly disabled
			return false;
		}

		return ComposerDependencyGenerator.supports(config.getClientFolder());
	}

	private static boolean isPythonScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanPython()) { // if explicitly disabled
			return false;
		}

		boolean hasManifestFiles = PythonDependencyGenerator.supports(config, config.getClientFolder());
		log.debug("hasManifestFiles: {}", hasManifestFiles);

		// Notebooks are looked for only when notebook processing is enabled.
		boolean hasNotebookFiles = config.doesProcessJupyterNotebooks()
				? PythonDependencyGenerator.hasPythonNotebooks(config.getClientFolder())
				: false;
		log.debug("hasNotebookFiles: {} (processing enabled: {})", hasNotebookFiles,
				config.doesProcessJupyterNotebooks());

		return hasNotebookFiles | hasManifestFiles;
	}

	private static boolean isRubyScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanRuby()) { // if explicitly disabled
			return false;
		}

		return RubyDependencyGenerator.supports(config.getClientFolder());
	}

	private static boolean isPerlScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanPerl()) { // if explicitly disabled
			return false;
		}

		return PerlDependencyGenerator.supports(config.getClientFolder(), config);
	}

	private static boolean isCppScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanCpp()) { // if explicitly disabled
			return false;
		}

		return ConanDependencyGenerator.supports(config.getClientFolder(), config);
	}

	private static boolean isUnityScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanUnity()) { // if explicitly disabled
			return false;
		}

		// Enabled plugin processing makes the scan possible even without Unity project files.
		return UnityDependencyGenerator.supports(config.getClientFolder(), config) || config.doesProcessUnityPlugins();
	}

	private static boolean isElixirScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanElixir()) { // if explicitly disabled
			return false;
		}

		return MixDependencyGenerator.supports(config.getClientFolder(), config);
	}

	private static boolean isRustScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanRust()) { // if explicitly disabled
			return false;
		}

		return CargoDependencyGenerator.supports(config.getClientFolder(), config);
	}

	private static boolean isScalaScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanScala()) { // if explicitly disabled
			return false;
		}

		return SbtDependencyGenerator.supports(config.getClientFolder());
	}

	private static boolean isGolangScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanGolang()) {
			return false;
		}

		return GolangDependencyGenerator.supports(config.getClientFolder());
	}

	private static boolean isSwiftScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanSwift()) {
			return false;
		}

		return PodDependencyGenerator.supports(config, config.getClientFolder())
				|| SwiftPmDependencyGenerator.supports(config, config.getClientFolder());
	}

	private static boolean isRScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanR()) { // if explicitly disabled
			return false;
		}

		return RDependencyGenerator.supports(config.getClientFolder(), config);
	}

	private static boolean isThirdPartyScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanThirdParty()) { // if explicitly disabled
			return false;
		}

		return ThirdPartyDependencyGenerator.supports(config, config.getClientFolder());
	}

	private static boolean isBazelScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanBazel()) {
			return false;
		}

		return BazelDependencyGenerator.supports(config.getClientFolder());
	}

	private static boolean isYoctoScanPossible(Configuration config) {
		if (Boolean.FALSE == config.doesScanYocto()) {
			return false;
		}

		return YoctoDependencyGenerator.supports(config.getClientFolder());
	}

	private static boolean isNodeModulesProcessingPossible(Configuration config) {
		if (Boolean.FALSE == config.doesProcessNodemodules()) { // if explicitly disabled
			return false;
		}

		return NodeModulesProcessor.supports(config.getClientFolder());
	}

	/**
	 * Copies each build.gradle to a temp file, and a shutdown hook moves the copies back over the
	 * originals. An IOException before the hook is added leaves no rollback registered.
	 */
	private static void installHookToPreserveBuildGradle(Configuration config) {
		try {
			Map<File, File> buildGradleBackupMap = new HashMap<>();

			Set<File> gradleArtifactFolders = GradleDependencyGenerator.findFolders(config.getClientFolder(), config);
			for (File artifactFolder : gradleArtifactFolders) {
				File buildGradle = new File(artifactFolder, "build.gradle");
				if (buildGradle.exists()) {
					File buildGradleBackup = File.createTempFile("belraro-cli", "_gradle.tmp");
					Files.copy(buildGradle.toPath(), buildGradleBackup.toPath(), StandardCopyOption.REPLACE_EXISTING);
					buildGradleBackupMap.put(buildGradle, buildGradleBackup);

					log.debug("Gradle file backup at {}", buildGradleBackup);
				}
			}

			if (!buildGradleBackupMap.isEmpty()) {
				Runtime.getRuntime().addShutdownHook(new Thread() {
					public void run() {
						if (!buildGradleBackupMap.isEmpty()) {
							for (Map.Entry<File, File> entry : buildGradleBackupMap.entrySet()) {
								File backup = entry.getValue();
								File original = entry.getKey();
								try {
									log.debug("Rolling back changes on build.gradle ({})...", original);
									Files.move(backup.toPath(), original.toPath(), StandardCopyOption.REPLACE_EXISTING);
								} catch (IOException e) {
									log.error("Cannot move back temporary file {}", backup);
									return;
								}
								log.debug("Gradle file rolled back!");
							}
						}
					}
				});

				log.debug("Shutdown hook installed! Targets: {}", buildGradleBackupMap);
			}
		} catch (IOException ex) {
			log.warn("Warning: the client is changing the current build.gradle files");
			if (log.isDebugEnabled())
				log.debug("Unexpected exception", ex);
		}
	}

	/**
	 * A null result becomes a failure, which names the exclusion patterns when any are set. A
	 * failure is printed with its text cut to 1000 characters, then returned as a partial result
	 * with -1 entries.
	 */
	private static Result showAndAdjustResult(Configuration config, Result result) {
		if (result == null) {
			String error;
			if (CollectionFunctions.length(config.getExcludedFolders()) != 0) {
				error = "nothing was processed, please check your esclusion patterns";
			} else {
				error = "nothing was processed";
			}

			result = BareResult.asFailure(error);
		}

		if (!result.success()) {
			Tty.println("Execution was unsuccessful: ", truncate(result.errorText(), 1000), Tty.NEWLINE,
					"Please make sure your build is working correctly,");
			result = BareResult.asPartial(result.errorText(), -1);

		} else if (result.partial()) {
			Tty.println("Execution only partially successful: ", Tty.NEWLINE, result.errorText(), Tty.NEWLINE,
					"Number of dependencies found (partial): ", result.partialEntriesNum());
		} else {
			Tty.println("Execution successful!");
		}
		return result;
	}

	/**
	 * The hook is always installed. If plugins.sbt did not exist beforehand, the file found there
	 * at shutdown is deleted instead of restored.
	 */
	private static void installHookToPreserveSbtPlugins(File clientFolder) {
		try {
			File projectFolder = new File(clientFolder, "project");
			File buildPlugins = new File(projectFolder, "plugins.sbt");
			File buildPluginsBackup = null;

			if (buildPlugins.exists()) {
				buildPluginsBackup = File.createTempFile("belraro-cli", "sbt.tmp");
				Files.copy(buildPlugins.toPath(), buildPluginsBackup.toPath(), StandardCopyOption.REPLACE_EXISTING);

				log.debug("Sbt plugins file backup at {}", buildPluginsBackup);
			} else {
				log.debug("No need for backup for sbt plugins file");
			}

			// The anonymous Thread can capture only an effectively final local, and
			// buildPluginsBackup is assigned twice.
			final File buildPluginsBackupCopy = buildPluginsBackup; // effectively final copy for the shutdown hook

			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					log.debug("Rolling back changes on sbt plugins file...");
					if (buildPluginsBackupCopy != null) {
						try {
							Files.move(buildPluginsBackupCopy.toPath(), buildPlugins.toPath(),
									StandardCopyOption.REPLACE_EXISTING);
						} catch (IOException e) {
							log.error("Cannot move back temporary file");
							return;
						}
					} else {
						buildPlugins.delete();
					}
					log.debug("Sbt plugins file rolled back!");
				}
			});

			log.debug("Shutdown hook installed!");
		} catch (IOException ex) {
			log.warn("Warning: the client is changing the current build.gradle file");
			if (log.isDebugEnabled())
				log.debug("Unexpected exception", ex);
		}
	}

	/**
	 * A local run counts as forced even when no forced start was requested.
	 */
	private static boolean isForced(Configuration config) {
		return config.isStartForced() || config.isRunningLocally();
	}
}
