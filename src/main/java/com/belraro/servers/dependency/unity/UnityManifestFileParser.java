/*
 * Reads a Unity manifest JSON and returns one compile-scope, unity-ecosystem dependency per entry
 * of its "dependencies" object, using the entry's value as the version. The result is flat, with
 * no children, and being a HashSet it keeps no order.
 */
package com.belraro.servers.dependency.unity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.GsonFunctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UnityManifestFileParser {

    public Collection<BareDependency> load(File manifestFile) throws IOException {

        JsonObject data;
        try (Reader reader = new BufferedReader(new FileReader(manifestFile));) {
            data = GsonFunctions.gson.fromJson(reader, JsonObject.class);
        }

        final Set<BareDependency> depes = new HashSet<>();

        JsonObject entries = GsonFunctions.asJsonObject(data.get("dependencies"));
        for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
            final String name = entry.getKey();
            // The value must be a JSON primitive, e.g. "com.unity.ugui": "1.0.0" gives version
            // 1.0.0.
            final String version = entry.getValue().getAsString();
            depes.add(new BareDependency(name, version, BareDependency.Scope.compile).setEcosystem("unity"));
        }

        return depes;
    }
}
