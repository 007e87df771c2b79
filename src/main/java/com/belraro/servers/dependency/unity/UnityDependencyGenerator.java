/*
 * Builds the dependency tree of a Unity project from two sources: a package list and plugins found
 * by the plugins processor. For the package list, the lockfile is preferred and the manifest is
 * the fallback, which gives a partial result. run calls generateDependencies, which resets the
 * dependency set and adds up to two roots: a fake root named after the folder for packages, and a
 * placeholder "Unity-Plugins" root. Plugin license names go into the licenses map, which is never
 * reset. Static helpers find both files by case-insensitive name under the folder, and a lockfile
 * counts only when a manifest sits beside it.
 */
package com.belraro.servers.dependency.unity;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.io.FileFinder;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.CircularDependencyKiller;
import com.belraro.servers.dependency.Reporter;
import com.belraro.servers.dependency.ScanResult;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@NotThreadSafe
@Scope("prototype")
public class UnityDependencyGenerator extends AbstractDependencyGenerator {

    private static final Logger log = LoggerFactory.getLogger(UnityDependencyGenerator.class);

    /**
     * Reported for every folder, with dotnet as its language.
     */
    private static final BuildTool TOOL = BuildTool.create("BelraroUnityParser", "1.0", Language.dotnet);

    /**
     * Licenses built from plugin license names carry this empty URL array.
     */
    private static final String [] NO_URLS = new String[0];

    private final UnityConfig config;
    private final UnityLockFileParser lockParser;
    private final UnityManifestFileParser mfstParser;
    private final UnityPluginsProcessor pluginsProcessor;
    private final Reporter reporter;

    /**
     * Ordered by BareDependency's natural ordering, as TreeSet requires.
     */
    private Set<BareDependency> dependencies = new TreeSet<>();
    /**
     * Filled only from plugins and never cleared, so entries from earlier runs stay.
     */
    private Map<BareDependency, Set<BareLicense>> licenses = new HashMap<>();

    public UnityDependencyGenerator(
        UnityConfig config,
        UnityPluginsProcessor pluginsProcessor,
        Reporter reporter
        ) {
        this.config = config;
        this.reporter = reporter;
        // The parsers are created here; pluginsProcessor may be null, which turns plugin scanning
        // off.
        this.lockParser = new UnityLockFileParser();
        this.mfstParser = new UnityManifestFileParser();
        this.pluginsProcessor = pluginsProcessor;
    }

    @Override
    public Result run(File folder) throws IOException {
        log.info("Generating dependencies on folder {}...", folder);

        // The same result is returned either way; only the progress message differs.
        Result result = generateDependencies(folder);

        if (result.success() == false) {
            reporter.onProgress("unity dependencies generation failed!");
            return result;
        }

        reporter.onProgress("unity dependencies generated");
        return result;
    }

    private Result generateDependencies(File folder) throws IOException {
        // results are merged in the end
        //
        BareResult result = BareResult.asSuccess();
        
        // Replaced on every call so that roots from an earlier run are dropped; licenses is not
        // reset.
        this.dependencies = new TreeSet<>();

        // first we process unity's core manifest, fake-root dependencies
        //
        ScanResult unityResult = generateUnityDependencies(folder);
        if (unityResult != null) {
            // The lockfile parser links children to shared instances, so the graph here can
            // contain cycles; CircularDependencyKiller is applied to the tree before it is stored.
            BareDependency unityRoot = BareDependency.createFakeRoot(unityResult.getDependencies(), folder.getName());
            CircularDependencyKiller.apply(unityRoot);
            dependencies.add(unityRoot);
            // The fake root is added even when the scan failed, e.g. an empty lockfile, so the
            // failure travels in the merged result.
            result = result.merge(unityResult);
        }

        // and then the unity plugins, under a placeholder root
        //
        ScanResult pluginsResult = generatePluginsDependencies(folder);
        if (pluginsResult != null) {
            // Added whenever a processor is set, even with zero plugins, since that case returns
            // an empty success rather than null.
            BareDependency pluginRoot = new BareDependency("Unity-Plugins", null, BareDependency.Scope.placeholder, false, new TreeSet<>(pluginsResult.getDependencies()));
            dependencies.add(pluginRoot);
            result = result.merge(pluginsResult);
        }

        // A failure only when neither root was added, that is, no lock or manifest file was found
        // and no plugins processor is set.
        return dependencies.size() > 0 ? result : BareResult.asFailure("Unable to find manifests or plugins in folder " + folder);
    }
    
