/*
 * Builds the dependency tree of a Cargo workspace by merging the lock file's resolved roots with
 * the roots declared in each member's toml file. run reads the lock file next to the main toml and
 * expands the member entries, matching wildcard entries against subdirectories that contain a toml
 * file. It then loads and resolves each entry's declared dependencies, merges everything into one
 * root set, removes cycles and stores the set in the dependencies field.
 * getAllDeclaredDependencies uses the same entry collection and loading to merge the declared
 * dependencies by scope, without the lock file.
 */
package com.belraro.servers.dependency.rust;

import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.io.FileFinder;
import com.belraro.servers.dependency.CircularDependencyKiller;
import com.belraro.servers.dependency.DependencyFunctions;
import com.belraro.servers.dependency.Reporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads tree with subprojects (or workspaces)
 */
@NotThreadSafe
public class CargoTreeLoaderWorkspace extends AbstractCargoTreeLoader {

    private final CargoConfig config;
    /**
     * Workspace toml whose folder is the base for the lock file, for every entry path and for the
     * wildcard scan.
     */
    private final CargoTomlFile mainTomlFile;
    private final Reporter reporter;
    /**
     * Empty until run replaces it with the merged roots, so dependencies() returns an empty set if
     * run has not been called.
     */
    private Set<BareDependency> dependencies;

    private static final Logger log = LoggerFactory.getLogger(CargoTreeLoaderWorkspace.class);

    /**
     * The reporter may be null, in which case reportProgress logs instead.
     */
    CargoTreeLoaderWorkspace(CargoConfig config, CargoTomlFile tomlFile, Reporter reporter) {
        this.config = config;
	this.mainTomlFile = tomlFile;
        this.reporter = reporter;
	this.dependencies = new HashSet<>();
    }

    @Override
    public Result run() throws IOException {
	reportProgress("loading workspace dependencies...");
        // The lock file is looked up from the main toml's folder, so its roots describe the whole
        // workspace rather than a single entry.
        CargoLockFile cargoLock = CargoLockFile.create(config, mainTomlFile.folder());
        log.debug("Collecting dependencies from lock {}...", cargoLock.file());
	Set<BareDependency> lockRoots = cargoLock.parse();
        log.debug("Collected lock roots {} - lockfile: {} ", lockRoots, cargoLock.file());
        if(log.isDebugEnabled()) BareDumper.dump("Lock contents", lockRoots);

        log.debug("Collecting declared entries from toml files...");
	List<String> entries = collectWorkspaceEntries();
        log.debug("Collected {} workspace entries: {}", entries.size());

        log.debug("Collecting declared dependencies from workspace...", this.mainTomlFile.file());
	Set<BareDependency> tomlRoots = loadTomlRoots(entries, lockRoots);
        log.debug("Collected toml roots {} ", tomlRoots);

        log.debug("Finalizing tree...");
	// Merging happens before cycle removal, so CircularDependencyKiller works on the same set that
	// is stored in the field.
	this.dependencies = computeRoots(lockRoots, tomlRoots);
	CircularDependencyKiller.apply(this.dependencies);
        log.debug("Done!");

	// The count of distinct toml roots is compared with the entry count: with three entries, zero
	// roots fails, two roots is partial and reports the merged tree size, and three or more
	// succeeds.
	if(tomlRoots.size()==0) return BareResult.asFailure("No entries were processed");
	if(tomlRoots.size()<entries.size()) return BareResult.asPartial("Some entries were not processed", BareDependency.sizeof(this.dependencies));
	return BareResult.asSuccess();
    }
    
    private Set<BareDependency> loadTomlRoots(List<String> entries, Set<BareDependency> lockRoots) {
	Set<BareDependency> tomlRoots = new HashSet<>();
	// An entry that fails to load returns null and is skipped, so it adds no roots.
	for(String entry: entries) {
	    Map<Scope, Set<BareDependency>> tomlDependencies = loadDependenciesFromEntry(entry);
	    if(tomlDependencies==null) continue;
	    reportProgress("- loaded entry "+entry);
	    resolveTomlDependencies(lockRoots, tomlDependencies);
	    // Only the root scope feeds the returned set; test and compile sets are changed in place
	    // below.
	    tomlRoots.addAll(tomlDependencies.get(Scope.root));
	    boolean applied = applyScopeRecursively(tomlDependencies, Scope.test);
	    // Compile scope is propagated only when propagating test scope reported true.
	    if(applied) applyScopeRecursively(tomlDependencies, Scope.compile); 
	}
	return tomlRoots;
    }

    private boolean applyScopeRecursively(Map<Scope, Set<BareDependency>> tomlDependencies, Scope scope) {
	return DependencyFunctions.updateScopeRecursively(tomlDependencies.get(scope), scope);
    }

