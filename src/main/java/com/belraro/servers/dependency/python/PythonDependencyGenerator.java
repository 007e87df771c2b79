/*
 * Collects Python dependencies for a project tree and merges everything into one ScanResult. Each
 * folder that holds a manifest is tried in order: Poetry, then uv, then pip. The pip route reads
 * the requirements file directly, then tries pipenv (parsing Pipfile.lock or a virtualenv graph),
 * then per-requirement validation. Notebooks are turned into temporary projects by
 * NotebooksProcessor, validated, and sent through the same manifest chain. run must come first: it
 * sets rootFolder, which every location path is made relative to, and stores the merged
 * dependencies that getDependencies returns. The licenses map is filled only while notebooks are
 * processed.
 */
package com.belraro.servers.dependency.python;

import com.google.gson.JsonObject;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.FileFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.common.io.FileFinder;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.CompositeBuildTool;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.MultiPathMatcher;
import com.belraro.servers.dependency.Reporter;
import com.belraro.servers.dependency.ScanResult;
import com.belraro.servers.dependency.python.notebooks.NotebooksProcessor;
import com.belraro.servers.dependency.python.pipenv.PipenvGraphParser;
import com.belraro.servers.dependency.python.pipenv.PipenvRunner;
import com.belraro.servers.dependency.python.pipenv.Virtualenv;
import com.belraro.servers.dependency.python.poetry.PoetryDependencyGenerator;
import com.belraro.servers.dependency.python.poetry.PoetryRunner;
import com.belraro.servers.dependency.python.requirements.RequirementResolver;
import com.belraro.servers.dependency.python.requirements.RequirementsValidator;
import com.belraro.servers.dependency.python.uv.UvDependencyGenerator;
import com.belraro.servers.dependency.python.uv.UvRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@NotThreadSafe
@Scope("prototype")
public class PythonDependencyGenerator extends AbstractDependencyGenerator {

	/**
	 * Boolean.getBoolean is true only when the system property equals "true", ignoring case. The
	 * value is read once, when the class loads, so setting the property later has no effect.
	 */
	private static final Boolean SKIP_REQUIREMENTS_FREEZE = Boolean.getBoolean("python.skip.requirements.freeze");
	private static final String PYTHON_NOTEBOOK_EXTENSION = ".ipynb";
	private static final Logger log = LoggerFactory.getLogger(PythonDependencyGenerator.class);

	private final Reporter reporter;
	private final PipenvRunner runner;
	private final PythonConfig config;
	private final NotebooksProcessor notebookProcessor;
	private final RequirementsValidator requirementsValidator;
	private final PoetryDependencyGenerator poetryGenerator;

	private final BuildTool buildTool;
	/**
	 * Replaced by run with the merged dependencies; a run that ends in the catch block keeps the
	 * previous set.
	 */
	private Set<BareDependency> dependencies = new HashSet<>();
	/**
	 * Filled only by notebook processing, keyed by the first dependency of each notebook result,
	 * and never cleared between runs.
	 */
	private Map<BareDependency, Set<BareLicense>> licenses = new HashMap<>();
	/**
	 * Set at the start of run; every location passed to DependencyGenerator.asRelativeForFile is
	 * computed against it.
	 */
	private File rootFolder;
	/**
	 * Checked against the absolute path of each candidate manifest folder; setFolderExclusion
	 * replaces it.
	 */
	private PathMatcher exclusionMatcher = MultiPathMatcher.FALSE;
	private UvDependencyGenerator uvGenerator;

	public PythonDependencyGenerator(Reporter reporter, PipenvRunner runner, PythonConfig config,
			RequirementsValidator requirementsValidator, NotebooksProcessor notebookProcessor,
			PoetryDependencyGenerator poetryGenerator, UvDependencyGenerator uvGenerator) {
		
		this.reporter = reporter;
		this.runner = runner;
		this.config = config;
		this.requirementsValidator = requirementsValidator;
		this.notebookProcessor = notebookProcessor;
		this.poetryGenerator = poetryGenerator;
		this.uvGenerator = uvGenerator;
		
		// Every runner shares the shell of the pipenv runner; tool returns this same instance for
		// any folder.
		this.buildTool = new CompositeBuildTool(Language.python, runner, Virtualenv.create(runner.shell()),
				new PoetryRunner(runner.shell(), config),
				new UvRunner(runner.shell(), config)
		);
		
	}

	@Override
	public void setFolderExclusion(String[] patterns) {

		log.debug("Using exclusion patterns for folders: '{}'", Arrays.toString(patterns));
		// Each call replaces the earlier matcher, so patterns from earlier calls do not
		// accumulate.
		this.exclusionMatcher = MultiPathMatcher.create(patterns);
	}

