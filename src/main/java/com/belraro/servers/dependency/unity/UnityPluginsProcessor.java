/*
 * Collects Unity plugins from several configured subpaths of a project folder and merges them into
 * BareDependency objects. Each subpath goes through UnityPluginsInspector. Plugins are keyed by
 * name and version, so a plugin met again, for example as both a .dll and a .so, adds its location
 * and license to the existing dependency instead of creating a new one. A failure in one subpath
 * is logged and does not stop the others.
 */
package com.belraro.servers.dependency.unity;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.NamingConventions;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.StringFunctions;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.dotnet.dll.Exiftool;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A processor dedicated to Unity plugins
 */
public class UnityPluginsProcessor {

    private static final Logger log = LoggerFactory.getLogger(UnityPluginsProcessor.class);

    /**
     * Each path is resolved against the folder given to collect, not against the working
     * directory.
     */
    private final String[] paths;
    private final UnityPluginsInspector inspector;

    public UnityPluginsProcessor(final UnityConfig config, final Exiftool exifTool) {
        this(config.unityPluginsPaths(), exifTool);
    }

    public UnityPluginsProcessor(final String[] paths, final Exiftool exifTool) {
        this.paths = paths;
        this.inspector = new UnityPluginsInspector(exifTool);
    }

    /**
     * The map lives only for this call, so merging happens across all paths within one call but
     * never between calls.
     */
    public Collection<BareDependency> collect(final File folder) {
        final Map<String, BareDependency> results = new HashMap<>();
        for (final String path : paths) {
            final File subfolder = new File(folder, path);
            try {
                doCollect(folder, results, subfolder);
            } catch (final Exception any) {
                log.warn("Unexpected in folder" + subfolder, any);
            }
        }
        return results.values();
    }

    private void doCollect(final File root, final Map<String, BareDependency> results, final File folder) {
        final List<UnityPluginsInspector.PluginInfo> plugins = inspector.inspectPluginsFolder(folder);
        for (final UnityPluginsInspector.PluginInfo plugin : plugins) {
            final String key = asKey(plugin);
            // The ".dll" text is dropped from the display name only; the key still uses the raw
            // name. So "Foo.dll" and "Foo" with the same version share one entry.
            final String name = plugin.name.replace(".dll", "");

            // convert the location of the file (which is absolute) into a relative path
            final String location = DependencyGenerator.asRelativeForFile(root, plugin.file);

            BareDependency current = results.get(key);
            if (current == null) {
                current = new BareDependency(NamingConventions.asUnityPlugin(name),
                        plugin.version,
                        BareDependency.Scope.compile,
                        false, // dev
                        Collections.emptySet(), // dependencies
                        CollectionFunctions.asSet(location), // location
                        "unity-plugin",
                        CollectionFunctions.asSet(plugin.licenseText));
                results.put(key, current);
            } else {
                // The set is mutated in place, so the dependency built for the first hit gathers
                // every later location and license under the same key.
                current.locations().add(location);
                current.licenses().add(plugin.licenseText);
            }
        }
    }

    /**
     * Combines name and version with "@", passing the version through StringFunctions.parseNull
     * with "-" as its second argument.
     */
    private String asKey(final UnityPluginsInspector.PluginInfo plugin) {
        return plugin.name + "@" + StringFunctions.parseNull(plugin.version, "-");
    }

}
