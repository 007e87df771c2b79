package com.belraro.servers.dependency.r;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.servers.dependency.DependencyGenerator;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the Packages object of an renv lockfile into a tree. Packages that no other package
 * requires become the direct dependencies.
 */
public class RenvLockParser {

    private static final Logger log = LoggerFactory.getLogger(RenvLockParser.class);

    private RConfig config;

    public RenvLockParser(RConfig config) {
        this.config = config;
    }

    public boolean supports(File dir) {
        return renvLockFile(dir).exists();
    }

    private File renvLockFile(File dir) {
        return new File(dir, config.renvLockFile());
    }

    /**
     * Parses the renv lockfile found in the given directory and returns the direct
     * dependencies, each carrying its children.
     * 
     * @param dir the directory containing the lockfile
     * @return a non-null collection of {@link BareDependency} found
     * @throws IOException
     * @throws JsonSyntaxException
     * @throws JsonIOException
     */
    public Set<BareDependency> parse(File dir) throws IOException, JsonIOException, JsonSyntaxException {
        File lock = renvLockFile(dir);
        log.debug("Parsing dependencies from lockfile {}...", lock);
        Set<BareDependency> dependencies = new HashSet<>();
        // Gson returns null for empty input, turned into an IOException here. Malformed JSON
        // throws JsonSyntaxException to the caller.
        try (FileReader reader = new FileReader(lock);) {

            JsonObject json = GsonFunctions.gson.fromJson(reader, JsonObject.class);
            if (json == null) {
                log.warn("Empty lockfile provided, nothing will be parsed");
                throw new IOException("File "+ lock + " is empty");
            }

            dependencies = doParse(json);
        }
        // The recorded location is the lockfile path relative to the scanned directory.
        String location = DependencyGenerator.asRelativeForFile(dir, lock);
        DependencyGenerator.updateAllLocations(dependencies, Collections.singleton(location));
        log.debug("Dependencies parsed: {}",dependencies);
            return dependencies;
    }

    private Set<BareDependency> doParse(JsonObject json) {
        Set<BareDependency> results = new HashSet<>();

        Map<String, BareDependency> all = new HashMap<>();
        Set<String> childrenNames = new HashSet<>();

        // A lockfile without a Packages object yields an empty set rather than an error.
        if (json.has("Packages")) {
            JsonElement packages = json.get("Packages");
            log.debug("Packages in lockfile = {}", packages.toString());
            // Two passes are needed: every package must exist as a node before requirements are
            // linked. A single pass would miss requirements naming packages listed later in the
            // object.
            if (packages.isJsonObject()) {
                // first pick up all deps found, without children
                all = parseAllDependencies(packages.getAsJsonObject());
                // now we know them all, let's see the links going on...
                adjustAllDependenciesWithChildrens(all, packages.getAsJsonObject(), childrenNames);
            }
        }

        // having parsed all dependencies and recorded which are children, we should
        // now figure it out who are the direct ones
        Set<BareDependency> direct = computeDirectDependencies(all, childrenNames);
        results.addAll(direct);

        return results;
    }
    
    
    
    /**
     * Parses the elements found within the "packages" node
     * adjusting the relevant {@link BareDependency} contained in the given collection
     * adding all relevant children. 
     * @param all a map of name to actual {@link BareDependency} found in the file
     * @param packages the js packages node to parse
     * @param childrenNames the set-to-be-updated with all dependencies that have been found as children
     */
    private void adjustAllDependenciesWithChildrens(Map<String, BareDependency> all, JsonObject packages, Set<String> childrenNames) {
        for (Map.Entry<String,JsonElement> entry : packages.entrySet()) {
            String name = entry.getKey();
            // Gson throws IllegalStateException here if a package entry is not a JSON object.
            JsonObject packageEntry = entry.getValue().getAsJsonObject();
            BareDependency dep = createDependency(name, packageEntry, all, childrenNames);
            log.debug("Updated entry for {} in collection of all dependencies found with {}",dep.name(), dep);
            // The instance is the one already in the map, mutated in place. Children are shared
            // instances, so a child linked early still gains its own children later. For example,
            // A requires B, B requires C: A's child B ends up holding C.
            all.put(name,dep);
        }
    }

    
    
    
    

