/*
 * Picks a package-lock.json parser by streaming the file once to read only its top-level
 * lockfileVersion. It then parses the file again with the by-packages parser for version 3 or
 * higher, or with the by-dependencies parser otherwise. The lock is taken from the working
 * directory, while the root folder is handed to the chosen parser.
 */
package com.belraro.servers.dependency.javascript.npm;

import com.google.gson.stream.JsonReader;
import com.belraro.common.functions.GsonFunctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpmPackageLockParser {

    private static final Logger log = LoggerFactory.getLogger(NpmPackageLockParser.class);

    public LockResult read(File rootFolder, File workingDirectory) throws IOException {
        File packageLockFile = packageLockFile(workingDirectory);

        int lockFileVersion = getLockFileVersion(packageLockFile);
        log.info("Detected lockFileVersion: {}", lockFileVersion);

        LockResult result = null;
        // A lock without lockfileVersion reads as 0. That value and 1 or 2 go to the
        // by-dependencies parser, and 3 or more go to the by-packages parser.
        if (lockFileVersion >= 3) {
            log.info("Using lock parser by packages (V3+)");

            result = new NpmPackageLockParserByPackages().parse(rootFolder, packageLockFile);
        } else {
            log.info("Using lock parser by dependencies (V1/V2)");
            result = new NpmPackageLockParserByDependencies().parse(rootFolder, packageLockFile);
        }

        return result;
    }

    // <packageLock>.lockfileVersion
    public int getLockFileVersion(File packageLockFile) throws IOException, FileNotFoundException {
        try (JsonReader reader = new JsonReader(new BufferedReader(new FileReader(packageLockFile)))) {
            return getLockFileVersion(reader);
        }
    }

    /**
     * Only the root object's own keys are read and every other value is skipped whole, so a nested
     * lockfileVersion is never picked up. nextInt throws if the value is not a number.
     */
    private int getLockFileVersion(JsonReader json) throws IOException {
        int lockFileVersion = 0;
        json.beginObject(); // start reading root

        while (json.hasNext()) {
            String name = json.nextName();
            if (name.equals("lockfileVersion")) {
                lockFileVersion = json.nextInt();
            } else {
                GsonFunctions.skipSingleElement(json);
            }
        }

        return lockFileVersion;
    }

    public static final boolean supports(File folder) {
        // True when package-lock.json exists in the folder; the same check as
        // NpmLockDependencyGenerator.supports.
        return NpmPackageLockParser.packageLockFile(folder).exists();
    }

    public static File packageLockFile(File folder) {
        return new File(folder, "package-lock.json");
    }

    public static File packageJsonFile(File folder) {
        return new File(folder, "package.json");
    }

}
