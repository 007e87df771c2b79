package com.belraro.servers.dependency.java.gradle;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.utils.VersionNumberComparator;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.servers.dependency.CircularDependencyKiller;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Parses the text produced by "dependencies" Gradle command
 * 
 * This parser is NOT thread safe! It needs to have its own independent instance
 * per thread.
 * 
 * <pre>
+--- commons-validator:commons-validator:1.5 - Commons Validator (see src/userguide/articles/ch08.xml)
|    +--- commons-beanutils:commons-beanutils:1.8.3
|    |    \--- commons-logging:commons-logging:1.0.4
|    \--- commons-digester:commons-digester:1.8
|         +--- commons-beanutils:commons-beanutils:1.7.0 -> 1.8.3 (*)
|         \--- commons-logging:commons-logging:1.1 -> 1.0.4
+--- joda-time:joda-time:2.2
+--- asm:asm:3.3.1
\--- org.apache.ant:ant-jsch:1.8.0 -> 1.9.6
     +--- org.apache.ant:ant:1.8.0 -> 1.9.6
     |    \--- org.apache.ant:ant-launcher:1.9.6
     \--- com.jcraft:jsch:0.1.45
 * </pre>
 * 
 * It can also parse projects strings like these:
 * 
 * <pre>
project :android
project :impl
project :mobile - WSO2 Carbon - Mobile (plugins/mobile)
\--- project :android
+--- project :api
+--- project :modules:newsfeeds
+--- project :modules:assets
\--- project :modules:pushnotifications
+--- project :core 
|    +--- project :api
|    |    +--- project :api-repository
|    |    |    \--- project :api-core
|    |    |         +--- project :core
|    |    |         |    \--- project :api-repository (*)
|    |    |         +--- com.fasterxml.jackson.core:jackson-core:2.7.2
|    |    |         +--- com.fasterxml.jackson.core:jackson-databind:2.7.2 -> 2.8.3
|    |    |         |    +--- com.fasterxml.jackson.core:jackson-annotations:2.8.0 -> 2.7.2
|    |    |         |    \--- com.fasterxml.jackson.core:jackson-core:2.8.3 -> 2.7.2
|    |    |         +--- json:app101:1.0
|    |    |         |    \--- org.json:json:20070829
|    |    |         +--- org.apache.abdera:abdera-core:1.1.3
|    |    |         |    +--- org.apache.abdera:abdera-i18n:1.1.3
|    |    |         |    \--- org.khronos:opengl-api:gl1.1-android-2.1_r1
|    |    |         |    \--- xpp3:xpp3:1.1.3.4.O
|    |    |         +--- commons-io:commons-io:2.5 

 * </pre>
 */
@Component
@NotThreadSafe
@Scope("prototype")
public class GradleDependencyParser {

	private static final Logger log = LoggerFactory.getLogger(GradleDependencyParser.class);

	// Size in characters for each level in the dependencies display
	private static final int SIZE_OF_COLUMN = 5;

	private static final String UPGRADE_DELIM = "->";

	private static final String MARKER_FOR_PROJECT = "project ";

	// --- asm:asm:3.3.1
	static final Pattern PATTERN_LIBRARY = Pattern.compile("\\-\\-\\- (.*)");

	// compile - compile classpath for source set 'main'
	static final Pattern[] PATTERN_FOR_SCOPES = { Pattern.compile("(.*)\\ \\- .*"), Pattern.compile("\\-(.*)\\ \\(n\\).*") };

	// runtime - Runtime classpath of source set 'main'.
	static final Pattern PATTERN_SCOPE_ONE = Pattern.compile("(.*)\\ \\- .*");

	// Used to compare versions and compute max versions
	public static final VersionNumberComparator VERSION_COMPARATOR = new VersionNumberComparator();

	// The default configurations to use - can be empty
	private Set<String> configurations;

	// Main dependencs detected
	private Set<BareDependency> roots;

	// Current line counter
	private int lc;

	// Specify the group and the version if passed
	private String defaultGroupName = null;
	private String defaultVersion = null;

	// When a new scope section is detected we store it here
	private BareDependency.Scope currentScope;
	private String currentScopeName;
	private String currentConfiguration;

	// Buffer to hold all the dependencies and store their deps
	private Map<String, BareDependency> dependenciesByIdentifier;

	// If a parsing error is reached, we store it here
	private String error = null;

	// This stack is the irregular way of indicating where we are i the parsing
	// tree.
	// Each element indicate the current "father" of this child. When a new
	// dependency is parsed
	// if its parent is indeed at the top of the stack. Otherwise the stack is
	// "popped" until its
	// level is less than the current level of the new dependency
	private BareDependency nextParent;
	private Deque<BareDependency> stack;

	// Collect all the versions replacements "group:artifact -> 2.3.4"
	// After all the file has been parsed, this map will help to discern
	// what dependencies are actually to be included.
	private Map<String, GradleVersionUpgrade> upgrades;

	// Used to mark the finalization step
	private boolean finalized = false;

	private boolean projectFound;