	@Override
	public Result run(File folder) throws IOException {

		log.info("Generating dependencies on folder {}...", folder);
		// Must be set before scanning, because the manifest and notebook paths below are made
		// relative to it.
		this.rootFolder = folder;
		try {
			ScanResult manifestsResult = generateDependenciesFromManifestsInAllFolders(folder);
			log.info("Manifests collected: {}", manifestsResult);
			ScanResult notebooksResult = generateDependenciesFromNotebooks(folder);
			log.info("Notebooks collected: {}", notebooksResult);
			// Either part may be null (no manifest folder, or no notebooks); merge skips nulls and
			// reports a failure only when both are null.
			ScanResult result = merge(manifestsResult, notebooksResult);
			log.info("Final result: {}", result);
			if(result.success())
				reporter.onProgress("python dependencies generated.");
			else
				reporter.onProgress("python dependencies generation " + (result.partial() ? "partial" : "failed") + ".");
			// Reached only when no exception escaped; the catch branch leaves the stored
			// dependencies untouched.
			dependencies = result.getDependencies();
			return result;

		} catch (Exception any) {
			log.error("Unexpected", any);
			return BareResult.asFailure("Unable to generate dependencies");
		}
	}

	/**
	 * Walks the folders from findFolders, skipping those the exclusion matcher accepts, and folds
	 * each folder's result into the running one with merge. Returns null when no folder is left.
	 */
	private ScanResult generateDependenciesFromManifestsInAllFolders(File root) {

		ScanResult result = null;
		List<File> folders = findFolders(config, root);
		for (File folder : folders) {

			if(exclusionMatcher.matches(folder.toPath())) {
				reporter.onProgress("skipping folder " + DependencyGenerator.asRelative(root, folder) + " as excluded");
				continue;
			}

			ScanResult folderResult;
			try {
				reporter.onProgress("attempting to generate dependencies on folder " + DependencyGenerator.asRelative(root, folder));
				folderResult = generateDependenciesFromManifests(folder);
			} catch (IOException e) {
				log.warn("Unexpected exception generating dependencies from folder " + folder, e);
				folderResult = ScanResult.asFailure("Unexpected error scanning folder " + folder);
			}
			result = (result == null ? folderResult : result.merge(folderResult));
		}
		return result;
	}

	/**
	 * Folds any number of results left to right, ignoring nulls; with no non-null input it returns
	 * a failure instead of null.
	 */
	private ScanResult merge(ScanResult... results) {

		ScanResult result = null;
		for (ScanResult res : results) {
			if (res != null) {
				if (result == null)
					result = res;
				else
					result = result.merge(res);
			}
		}
		if (result == null)
			result = ScanResult.asFailure("Nothing processable was found!");
		return result;
	}

	@Override
	public Map<BareDependency, Set<BareLicense>> licenses() {
		return licenses;
	}

	/**
	 * Returns null rather than a failure when notebooks are not processed or none exist, so merge
	 * in run ignores this part.
	 */
	private ScanResult generateDependenciesFromNotebooks(File folder) throws IOException {

		if (!isProcessingNotebooks()) {
			log.debug("Notebook processor is not installed!");
			return null;
		}

		List<File> notebooks = collectNotebooks(folder);
		if (notebooks.isEmpty()) {
			log.debug("No notebook found in folder {}", folder);
			return null;
		}

		List<ScanResult> results = new ArrayList<>();
		reporter.onProgress("Now processing " + Integer.toString(notebooks.size()) + " notebook(s) with " + notebookProcessor.getVersion(true));
		for (File notebook : notebooks) {
			String name = FileFunctions.removeExtension(notebook.getName());
			ScanResult result;
			try {

				reporter.onProgress("collecting requirements");
				// The notebook's requirements are written into a temporary project folder that the
				// rest of this loop works on.
				File notebookTempFolder = notebookProcessor.createPythonProject(notebook);
				log.info("Generated python project from notebook: {}", notebookTempFolder);

				reporter.onProgress("validating requirements");
				// Validation may rewrite the requirements file in the temporary folder before
				// locking reads it.
				RequirementsValidator.ValidationResult validation = validateRequirements(notebookTempFolder);
				notebookProcessor.cleanup(notebookTempFolder);
				log.info("Generated updated requirements.txt from validation: {}", validation);

				reporter.onProgress("locking dependencies");
				// Calls the three-argument overload directly, skipping the manifest check and
				// Pipfile cleanup of the one-argument one. The project name is prefixed, so
				// "analysis.ipynb" yields root "notebook:analysis". The Python version comes from
				// validation, not the system default.
				result = generateDependenciesFromManifests(notebookTempFolder, "notebook:" + name,
						validation.pythonVersion);

				// Requirements that validation could not resolve are still listed, under the root,
				// and the result is marked partial.
				result = addInvalidRequirements(result, validation);
				log.info("Result from notebook {}: {}", name, result);
				
				String notebookPath = DependencyGenerator.asRelativeForFile(rootFolder, notebook);
				// Every dependency of this notebook is located at the notebook file itself,
				// relative to rootFolder.
				DependencyGenerator.updateAllLocations(result.getDependencies(), Collections.singleton(notebookPath));

				BareLicense bareLicense = notebookProcessor.getBareLicense(notebook);
				// A notebook license is attached only when the result has at least one dependency;
				// it goes to the first one, the root.
				if(bareLicense != null && !CollectionFunctions.isEmpty(result.getDependencies() )) {
					licenses.put(CollectionFunctions.first(result.getDependencies()), Collections.singleton(bareLicense));
				}

			} catch (IOException e) {
				log.warn("Unexpected", e);
				result = ScanResult.asFailure(e.getMessage());
			}
			results.add(result);
		}
		return computeFinalResult(results);
	}

