/*
 * Reads a Unity packages lock JSON and builds a dependency graph keyed by package name. Each entry
 * under "dependencies" sets its package's version and links its children. Children are looked up
 * in the same map, so a package named both as an entry and as a child is one shared instance,
 * whatever the order. All packages in the map are returned, including children that have no entry
 * of their own and so keep a null version.
 */
package com.belraro.servers.dependency.unity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.h3xstream.retirejs.util.RegexUtil;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.GsonFunctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class UnityLockFileParser {

    /**
     * Matches dotted numbers such as 1.2.3; a bare number with no dot does not match.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+(\\.\\d+)+)");

    public Collection<BareDependency> load(File lockfile) throws IOException{
        JsonObject data;
        try (Reader reader = new BufferedReader(new FileReader(lockfile));){
            data = GsonFunctions.gson.fromJson(reader, JsonObject.class);
        }

        final Map<String, BareDependency> depes = new HashMap<>();
        
        JsonObject entries = GsonFunctions.asJsonObject(data.get("dependencies"));
        for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
            final String name = entry.getKey();
            final JsonObject value = GsonFunctions.asJsonObject(entry.getValue());
            loadEntry(depes,name,value);
        }

        return depes.values();
    }

    private void loadEntry(final Map<String, BareDependency> depes, final String name, final JsonObject contents) {
        final BareDependency depe = getOrCreateDependency(depes, name);
        String version = extractVersion(GsonFunctions.asString(contents.get("version")));
        // A child created earlier gets its version here once its own entry is read.
        depe.updateVersion(version);

        JsonObject dependencies = GsonFunctions.asJsonObject(contents.get("dependencies"));
        for (String key : dependencies.keySet()) {
            final BareDependency child = getOrCreateDependency(depes, key);
            depe.addDependency(child);
        }
    }

    private String extractVersion(String maybeVersion) {
        String version;
        // For a file: path, the version is the dotted number the pattern finds in it; when no
        // version is found, the result becomes "--" below.
        if (maybeVersion.startsWith("file:")) {
            version = RegexUtil.simpleMatch(VERSION_PATTERN, maybeVersion);
        } else if (maybeVersion.contains("://")) {
            version = maybeVersion.replace("git+file://", "")
                                  .replace("git+ssh://", "")
                                  .replace("git+https://", "")
                                  .replace("https://", "")
                                  .replace("http://", "")
                                  .replace("ssh://", "")
                                  .replace("www.","")
                                  .replace("git@","");
            if (version.endsWith(".git")) {
                version = version.substring(0, version.length() - ".git".length());
            }
        } else {
            version = maybeVersion;
        }
        return version == null ? "--": version;
    }

    private BareDependency getOrCreateDependency(final Map<String, BareDependency> depes, final String name) {
        // New packages start with compile scope, a null version and the unity ecosystem.
        return depes.computeIfAbsent(name, x->new BareDependency(name, null, BareDependency.Scope.compile).setEcosystem("unity"));
    }

}