	private Map<GradleIdentifier, BareDependency> projectsToReal;

	// ================================================================================
	//
	// Constructor
	//
	// ================================================================================

	public GradleDependencyParser(GradleConfig config) {
		upgrades = new HashMap<>();
		projectsToReal = new HashMap<>();

		stack = new ArrayDeque<>();

		roots = new HashSet<>();

		configurations = config.gradleConfigurations();

		dependenciesByIdentifier = new HashMap<>();
	}

	public void setGroup(String group) {
		defaultGroupName = group;
	}

	public void setVersion(String version) {
		defaultVersion = version;
	}
	// ================================================================================
	//
	// Public -- API
	//
	// ================================================================================

	/**
	 * Parse a line of the 'dependencies' gradle output
	 * 
	 * @param line
	 *            a line of text to parse
	 */
	public void ingest(String line) {
		try {
			doIngest(line);
		} catch (Exception ex) {
			// A failing line is logged and skipped so the rest of the output is still parsed; the
			// line counter has already advanced.
			log.warn("Unexpected exception ingesting line '" + line + "'", ex);
		}
	}

	private void doIngest(String line) {
		lc += 1;

		log.trace("Processing line {}: '{}'", lc, line);

		// Existing error in the line count?
		if (error != null) {
			log.debug("In error state: {} - cannot process line", error);
			return;
		}

		if (lc % 10000 == 0)
			log.info("Ingested {} lines...", lc);

		int currentLevel = currentLevel();

		// Project headers are checked before the scope patterns because a header such as "project
		// :mobile - Mobile" would otherwise match the "name - description" scope pattern.
		if (line.toLowerCase().startsWith("root project")) {

			setCurrentScope(BareDependency.Scope.root);
			BareDependency project = createRootProject();
			storeRootDependency(project);
			log.debug("Processed #{}: '{}' -> root project: {}", lc, line, project);
			return;
		}

		// Look for sub projects main names
		if (line.toLowerCase().startsWith(MARKER_FOR_PROJECT)) {

			setCurrentScope(BareDependency.Scope.root);

			GradleIdentifier nv = GradleIdentifier.parse(line, defaultGroupName);
			BareDependency bare = newBareDependency(nv.name, nv.version, BareDependency.Scope.root);

			storeRootDependency(bare);

			recordProject(nv, null);
			log.debug("Processed #{}: '{}' -> root subproject: {}", lc, line, bare);

			// Indicate that we cannot discard all upcoming lines that do not
			// carry scopes
			projectFound = true;

			return;
		}

		// Check if it the line contains a scope
		for (Pattern pattern : PATTERN_FOR_SCOPES) {

			Matcher matcher = pattern.matcher(line);

			// Yes, this line represents a new scope
			if (matcher.matches() && matcher.groupCount() == 1) {

				String scopeName = matcher.group(1);

				setCurrentScope(scopeName);

				currentConfiguration = scopeName;

				log.debug("Processed #{}: '{}' -> scope found - name=\"{}\", parsed={}", lc, line, currentScopeName, currentScope);

				return;
			}
		}

		String identifier = getDependencyIdentifier(line);
		if (identifier == null) {

			boolean logged = false;

			// A blank line closes the open configuration; dependency lines are then discarded
			// until a new header.
			if (isLineEmpty(line)) {
				
				if (currentConfiguration != null) {
					log.debug("Processed #{}: '{}' -> configuration closed: '{}'", lc, line, currentConfiguration);	
					
					currentConfiguration = null;
					setCurrentScope((BareDependency.Scope) null);
					logged = true;
				}
		
			}
			else {
				
				// After a project header, sections without a " - description" are still
				// recognised: the first word of any other line opens a configuration, e.g.
				// "runtimeClasspath". Lines of dashes never do.
				if (projectFound && currentConfiguration == null && !isLineSeparator(line)) {

					currentConfiguration = parseConfiguration(line);
					setCurrentScope(currentConfiguration);
					log.debug("Processed #{}: '{}' -> configuration opened: '{}'", lc, line, currentConfiguration);
					logged = true;
				}
			}		
			
			if (!logged) {
				log.debug("Discarded #{}: '{}' -> no identifier found", lc, line);
			}
			
			return;
		}

		// Still in the unknown scope - let's discard this
		if (currentScope == null) {

			log.debug("Processed #{}: '{}' -> discarding line not in current scope {}", lc, line, currentScopeName);
			return;
		}

		// An empty configuration set accepts every section; otherwise the raw section name must be
		// in it exactly.
		if (!isCurrentConfigurationAccepted()) {

			log.debug("Discarded #{}: '{}' -> current configuration '{}' not enabled", lc, line, currentConfiguration);
			return;
		}

		BareDependency depe = createBareDependency(identifier);
		if (depe == null) {

			log.debug("Discarded #{}: '{}' -> unable to parse identifier: [{}]", lc, line, identifier);
			return;
		}

		// How deep is this line?
		int level = computeLineDepth(line);

		// Compute the level for this line
		if (level >= 0) {

			if (level != currentLevel)
				log.debug("Level recomputed - currentLevel: {}, newLevel: {}", currentLevel, level);

			// Are we going higher in the stack?
			if (level < currentLevel) {

				// Then let's discard all the current levels we have go through
				while (level < currentLevel) {
					stack.pop();
					currentLevel = currentLevel - 1;
				}
			}
			// Are we going lower in the stack?
			else if (level > currentLevel) {
				// With an empty stack currentLevel is -1, so a top-level line before any root or
				// project header counts as a jump of two and aborts the section.
				if ((level - currentLevel) > 1) {
					log.warn("Aborting parse - level jump from {} to {}", currentLevel, level);
					depe = null;
				} else {
					// We go down one level - just push the current root, which
					// is the last dependency
					stack.push(nextParent);
					log.debug("New root is {}, level {}", depe.name(), currentLevel);
				}
			}
		}

		// A rejected line clears the scope, so every following dependency line is dropped until
		// the next scope or project header.
		if (depe == null) {
			log.debug("Aborting parser until next scope");
			setCurrentScope((BareDependency.Scope) null);
		} else {
			depe = storeDependency(depe);
			log.debug("Processed #{}: '{}' -> dependency:  {}", lc, line, depe);
			nextParent = depe;
		}
	}