	/**
	 * Runs a quick validation (second argument false), then tries to lock. If locking succeeds,
	 * the quick result is kept. Otherwise a full validation runs and the requirements file is
	 * regenerated from it. Locking can leave Pipfile or Pipfile.lock in the folder.
	 */
	private RequirementsValidator.ValidationResult validateRequirements(File notebookTempFolder) throws IOException {

		log.info("Attempting quick validation on folder {}...", notebookTempFolder);
		RequirementsValidator.ValidationResult validation = requirementsValidator.validateRequirements(notebookTempFolder, false);
		Result result = generateLockFileIfPossible(notebookTempFolder, validation.pythonVersion);
		if(result.success()) {
			log.info("Quick validation successful! {}", result);
			return validation;
		}

		log.info("Executing full  validation on folder {}...", notebookTempFolder);
		validation = requirementsValidator.validateRequirements(notebookTempFolder);
		requirementsValidator.generateRequirements(notebookTempFolder, validation);
		return validation;
	}

	/**
	 * Adds each parsable unresolved requirement as a compile child of the first root and lists it
	 * in the error text. Unparsable ones are only logged. The returned result is partial, with
	 * partialEntriesNum set to the root's child count after the additions: 3 resolved children
	 * plus 2 parsable invalid requirements gives 5.
	 */
	private ScanResult addInvalidRequirements(ScanResult result,
			RequirementsValidator.ValidationResult validation) {

		if(validation.invalidRequirements.isEmpty())
			return result;

		StringBuilder errorText = new StringBuilder("Unable to resolve: ");
		errorText.append(System.lineSeparator());

		BareDependency root = CollectionFunctions.first(result.getDependencies());
		// With no root there is nowhere to attach the entries, so the result is returned unchanged
		// and the unresolved requirements are not reported.
		if(root == null)
			return result;
		for (String requirement : validation.invalidRequirements) {
			RequirementsValidator.ValidationResult.Entry entry = RequirementsValidator.ValidationResult.Entry.createByRequirement(requirement);
			if(entry == null) {
				log.debug("Unparsable requirement: {}", requirement);
				continue;
			}
			root.addDependency(new BareDependency(entry.name, entry.version, BareDependency.Scope.compile));
			errorText.append("- ");
			errorText.append(requirement);
			errorText.append(System.lineSeparator());
		}

		return new ScanResult(result.success(), result.getDependencies(), root.dependencies().size(), errorText.toString(), true);
	}

	/**
	 * Success is true when any result succeeded. Partial is true when any result failed or was
	 * partial. Dependencies, error texts and partial counts are combined. For one success and one
	 * failure this gives success=true and partial=true.
	 */
	private ScanResult computeFinalResult(List<ScanResult> results) {

		Set<BareDependency> dependencies = new HashSet<>();
		int partialEntriesNum = 0;
		String errorText = null;
		boolean success = false;
		boolean partial = false;
		
		for (ScanResult result : results) {
			if (!result.success() || result.partial() ) {
				partial = true;
			}
			dependencies.addAll(result.getDependencies());
			errorText = BareResult.sumErrorText(errorText, result.errorText());
			success |= result.success();
			partialEntriesNum += result.partialEntriesNum();
		}
		return new ScanResult(success, dependencies, partialEntriesNum, errorText, partial);
	}

	/**
	 * Returns null when the folder has no manifest. Otherwise it uses the folder name as project
	 * name and the system default Python version. It records whether Pipfile and Pipfile.lock
	 * already existed, so only files created during this scan are deleted.
	 */
	private ScanResult generateDependenciesFromManifests(File folder) throws IOException {

		if(!hasAnyManifestFile(folder)) {
			log.debug("No manifests found on folder {}", folder);
			return null;
		}

		boolean pipfileExists = pipfile(folder).exists();
		boolean lokfileExists = lockfile(folder).exists();
		try {
			return generateDependenciesFromManifests(folder, folder.getName(), PythonVersion.getSystemDefault());
		} finally {
			if(!pipfileExists)
				pipfile(folder).delete();
			if(!lokfileExists)
				lockfile(folder).delete();
		}
	}
	