    private Set<BareDependency> computeRoots(Set<BareDependency> lockRoots, Set<BareDependency> tomlRoots) {
	// Starts from every lock root, then adds only the toml roots that no lock root already covers.
	Set<BareDependency> newRoots = new HashSet<>();
	newRoots.addAll(lockRoots);
	for(BareDependency tomlRoot: tomlRoots) {
            boolean exists = false;
	    for(BareDependency lockRoot: lockRoots) {
		if(isSame(tomlRoot, lockRoot)) {
		    exists = true;
		    // A matching lock root absorbs the toml root's locations, for example {"a"} and {"b"}
		    // become {"a","b"}, and the toml root itself is dropped.
		    lockRoot.updateLocations(mergeLocations(tomlRoot, lockRoot));
		}
	    }
	    if(!exists) newRoots.add(tomlRoot);
	}
	return newRoots;
    }

    private boolean isSame(BareDependency one, BareDependency two) {
	// Name, version and scope must all match, and Objects.equals treats two nulls as equal.
	return Objects.equals(one.name(), two.name()) && Objects.equals(one.version(), two.version()) && Objects.equals(one.scope(), two.scope());
    }

    private Set<String> mergeLocations(BareDependency tomlRoot, BareDependency lockRoot) {
	Set<String> locations = new HashSet<>();
	locations.addAll(tomlRoot.locations());
	locations.addAll(lockRoot.locations());
	return locations;
    }

    private List<String> collectWorkspaceEntries() {
	List<String> entries = mainTomlFile.getWorkspaceEntries();
	entries = expandGlobWildards(entries);
	return entries;
    }

    /*
     * 
     * Not all entries are specific, some of them can contain wildcards, like following:
     * 
     * [workspace]
     *    members = [ "crates/*" ]
     *    
     */
    private List<String> expandGlobWildards(List<String> entries) {
	File root = this.mainTomlFile.folder();
	List<String> result = new ArrayList<>();
	for(String entry: entries) {
	    // Entries without '*' or '?' are kept verbatim, even if their folder does not exist.
	    if(entry.indexOf('*')==-1 && entry.indexOf('?')==-1) {
		result.add(entry);
		continue;
	    }
	    Set<String> newEntries = computeEntriesByWildcard(root, entry);
	    log.debug("Expanded wilcard entry {} to entries {}", entry, newEntries);
	    result.addAll(newEntries);
	}
	return result;
    }

    private Set<String> computeEntriesByWildcard(File root, String wildcard) {
	Set<String> newEntries = new HashSet<>();
	// Only directories are visited; each one's path relative to the workspace folder is matched
	// against the wildcard using the platform's case sensitivity.
	FileFinder finder = new FileFinder(f -> f.isDirectory());
	finder.scan(root, f -> {
	    String path = FileFinder.relativize(root, f);
	    boolean match = FilenameUtils.wildcardMatch(path, wildcard, IOCase.SYSTEM);
	    if(match) {
		File localToml = new File(f, config.cargoTomlFilename());
		// A matching directory counts only if it holds the configured toml file, and the set
		// collapses duplicate paths.
		if(localToml.exists()) {
		    newEntries.add(path);
		    log.debug("Entry found by wildcard {}: {}", wildcard, path);
		}
	    }
	    return true;
	});
	return newEntries;
    }

    private Map<Scope, Set<BareDependency>> loadDependenciesFromEntry(String entry) {
	try {
	    // Entries are paths relative to the main toml folder.
	    File folder = new File(this.mainTomlFile.folder(), entry);
	    CargoTomlFile toml = new CargoTomlFile(new File(folder, config.cargoTomlFilename()));
            log.debug("Collecting declared dependenciesfrom toml file {}...", toml.file());
	    return toml.getDeclaredDependencies(this.mainTomlFile.folder());
	} catch (Exception ex) {
	    reportProgress("unable to process entry  "+entry+"...");
	    log.warn("Unable to process entry "+entry, ex);
	    return null;
	}
    }

    @Override
    public Set<BareDependency> dependencies() {
	return this.dependencies;
    }
    
    /**
     * Declared dependencies of every entry, merged by scope and without resolving them against the
     * lock file.
     */
    public Map<Scope, Set<BareDependency>> getAllDeclaredDependencies() {
	Map<Scope, Set<BareDependency>> result = new HashMap<>();
	List<String> subprojects = collectWorkspaceEntries();
	for(String subproject: subprojects) {
	    Map<Scope, Set<BareDependency>> subDependencies = loadDependenciesFromEntry(subproject);
	    if(subDependencies==null) continue;
	    for(Entry<Scope, Set<BareDependency>> entry: subDependencies.entrySet()) {
		Scope key = entry.getKey();
		Set<BareDependency> curSet = result.get(key);
		Set<BareDependency> newSet = entry.getValue();
		if(curSet==null) {
		    // The first set seen for a scope is stored by reference, so later entries are added
		    // into that same set object.
		    result.put(key, newSet); // directly
		} else {
		    curSet.addAll(newSet); // merge
		}
	    }
	}
	return result;
    }

    private void reportProgress(String text) {
	if(this.reporter!=null) {
	    this.reporter.onProgress(text);
	} else {
	    log.info("progress: {}", text);
	}
    }

}