	private String parseConfiguration(String line) {

		int ispace = line.indexOf(' ');
		
		if (ispace == -1)
			return line;

		return line.substring(0, ispace);
	}

	private boolean isCurrentConfigurationAccepted() {
		return CollectionFunctions.isEmpty(configurations) || configurations.contains(currentConfiguration);
	}
	
	private boolean isLineSeparator(String line) {
		return line.startsWith("-----");
	}
	
	private boolean isLineEmpty(String line) {
		return line.isEmpty();
	}

	// --- Private

	private BareDependency createRootProject() {
		String name = defaultGroupName != null ? defaultGroupName : "Project";
		String version = defaultVersion != null ? defaultVersion : "--";
		return newBareDependency(name, version, BareDependency.Scope.root);
	}

	private void setCurrentScope(String scopeName) {

		setCurrentScope(parseGradleScope(scopeName));
	}

	private void setCurrentScope(BareDependency.Scope scope) {
		if (scope == null) {
			currentScopeName = null;
			currentScope = null;
		} else {
			currentScopeName = scope.name();
			currentScope = scope;
		}
	}

	private BareDependency.Scope parseGradleScope(String gradleScopeName) {

		BareDependency.Scope scope = null;
		String name = gradleScopeName.toLowerCase();
		scope = BareDependency.Scope.parse(name, null);
		if (scope == null) {

			// The fallback is a prefix match: the first constant, in declaration order, whose name
			// starts the lowercased Gradle name wins. Anything else maps to other.
			for (BareDependency.Scope s : BareDependency.Scope.values()) {
				if (name.startsWith(s.name())) {
					scope = s;
					break;
				}
			}
		}
		return scope == null ? BareDependency.Scope.other : scope;
	}

	private BareDependency newBareDependency(String name, String version, BareDependency.Scope scope) {

		String finalVersion = (version == null || version.length() == 0) ? "--" : version;
		String iden = name + "@" + finalVersion;
		// Instances are shared by name@version, with a null or empty version stored as "--". A
		// library seen in several branches is therefore one object, and children added in one
		// place show up everywhere.
		BareDependency current = dependenciesByIdentifier.get(iden);
		if (current == null) {

			current = new BareDependency(name, finalVersion, scope);
			dependenciesByIdentifier.put(iden, current);
			if (scope == BareDependency.Scope.root)
				addRootIfMissing(current);
		}
		// Scope only ever changes towards an sbom scope; a non-sbom scope never overwrites an
		// existing one.
		if (scope.sbom && scope != current.scope())
			current.updateScope(scope);
		return current;
	}

	private void storeRootDependency(BareDependency root) {
		addRootIfMissing(root);
		// Now push it to the stack
		stack.clear();
		stack.push(root);

		nextParent = root;
		log.debug("New root is {}, level {}\n", root.name(), currentLevel());
	}

	private void addRootIfMissing(BareDependency other) {

		for (BareDependency root : roots) {
			// Uses compareTo rather than the set's equality, so a root equal by compareTo is never
			// added twice.
			if (root.compareTo(other) == 0)
				return;
		}
		roots.add(other);
	}

	// ================================================================================
	//
	// Utils functions
	//
	// ================================================================================

	private String getDependencyIdentifier(String line) {

		// Look for a library name with a match
		Matcher matcher = PATTERN_LIBRARY.matcher(line);
		// find() skips the tree prefix and returns everything after the first "--- ": "|    \---
		// commons-logging:commons-logging:1.0.4" gives "commons-logging:commons-logging:1.0.4".
		if (matcher.find() && matcher.groupCount() == 1)
			return matcher.group(1);

		return null;
	}

