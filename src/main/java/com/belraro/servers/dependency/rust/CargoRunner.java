/*
 * Wraps the cargo command-line tool so a project folder can get a lockfile, a dependency tree or a
 * license list, and so a single package can be upgraded. Every command goes through the injected
 * Shell, using the environment from OS and the target folder as working directory. Output lines
 * are logged and then either fed to a parser's gobbler or collected into an error buffer. An
 * upgrade first tries cargo itself, and if that fails it rewrites the version text in the manifest
 * and regenerates the lockfile, deleting the lockfile when regeneration fails. The cargo version
 * is looked up lazily and cached in a field.
 */
package com.belraro.servers.dependency.rust;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.common.system.Shell.Options;
import com.belraro.servers.dependency.BuildTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CargoRunner implements BuildTool {
    public static final String NAME = "cargo";
    
	private static final Logger log = LoggerFactory.getLogger(CargoRunner.class);
	/**
	 * Group 1 is the first run of digits followed by at least one ".digits" part; for "cargo
	 * 1.75.0 (1d8b05cdd)" it yields "1.75.0", while a bare "7" never matches.
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+(\\.\\d+)+)");
	/**
	 * Once a cargo output line starts with this text, that line and every later line of the same
	 * process are captured into the error buffer.
	 */
	private static final String ERROR_MARKER = "error:";

	private final OS os;
	private final Shell shell;
	private final CargoConfig config;
	/**
	 * Null means the version has not been looked up yet or the lookup failed, so a failed lookup
	 * runs again on the next getVersion call.
	 */
	private String version = null;
	
	public CargoRunner(CargoConfig config, Shell shell) {
		this(config, OS.get(), shell);
	}

	protected CargoRunner(CargoConfig config, OS os, Shell shell) {
		this.config = config;
		this.os = os;
		this.shell = shell;
	}
	
	public CargoConfig config() {
	    return config;
	}

	/**
	 * Exit code 0 is the only success. Output lines are logged at debug level and then handed to
	 * Shell.NO_GOBBLER. A folder that is unreadable, missing or a regular file throws
	 * FileNotFoundException before cargo runs.
	 */
	public Result generateLock(File folder) throws IOException {
		ensureFolderAccessible(folder);

		int code = shell.exec(new String[] { config.cargoBinary(), "generate-lockfile" }, options(folder, Shell.NO_GOBBLER))
				.waitFor();
		log.debug("generateLock exit code: {}", code);
		return code == 0 ? BareResult.asSuccess() : BareResult.asFailure("Cargo lock failed - exit code: " + code);
	}

	/**
	 * Output lines are streamed into the parser's gobbler while cargo runs, so the parser holds
	 * the tree once this returns, whatever the exit code.
	 */
	public Result generateTree(File folder, CargoTreeParser parser) throws IOException {
		ensureFolderAccessible(folder);

		int code = shell.exec(prepareCargoTreeCommand(), options(folder, parser.gobbler())).waitFor();
		log.debug("generateTree exit code: {}", code);
		return code == 0 ? BareResult.asSuccess()
				: BareResult.asFailure("Cargo tree generation failed - exit code: " + code);
	}
	
	/**
	 * Works like generateTree, but uses the configured license parameters and feeds the license
	 * parser.
	 */
	public Result generateLicenseList(File folder, CargoLicenseParser parser) throws IOException {
		ensureFolderAccessible(folder);

		Shell.Task task = shell.exec(prepareCargoLicenseCommand(), options(folder, parser.gobbler())); 
		int code = task.waitFor();
		log.debug("generateLicenseList exit code: {}", code);
		
		return code == 0 ? BareResult.asSuccess()
				: BareResult.asFailure("Cargo license collection failed - exit code: " + code);
	}

	private void ensureFolderAccessible(File folder) throws FileNotFoundException {
		// A path that does not exist fails canRead, so it is rejected here as well.
		if (!folder.canRead() || folder.isFile()) {
			throw new FileNotFoundException("Cannot read from folder " + folder);
		}
	}

	/**
	 * Builds the command as the configured binary followed by the tree parameters; addItems drops
	 * nulls, so an unset value is simply left out.
	 */
	private String[] prepareCargoTreeCommand() {
		List<String> all = new ArrayList<>();
		addItems(all, config.cargoBinary());
		addItems(all, config.cargoTreeParameters());
		return all.toArray(new String[all.size()]);
	}
	
    private String[] prepareCargoLicenseCommand() {
        List<String> all = new ArrayList<>();
        addItems(all, config.cargoBinary());
        addItems(all, config.cargoLicenseParameters());
        return all.toArray(new String[all.size()]);
    }

	@Override
	public String getVersion() {
	    // Only a non-null result stays cached; after a failed lookup cargo is run again on the
	    // next call.
	    if (version==null) version = doGetVersion();
	    return version;
	}
	
    /**
     * Runs "<binary> --version" and matches every stdout line against VERSION_PATTERN, so the last
     * matching line wins. Returns null when the exit code is non-zero, when no line matched, or
     * when the shell throws IOException.
     */
    private String doGetVersion() {
	    AtomicReference<String> version = new AtomicReference<>();
		Options options = basicOptions()
				.withOutputGobbler(new LineGobbler() {
					@Override
					public void process(String type, String line) {
						log.info(line);
					
						Matcher m = VERSION_PATTERN.matcher(line);
						if (m.find()) {
							version.set(m.group(1));
						}
					}
				})
				.withErrorGobbler(Shell.DEBUG_GOBBLER);

		String result = null;
		try {
			if (0 == shell.exec(new String[] { config.cargoBinary(), "--version" }, options).waitFor() && version.get()!= null) {
				result = version.get();
				log.info("Cargo version found: {}", result);
			}
		} catch (IOException e) {
			log.debug("Unexpected exception: ", e);
		}
		return result;
	}

	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
    public Language getLanguage() {
        return Language.rust;
    }

	/**
	 * Tries cargo first and falls back to editing the manifest. When both fail, cargo's failure is
	 * returned, carrying its captured error text, not the manifest failure.
	 */
	public Result upgradePackage(File folder, String packageName, String desiredVersion) {
		Result cargoResult = upgradePackageViaCargo(folder, packageName, desiredVersion);
		if (cargoResult.success()) {
			log.info("Successful upgraded package {} to version {} via cargo", packageName, desiredVersion);
			return cargoResult;
		}
		Result manualResult = upgradePackageInManifestFiles(folder, packageName, desiredVersion);
		if (manualResult.success()) {
			log.info("Successful upgraded package {} to version {} via manifest direct update", packageName,
					desiredVersion);
			return manualResult;
		}
		return cargoResult;
	}

	/**
	 * A package found in the root manifest counts as direct: "add" runs first, and a failing
	 * "update" afterwards is only logged. Any other package counts as transitive: "add" is skipped
	 * and the exit code of "update" decides the result. The failure text only comes from the add
	 * step, so a transitive failure has an empty message.
	 */
	protected Result upgradePackageViaCargo(File folder, String packageName, String desiredVersion) {
		StringBuilder errorText = new StringBuilder();
		
		int exitCode;
		boolean transitive;
		
		// This is also null when the manifest cannot be read, in which case the package is treated
		// as transitive.
		BareDependency tomlDependency = getCurrentVersionFromToml(tomlFile(folder), packageName);
		if (tomlDependency != null) {
			transitive = false;

			log.debug("Direct dependency - running add command");
			exitCode = runAddCommand(folder, packageName, desiredVersion, errorText);
		} else {
			transitive = true;
			exitCode = 0;
			log.debug("Transitive dependency");
		}

		if (0 == exitCode) {
			int res = runUpdateCommand(folder, packageName, desiredVersion);
			if (transitive)
				exitCode = res;
			else {
				if (res!=0) {
					log.info(
							"cargo UPDATE for direct dependency {}@{} on folder {} was attemped but failed (we will continue anyway)",
							packageName, desiredVersion, folder);
				}
			}
		}

		if (exitCode != 0) {
			return BareResult.asFailure(errorText.toString());
		} else {
			return BareResult.asSuccess();
		}
	}

	/**
	 * Finds the declared dependency, replaces its current version text in the manifest its
	 * location points to, and then regenerates the lockfile from the root manifest's folder. Any
	 * exception, including one from the rewrite, becomes a generic failure.
	 */
	protected Result upgradePackageInManifestFiles(File folder, String packageName, String desiredVersion) {
		File tomlFile = tomlFile(folder);

		try {
			BareDependency tomlDependency = getCurrentVersionFromToml(tomlFile, packageName);
			if (tomlDependency == null) {
				log.info("Package {} not found in Toml file", packageName);
				return BareResult.asFailure("Package " + packageName + " not found in toml file");
			}

			Result result = updateTomlFile(computeTomlFile(folder, tomlDependency), packageName, tomlDependency.version(), desiredVersion);

			// Regeneration runs even when the rewrite reported failure. If it fails, the lockfile
			// is deleted so cargo can rebuild it later.
			if (!generateLockfileQuietly(tomlFile)) {
				log.info("As we were unable to regenerate the lockfile, we are deleting it");
				new File(folder, config.cargoLockFilename()).delete();
			}
			
			return result;
		} catch (Exception ex) {
			log.warn("Unexpected!", ex);
			return BareResult.asFailure("Unable to upgrade manifest files");
		}
	}
	
	/**
	 * Resolves the manifest that declares the dependency from its first recorded location. A
	 * location that already starts with the folder path is used as is; otherwise it is resolved
	 * under the folder, for example "crates/a/Cargo.toml" under folder "proj" gives
	 * "proj/crates/a/Cargo.toml". No location, or a file that does not exist, falls back to the
	 * root manifest.
	 */
	private File computeTomlFile(File folder, BareDependency dependency) {
	    String location = CollectionFunctions.first(dependency.locations());
	    if (location==null) {
            log.warn("Unable to detect location from dependency {} - assuming root toml file", dependency);
	        return tomlFile(folder);
	    }
	    
	    File tomlFile;
	    String pathToFolder = folder.getPath();
        if (location.startsWith(pathToFolder)) {
	        tomlFile = new File(location);
	    } else {
	        tomlFile = new File(folder, location);
	    }
        
        if (!tomlFile.exists()) {
            log.warn("Unable to detect location from dependency {} - assuming root toml file", dependency);
            return tomlFile(folder);
        }
        
	    return tomlFile;
	}

	private File tomlFile(File folder) {
		return new File(folder, config.cargoTomlFilename());
	}

	/**
	 * Matching is plain substring text. Every line containing both the package name and the
	 * current version gets every occurrence of that version replaced. So `serde = "1.0.100"`
	 * becomes `serde = "1.0.200"`, and a `serde_json` line with the same version would change too.
	 */
	private Result updateTomlFile(File tomlFile, String packageName, String currentVersion, String desiredVersion) throws IOException {
		List<String> lines = java.nio.file.Files.readAllLines(tomlFile.toPath(), StandardCharsets.UTF_8);

		List<String> modifiedLines = lines
				.stream()
				.map(line -> {
				    if (line.contains(packageName) && line.contains(currentVersion)) line = line.replace(currentVersion, desiredVersion);
					return line;
				}).collect(Collectors.toList());

		// No line changed means nothing is written and a failure is returned.
		if (lines.equals(modifiedLines)) {
			log.debug("Package {}@{} was not found in the toml file - nothing I can do here!", packageName, currentVersion);
			return BareResult.asFailure("Unable to upgrade manifest files");
		};
		
		Files.write(tomlFile.toPath(), modifiedLines, StandardCharsets.UTF_8);
		return BareResult.asSuccess();
	}

	/**
	 * Any exception, including the FileNotFoundException from the folder check, is reduced to
	 * false.
	 */
	private boolean generateLockfileQuietly(File tomlFile) {
	    boolean success = false;
	    try {
	        success = generateLock(tomlFile.getParentFile()).success();
	        if (success)  {
	            log.info("Lockfile has been regenerared");
	        } else {
	            log.warn("Lockfile has NOT been regenerared");
	        }
	    } catch (Exception ex) {
	        log.warn("Unable to generate lockfile", ex);
	    }
	    return success;
	}

	/**
	 * Searches every scope in the declared map, root included, and returns the first exact name
	 * match. The map is a HashMap, so if a name appears in more than one scope, which match is
	 * returned is not fixed.
	 */
	private BareDependency getCurrentVersionFromToml(File tomlFile, String packageName) {
		try {
			CargoTomlFile cargoToml = new CargoTomlFile(tomlFile);

			Map<Scope, Set<BareDependency>> dependencies = getDeclaredDependencies(tomlFile, cargoToml);
			for (Scope scope : dependencies.keySet()) {
				for (BareDependency bd : dependencies.get(scope)) {
					if (bd.name().equals(packageName)) {
						return bd;
					}
				}
			}
			return null;
		} catch (IOException ex) {
			log.warn("Unexpected!", ex);
			return null;
		}
	}

	/**
	 * A workspace manifest aggregates the declared dependencies of its members through
	 * CargoTreeLoaderWorkspace, with no reporter. A plain manifest passes itself as the root for
	 * location computation.
	 */
	private Map<Scope, Set<BareDependency>> getDeclaredDependencies(File tomlFile, CargoTomlFile cargoToml) {
		Map<Scope, Set<BareDependency>> dependencies;
		if (cargoToml.isWorkspace()) {
			CargoTreeLoaderWorkspace loader = new CargoTreeLoaderWorkspace(config, cargoToml, null);
			dependencies = loader.getAllDeclaredDependencies();
		} else {
			dependencies = cargoToml.getDeclaredDependencies(tomlFile);
		}
		return dependencies;
	}

	/**
	 * Cargo's error lines are appended to errorText by the gobbler. If an exception is thrown, the
	 * buffer is replaced with a single message and -1 is returned.
	 */
	private int runAddCommand(File folder, String packageName, String packageVersion, StringBuilder errorText) {
		int exitCode;
		try {
			exitCode = runUpdate(folder, packageName, packageVersion, config.cargoAddParameters(), errorText);
						
			if (0 != exitCode) {
				log.warn("cargo ADD upgrade package for {}@{} on folder {} was attemped but failed", packageName, packageVersion, folder);
			}
		} catch (Exception any) {
			log.error("Unexpected exception", any);
			errorText.setLength(0);
			errorText.append("Unable to run yarn install in folder " + folder);
			exitCode = -1;
		}
		return exitCode;
	}

	/**
	 * Cargo error output goes into a local buffer that is discarded, so only the exit code reaches
	 * the caller; an exception maps to -1.
	 */
	private int runUpdateCommand(File folder, String packageName, String packageVersion) {
		int exitCode = 0;
		try {
	        StringBuilder ignoredErrors = new StringBuilder();
			exitCode = runUpdate(folder, packageName, packageVersion, config.cargoUpdateParameters(), ignoredErrors);			
		} catch (Exception any) {
			log.warn("Unexpected exception running cargo update command", any);
			exitCode = -1; 
		}
		return exitCode;
	}

	private int runUpdate(File folder, String packageName, String packageVersion, List<String> commands, StringBuilder errorBuffer) throws IOException {
		String[] cmds = prepareCommands(packageName, packageVersion, commands);
		return shell.exec(cmds, options(folder, errorBuffer)).waitFor();
	}
	
	private String[] prepareCommands(String packageName, String packageVersion, List<String> commandParameters) {
		List<String> all = new ArrayList<>();
		addItems(all, config.cargoBinary());
		commandParameters
			.stream()
			.map(s -> s.replaceAll("PKGNAME", packageName))
			.map(s -> s.replaceAll("PKGVERSION", packageVersion))
			.forEach(s -> all.add(s));
		return all.toArray(new String[all.size()]);
	}

	private Options options(File folder, StringBuilder errorText) {
        // The flag is created per Options, so every command starts out of capture mode.
        AtomicBoolean hasErrors = new AtomicBoolean(false);
	    
		LineGobbler gobbler = new LineGobbler() {
			@Override
			public void process(String type, String line) {
				log.debug("cargo> \"{}\"", line);
				
				// Stdout and stderr share this gobbler, so an "error:" line on either stream
				// starts the capture. A null buffer disables capture entirely.
				if (errorText != null && line.startsWith(ERROR_MARKER)) {
			        hasErrors.set(true);
				}
				if (errorText != null && hasErrors.get()) {
					errorText.append(line);
					errorText.append("\n");
				}
			}
		};

		return basicOptions().onDirectory(folder).withErrorGobbler(gobbler).withOutputGobbler(gobbler);
	}

	/**
	 * Null items are skipped, so absent config values never reach the command line.
	 */
	private void addItems(List<String> all, String ... items) {
		for (String item : items) {
			if (item != null)
				all.add(item);
		}
	}

	/**
	 * Logs each line and then forwards it unchanged to the caller's gobbler, for both stdout and
	 * stderr.
	 */
	private Options options(File folder, LineGobbler other) {
		LineGobbler gobbler = new LineGobbler() {
			@Override
			public void process(String type, String line) {
				log.debug("cargo> \"{}\"", line);
				other.process(type, line);
			}
		};

		return basicOptions().onDirectory(folder).withErrorGobbler(gobbler).withOutputGobbler(gobbler);
	}

	private Options basicOptions() {
		// The environment is read anew from OS each time Options are built.
		Map<String, String> env = os.getenv();
		return new Options().withEnvironmentVariables(env);
	}

	/**
	 * Exits with -1 if no cargo version can be found or no folder argument is given; otherwise it
	 * generates a lockfile in the first argument's folder and prints the result.
	 */
	public static void main(String[] args) {
		CargoConfig config = ConfigFactory.create(CargoConfig.class);
		CargoRunner tool = new CargoRunner(config, new Shell());

		if (tool.getVersion() == null) {
			System.err.println("Cannot find cargo tool");
			System.exit(-1);
		} else
			System.err.println("Cargo version: [" + tool.getVersion() + "]");

		if (args.length == 0) {
			System.err.println("Please specify a folder!");
			System.exit(-1);
		}

		File folder = new File(args[0]);
		try {
			Result result = tool.generateLock(folder);
			System.out.println(result);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
