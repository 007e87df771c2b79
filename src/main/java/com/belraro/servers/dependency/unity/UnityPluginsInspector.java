/*
 * Scans a Unity plugins folder tree and turns each plugin it finds into a PluginInfo. The scan
 * recurses into every subfolder. A file named exactly package.json is read with Gson, and a file
 * ending in .dll or .so is read through the Exiftool handed to the constructor. Any file that
 * fails to parse, or that has no usable name, is logged and skipped rather than stopping the scan.
 * One inspector can be reused across folders, since its only state is the Gson instance and the
 * Exiftool.
 */
package com.belraro.servers.dependency.unity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.belraro.common.functions.FileFunctions;
import com.belraro.servers.dependency.dotnet.dll.DllScanner;
import com.belraro.servers.dependency.dotnet.dll.Exiftool;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Inspector class recursively scans a Unity plugins folder, collecting
 * information from ``package.json`` files and native libraries (.dll, .so).
 * <p>
 * Execute the main method to use the CLI facility.
 */
public class UnityPluginsInspector {

    private static final Logger log = LoggerFactory.getLogger(UnityPluginsInspector.class);

    /**
     * Class representing the major information we want to extract from Unity plugin's
     * folder.
     */
    public static class PluginInfo {

        /**
         * File the plugin is associated with. It can be the
         * ``package.json`` itself, or one of the libraries.
         */
        public final File file;

        /**
         * Canonical name as generically used when referencing the plugin.
         */
        public final String name;

        /**
         * Version of the plugin.
         */
        public final String version;

        /**
         * License (raw text) of the plugin.
         */
        public final String licenseText;

        public PluginInfo(final File file, String name, String version, String licenseText) {
            this.file = file;
            this.name = name;
            this.version = version;
            this.licenseText = licenseText;
        }

        /**
         * Only the name and version appear here, and the debug logs in inspectPluginsFolder print
         * plugins through this text.
         */
        @Override
        public String toString() {
            return "{" +
                    "name='" + name + '\'' +
                    ", version='" + version + '\'' +
                    '}';
        }
    }

    private final Gson gson = new Gson();

    /**
     * Only extractPluginInfoFromLibrary uses this; package.json files never go through it.
     */
    private final Exiftool exif;

    public UnityPluginsInspector(final Exiftool exifTool) {
        this.exif = exifTool;
    }

    /**
     * The list is never null. A missing path, or one that is not a directory, gives an empty list
     * and an error log, and the recursive call relies on this to return nothing for odd entries.
     * Results from subfolders are added at the point where each subfolder is met, so the order
     * follows listFiles, which does not promise any sort order.
     */
    public List<PluginInfo> inspectPluginsFolder(final File folder) {
        final List<PluginInfo> pluginList = new ArrayList<>();

        if (!folder.exists() || !folder.isDirectory()) {
            log.error("The specified folder {} does not exist or is not a directory.", folder);
            return pluginList;
        }

        log.debug("Analyzing folder {}...", folder);
        final File[] files = folder.listFiles();
        // listFiles returns null when the directory cannot be read, and then this folder adds
        // nothing.
        if (files != null) {
            for (final File file : files) {
                if (file.isDirectory()) {
                    // Recursively scan subfolders
                    pluginList.addAll(inspectPluginsFolder(file));
                } else {
                    final String fileName = file.getName();

                    // The match is exact and case-sensitive, so "Package.json" is ignored.
                    if (fileName.equals("package.json")) {
                        final PluginInfo pluginInfo = extractPluginInfoFromPackageJson(file);
                        if (pluginInfo != null) {
                            pluginList.add(pluginInfo);
                            log.debug("Found plugin from JSON: {} - source: {}", pluginInfo, file);
                        }
                    } else if (fileName.endsWith(".dll") || fileName.endsWith(".so")) {
                        final PluginInfo pluginInfo = extractPluginInfoFromLibrary(file);
                        if (pluginInfo != null) {
                            pluginList.add(pluginInfo);
                            log.debug("Found plugin from DLL: {} - source: {}", pluginInfo, file);
                        }
                    }
                }
            }
        }

        return pluginList;
    }

    /**
     * Package-private so callers in the same package can use it directly; any exception, from
     * Exiftool or from the license step, becomes a warning and a null result. The name is the
     * "Internal Name" property when present; otherwise the file name is passed through
     * FileFunctions.removeExtension and lowercased. The version is "File Version" and may be null.
     */
    PluginInfo extractPluginInfoFromLibrary(final File file) {
        try {
            final Properties properties = exif.extractProperties(file);

            // start with InternalName if available, or file name otherwise
            String name = properties.getProperty("Internal Name", null);
            if (name == null) {
                name = FileFunctions.removeExtension(file.getName()).toLowerCase();
                log.debug("no name found in {} - using file name: {}", file, name);
            }

            final String version = properties.getProperty("File Version", null);

            // The license text comes from the same Properties object, so it can only reflect what
            // Exiftool reported for this file.
            final String licenseText = DllScanner.extractLicenseText(properties);
            return new PluginInfo(file, name, version, licenseText);
        } catch (final Exception e) {
            log.warn("Error extracting metadata from DLL file '" + file.getAbsolutePath() + "'", e);
        }
        return null;
    }

    /**
     * Returns null when the JSON has no "name" key or the file cannot be read, and only
     * IOException is caught here. The version and license are optional and stay null when their
     * keys are absent. The PluginInfo file is the package.json itself, not the folder holding it.
     */
    PluginInfo extractPluginInfoFromPackageJson(final File packageJsonFile) {
        try (FileReader reader = new FileReader(packageJsonFile)) {
            final JsonObject jsonObject = gson.fromJson(reader, JsonObject.class);
            final String name = jsonObject.has("name") ? jsonObject.get("name").getAsString() : null;
            if (name == null) {
                log.warn("Unable to collect information from file {}", packageJsonFile);
                return null;
            }

            final String version = jsonObject.has("version") ? jsonObject.get("version").getAsString() : null;

            final String licenseText = jsonObject.has("license") ? jsonObject.get("license").getAsString() : null;
            return new PluginInfo(packageJsonFile, name, version, licenseText);
        } catch (final IOException e) {
            log.warn("Error reading package.json: " + packageJsonFile.getAbsolutePath(), e);
        }
        return null;
    }

    /**
     * Command-line entry point: the first argument is the folder to scan, any further arguments
     * are ignored, and the inspector is built with Exiftool.forTest().
     */
    public static void main(final String[] args) {
        if (args.length < 1) {
            System.out.println("Usage: java UnityPluginsInspector <path-to-plugins-folder>");
            return;
        }

        final String pluginsFolderPath = args[0];

        final UnityPluginsInspector inspector = new UnityPluginsInspector(Exiftool.forTest());
        final List<PluginInfo> plugins = inspector.inspectPluginsFolder(new File(pluginsFolderPath));

        System.out.println("\nIdentified " + plugins.size() + " Unity Plugins:");
        for (final PluginInfo plugin : plugins) {
            System.out.println("name:    " + plugin.name);
            System.out.println("version: " + plugin.version);
            // Newlines in the license are turned into ", " so each field prints on one line; a
            // null license prints as empty.
            System.out.println("license: " + (plugin.licenseText == null ? "" : plugin.licenseText.replaceAll("\n", ", ")));
            System.out.println("file:    " + plugin.file);
            System.out.println();
        }
    }
}