	/**
	 * Depth is the index of the first letter divided by the five-character column width: "+---
	 * asm:asm:3.3.1" gives 5/5 = 1 and "|    \--- commons-logging:..." gives 10/5 = 2. With no
	 * letter at all it returns -1, and the stack is then left as it is.
	 */
	private int computeLineDepth(String line) {

		if (line.contains("---")) {
			for (int i = 0; i < line.length(); i++) {
				if (Character.isAlphabetic(line.charAt(i)))
					return i / SIZE_OF_COLUMN;
			}
		}
		return -1;
	}

	// ================================================================================
	//
	// Stack handling
	//
	// ================================================================================

	private BareDependency storeDependency(BareDependency dependency) {

		BareDependency top = stack.peek();
		log.trace("Dependency detected: {}, level {}, child of: {}", dependency, currentLevel(), top.name());

		try {
			top.addDependency(dependency);
		} catch (Exception any) {
			log.warn("Unexpected", any);
		}
		return dependency;
	}

	// ================================================================================
	//
	// Bare dependency creation
	//
	// ================================================================================

	private BareDependency createBareDependency(String line) {
		String text = line;
		String upgradedVersion = null;
		GradleIdentifier upgrade = null;

		int idxUpgradeDelim;
		// "commons-logging:commons-logging:1.1 -> 1.0.4" keeps name and old version on the left
		// and takes "1.0.4" as the version. For "... -> 1.8.3 (*)" the right side parses as a
		// version-only entry, cut at the first blank, giving "1.8.3".
		idxUpgradeDelim = line.indexOf(UPGRADE_DELIM);
		if (idxUpgradeDelim != -1) {

			text = line.substring(0, idxUpgradeDelim).trim();

			upgradedVersion = line.substring(idxUpgradeDelim + UPGRADE_DELIM.length()).trim();
			upgrade = GradleIdentifier.parse(upgradedVersion, defaultGroupName);

			// A right side with a name, such as "project :core" or another group:artifact:version,
			// is not a plain version. The left-hand version is kept and, for a project, the pair
			// is mapped below.
			if (upgrade.name != null) {
				upgradedVersion = null;
			} else {
				upgradedVersion = upgrade.version;
			}
		}

		try {
			GradleIdentifier nv = GradleIdentifier.parse(text, defaultGroupName);

			if (nv == null || nv.name == null) {
				return null;
			}

			String name = nv.name;
			String version = nv.version;

			if (upgradedVersion != null) {
				version = upgradedVersion;
			} else {

				// Without an arrow the version may still carry a trailer: "asm:asm:3.3.1 (*)"
				// parses to version "3.3.1 (*)", which is cut here to "3.3.1".
				name = name.replaceAll("\\s+", "");
				if (version != null) {
					int idxBlank = version.indexOf(' ');
					if (idxBlank != -1) {
						version = version.substring(0, idxBlank);
					}
				}
			}

			// Revert to null name. Version will be retrieved later from global
			// map
			version = version != null ? version : "--";

			// Project references parse with root scope; everything else takes the scope of the
			// open section.
			BareDependency.Scope scope = nv.scope != null ? nv.scope : currentScope;

			BareDependency res = newBareDependency(name, version, scope);

			if (upgradedVersion != null) {

				storeUpgrade(name, nv.version, version, scope);

			}

			if (upgrade != null && upgrade.scope == BareDependency.Scope.root) {
				updateProject(upgrade, res);
			} else {

				if (nv.scope == BareDependency.Scope.root) {
					recordProject(nv, null);
				}

			}

			return res;

		} catch (Exception ex) {
			// The line is kept as a dependency named by its whole text with version "--" rather
			// than being dropped.
			BareDependency bare = newBareDependency(text, null, currentScope);
			log.warn("Cannot create dpendency from text \"" + text + "\" - using " + bare, ex);
			return bare;
		}
	}

	/**
	 * The first non-null mapping wins: a null never overwrites, and a different later value is
	 * only logged.
	 */
	private void recordProject(GradleIdentifier project, BareDependency real) {
		BareDependency current = projectsToReal.get(project);
		if (real == null) {
			if (current == null) {
				projectsToReal.put(project, null);
				log.debug("Added projectToReal: {} -> null", project);
			}
		} else if (current == null) {
			projectsToReal.put(project, real);
			log.debug("Added projectToReal: {} -> {}", project, real);
		} else if (!current.equals(real)) {
			log.warn("Unexpected - current={}, real={}", current, real);
		}

	}

	private void updateProject(GradleIdentifier project, BareDependency real) {

		BareDependency current = projectsToReal.get(project);
		if (current == null) {

			log.debug("{} ->  {}", project, real);
			recordProject(project, real);
		} else if (!current.equals(real)) {

			for (GradleIdentifier key : projectsToReal.keySet()) {
				BareDependency val = projectsToReal.get(key);
				log.debug("{} -> {}", key, val);
			}
		}

	}

