/*
 * Reads a META.json-style manifest (file name from PerlConfig) with Gson and converts it into a
 * MetaInfo. The root takes its name and version from the top-level keys, falling back to "Project"
 * and "--". addDependencies attaches the prereqs test and develop requirements as test scope and
 * the runtime requirements as compile scope. The license field becomes a set of strings.
 * originalManifest is updated only after a successful parse, so callers must read it right after
 * parse returns non-null.
 */
package com.belraro.servers.dependency.perl;

import static com.belraro.common.functions.GsonFunctions.asJsonObject;
import static com.belraro.common.functions.GsonFunctions.asString;
import static com.belraro.common.functions.GsonFunctions.getValueUsingPath;
import static com.belraro.common.functions.GsonFunctions.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.CollectionFunctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaJsonParser implements PerlManifestParser {

    private static final Logger log = LoggerFactory.getLogger(MetaJsonParser.class);

    private final PerlConfig config;
    
    /**
     * Kept between calls and not cleared on failure, so after a failed parse it still names the
     * previously parsed folder's manifest.
     */
    private File originalManifest;

    public MetaJsonParser(PerlConfig config) {
        this.config = config;
    }

    @Override
    public MetaInfo parse(File folder) {
        File file = metaFile(folder);
        // Returning null for a missing file is what makes PerlDependencyGenerator fall back to the
        // YAML manifest.
        if (!file.exists()) return null;

        Set<String> licenses = null;
        BareDependency root = null;

        try (Reader reader = new BufferedReader(new FileReader(file))) {
            final JsonObject json = gson.fromJson(reader, JsonObject.class);

            final String name = getValueOf(json, "name", "Project");
            final String version = getValueOf(json, "version", "--");
            root = new BareDependency(name, version, BareDependency.Scope.root);

            // Each call walks the nested keys given as varargs, e.g. prereqs → test → requires;
            // develop requirements are deliberately filed under test scope too.
            addDependencies(
                    root, BareDependency.Scope.test, json, "prereqs", "test",
                    "requires");
            addDependencies(
                    root, BareDependency.Scope.test, json, "prereqs", "develop",
                    "requires");
            addDependencies(
                    root, BareDependency.Scope.compile, json, "prereqs",
                    "runtime", "requires");

            final JsonElement licenseElement = json.get("license");
            // A license array yields one entry per element; any other shape, including a missing
            // key, goes through asString and is wrapped by CollectionFunctions.asSet.
            if (licenseElement != null && licenseElement.isJsonArray()) {
                licenses = new HashSet<>();
                final JsonArray jlicenses = licenseElement.getAsJsonArray();
                for (final JsonElement entry : jlicenses) {
                    licenses.add(asString(entry));
                }
            } else {
                licenses = CollectionFunctions.asSet(asString(licenseElement));
            }

        } catch (final Exception e) {
            log.warn("Unexpected exception parsing meta json file {}", file);
            return null;
        }
        
        originalManifest = metaFile(folder);

        // The two-argument MetaInfo constructor marks this result as partial.
        return new MetaInfo(root, licenses);
    }
    
    @Override
    public File originalManifest() {
        return originalManifest;
    }

    private File metaFile(File folder) {
        return new File(folder, config.perlMetaJsonFile());
    }

    public boolean supports(File folder) {
        return metaFile(folder).exists();
    }

    private void addDependencies(
            BareDependency root, BareDependency.Scope scope, JsonObject json,
            String... paths) {
        // If any key on the path is missing or the value is not an object, entries is null and
        // nothing is added.
        final JsonObject entries = asJsonObject(getValueUsingPath(json, paths));

        if (entries != null) {
            for (final Map.Entry<String, JsonElement> entry : entries
                    .entrySet()) {
                final String name = entry.getKey();
                String version = asString(entry.getValue());

                // "0" is rewritten to "--", the placeholder that
                // PerlDependencyGenerator.isVersionComplete treats as an unknown version still to
                // be filled in.
                if ("0".equals(version)) version = "--";

                final BareDependency bare = new BareDependency(name, version, scope);
                log.debug("Loaded bare depenndency {}", bare);
                root.addDependency(bare);
            }
        }
    }

    /**
     * Returns defval both when the key is absent and when asString yields null for its value.
     */
    private String getValueOf(JsonObject json, String key, String defval) {
        final String maybeval = asString(json.get(key));
        return maybeval == null ? defval : maybeval;
    }
}