    /**
     * Parses the elements found within the "packages" node to look for all and any dependencies.
     * No child dependencies will be picked up anyway, we're just gathering all "levels" to have the full
     * list of what was pinned to the lockfile file. 
     * @param packages the js packages node to parse
     */
    private Map<String, BareDependency> parseAllDependencies(JsonObject packages) {
        Map<String, BareDependency> all = new HashMap<>();
        for (Map.Entry<String,JsonElement> entry : packages.entrySet()) {
            String name = entry.getKey();
            JsonObject packageEntry = entry.getValue().getAsJsonObject();
            all.put(name, createDependency(name, packageEntry));
        }
        return all;
    }

    
    /**
     * What this method does is to:
     * <ul>
     * <li>retain a copy of all the dependencies that were found in the lockfile</li>
     * <li>remove all the ones which have been found as child of any other (as per the
     * collection provided, aka childrenNames)</li>
     * <li>what is left in the collection
     * created and returned, after the removal of all children is the set of direct
     * dependencies.</li>
     * </ul>
     * This is the list then which will make up the list of direct dependencies for
     * the project.
     * @param all               all dependencies found within the loackfile
     * @param childrenNames     the name of any and all (direct and indirect) children
     *                          found within the loackfile
     * @return a non-null collection of direct dependencies, can be empty in case of invalid input (Set was empty)
     */
    private Set<BareDependency> computeDirectDependencies(Map<String, BareDependency> all, Set<String> childrenNames) {
        // Works on a copy so the full map is left intact. Example: A requires B, B requires C, so
        // the children are B and C and the only direct dependency is A. If A and B require each
        // other, both are children and neither is direct.
        Map<String, BareDependency> copyOfAll = new HashMap<>(all);
        for (String childName : childrenNames) {
            copyOfAll.remove(childName);
        }
        Set<BareDependency> direct = copyOfAll.values().stream().collect(Collectors.toSet());
        log.debug("Computed direct dependencies as: {}",direct);
        return direct;
    }


    
    /**
     * Create a new {@link BareDependency} object from looking at the JSON object provided,
     * first checking for any requirement it might have, which might turn into child dependencies.
     * <br>The full registry of all dependencies is looked up to see if the children have been found
     * and if found, these are assigned as children, otherwise they are dropped from the parsing. 
     * The children names found here will have to be recorded in a separate collection
     * for later processing. 
     * @param name the name of this dependency
     * @param packageInfo the JSON object of package information
     * @param all the set of all other "deep levels" dependencies that have been registered in this file
     * @param allChildrenNames the set-to-be-updated with all dependencies that have been found as children
     * @return the non-null bare dependency object initialised as requested
     */
    private BareDependency createDependency(String name, JsonObject packageInfo, Map<String, BareDependency> all, Set<String> allChildrenNames) {

        // Never null here, because both passes walk the same Packages entries.
        BareDependency dep = all.get(name);
        // we need to update this deep level json object with actual childrens found at the same level. 
        // otherwise when creating dependencies from all without children, we miss the hierarchy
        // so for starter we need to find the children and of all dependencies found name the ones
        // which have dependencies.
        
        // we are checking that all the things mentioned in requirements are
        // matching to something we found already parsed, such as all dependencies.
        JsonArray children = GsonFunctions.asJsonArray(packageInfo.get("Requirements"));
        if (children == null) {
            return dep;
        }
        // A requirement with no package entry is logged and skipped. It is not recorded as a
        // child, so it never removes anything from the direct set.
        for (JsonElement child : children) {
            String childName = GsonFunctions.asString(child);
            if (all.containsKey(childName)) {
                dep.addDependency(all.get(childName));
                allChildrenNames.add(childName);
            } else {
                log.warn("{} has no full definition within the lockfile but is defined as child dependency of {}!",childName,dep.name());
            }
        }
        
        return dep;
    }

    // used only by all parsing, not an actual dependency, this object is built just
    // to capture the data, not to actually a real dependency
    private BareDependency createDependency(String name, JsonObject packageInfo) {
        // Holds only the name and the "Version" field, with compile scope and no children; links
        // are added in the second pass.
        return new BareDependency(name, GsonFunctions.asString(packageInfo.get("Version")), BareDependency.Scope.compile, false);
    }

}