	/**
	 * Poetry is tried first and uv second, each only when its files are present; either one's
	 * result is kept only if it is a success or partial. Otherwise control falls through, and pip
	 * is always the last attempt.
	 */
	private ScanResult generateDependenciesFromManifests(File folder, String projectName, PythonVersion pythonVersion) throws IOException, FileNotFoundException {
		
		if(hasPoetryFiles(folder, config)) {
			ScanResult result = generateViaPoetry(folder);
			if (result.success() || result.partial())
				return result;
		}
		
		if(hasUvFiles(folder, config)) {
			ScanResult result = generateViaUv(folder);
			if (result.success() || result.partial())
				return result;
		}
		
		return generateViaPip(folder, projectName, pythonVersion);
	}

	private ScanResult generateViaPoetry(File folder) {
		log.info("Generating dependencies using Poetry parser...");
		
		try {
			reporter.onProgress("loading dependencies via Poetry manifests");
			return poetryGenerator.run(folder);
		} catch(Exception any) {
			log.warn("Unexpected", any);
			// Any exception from the Poetry generator becomes a failure naming the configured
			// Poetry files, so the uv and pip attempts still run.
			return ScanResult.asFailure("Unexpected error parsing poetry files (" + config.poetryTomlFileName() + "," +  config.poetryLockFileName());
		}
	}
	
	private ScanResult generateViaUv(File folder) {
		log.info("Generating dependencies using UV...");
		
		try {
			reporter.onProgress("loading dependencies via UV manifests");
			return uvGenerator.run(folder);
		} catch(Exception any) {
			log.warn("Unexpected", any);
			return ScanResult.asFailure("Unexpected error parsing UV files (" + config.uvTomlFileName() + "," +  config.uvLockFileName());
		}
	}
	
	/**
	 * Only a full success from the direct requirements read ends the search; a failure here, or
	 * the skip flag, leads to pipenv.
	 */
	private ScanResult generateViaPip(File folder, String projectName, PythonVersion pythonVersion) throws IOException, FileNotFoundException {

		// unless 'python.skip.requirements.freeze' is set, first try to read the
		// requirements file directly, without setting up a virtualenv
		if(!SKIP_REQUIREMENTS_FREEZE && hasRequirementFile(folder, config)) {
			log.info("Attempting to generate dependencies via requirements on folder {}", folder);
			ScanResult sc = generateViaRequirementsAndVenv(folder, projectName, pythonVersion);
			log.info("Result: {}", sc);
			
			if (sc.success()) {
				return sc;
			}
		}

		log.info("Attempting to generate dependencies via pipenv on folder {}", folder);
		return generateViaPipenv(folder, projectName, pythonVersion);
	}

	/**
	 * Accepts the collected requirements only when none is invalid and at least one is valid. Each
	 * entry becomes a compile dependency, with duplicates merged by the set, under a fake root
	 * named projectName and located at the requirements file. Rejections and exceptions both
	 * return a plain failure, which sends the caller on to pipenv.
	 */
	private ScanResult generateViaRequirementsAndVenv(File folder, String projectName, PythonVersion pythonVersion) {

		try {
			File requirementFile = new File(folder, getRequirementFilename(folder, config));
			RequirementsValidator.ValidationResult result = requirementsValidator.collectRequirements(requirementFile, pythonVersion);
			if (result.invalidRequirements.size() == 0 && result.validEntries.size() > 0) {
				log.info("Succesfully generated dependencies via requirements: {}", result);

				Collection<BareDependency> bares = result.validEntries.stream()
						.map(e -> new BareDependency(e.name, e.version, BareDependency.Scope.compile))
						.collect(Collectors.toSet());

				Set<BareDependency> deps = CollectionFunctions.asSet(new BareDependency[]{BareDependency.createFakeRoot(bares, projectName)});
				String requirementsFilePath = DependencyGenerator.asRelativeForFile(rootFolder, requirementFile);
				DependencyGenerator.updateAllLocations(deps, Collections.singleton(requirementsFilePath));
				return ScanResult.asSuccess(deps);
			}
			log.info("Unable to generate dependencies via requirements: {}", result);
		} catch (Exception any) {
			log.warn("Unexpected failure", any);
		}
		return ScanResult.asFailure();
	}