	private void storeUpgrade(String name, String oldVersion, String newVersion, BareDependency.Scope scope) {
		// One entry per name; a later arrow replaces newVersion only when it compares higher.
		GradleVersionUpgrade current = upgrades.get(name);
		if (current == null) {
			upgrades.put(name, new GradleVersionUpgrade(oldVersion, newVersion));
		} else {

			if (VERSION_COMPARATOR.compare(newVersion, current.newVersion) > 0) {
				current.newVersion = newVersion;
				current.oldVersions.add(current.newVersion);
			}
		}
	}

	// ================================================================================
	//
	// Dependencies - Roots return
	//
	// ================================================================================

	/**
	 * 
	 * This method triggers the deferred post-processing of the parsed lines
	 * 
	 * @return the deps parsed from the text
	 */

	public Collection<BareDependency> dependencies() {

		if (!finalized)
			finalizeDependences();

		return roots;
	}

	// ================================================================================
	//
	// Dependencies - Post process - all done only ONCE
	//
	// ================================================================================

	private synchronized void finalizeDependences() {

		// Detect the unresolved versions to solve further on
		log.debug("Collecting unresolved...");
		// This runs before any rename or compaction, so the list holds the instances that had no
		// version at parse time; later passes update those same objects.
		List<BareDependency> unresolved = computeUnresolved();
		log.debug("Total unresolved: {}", unresolved.size());

		log.debug("Transforming project names to library names...");
		// Project mappings are applied while dependenciesByIdentifier still uses the parse-time
		// name@version keys; compaction further down rebuilds the keys from the new names.
		finalizeProjectsToReal();
		updateProjectNameToLibraryName();

		log.debug("Projects detected: ");
		dumpDependencies(roots, "0", "Project ");

		log.debug("adjustRootsNames");
		adjustRootsMavenNames();

		log.debug("adjustRootsVersions");
		adjustRootsMavenVersion();

		log.debug("Process version upgrades...");
		dumpDependenciesByIdentifier();
		compactDependenciesByIdentifier();
		dumpDependenciesByIdentifier();

		log.debug("addVersionsWhenMissing...");
		addVersionsWhenMissing(unresolved);

		log.debug("Root dependencies:");
		dumpDependencies(roots, "4", "Root");

		log.debug("removeInvalidRootDependencies...");
		removeInvalidRootDependencies(unresolved);

		log.debug("kilingCircularDependencies...");
		// Cycles are removed before the recursive promotion walk.
		CircularDependencyKiller.apply(roots);

		log.debug("promoteToCompileSubDependenciesInTree...");
		promoteDependenciesForSbom();

		log.debug("mergeDuplicatesRoots");
		mergeDuplicatesRoots();

		dumpDependencies(roots, "5", "Root");

		// Runs again because merging roots adds child lists together.
		CircularDependencyKiller.apply(roots);

		log.debug("dependencies finalized!");
		// Set only at the end, so if a pass throws, the next call to dependencies() runs every
		// pass again.
		this.finalized = true;
	}

	private void mergeDuplicatesRoots() {
		Map<String, BareDependency> newRoots = new HashMap<>();
		// Roots are merged by name alone: the first one met in set order keeps its version and
		// receives the children of the others.
		for (BareDependency root : roots) {
			BareDependency newRoot = newRoots.get(root.name());
			if (newRoot != null) {
				mergeDependencies(newRoot, root);
			} else {
				newRoots.put(root.name(), root);
			}
		}

		roots = new HashSet<>(newRoots.values());
	}

	private void adjustRootsMavenVersion() {
		Map<String, String> rootToVersion = new HashMap<>();

		// If that's not the case we check
		// if one of the root artifact has a resolved version already

		if (defaultVersion == null) {

			for (BareDependency root : roots) {

				String version = root.version();
				if (!BareDependency.isNullVersion(version)) {
					rootToVersion.put(root.name(), version);
				}
			}
			log.debug("Using root versions map {}", rootToVersion);
		} else {
			rootToVersion.put("", defaultVersion);

			log.debug("Using default version {}, defaultVersion");
		}

		for (BareDependency root : roots) {
			if (BareDependency.isNullVersion(root.version())) {
				String ancestorName = "";
				String version = null;

				for (String name : rootToVersion.keySet()) {

					// The longest prefix wins: with {"org.example:app" -> "1.2"}, a versionless
					// root "org.example:app-core" gets "1.2". With a default version the only key
					// is "", which prefixes every name, so all versionless roots take it.
					if (root.name().startsWith(name) && (version == null || name.length() > ancestorName.length())) {
						ancestorName = name;
						version = rootToVersion.get(name);
					}
				}
				if (version != null) {
					root.updateVersion(version);
					log.debug("Root {} unknown version resolved to {}", root.name(), root.version());
				} else {
					log.debug("Root {} unknown version cannot be resolved: {} ", root.name());
				}
			}
		}

	}

