/*
 * Handles a Pipfile.lock held as a parsed JSON object. applyChange first loads the finder with the
 * advised name and new version. Then updateDependency reads the current version from the "default"
 * section and, when the change applies, replaces or adds that package's entry with hashes, index,
 * markers and version fetched from the finder. The in-memory object is handed to the lock writer
 * on save.
 */
package com.belraro.cli.autofix.versions.pipenv;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.belraro.cli.Configuration;
import com.belraro.cli.autofix.versions.VersionsFixer.Change;
import com.belraro.cli.autofix.versions.VersionsFixer.ChangeMaker;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.servers.dependency.python.pipenv.PipenvFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class DependencyFilePipfileDotLock extends DependencyFile {

    private JsonObject contents;
    private PipenvFinder finder;

    public DependencyFilePipfileDotLock(Configuration config, File file) throws FileNotFoundException, IOException {
        // Assigned after super, because the super constructor has already run load; load only
        // reads the file and does not need the finder.
        super(config, file);
        finder = PipenvFinder.create(config);
    }

    @Override
    protected void load() throws FileNotFoundException, IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            contents = GsonFunctions.gson.fromJson(reader, JsonObject.class);
        }
    }

    @Override
    public Change applyChange(BareStabilityAdvice info, ChangeMaker changeMaker, boolean override) throws IOException {
        // The finder must know the new version before updateDependency runs, because
        // createNewDependency asks it for the hashes, index and markers of that version.
        finder.loadProperties(createPackageChange(CollectionFunctions.asSet(info), changeMaker));
        return updateDependency(info, changeMaker, override);
    }

    @Override
    protected Change updateDependency(BareStabilityAdvice info, ChangeMaker changeMaker, boolean override) {
        Change change = changeMaker.create(info, file, Language.python);
        // Null when the package is not in "default", has no version or has "*"; isApplicable
        // receives that null.
        String currentVersion = getCurrentVersion(info);
        if (change.isApplicable(currentVersion)) {
            // Only the "default" section is looked at; a package listed only under another section
            // is treated as absent.
            JsonObject jsonDependency = contents.get("default").getAsJsonObject();
            if (jsonDependency.get(info.name) != null) {
                updateProperty(change);
                change.withCount(1);
            } else if (override) {
                addProperty(change);
                change.withCount(1);
            } else {
                change = null;
            }
        } else {
            change = null;
        }
        return change;
    }

    @Override
    protected VersionWriterForPipenvLock getWriter() {
        return new VersionWriterForPipenvLock(file, contents, finder);
    }

    private Map<String, String> createPackageChange(Set<BareStabilityAdvice> versions, ChangeMaker changeMaker) {
        Map<String, String> toChange = new HashMap<String, String>();
        versions.forEach(info -> {
            Change change = changeMaker.create(info, file, Language.python);
            // Advice without a new version adds nothing, leaving the finder map empty for that
            // package.
            if (change.newVersion != null) {
                toChange.put(change.name, change.newVersion);
            }
        });
        return toChange;
    }

    private String getCurrentVersion(BareStabilityAdvice info) {
        JsonObject jsonDependency = contents.get("default").getAsJsonObject().getAsJsonObject(info.name);
        if (jsonDependency == null) {
            return null;
        }
        String version = GsonFunctions.asString(jsonDependency.get("version"));
        if (version != null && !"*".equals(version)) {
            return sanitizeVersion(version);
        } else {
            return null;
        }
    }

    /**
     * Drops everything before the first digit: "==2.25.1" gives "2.25.1" and ">=1.0 " gives "1.0";
     * with no digit the result is null.
     */
    private String sanitizeVersion(String version) {
        int indx = firstIndexOfDigit(version);
        if (indx != -1) {
            return version.substring(indx).trim();
        } else {
            return null;
        }
    }

    private int firstIndexOfDigit(String version) {
        int res = -1;
        for (int i = 0; i < version.length(); i++) {
            if (Character.isDigit(version.charAt(i))) {
                res = i;
                break;
            }
        }
        return res;
    }

    protected void updateProperty(Change change) {
        // Removing before adding places the key last in the object's member order instead of
        // keeping its old place.
        contents.get("default").getAsJsonObject().remove(change.name);
        contents.get("default").getAsJsonObject().add(change.name, createNewDependency(change));
    }

    private void addProperty(Change change) {
        contents.get("default").getAsJsonObject().add(change.name, createNewDependency(change));
    }

    private JsonObject createNewDependency(Change change) {
        JsonObject jsonDependency = new JsonObject();
        String[] hashes = finder.getShas(change.name, change.newVersion);
        // Each hash returned for the new version becomes an element of the "hashes" array; the
        // version is stored pinned as "==" plus the new version, e.g. "==2.31.0".
        JsonArray jsonHashes = new JsonArray(hashes.length);
        for (String shas : hashes) {
            jsonHashes.add(shas);
        }
        jsonDependency.add("hashes", jsonHashes);
        jsonDependency.addProperty("index", finder.getIndex(change.name, change.newVersion));
        jsonDependency.addProperty("markers", finder.getMakers(change.name, change.newVersion));
        jsonDependency.addProperty("version", "==" + change.newVersion);
        return jsonDependency;
    }
}