	private ScanResult generateViaPipenv(File folder, String projectName, PythonVersion pythonVersion) throws IOException, FileNotFoundException {
		
		ScanResult sc = ScanResult.asFailure("No details available");
		
		try {

			log.info("Generating dependencies using Pipenv...");
			
			// generate the lock file, unless already there (if possible)
			Result res = generateLockFileIfPossible(folder, pythonVersion);
			
			// The lock file is checked on its own, not through res. A lock created before a failed
			// sync, or present beforehand, is still parsed, and its result is returned whatever it
			// contains.
			if (lockfile(folder).exists()) {

				// if lock file is generated (Pipfile.lock), then let's parse it
				// otherwise we can move straight to the virtual environment and let Pipenv
				// handle it all
				log.debug("Lock file found in folder {}", folder);
				sc = loadDependenciesFromLockfile(folder, projectName);
				log.info("Generated dependencies from lockfile: {}", sc);
				return sc;
			}

			log.info("Lock file NOT found in folder {} - attempting to generate dependencies via virtual environment...", folder);
			// res is passed along so that its error text can go into the graph result.
			sc = loadDependenciesFromVirtualenv(folder, res, projectName, pythonVersion);
			log.info("Generated dependencies from virtual env: {}", sc);
			
			// A successful graph with no children falls through to validation, like a failure
			// does.
			if(sc.success() && hasAtleastOneDependency(sc))
				return sc;
			
		} finally {
			// The virtualenv is destroyed on every exit from the try block, including the early
			// return above, and before validation runs.
			runner.destroyVirtualEnv(folder);
		}
		
		log.info("Dependencies generation incomplete - Attempting to generate dependencies via validation...", folder);
		sc = loadDependenciesViaValidation(folder, projectName, pythonVersion);
		log.info("Generated dependencies via validation: {}", sc);
		
		return sc;
	}

	/**
	 * Builds a fresh validator with strict version resolution on the runner's shell. Valid entries
	 * and parsable invalid requirements both become compile children of a fake root. For example,
	 * 4 valid entries and 2 invalid requirements, one parsable, give 5 children and a
	 * partialEntriesNum of 4. No locations are set on these dependencies.
	 */
	private ScanResult loadDependenciesViaValidation(File folder, String rootName, PythonVersion pythonVersion) throws IOException {
		
		// Without a requirements file there is nothing to validate, so a Pipfile-only folder ends
		// here with a failure.
		if(!hasRequirementFile(folder, config))
			return ScanResult.asFailure();
		
		RequirementsValidator validator = 
				new RequirementsValidator(config, runner.shell())
				.strictVersionResolution();
		
		validator.setReporter(reporter);
		RequirementsValidator.ValidationResult result = validator.validateRequirements(folder, true);

		log.debug("Validation result for folder {}: {}", folder.getName(), result);
		
		Set<BareDependency> depes = new HashSet<>();
		
		boolean atLeastOneValid = !CollectionFunctions.isEmpty(result.validEntries);
		if (atLeastOneValid) {
			
			log.debug("Valid entries: {}", result.validEntries.size());
			
			for (RequirementsValidator.ValidationResult.Entry entry : result.validEntries) {
				BareDependency bare = new BareDependency(entry.name, entry.version, BareDependency.Scope.compile);
				depes.add(bare);
				
				log.debug("- entry={}; bare={}", entry, bare);
			}
		}
		
		boolean atLeastOneFailed = !CollectionFunctions.isEmpty(result.invalidRequirements);
		if(atLeastOneFailed) {
			
			log.debug("Invalid requirements: {}", result.invalidRequirements.size());
			
			for (String req : result.invalidRequirements) {
				log.debug("- {}", req );
				RequirementResolver.Requirement r = RequirementResolver.parseRequirement(req);
				
				if(r != null) {
					BareDependency bare = new BareDependency(r.getPackageName(), r.getVersion(), BareDependency.Scope.compile);
					depes.add(bare);
					log.debug("- reqmt=\"{}\"; bare={}", req, bare);
				}
				else
					log.warn("- reqmt=\"{}\"; unable to parse", req);
			}
		}
		
		// Success needs at least one valid entry; parsed invalid requirements alone are discarded
		// with a failure.
		if(atLeastOneValid) {
			BareDependency root = BareDependency.createFakeRoot(depes, rootName);
			return new ScanResult(true, Collections.singleton(root), result.validEntries.size(), "Unable to resolve all dependencies", true);
		}
		
		return ScanResult.asFailure("Unable to validate at least one dependency");
	}