    private ScanResult generateUnityDependencies(File folder) throws IOException {
        log.info("Processing unity manifests in folder {}...", folder);

        // we first look for lock files, then for the manifest
        //
        File lockFile = findLockFile(config, folder);
        log.debug("Lockfile: {}", lockFile);
        if (lockFile != null) {
            return  generateByLockfile(lockFile);
        }
        
        File mfstFile = findManifestFile(config, folder);
        log.debug("mfstFile: {}", mfstFile);
        if (mfstFile != null) {
            return generateByManifestFile(mfstFile);
        }
    
        log.info("Unable to find a valid unity manifest file in folder {}", folder);
    
        // Null tells generateDependencies to skip the package root.
        return null;
    }

    private ScanResult generatePluginsDependencies(File folder) throws IOException {
        if (pluginsProcessor == null) {
            log.info("Processing unity plugins not requested in folder {}", folder);
            return null;
        }

        reporter.onProgress("processing plugins...");
        
        log.info("Processing unity plugins in folder {}...", folder);

        Collection<BareDependency> deps = pluginsProcessor.collect(folder);

        if (deps.isEmpty()) {
            log.info("Found 0 plugins in folder {}", folder);            
            return ScanResult.asSuccess();
        }

        log.info("Assigning licenses to plugins in folder {}...", folder);
        for (BareDependency dep : deps) {
            // Only plugins that report license names get an entry; each name becomes a BareLicense
            // with a null first argument and no URLs.
            if (dep.licenses().isEmpty() == false) {
                final Set<BareLicense> lics = dep.licenses().stream().map(l -> new BareLicense(null, l, NO_URLS)).collect(Collectors.toSet());
                licenses.put(dep, lics);
            }
        }
        
        log.info("Found {} plugins in folder {}", deps.size(), folder);
               
        return ScanResult.asSuccess(deps);
    }

    private ScanResult generateByManifestFile(File mfstFile) throws IOException {
        reporter.onProgress("parsing manifest file (no lockfile found)...");

        Collection<BareDependency> deps = mfstParser.load(mfstFile);
        if (deps.isEmpty()) {
            log.info("No dependencies found in manifest file {}", mfstFile);
            return ScanResult.asFailure("No dependencies found in manifest file");
        }

        log.info("Fpound {} partial dependencies in manifest file {} {}", deps.size(), mfstFile);
               
        // Still carries the dependencies, with the missing lockfile noted in the message.
        return ScanResult.asPartial("Lockfile not found", deps);
    }

    private ScanResult generateByLockfile(File lockFile) throws IOException {
        reporter.onProgress("parsing lockfile...");
        
        Collection<BareDependency> deps = lockParser.load(lockFile);
        if (deps.isEmpty()) {
            log.info("No dependencies found in lockfile file {}", lockFile);
            return ScanResult.asFailure("No dependencies found in lockfile");
        }

        log.info("Found {} complete dependencies in lockfile {}", deps.size(), lockFile);
               
        return ScanResult.asSuccess(deps);
    }

    @Override
    public Collection<BareDependency> getDependencies() {
        return dependencies;
    }

    @Override
    public Map<BareDependency, Set<BareLicense>> licenses() {
        return this.licenses;
    }

    @Override
    public BuildTool tool(File folder) {
        return TOOL;
    }

    @Override
    public boolean canProcess(File folder) {
        return supports(folder, config);
    }

    @Override
    public Language language() {
        return Language.dotnet;
    }

    ///////////////////////////////////////////////////////////
    ///// U T I L I T Y   S T A T I C   M E T H O D S /////////
    ///////////////////////////////////////////////////////////
    
    public static boolean supports(File root, UnityConfig config) {
        return findManifestFile(config, root) != null || findLockFile(config, root) != null;
    }

    private static File findManifestFile(UnityConfig config, File root) {
        // If several manifests exist, only the first one in the finder's scan order is used.
        List<File> found = new FileFinder(f -> isManifestFile(config, f)).scan(root);
        return CollectionFunctions.first(found);
    }

    private static File findLockFile(UnityConfig config, File root) {
        // we look for the lock file, but if the manifest is missing we skip it.
        //
        List<File> found = new FileFinder(f -> isLockFile(config, f) && isManifestFilePresent(config, f.getParentFile())).scan(root);
        return CollectionFunctions.first(found);
    }

    private static boolean isManifestFilePresent(UnityConfig config, File folder) {
        // Only direct children of the lock file's folder are checked.
        for (File file : folder.listFiles()) {
            if (isManifestFile(config, file)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isManifestFile(UnityConfig config, File file) {
        // Case-insensitive, so "Manifest.JSON" matches the default name.
        return file.getName().equalsIgnoreCase(config.unityManifestFilename());
    }

    private static boolean isLockFile(UnityConfig config, File file) {
        return file.getName().equalsIgnoreCase(config.unityLockFilename());
    }

}