	private void adjustRootsMavenNames() {

		if (defaultGroupName == null) {

			// defaultGroupName is overwritten here and stays "" for the rest of the run.
			defaultGroupName = "";

		} else {

			// Then maybe the name has been truncated?
			if (!isGroupPresent(roots)) {
				defaultGroupName = "";
			}
		}

		log.debug("Default group name: [{}]", defaultGroupName);

		for (BareDependency root : roots) {
			String name = root.name();
			String artf = toArtifactName(name, name);
			String grup = toGroupName(name, "");

			// A group without a dot, or no group at all, is replaced by the default: root "core"
			// becomes "org.example:core" when the default group is "org.example".
			if (!defaultGroupName.isEmpty() && !isValidGroupName(grup)) {
				grup = defaultGroupName;
			}

			String newName = grup.isEmpty() ? artf : (grup + ":" + artf);
			if (!newName.equals(name)) {

				root.updateName(newName);
				log.debug("Root dependency name changed: from {} to {}", name, newName);
			}
		}
	}

	private boolean isValidGroupName(String grup) {
		return grup != null && grup.indexOf('.') != -1;
	}

	private boolean isGroupPresent(Set<BareDependency> deps) {

		for (BareDependency dep : deps) {

			if (defaultGroupName.equals(toGroupName(dep.name(), ""))) {
				return true;
			}
		}
		return false;
	}

	private void addVersionsWhenMissing(List<BareDependency> unresolved) {
		// Build a map indexed by name to find a resolved version, if existing
		Map<String, BareDependency> dependenciesByName = new HashMap<>();
		for (String key : dependenciesByIdentifier.keySet()) {

			BareDependency val = dependenciesByIdentifier.get(key);
			if (val.hasVersion())
				dependenciesByName.put(val.name(), val);
		}
		log.debug("Dependencies by name: {}", dependenciesByName.size());

		List<BareDependency> toRemove = new ArrayList<>();
		for (BareDependency unres : unresolved) {
			BareDependency dep = dependenciesByName.get(unres.name());
			if (dep != null) {
				log.debug("Resolved dependency {} to {}", unres, dep);
				unres.updateVersion(dep);
				unres.updateDependencies(dep);
				if (unres.hasVersion()) {
					toRemove.add(unres);
				} else {
					log.warn("Unexpected - unresolved has still no version? {} {}", dep, unres);
				}
			}
		}

		unresolved.removeAll(toRemove);
	}

	private void promoteDependenciesForSbom() {

		Set<String> path = new HashSet<>();
		for (BareDependency root : roots) {

			promoteSbom(path, root, false);
		}
	}

	private void promoteSbom(Set<String> path, BareDependency current, boolean promote) {

		// The set holds name:version of the nodes on the current path, so a cycle stops the walk.
		// Entries are removed on the way back so a shared node is still visited from other
		// parents.
		String hash = current.name() + ":" + current.version();
		if (path.contains(hash))
			return;

		if (current.scope().sbom)
			promote = true;

		path.add(hash);

		for (BareDependency child : current.dependencies()) {

			// Below the first sbom-scoped node every non-root descendant takes its direct parent's
			// scope; root-scoped children keep theirs.
			if (promote && child.scope() != BareDependency.Scope.root) {
				child.updateScope(current.scope());
			}
			promoteSbom(path, child, promote);
		}

		path.remove(hash);
	}

	private void updateProjectNameToLibraryName() {

		int updates = 0;

		for (GradleIdentifier key : projectsToReal.keySet()) {

			BareDependency proposed = projectsToReal.get(key);

			if (proposed != null) {

				// Rebuilds the parse-time key of the project dependency. Renaming it in place
				// updates every tree node that shares the instance.
				String iden = key.name + "@" + BareDependency.parseNullVersion(key.version);

				BareDependency current = dependenciesByIdentifier.get(iden);
				if (current != null) {

					current.updateName(proposed.name());
					current.updateVersion(proposed.version());
					log.debug("Updated project nane: {} -> {}", iden, current.name());
					updates += 1;
				}
			}
			log.debug("{} -> {}", key, proposed);
		}

		log.debug("total of {} updates", updates);
	}

	/**
	 * 
	 * Project entries are ambiguous: the values in real may exist or not.
	 * If they are not present, we have to find the right version from the keys by doing
	 * a match on the project names.
	 * 
	 * The algorithm is not perfect but it helps in resolving the project key to something
	 * real.
	 * 
	 */
	private void finalizeProjectsToReal() {

		// Only values are replaced during the loop, which is not a structural change to the
		// HashMap, so iterating keySet does not fail.
		for (GradleIdentifier key : projectsToReal.keySet()) {

			BareDependency val = projectsToReal.get(key);
			if (val == null) {

				// A key with no real library takes the value of any key ending in ":" plus its
				// name, so "assets" picks up the mapping of "modules:assets". The first match in
				// map order wins, and that value may itself be null.
				val = smartLookupProjectsToReal(":" + key.name);

				if (val != null) {
					log.debug("Found real item for '{}': {}", key, val);
					projectsToReal.put(key, val);
					log.debug("Added projectToReal: {} -> {}", key, val);
				} else {
					log.debug("Cannot find real item for key '{}'", key);
				}

			}
		}
	}