	/**
	 * Needs a requirements file; the virtualenv is installed from it through pipenv only when none
	 * exists yet. The pipenv graph parser then fills a fake root, located at the requirements
	 * file. A failed graph is returned as a failure that carries venvResult.
	 */
	private ScanResult loadDependenciesFromVirtualenv(File folder, Result sourceResult, String rootName,
			PythonVersion pythonVersion) throws IOException {

		String requirementFilename = getRequirementFilename(folder, config);
		if(requirementFilename == null)
			return ScanResult.asFailure("No manifest file found!");
		
		reporter.onProgress("loading dependencies from pipenv virtual environment");
		
		if (!runner.isVirtualenvInstalled(folder)) {
			runner.installVirtualEnvViaRequirementsUsingPipenv(folder, pythonVersion, requirementFilename, null);
		}

		PipenvGraphParser parser = new PipenvGraphParser(BareDependency.Scope.compile);
		BareResult venvResult = runner.generateVirtualEnvGraph(folder, parser, sourceResult.errorText());
		if (venvResult.success()) {
			BareDependency root = BareDependency.createFakeRoot(parser.getDependencies(), rootName);
			Set<BareDependency> roots = Collections.singleton(root);
			File requirementsFile = new File(folder, requirementFilename);
			String requirementsRelativePath = DependencyGenerator.asRelativeForFile(rootFolder, requirementsFile);
			DependencyGenerator.updateAllLocations(roots, Collections.singleton(requirementsRelativePath));
			return new ScanResult(venvResult, roots);
		}
		return new ScanResult(venvResult);
	}

	/**
	 * Reads Pipfile.lock as JSON into a single Scope.root dependency named projectName, whose
	 * version is the runner's reported version. "develop" entries are added with test scope and
	 * "default" entries with compile scope. The location is Pipfile when it exists, otherwise the
	 * lock file. The result is always a success.
	 */
	private ScanResult loadDependenciesFromLockfile(File folder, String projectName) throws IOException, FileNotFoundException {

		reporter.onProgress("loading dependencies from pipenv lockfile");
		
		JsonObject contents;
		try (BufferedReader reader = new BufferedReader(new FileReader(lockfile(folder)))) {
			contents = GsonFunctions.gson.fromJson(reader, JsonObject.class);
		}
		BareDependency root = new BareDependency(projectName, runner.getVersion(), BareDependency.Scope.root);
		// Dev entries are added before production ones; both go onto the same root.
		PipDevDependencyGenerator.create(contents).generate(root);
		PipProdDependencyGenerator.create(contents).generate(root);

		Set<BareDependency> rootCollection = Collections.singleton(root);
		
		File manifest = (hasPipfile(folder, config) ? new File(folder, config.pipFile()) : lockfile(folder) );
		String manifestPath = DependencyGenerator.asRelativeForFile(rootFolder, manifest);
		DependencyGenerator.updateAllLocations(rootCollection, Collections.singleton(manifestPath));
		
		return new ScanResult(BareResult.asSuccess(), rootCollection);
	}

	private File lockfile(File folder) {
		return new File(folder, config.pipLockFile());
	}

	private File pipfile(File folder) {
		return new File(folder, config.pipFile());
	}

	/**
	 * An existing lock file counts as success right away. Otherwise pipenv locks from Pipfile,
	 * then syncs when the lock appeared, or it locks from the first requirements file. With
	 * neither file it fails. A success that left no lock file is turned into a failure, so callers
	 * can treat success as "lock file present".
	 */
	private Result generateLockFileIfPossible(File folder, PythonVersion pythonVersion) throws IOException {

		File lockfile = lockfile(folder);
		if (lockfile.exists()) {
			log.debug("Lock file exists, nothing to do here");
		// lockfile found, we're good to go
			return BareResult.asSuccess();
		}
		
		log.debug("Lock file does not exist - will try to generate it");
		Result res;
		if (hasPipfile(folder, config)) {
			log.debug("running pipenv to generate Pipfile.lock file from Pipfile");
			res = runner.generatePipenvLockFromPipfile(folder, reporter);
			if (res.success()) {
				// we're good! let's install all the dependencies
				if (hasPipfileLock(folder, config)) {
					log.debug("running pipenv sync to generate dependencies");
					// The sync result replaces the lock result, so a failed sync makes the whole
					// call fail even though the lock file now exists.
					res = runner.syncronizeDependencies(folder, getRequirementFilename(folder, config), reporter);
				}
			}
		} else if (hasRequirementFile(folder, config)) {
			log.debug("running pipenv to generate Pipfile file from requirement file");
			res = runner.generatePipenvLockFromRequirementsfile(folder, pythonVersion, getRequirementFilename(folder, config), reporter);
		} else {
			res = BareResult.asFailure("No manifests file found!");
		}
		
		if (res.success() && ! lockfile.exists()) {
			log.info("Locked with result {} but lockfile {} does not exist :(", res, lockfile);
			res = BareResult.asFailure("No lockfile were generated!");
		} else {
			log.info("Locked with result {} and lockfile generated.", res, lockfile);
		}
		return res;
	}

