/*
 * Checks each requirements.txt line by really installing it with pip through a generated shell
 * script and reading the name==version pairs that pip freeze prints. validateRequirements reads
 * the file and skips comments, directives and blank lines. For each remaining line it tries a
 * plain install, then a --no-cache install, then, unless turned off, each version listed by
 * PypiVersionsFinder. Outcomes gather in a ValidationResult, which generateRequirements writes
 * back as a pinned file. collectRequirements instead installs the whole file in a fresh virtualenv
 * inside a temporary folder and keeps every pair printed after a separator line. The two builder
 * switches are read during each requirement's check, so they must be set before validation starts.
 */
package com.belraro.servers.dependency.python.requirements;

import com.belraro.common.functions.FileFunctions;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.Reporter;
import com.belraro.servers.dependency.python.PypiVersionsFinder;
import com.belraro.servers.dependency.python.PythonConfig;
import com.belraro.servers.dependency.python.PythonVersion;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequirementsValidator {

	/**
	 * Pairs a package name with a list of version strings; the constructor stores the given list
	 * reference as is.
	 */
	public static class NameAndVersions {
		public final String name;
		public final List<String> versions;
		
		public NameAndVersions(String name, List<String> versions) {
			this.name = name;
			this.versions = versions;
		}
	}
	
	public static class ValidationResult {
		public static class Entry {
			/**
			 * Delegates parsing to RequirementResolver.parseRequirement and returns null when that
			 * gives null, so callers must check for null.
			 */
			public static Entry createByRequirement(String requirement) {
				RequirementResolver.Requirement r = RequirementResolver.parseRequirement(requirement);
				if( r != null )
					return new Entry(r.getPackageName(), r.getVersion());
				else
					return null;
			}
			
			public final String name;
			public final String version;
			
			public Entry(String name, String version) {
				this.name = name;
				this.version = version;
			}

			@Override
			public int hashCode() {
				return Objects.hash(name, version);
			}

			/**
			 * Two entries are equal when both name and version match, null included; hashCode uses
			 * the same two fields, so the HashSets below keep one copy of each pair.
			 */
			@Override
			public boolean equals(Object obj) {
				Entry other = (Entry) obj;
				return Objects.equals(name, other.name) && Objects.equals(version, other.version);
			}
			
			@Override
			public String toString() {
				return "{name=" + name + ", version=" + version + "}";
			}
		}
		
		public final PythonVersion pythonVersion;
		public final Set<Entry> validEntries;
		public final Set<String> invalidRequirements;
		
		/**
		 * The int goes through PythonVersion.fromInt, and validateRequirements passes 0 when no
		 * version tag was found. Both sets are copied before being wrapped unmodifiable, so later
		 * changes to the caller's sets do not show here.
		 */
		public ValidationResult(int pythonVersion, Set<Entry> validEntries, Set<String> invalidRequirements) {
			this.pythonVersion = PythonVersion.fromInt(pythonVersion);
			this.validEntries = Collections.unmodifiableSet(new HashSet<Entry>(validEntries));
			this.invalidRequirements = Collections.unmodifiableSet(new HashSet<String>(invalidRequirements));
		}
		
		public Set<Entry> validEntries() {
			return validEntries;
		}
	
		public Set<String> invalidRequirements() {
			return invalidRequirements;
		}
		
		@Override
		public String toString() {
			return "[pythonVersion=" + pythonVersion + ", validEntries=" + validEntries + ", invalidRequirements=" + invalidRequirements + "]";
		}
	}
	
	private static final Logger log = LoggerFactory.getLogger(RequirementsValidator.class);
	
	private final Shell shell;
	private final PypiVersionsFinder versionsFinder;
	/**
	 * True lets doValidateRequirement fall back to trying versions listed by PypiVersionsFinder.
	 */
	private boolean resolveUsingVersions = true;
	/**
	 * When true, validateRequirement rejects a resolved entry whose version lies outside the
	 * declared range.
	 */
	private boolean strictVersionResolution = false;
	private Reporter reporter;
	
	public RequirementsValidator(PythonConfig config, Shell shell) {
		this(config, shell, new PypiVersionsFinder());
	}
	
	public RequirementsValidator(PythonConfig config, Shell shell, PypiVersionsFinder versionsFinder) {
		this.shell = shell;
		this.versionsFinder = versionsFinder;
	}

	/**
	 * Turns off only the version-list fallback; if strictVersionResolution was called earlier,
	 * strict mode stays on.
	 */
	public RequirementsValidator noVersionResolution() {
		this.resolveUsingVersions = false;
		return this;
	}
	
	/**
	 * Also turns the version-list fallback back on, so calling noVersionResolution after this
	 * leaves strict mode on without the fallback.
	 */
	public RequirementsValidator strictVersionResolution() {
		this.resolveUsingVersions = true;
		this.strictVersionResolution = true;
		return this;
	}
	
	public ValidationResult collectRequirements(File requirementsFile, PythonVersion pv) throws IOException {
		log.info("Collecting requirements via file {} using Python version {}", requirementsFile, pv);
		Set<ValidationResult.Entry> entries = new HashSet<ValidationResult.Entry>();
		// The temporary folder holds the requirements copy, the venv and script.sh, and the
		// finally block removes it even when the install fails.
		File tmp = FileFunctions.mktmp("belraro-");
		try {
			Files.copy(requirementsFile.toPath(), new File(tmp, "requirements.txt").toPath());
			
			createVirtualEnvFor(tmp, pv);
			
			String separator = "-------";
			
			// Passed unquoted, so the shell runs "pip install --prefer-binary -r requirements.txt;
			// echo ..." and then the appended pip freeze. The separator therefore appears only
			// after the install output ends.
			File script = createPipInstallScript(tmp, "--prefer-binary -r requirements.txt;  echo \"" + separator + "\"", false, false);
			
			// Lines before the separator are ignored. After it, a line is kept only when splitting
			// on "==" gives exactly two tokens, so a line such as "a==1.0" becomes entry (a, 1.0).
			LineGobbler gobbler = new LineGobbler() {
				boolean collecting = false;
				@Override
				public void process(String type, String line) {
					Shell.DEBUG_GOBBLER.process(type, line);
					line = line.trim();
					if( collecting ) {
						String[] tokens = line.split("==");
						if( tokens.length == 2 ) {
							entries.add(new ValidationResult.Entry(tokens[0], tokens[1]));
						}
					} else if( separator.equals(line))
						collecting = true;
				}
			};
			
			Shell.Options options = new Shell.Options().onDirectory(tmp).withEnvironmentVariables(OS.get().getenv()).withOutputGobbler(gobbler);
			String[] commands = { "/bin/sh", script.getName() };
			// The exit code is only logged, and whatever the gobbler collected is returned even
			// when the script fails.
			int code = shell.exec(commands, options).waitFor(60);
			log.debug("Script exit code: {}", code);
		} finally {
			FileFunctions.rmtmp(tmp);
		}
		
		return new ValidationResult(pv.majorVersion(), entries, Collections.emptySet());
	}
	
	public ValidationResult validateRequirements(File folder) throws IOException {
		return validateRequirements(folder, true);
	}
	
	/**
	 * With validateEntries false only the version tag is read, so both result sets come back
	 * empty.
	 */
	public ValidationResult validateRequirements(File folder, boolean validateEntries) throws IOException {
		Set<ValidationResult.Entry> validEntries = new HashSet<ValidationResult.Entry>();
		Set<String> invalidRequirements = new HashSet<String>();
		
		int counter = 0;
		int version = 0;
		File requirementsTxt = new File(folder, "requirements.txt");

		List<String> requirements = Files.readAllLines(requirementsTxt.toPath());
		for( String requirement : requirements ) {
			// The counter advances for every line, comments and blanks included, so the step
			// numbers match the file's line count.
			this.report("loading dependencies via validation - step " + (++counter) + " of " + requirements.size());
			// This test runs before isComment because the tag also starts with '#'. For example,
			// "# version=3" sets version to 3, and a later tag overwrites it. A non-integer suffix
			// makes parseInt throw.
			if( requirement.startsWith("# version=") ) {
				// in case the requirements.txt comes with a version tag, we pick it up and use it
				version = Integer.parseInt(requirement.substring("# version=".length()));
				log.info("Detected Python version {}", version);
			} else if( isComment(requirement) || isDirective(requirement)) {
				// ignore
				log.debug("Ignoring line '{}'", requirement);
			} else if( StringFunctions.isEmpty(requirement.trim())) {
				// ignore
				log.debug("Ignoring empty line");
			} else {
				log.info("Validating requirement '{}'", requirement);
				// The invalid set stores the text without its marker, which is what
				// generateRequirements later writes out.
				String cleanRequirement = removeEnvironmentMarker(requirement);
				if( validateEntries ) {
					ValidationResult.Entry entry = validateRequirement(folder, cleanRequirement);
					if( entry != null ) {
						validEntries.add(entry);
						log.info("Detected valid entry {}", entry);
					} else {
						invalidRequirements.add(cleanRequirement);
						log.info("Detected invalid requirement {}", requirement);
					}				
				}
			}
		}
			
		return new ValidationResult(version, validEntries, invalidRequirements);
	}
	
	/**
	 * Example: "pkg>=1.0; python_version < '3.8'" gives "pkg>=1.0". The part before ';' is
	 * returned whatever the marker tests.
	 */
	private String removeEnvironmentMarker(String requirement) {
		// Only the first ';' splits the line.
		int separatorIndex = requirement.indexOf(';');
		if( separatorIndex == -1 )
			return requirement;
			
		String beforeSemicolon = requirement.substring(0, separatorIndex).trim();
		String afterSemicolon = requirement.substring(separatorIndex+1).trim(); 
		
		// We reconstruct the dependency without the environment marker fixed part
		if( afterSemicolon.toLowerCase().contains("python") )
			return beforeSemicolon;
		else
			return beforeSemicolon;
	}

	/**
	 * Catches lines such as "-r other.txt" or "--index-url ...". The line is not trimmed, so a
	 * directive with leading spaces is not caught here.
	 */
	private boolean isDirective(String requirement) {
		return requirement.startsWith("-");
	}

	private boolean isComment(String requirement) {
		return requirement.startsWith("#");
	}
	
	/**
	 * Overwrites requirements.txt in the folder. Pinned lines follow HashSet iteration order, and
	 * unresolved requirements are written as '#' comments that a later validateRequirements skips.
	 */
	public void generateRequirements(File folder, ValidationResult vr) throws IOException {
		try (BufferedWriter writer = Files.newBufferedWriter(new File(folder, "requirements.txt").toPath())) {
			writer.write("# generated by Belraro");
			writer.write(System.lineSeparator());
			for (ValidationResult.Entry entry : vr.validEntries()) {
				writer.write(entry.name);
				writer.write("==");
				writer.write(entry.version);
				writer.write(System.lineSeparator());
			}
			for (String requirement : vr.invalidRequirements()) {
				writer.write("# ");
				writer.write(requirement);
				writer.write(" - unable to resolve");
				writer.write(System.lineSeparator());
			}
		}
		log.info("Generated requirements.txt in folder {}", folder);
	}
	
	/**
	 * For "requests>=2.0" parseLine gives ["requests", ">=2.0"], so the full requirement is tried
	 * first and the bare name "requests" only if that fails. In strict mode the installed version
	 * is then checked against ">=2.0". Any exception, such as a single-part version like "3" that
	 * VersionRangeValidator refuses, gives null.
	 */
	private ValidationResult.Entry validateRequirement(File folder, String requirement) throws IOException {
		String[] tokens = parseLine(requirement);
		ValidationResult.Entry entry;
		if( tokens.length == 2) {
			entry = doValidateRequirement(folder, requirement, tokens[0]);
			if( entry == null )
				entry = doValidateRequirement(folder, tokens[0], tokens[0]);
		} else if( tokens.length == 1 )
			entry = doValidateRequirement(folder, requirement, tokens[0]);
		else
			entry = null;
		if( strictVersionResolution ) {
			try {
				log.debug("using strict version resolution for {}", Arrays.asList(tokens));
				if( tokens.length != 2 )
					return entry;
				if( entry == null )
					return null;
				if( VersionRangeValidator.isVersionInRange(entry.version.trim(), tokens[1]))
					return entry;
				else {
					log.debug("{} did not match declared version {}", entry.version, tokens[1]);
					return null;
				}
			} catch(Exception ex) {
				log.warn("Unexpected exception in strict version resolution of requirement '" + requirement + "'", ex);
				return null;
			}
		} else {
			return entry;
		}
	}
		
	/**
	 * pip with the declared requirement goes first; the version list is used only when that fails
	 * and resolveUsingVersions is set.
	 */
	private ValidationResult.Entry doValidateRequirement(File folder, String requirement, String libraryName) throws IOException {
		Set<String> maybeNames = createMaybeNames(libraryName);
		ValidationResult.Entry entry = resolveUsingPython(folder, requirement, maybeNames);
		if( entry == null && resolveUsingVersions)
			entry = resolveUsingPypi(folder, requirement, maybeNames);
		return entry;
	}
	
	/**
	 * Walks the list from its last element to its first, installing name==version with --no-cache,
	 * and returns the first version that resolves. The name is taken from the requirement as
	 * written, not from the candidate name that found the versions.
	 */
	private ValidationResult.Entry resolveUsingPypi(File folder, String requirement, Set<String> maybeNames)
			throws IOException {
		log.debug("Magic resolution attempt for requirement {} using pypi", requirement);
		List<String> versions = findNameAndVersions(parsePackageName(requirement), maybeNames);
		for (int i = versions.size() - 1; i >= 0; i--) {
			String name = parsePackageName(requirement);
			String version = versions.get(i);
			ValidationResult.Entry entry = runScript(folder, name + "==" + version, maybeNames, true);
			if (entry != null) {
				log.debug("Magic resolution succeded! {} -> {}", requirement, entry);
				return entry;
			}
		}
		log.debug("Magic resolution failed for requirement {}", requirement);
		return null;
	}

	/**
	 * Returns the versions of the first candidate name, in the set's insertion order, that has a
	 * non-empty list; pkgName is used only in the log line.
	 */
	private List<String> findNameAndVersions(String pkgName, Set<String> maybeNames) {
		log.debug("Looking on pypi for package with {} with names {}", pkgName, maybeNames);
		for (String maybename : maybeNames) {
			List<String> versions = versionsFinder.getVersions(maybename);
			if (!versions.isEmpty())
				return versions;
		}
		return Collections.emptyList();
	}

	/**
	 * A cached install is tried before a --no-cache one, so the slower uncached install runs only
	 * after a failure.
	 */
	private ValidationResult.Entry resolveUsingPython(File folder, String requirement, Set<String> maybeNames)
			throws IOException {
		log.debug("Standard resolution attempt for requirement {}", requirement);
		ValidationResult.Entry entry = runScript(folder, requirement, maybeNames, false);
		if (entry == null) {
			entry = runScript(folder, requirement, maybeNames, true);
		}
		return entry;
	}

	/**
	 * The LinkedHashSet keeps insertion order and drops repeats. For "Zope_Interface" it yields
	 * [zope_interface, zope-interface, zopeinterface], because the other replacements reproduce
	 * the first name.
	 */
	private Set<String> createMaybeNames(String requirement) {
		String pkgName = parsePackageName(requirement).toLowerCase();
		
		Set<String> maybeNames = new LinkedHashSet<String>();
		
		maybeNames.add(pkgName);
		if( pkgName.startsWith("python-")) {
			// PYTHON-LEVENSHTEIN -> LEVENSHTEIN
			maybeNames.add(pkgName.substring("python-".length()));
		}
		// zope_interface -> zope-interface, 
		maybeNames.add(pkgName.replace('-', '_'));
		maybeNames.add(pkgName.replace('_', '-'));
		maybeNames.add(pkgName.replace("_", ""));
		maybeNames.add(pkgName.replace("-", ""));

		return maybeNames;
	}

	private String parsePackageName(String requirement) {
		return RequirementEntry.extractLibraryName(requirement);
	}

	/**
	 * The script's exit status is that of its last command, pip freeze, so the outcome mostly
	 * depends on whether the freeze output lists one of the candidate names.
	 */
	private ValidationResult.Entry runScript(File folder, String requirement, Set<String> maybeNames, boolean noCache)
			throws IOException {
		AtomicReference<ValidationResult.Entry> result = new AtomicReference<>();
		
		LineGobbler gobbler = new LineGobbler() {
			@Override
			public void process(String type, String line) {
				Shell.DEBUG_GOBBLER.process(type, line);
				for( String maybeName : maybeNames ) {
					// Lowercasing lets "Django==4.2" match the candidate "django", and the stored
					// entry keeps the lowercased name.
					line = line.toLowerCase().trim().trim();
					if( line.startsWith(maybeName)) {
						String[] tokens = line.split("==");
						if( tokens.length == 2 ) {
							// The exact comparison rejects prefix matches such as
							// "django-extensions==3.0" for "django". When several lines match, the
							// last one wins because set overwrites.
							if( maybeName.equals(tokens[0])) {
								result.set(new ValidationResult.Entry(tokens[0], tokens[1]));
							}
						}
					}
				}
			}
		};
		
		Shell.Options options = new Shell.Options().onDirectory(folder).withEnvironmentVariables(OS.get().getenv()).withOutputGobbler(gobbler);
		// Each call overwrites script.sh in the folder, which is why it is run by relative name
		// with the working directory set to that folder.
		File script = createPipInstallScript(folder, requirement, noCache, true);
		String[] commands = { "/bin/sh", script.getName() };
		int code = shell.exec(commands, options)
				.waitFor(60);
		log.debug("Script exit code: {} - result: {}", code, result.get());
		
		ValidationResult.Entry entry;
		if( code == 0 ) {
			entry = result.get();
		} else {
			entry = null;
		}
		
		return entry;
	}

	/**
	 * With requirement true the argument is wrapped in single quotes, so "pkg>=1.0" becomes
	 * 'pkg>=1.0' and '>' is not treated as a redirection. With false it stays raw, so
	 * collectRequirements can pass options and a second command. The venv is activated only if the
	 * folder already holds one.
	 */
	private File createPipInstallScript(File folder, String argument, boolean noCache, boolean requirement) throws IOException {
		String separator = requirement? "'" : "";
		
		// a quoted requirement must not be able to close the single quotes
		if( requirement )
			argument = argument.replace("'", "'\\''");
		
		String noCacheText = "";
		if( noCache )
			noCacheText = "--no-cache ";
		
		String scriptText;
		if( new File(folder, "venv/bin/activate").exists() ) {
			scriptText = ". venv/bin/activate; pip install " + noCacheText + separator + argument + separator + "; pip freeze";
		} else {
			scriptText = "pip install " + noCacheText + separator + argument + separator + "; pip freeze";
		}
		
		log.debug("Script text: {}", scriptText);

		File script = new File(folder, "script.sh");
		try (BufferedWriter writer = Files.newBufferedWriter(script.toPath())) {
			writer.append(scriptText);
		}
		log.debug("Created script {}", script);
		return script;
	}

	/**
	 * Create a virtual environment named "venv" in the given folder
	 * 
	 * @param folder         the folder where the virtual environment is created
	 * @param pythonVersion  the python version
	 * @return the exit code of the virtualenv command
	 * @throws IOException in case of any issue
	 */
	private int createVirtualEnvFor(File folder, PythonVersion pythonVersion) throws IOException {

		// PythonVersion.UNSPECIFIED omits -p and leaves the interpreter choice to virtualenv.
		// collectRequirements ignores the returned exit code.
		Shell.Options options = new Shell.Options().onDirectory(folder).withEnvironmentVariables(OS.get().getenv());
		String[] commands;
		if( pythonVersion == PythonVersion.UNSPECIFIED )
			commands = new String[] { "virtualenv", "venv" };
		else
			commands = new String[] { "virtualenv", "-p", pythonVersion.version(), "venv" };
		
		int exitCode = shell.exec(commands, options)
				.waitFor(10);
		
		log.debug("exitCode: {}", exitCode);
		return exitCode;
	}

	/**
     * The pattern that splits the requirements.txt line in library name and
     * version string
     * 
     * Based on: ([^=><!~]+)([=><!~]{1,2}.+)?
     *
     * (             : Match and capture
     * [^=><!~]      : Any character that is not a =, <, >, ! or ~
     * +             : one or more times
     * )             : end capture
     *
     * (             : Match and capture
     * [=<>!~]{1,2}  : One or two of =, <, >, ! or ~
     *
     * .+            : one or more characters of any type
     *
     * )             : end capture
     * ?             : zero or 1 times
     */
    private static final Pattern PATTERN = Pattern.compile("([^=><!~]+)([=><!~]{1,2}.+)?");
    /**
     * Uses find rather than matches, and leading and trailing spaces are trimmed from both parts.
     * For example, "numpy >= 1.2" gives ["numpy", ">= 1.2"] and "pkg" gives ["pkg"]. The result
     * always has one or two elements, and callers tell the cases apart by length.
     */
    public static String[] parseLine(String line) {
		String libraryName = null;
		String versionRange = null;

		Matcher matcher = PATTERN.matcher(line.trim());

		if( matcher.find()) {
			libraryName = matcher.group(1).trim();
			versionRange = matcher.group(2)==null?null:matcher.group(2).trim();
		} else {
			libraryName = line.trim();
		}

		return ( versionRange != null ? new String[] { libraryName, versionRange } : new String[] { libraryName } );
	}
          
         
	public void setReporter(Reporter reporter) {
		this.reporter = reporter;
	}
	
	/**
	 * Does nothing until setReporter has supplied a reporter.
	 */
	public void report(String... infos) {
		if (reporter != null)
			reporter.onProgress(infos);
	}

}