	private BareDependency smartLookupProjectsToReal(String endOfKey) {

		log.debug("endOfKey: {}", endOfKey);

		try {
			for (GradleIdentifier key : projectsToReal.keySet()) {

				if (key != null && key.name != null && endOfKey != null)
					if (key.name.endsWith(endOfKey)) {
						return projectsToReal.get(key);
					}
			}
		} catch (Exception ex) {
			log.warn("Unexpected!", ex);
		}
		return null;
	}

	// ================================================================================
	//
	// Map accessing and processing
	//
	// ================================================================================

	private List<BareDependency> computeUnresolved() {

		List<BareDependency> unresolved = new ArrayList<>();

		List<BareDependency> libs = new ArrayList<>(dependenciesByIdentifier.values());
		for (BareDependency lib : libs) {
			if (!lib.hasVersion())
				unresolved.add(lib);
		}

		return unresolved;
	}

	/**
	 * 
	 * This method compact (reduce) the dependencies lists so that only one
	 * instance of each library is present.
	 * 
	 * To decide what version the new instance should have, the following
	 * factors are taken into account:
	 * 
	 * a) Maximum version number.
	 * 
	 * b) Presence of the library in the upgrades map
	 * 
	 */
	private void compactDependenciesByIdentifier() {

		Map<String, BareDependency> dependenciesByName = new HashMap<>();

		List<BareDependency> libs = new ArrayList<>(dependenciesByIdentifier.values());
		for (BareDependency proposed : libs) {

			BareDependency current = dependenciesByName.get(proposed.name());
			if (current != null) {

				BareDependency replacement = null;

				// A versioned entry always beats one with no version, whichever came first.
				if (!current.hasVersion()) {

					replacement = proposed;

				} else if (!proposed.hasVersion()) {

					replacement = current;

				} else if (!current.version().equals(proposed.version())) {

					// Differing versions are reconciled only when both appear in the upgrade's
					// oldVersions for that name: the higher one wins and equal ones are merged.
					// Otherwise the first one seen stays and the other is left out of the rebuilt
					// map, though it remains in the tree.
					GradleVersionUpgrade upgrade = upgrades.get(current.name());
					if (upgrade != null && upgrade.oldVersions.contains(current.version()) && upgrade.oldVersions.contains(proposed.version())) {
						int compare = GradleDependencyParser.VERSION_COMPARATOR.compare(current.version(), proposed.version());
						if (compare == 0) {
							replacement = mergeDependencies(current, proposed);
						} else if (compare > 0) {
							replacement = current;
						} else {
							replacement = proposed;
						}
					}

					if (replacement == null) {
						log.debug("{} versions: {} and {} - no replacement (upgrade: {})", current.name(), current.version(), proposed.version(), upgrade);
						continue;
					}
				} else {

					replacement = mergeDependencies(current, proposed);
				}

				if (replacement != null) {

					dependenciesByName.put(replacement.name(), replacement);
				}
			} else {

				dependenciesByName.put(proposed.name(), proposed);
			}
		}

		// Rebuild the lookup map with new names
		Map<String, BareDependency> newByIdentifier = new HashMap<>();
		// Keys are rebuilt from current names and versions, which earlier passes may have changed
		// in place.
		for (BareDependency dep : dependenciesByName.values()) {

			String iden = dep.name() + "@" + dep.version();
			newByIdentifier.put(iden, dep);
		}

		dependenciesByIdentifier.clear();
		dependenciesByIdentifier = newByIdentifier;
	}

	private BareDependency mergeDependencies(BareDependency source, BareDependency tomerge) {

		// Adds the children of the second dependency into the first and returns the first.
		for (BareDependency dep : tomerge.dependencies())
			source.addDependency(dep);

		return source;
	}

	private void dumpDependenciesByIdentifier() {

		if (log.isDebugEnabled()) {

			List<BareDependency> libs = new ArrayList<>(dependenciesByIdentifier.values());
			log.debug("Dependencies found: {}", libs.size());
			Collections.sort(libs);
			for (BareDependency lib : libs) {
				log.debug("- {}", lib);
			}
		}
	}

	private void dumpDependencies(Collection<BareDependency> deps, String step, String type) {

		log.info(type + "dependencies after pass {}: {}", step, deps.size());

		if (log.isDebugEnabled()) {
			for (BareDependency dep : deps) {

				log.debug(" - {}@{} - {} - {} #deps", dep.name(), dep.version(), dep.scope(), dep.dependencies().size());
			}
		}
	}

	private String toArtifactName(String name, String defval) {
		int i = name.lastIndexOf(":");
		if (i == -1)
			return defval;

		return name.substring(i + 1);
	}

	private String toGroupName(String name, String defval) {
		int i = name.indexOf(":");
		if (i == -1)
			return defval;

		return name.substring(0, i);
	}

	private void removeInvalidRootDependencies(List<BareDependency> unresolved) {

		// Remove all the root dependencies that have no dependencies
		Set<BareDependency> toRemove = new HashSet<>();
		for (BareDependency dep : roots) {
			// A root with no children is dropped, which includes a project whose section listed
			// nothing.
			if (!dep.dependencies().isEmpty())
				continue;

			toRemove.add(dep);
		}

		roots.removeAll(toRemove);
	}