	@Override
	public Collection<BareDependency> getDependencies() {
		return this.dependencies;
	}

	@Override
	public BuildTool tool(File folder) {
		return buildTool;
	}

	@Override
	public boolean canProcess(File folder) {
		
		// Pipenv root-only mode makes this true for any folder; see supports.
		boolean supported = supports(config, folder);

		if (isProcessingNotebooks()) {
			supported |= hasPythonNotebooks(folder);
		}
		return supported;
	}

	private boolean isProcessingNotebooks() {
		return this.notebookProcessor != null;
	}

	public static boolean hasPythonNotebooks(File folder) {

		List<File> notebooks = collectNotebooks(folder);
		return !notebooks.isEmpty();
	}

	private static List<File> collectNotebooks(File folder) {
		// The suffix match is case-sensitive, so a file ending in ".IPYNB" is not collected.
		FileFinder finder = new FileFinder(file -> file.getName().endsWith(PYTHON_NOTEBOOK_EXTENSION));
		List<File> notebooks = finder.scan(folder);
		log.debug("Found notebooks: {}", notebooks);
		return notebooks;
	}

	@Override
	public Language language() {
		return Language.python;
	}

	/**
	 * Under pipRootOnly, findFolders returns the root itself, so this is true even when the folder
	 * holds no manifest.
	 */
	public static boolean supports(PythonConfig config, File projectFolder) {
		return !findFolders(config, projectFolder).isEmpty();
	}

	/**
	 * True when any root in the result has at least one child.
	 */
	private boolean hasAtleastOneDependency(ScanResult result) {
		
		for(BareDependency root : result.getDependencies()) {
			if (!root.dependencies().isEmpty())
				return true;
		}
		
		return false;
	}
	
	private static boolean hasAnyManifestFile(File folder) {
		
		// Builds its own PythonConfig from system properties instead of using the injected config,
		// so folder discovery follows system properties even when the injected config differs.
		PythonConfig config = ConfigFactory.create(PythonConfig.class, System.getProperties());
		return hasPipfileLock(folder, config) || 
				hasPipfile(folder, config) || 
				hasRequirementFile(folder, config) ||
				hasPoetryFiles(folder, config) ||
				hasUvFiles(folder, config);
	}

	private static boolean hasPoetryFiles(File folder, PythonConfig config) {
		return PoetryDependencyGenerator.supports(folder, config);
	}
	
	private static boolean hasUvFiles(File folder, PythonConfig config) {
		return UvDependencyGenerator.supports(folder, config);
	}

	public static boolean hasRequirementFile(File folder, PythonConfig config) {
		return getRequirementFilename(folder, config) != null;
	}

	/**
	 * Tries the configured requirement file names in array order and returns the first that exists
	 * as a readable regular file, so earlier names take precedence; returns null if none matches.
	 */
	public static String getRequirementFilename(File folder, PythonConfig config) {
		for (int i = 0; i < config.requirementFiles().length; i++) {
			String fileName = config.requirementFiles()[i];
			boolean exist = hasfile(folder, fileName);
			if(exist)
				return fileName;
		}
		return null;
	}

	public static boolean hasPipfileLock(File folder, PythonConfig config) {
		return hasfile(folder, config.pipLockFile());
	}

	public static boolean hasPipfile(File folder, PythonConfig config) {
		return hasfile(folder, config.pipFile());
	}

	private static boolean hasfile(File folder, String fileName) {
		File manifestFile = new File(folder, fileName);
		// A directory or unreadable file with the manifest's name does not count.
		boolean exist = manifestFile.exists() && manifestFile.isFile() && manifestFile.canRead();
		log.debug("Manifest file {} exists in {}: {}", manifestFile, folder, exist);
		return exist;
	}

	/*
	 * Abstract class used to navigate the 'Pipfile.lock' json contents
	 */

	abstract static class PipDependencyGenerator {

		/**
		 * The JSON object found in the lock contents under the subclass's section name.
		 */
		private JsonObject section;

		/**
		 * getSectionName is called from this constructor, before subclass fields are initialised,
		 * so subclasses must return a constant that does not depend on their own fields.
		 */
		public PipDependencyGenerator(JsonObject contents) {
			this.section = GsonFunctions.asJsonObject(contents.get(getSectionName()));
		}

		/**
		 * Each package key in the section becomes a child of root, with its sanitized parsed
		 * version and the subclass scope.
		 */
		protected void generate(BareDependency root) {
			for (String packageName : section.keySet()) {
				JsonObject entry = GsonFunctions.asJsonObject(section.get(packageName));
				String packageVersion = parseVersion(entry);
				root.addDependency(new BareDependency(packageName, BareDependency.sanitizeVersion(packageVersion), getScope()));
			}
		}

