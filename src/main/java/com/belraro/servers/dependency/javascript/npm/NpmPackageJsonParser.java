/*
 * Turns the project's manifest, whose file name comes from NpmConfig, into a root BareDependency
 * with one child per declared dependency. parse loads the file into a Gson JsonObject and hands it
 * to parseDirectDependencies. That method takes the root's name, version and license with
 * fallbacks and walks the top-level keys to create the children. Versions are kept as declared,
 * and the lock-based generator resolves them later.
 */
package com.belraro.servers.dependency.javascript.npm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.common.functions.StringFunctions;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpmPackageJsonParser {

    private static final Logger log = LoggerFactory.getLogger(NpmPackageJsonParser.class);

    private NpmConfig config;

    public NpmPackageJsonParser(NpmConfig config) {
        this.config = config;
    }

    /**
     * Throws IOException when the file cannot be opened or when the parsed object has no keys.
     */
    public BareDependency parse(File folder) throws IOException {
        JsonObject pakageJson = new JsonObject();
        try (FileReader fileReader = new FileReader(new File(folder, config.npmJsonFile()))) {
            JsonReader jsonReader = new JsonReader(fileReader);
            pakageJson = GsonFunctions.gson.fromJson(jsonReader, JsonObject.class);
        }

        BareDependency root = parseDirectDependencies(pakageJson);
        return root;
    }

    private BareDependency parseDirectDependencies(JsonObject pakageJson) throws IOException {
        if (pakageJson.entrySet().isEmpty()) {
            throw new IOException("Unexpected: empty package.json!");
        }

        // A blank name or version falls back to 'Project' or '--', and a blank license leaves the
        // root without licenses. Gson's getAsJsonPrimitive throws ClassCastException if one of
        // these keys holds an object or array.
        String name =    toString(pakageJson.getAsJsonPrimitive("name"),    "Project");
        String version = toString(pakageJson.getAsJsonPrimitive("version"), "--");
        String license = toString(pakageJson.getAsJsonPrimitive("license"), null);

        BareDependency root = new BareDependency(name, version, Scope.root);
        if (license != null) {
            root.updateLicenses(CollectionFunctions.asSet(license));
        }

        // Keys match case-insensitively. devDependencies get test scope. dependencies,
        // optionalDependencies and peerDependencies get compile scope, and only optional ones are
        // flagged optional. A package listed under two keys is passed to addDependency once per
        // key. Gson's getAsJsonObject throws IllegalStateException if one of these keys does not
        // hold an object.
        for (Entry<String, JsonElement> entry : pakageJson.entrySet()) {
            if (entry.getKey().equalsIgnoreCase("dependencies")) {
                for (Entry<String, JsonElement> dependencies : entry.getValue().getAsJsonObject().entrySet()) {
                    BareDependency dependency = createDependency(dependencies, Scope.compile, false);
                    root.addDependency(dependency);
                    log.debug("Loaded dependency {}", dependency);
                }
            }

            if (entry.getKey().equalsIgnoreCase("devDependencies")) {
                for (Entry<String, JsonElement> dependencies : entry.getValue().getAsJsonObject().entrySet()) {
                    BareDependency dependency = createDependency(dependencies, Scope.test, false);
                    root.addDependency(dependency);
                    log.debug("Loaded dependency {}", dependency);
                }
            }

            if (entry.getKey().equalsIgnoreCase("optionalDependencies")) {
                for (Entry<String, JsonElement> dependencies : entry.getValue().getAsJsonObject().entrySet()) {
                    BareDependency dependency = createDependency(dependencies, Scope.compile, true);
                    root.addDependency(dependency);
                    log.debug("Loaded dependency {}", dependency);
                }
            }

            if (entry.getKey().equalsIgnoreCase("peerDependencies")) {
                for (Entry<String, JsonElement> dependencies : entry.getValue().getAsJsonObject().entrySet()) {
                    BareDependency dependency = createDependency(dependencies, Scope.compile, false);
                    root.addDependency(dependency);
                    log.debug("Loaded dependency {}", dependency);
                }
            }
        }

        return root;
    }

    /**
     * Whitespace-only text counts as missing, e.g. '  ' with defval '--' returns '--'.
     */
    private String toString(JsonPrimitive jsonPrimitive, String defval) {
        String text = GsonFunctions.asString(jsonPrimitive);
        return StringFunctions.isEmptyOrWhitespaces(text) ? defval : text;
    }

    private BareDependency createDependency(Entry<String, JsonElement> entry, Scope scope, boolean isOptional) {
        String name = entry.getKey();
        // Kept as written, e.g. '^4.17.0', which isValidVersion in the generator rejects, so the
        // lock is then searched by name only.
        String version = getVersion(entry);

        return new BareDependency(name, version, scope, isOptional);
    }

    private String getVersion(Entry<String, JsonElement> entry) {
        String maybeVersion = GsonFunctions.asString(entry.getValue());
        if (StringFunctions.isEmpty(maybeVersion)) {
            // the version from the lock file is used later on, so an empty one is enough here
            return "";
        }
        return maybeVersion;
    }

}