	private int currentLevel() {

		// The depth of the last stored line is the stack size minus one. A root header leaves one
		// entry, level 0. The first level-1 line pushes the root again, so the top of the stack is
		// always the parent for lines at the current depth. An empty stack gives -1.
		return stack.size() - 1;
	}

	// ================================================================================
	//
	// Inner Classes
	//
	// ================================================================================

	static public class GradleIdentifier {

		final public String name;
		final public String version;
		final public BareDependency.Scope scope;

		public GradleIdentifier(String name, String version, BareDependency.Scope scope) {
			super();
			this.name = toNullIfEmpty(name);
			this.version = toNullIfEmpty(version);
			this.scope = scope;
		}

		@Override
		public String toString() {
			if (scope == null) {
				return name + "@" + version;
			} else {
				return name + "@" + version + " (" + scope + ")";
			}
		}

		@Override
		public int hashCode() {
			// Equality covers name, version and scope, since this class keys projectsToReal.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + ((scope == null) ? 0 : scope.hashCode());
			result = prime * result + ((version == null) ? 0 : version.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			GradleIdentifier other = (GradleIdentifier) obj;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			if (scope != other.scope)
				return false;
			if (version == null) {
				if (other.version != null)
					return false;
			} else if (!version.equals(other.version))
				return false;
			return true;
		}

		private String toNullIfEmpty(String txt) {
			// Only a zero-length value becomes null; a blank one is trimmed to "" and kept.
			return (txt != null && txt.length() > 0) ? txt.trim() : null;
		}

		// ================================================================================
		//
		// Private Static - parsing
		//
		// ================================================================================

		static public GradleIdentifier parse(String text, String defaultGroup) {

			if (text.toLowerCase().startsWith(MARKER_FOR_PROJECT)) {
				// Project entries are lowercased whole, so project identifiers never keep
				// capitals.
				return parseProjectEntry(text.toLowerCase(), defaultGroup);
			}

			return parseStandardEntry(text, defaultGroup);
		}

		static private GradleIdentifier parseStandardEntry(String text, String defaultGroup) {

			// The string contains the library information as
			// <group>:<name>:<version>

			// Data used to parse intex position
			int id1 = text.indexOf(":"); // First :
			// With two or more colons the name runs up to the last one and the version follows it,
			// so "org.json:json:20070829" gives "org.json:json" and "20070829". With one colon the
			// name runs up to the first blank and there is no version. With no colon there is a
			// version alone, cut at the first blank, and a null name.
			int id2 = text.indexOf(":", id1 + 1); // Second :
			int id3 = text.lastIndexOf(":"); // Last :

			String name = null;
			String version = null;

			if (id1 == -1) {
				// Short text

				id3 = text.indexOf(" ");
				version = id3 != -1 ? text.substring(0, id3) : text;

			} else if (id2 != -1) {
				// This is a double-colon

				name = text.substring(0, id3); // Everything up to ':'
				version = text.substring(id3 + 1); // After last ':'

			} else {
				// There is just one ':'

				// Maybe there is another long name before an argument starts
				// <group>:<name> <args...>

				id3 = text.indexOf(" ", id3 + 1); // Look now for blank space

				name = id3 != -1 ? text.substring(0, id3) : text;
				version = null;
			}

			return new GradleIdentifier(makeName(name, defaultGroup), version, null);
		}

		static private GradleIdentifier parseProjectEntry(String text, String defaultGroup) {

			// text should start with "project "

			int end = text.indexOf(" - ");
			if (end != -1) {
				text = text.substring(0, end);
			}

			// "project ':modules:assets' - Assets" gives "modules:assets": the description after "
			// - ", the quotes and the leading colon are removed. The result has root scope and no
			// version.
			String iden = text.substring(MARKER_FOR_PROJECT.length()).replaceAll("'", "");

			// Strip remove heading :
			if (iden.startsWith(":")) {
				iden = iden.substring(1);
			}

			// Remove trailing spaces
			int i = iden.indexOf(" ");
			if (i != -1) {
				iden = iden.substring(0, i);
			}

			return new GradleIdentifier(iden, null, BareDependency.Scope.root);
		}

		static private String makeName(String iden, String defaultGroup) {

			if (defaultGroup != null && iden != null) {
				if (iden.indexOf(":") == -1) {
					return defaultGroup + ":" + iden;
				}
			}
			return iden;
		}
	}

	static public class GradleVersionUpgrade {

		public String newVersion;
		public Set<String> oldVersions;

		public GradleVersionUpgrade(String newVersion, String oldVersion) {
			super();
			this.newVersion = newVersion;

			oldVersions = new HashSet<>();
			oldVersions.add(oldVersion);

		}

		public GradleVersionUpgrade(String newVersion, Set<String> oldVersions) {
			super();
			this.newVersion = newVersion;
			this.oldVersions = oldVersions;
		}

		@Override
		public String toString() {
			return newVersion + " <- " + oldVersions;
		}
	}
}