		private String parseVersion(JsonObject entry) {
			return parsePiplockVersion(entry);
		}

		protected abstract String getSectionName();

		protected abstract BareDependency.Scope getScope();
	}

	/**
	 * Reads the "develop" section and marks its packages with test scope.
	 */
	static class PipDevDependencyGenerator extends PipDependencyGenerator {
		public PipDevDependencyGenerator(JsonObject contents) {
			super(contents);
		}

		public static PipDependencyGenerator create(JsonObject contents) {
			return new PipDevDependencyGenerator(contents);
		}

		@Override
		protected String getSectionName() {
			return "develop";
		}

		@Override
		protected BareDependency.Scope getScope() {
			return BareDependency.Scope.test;
		}

	}

	/**
	 * Reads the "default" section and marks its packages with compile scope.
	 */
	static class PipProdDependencyGenerator extends PipDependencyGenerator {
		public PipProdDependencyGenerator(JsonObject contents) {
			super(contents);
		}

		public static PipProdDependencyGenerator create(JsonObject contents) {
			return new PipProdDependencyGenerator(contents);
		}

		@Override
		protected String getSectionName() {
			return "default";
		}

		@Override
		protected BareDependency.Scope getScope() {
			return BareDependency.Scope.compile;
		}
	}

	/*
	 * Extracts the version from a 'Pipfile.lock' entry, either from its version
	 * (dropping the two-character operator) or from its git url and ref
	 */

	static String parsePiplockVersion(final JsonObject entry) {

		// A version string like "==1.2.3" gives "1.2.3". Any other two-character prefix is dropped
		// just the same, and a version of two characters or fewer gives null.
		String version = GsonFunctions.asString(entry.get("version"));
		if (version != null) {
			if (version != null && version.length() > 2) {
				return version.substring(2);
			}
			// A version field that is present but too short returns null without trying the git
			// fields.
			return null;
		}

		String ref = GsonFunctions.asString(entry.get("ref"));
		String url = GsonFunctions.asString(entry.get("git"));
		// Both "git" and "ref" are required. Each replace removes every occurrence, not only a
		// prefix or suffix: "host/team/lib.git" with ref "r1" gives "git::host/team/lib::r1".
		if (ref != null && url != null) {
			url = url.replace("https://", "")
					.replace("http://", "")
					.replace("www.", "")
					.replace(".git", "");
			version = "git::" + url + "::" + ref;
			return version;
		}
		log.debug("Unable to parse version from entry {}", entry);
		return null;
	}

	/**
	 * With pipRootOnly, only the root is returned, unchecked. Otherwise FileFinder collects every
	 * folder holding a manifest, minus the configured pipFoldersExcluded. These exclusions apply
	 * on top of the run-time exclusion matcher.
	 */
	private static List<File> findFolders(PythonConfig config, File root) {

		List<File> folders;
		if (config.pipRootOnly()) {
			folders = Arrays.asList(root);
		} else {
			FileFinder finder = new FileFinder(folder -> hasAnyManifestFile(folder));
			config.pipFoldersExcluded().forEach(finder::excludeFolder);
			folders = finder.scanFolders(root);
			log.debug("Found {} folders: {}", folders.size(), folders);
		}
		return folders;
	}

	/**
	 * Command-line entry point. It takes the folder from args[0], exits with -1 when the pipenv
	 * runner reports no version, and runs a generator built with the test notebook, Poetry and uv
	 * helpers.
	 */
	public static void main(String[] args) throws IOException {

		Shell shell = new Shell();
		PythonConfig config = ConfigFactory.create(PythonConfig.class, System.getProperties());
		PipenvRunner tool = new PipenvRunner(shell, config);
		if (tool.getVersion() == null) {
			System.err.println("Cannot find runner");
			System.exit(-1);
		} else {
			System.err.println("Python version: " + tool.getVersion());
		}
		Reporter reporter = new Reporter() {

			@Override
			public void onProgress(String... information) {
				System.err.println(Arrays.toString(information));
			}
		};
		File folder = new File(args[0]);
		// A missing folder is only reported; the run still goes ahead.
		if (!folder.exists()) {
			System.err.println("Folder '" + folder + "' does not exist!");
		}
		boolean supported = supports(config, folder);
		System.out.println("Supported: " + supported);
		PythonDependencyGenerator generator = new PythonDependencyGenerator(reporter, tool, config, new RequirementsValidator(config, shell), NotebooksProcessor.forTest(), 
				PoetryDependencyGenerator.forTest(), UvDependencyGenerator.forTest());

		Result result = generator.run(folder);
		System.out.println("Result: " + result);
		BareDumper.dump("Dependencies", generator.dependencies());
		System.exit(0);
	}

}
