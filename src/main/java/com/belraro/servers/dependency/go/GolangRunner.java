/*
 * Runs the go tool through Shell to build one module's dependency tree. generateDependencies first
 * feeds each line of go mod graph into the parser, then takes the parser's root and records the
 * manifest's relative path for it. It then runs go list -m all and overwrites node versions with
 * the listed ones. The root sits in a field that rootDependency returns and
 * adjustTreeWithListedVersions reads, so it reflects only the latest module. getVersion runs go
 * version and caches a found version.
 */
package com.belraro.servers.dependency.go;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.DependencyGenerator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GolangRunner implements BuildTool {
    public static final String NAME = "golang";
    
    private static final Logger log = LoggerFactory.getLogger(GolangRunner.class);
    /**
     * Captures the first run of dotted numbers; for "go version go1.2.3 linux/amd64" it yields
     * "1.2.3", while a bare "go1" has no dot and does not match.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+(\\.\\d+)+)");

    private static final String UPGRADE_MARKER = "=>";

    private final OS os;
    private final Shell shell;
    private final GolangConfig config;
    /**
     * Null means unknown, and a failed lookup leaves it null, so the next getVersion call runs go
     * version again.
     */
    private String version = null;
    private BareDependency root;

    public GolangRunner(GolangConfig config, Shell shell) {
        this(config, new OS(), shell);
    }

    public GolangRunner(GolangConfig config, OS os, Shell shell) {
        this.os = os;
        this.shell = shell;
        this.config = config;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belraro.servers.dependency.BuildTool#getVersion()
     */
    @Override
    public String getVersion() {
        if (version == null) {
            version = doGetVersion();
        }
        return version;
    }

    private String doGetVersion() {
        // The anonymous gobbler writes here; a holder is needed because a captured local must be
        // effectively final.
        final AtomicReference<String> version = new AtomicReference<>();

        Shell.Options options = new Shell.Options()
                .withEnvironmentVariables(os.getenv())
                .withOutputGobbler(new LineGobbler() {
                    @Override
                    public void process(String type, String line) {
                        log.info(line);

                        Matcher m = VERSION_PATTERN.matcher(line);
                        // Each matching output line overwrites the holder, so the last match wins.
                        if (m.find()) {
                            version.set(m.group(1) /* the version */);
                        }
                    }
                })
                .withErrorGobbler(Shell.DEBUG_GOBBLER);

        int code;
        String result = null;
        try {
            code = shell.exec(new String[] {config.goBinary(), "version"}, options).waitFor();
            // A version is returned only when the command exits with 0 and some line matched;
            // otherwise the result is null.
            if (0 == code) {
                if (null != version.get()) {
                    result  = version.get();
                    log.info("Golang version found: {}", result);
                }
            }
        } catch (IOException e) {
            // A launch failure is logged at debug level only and yields null.
            log.debug("Unexpected exception: ", e);
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belraro.servers.dependency.BuildTool#getName()
     */
    @Override
    public String getName() {
        return NAME;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belraro.servers.dependency.BuildTool#getLanguage()
     */
    @Override
    public Language getLanguage() {
        return Language.golang;
    }

    public BareResult generateDependencies(File root, File folder,  GolangParserForGraph parser) throws IOException {
        BareResult result = generatePreliminaryTree(root, folder, parser);
        // A failed graph run skips the version adjustment; its failure carries the exit code and
        // the captured error lines.
        if (!result.success())
            return result;

        try {
            // The adjustment is best effort: on any exception the tree keeps its graph versions.
            adjustTreeWithListedVersions(folder);
        } catch (Exception any) {
            log.warn("Unexpected error adjusting dependency tree on folder " + folder, any);
            // we swallow it
        }

        return result;
    }

    private void adjustTreeWithListedVersions(File folder) throws IOException {
        final Map<String, String> nameToVersion = new HashMap<>();

        Shell.Options options = new Shell.Options()
                .onDirectory(folder)
                .withEnvironmentVariables(os.getenv())
                .withOutputGobbler(new LineGobbler() {
                    @Override
                    public void process(String type, String line) {
                        // A replaced module is read from after the marker, so "a v1.0.0 => b
                        // v1.1.0" becomes "b v1.1.0" and maps b to v1.1.0.
                        int i = line.indexOf(UPGRADE_MARKER);
                        if (i != -1) {
                            line = line.substring(i + UPGRADE_MARKER.length()).trim();
                        }

                        String[] parts = line.split("\\s+");
                        // Only name and version pairs are kept; the main module line has just a
                        // name, and a replacement by local path leaves one token, so both are
                        // skipped.
                        if (parts.length == 2) {
                            String depName = parts[0];
                            String depVersion = GolangParserForGraph.extractVersion(parts[1]);
                            nameToVersion.put(depName, depVersion);

                            log.debug("{}@{}", depName, depVersion);
                        } else {
                            log.info("Skipping line: '{}'", line);
                        }
                    }
                })
                .withErrorGobbler(Shell.WARN_GOBBLER);

        log.debug("Requesting full list to adjust versions...");
        int code = shell.exec(new String[] {config.goBinary(), "list", "-m", "all"}, options).waitFor();
        // On a non-zero exit the tree keeps its graph versions.
        if (code != 0) {
            log.warn("Failure to execute list on folder {}", folder);
            return;
        }

        // Walks from the root set by generatePreliminaryTree, so that call must have succeeded
        // first.
        updateVersions(root, nameToVersion, new HashSet<String>());
    }

    private void updateVersions(BareDependency parent, Map<String, String> nameToVersion, Set<String> seen) {
        String id = parent.toStr();
        // Identity is the node's string form; an id already on the current path marks a cycle and
        // stops descent.
        if (!seen.add(id))
            return;

        String name = parent.name();
        String version = nameToVersion.get(name);
        if (null != version) {
            log.debug("Updating {} to version {}", name, version);
            parent.updateVersion(version);
        } else {
            log.debug("Unable to find final version for module {}", name);
        }

        for (BareDependency child : parent.dependencies()) {
            updateVersions(child, nameToVersion, seen);
        }
        // Removing the id on the way out limits the guard to the current path, so a module reached
        // by several routes is updated along each of them.
        seen.remove(id);
    }

    private BareResult generatePreliminaryTree(File rootFolder, File folder, GolangParserForGraph parser) throws FileNotFoundException, IOException {
        // Unlike a failed command, an unreadable folder or a file path throws instead of returning
        // a failure.
        if (!folder.canRead() || folder.isFile()) {
            throw new FileNotFoundException("Cannot read from folder " + folder);
        }

        // Collects stderr lines, each prefixed "> ", so a failure message can show them.
        final StringBuilder errorText = new StringBuilder();
        Shell.Options options = new Shell.Options()
                .onDirectory(folder)
                .withEnvironmentVariables(os.getenv())
                .withOutputGobbler(new LineGobbler() {
                    @Override
                    public void process(String type, String line) {
                        Shell.DEBUG_GOBBLER.process(type, line); // *just in case*
                        parser.ingest(line);
                    }
                })
                .withErrorGobbler(new LineGobbler() {
                    @Override
                    public void process(String type, String line) {
                        Shell.DEBUG_GOBBLER.process(type, line); // *just in case*
                        errorText.append("> ").append(line).append('\n');
                    }
                });

        int code = shell.exec(new String[] {config.goBinary(), "mod", "graph"}, options).waitFor();
        if (0 == code) {
            // The root is replaced only on success; after a failure the field still holds the
            // previous module's tree.
            root = parser.getRootBareDependency();
            File manifest = new File(folder, config.goModFile());
            // The manifest path is made relative to rootFolder before being recorded against the
            // root.
            String path = DependencyGenerator.asRelativeForFile(rootFolder, manifest);
            DependencyGenerator.updateAllLocations(Collections.singleton(root), Collections.singleton(path));
            log.debug("Golang mod graph ingest output success");
            return BareResult.asSuccess();
        }

        return BareResult.asFailure(
                "go mod graph failed - exit code: " + code + "\n" + errorText.toString());
    }
    /**
     * Returns the tree from the latest successful graph run, so callers read it before the next
     * module is processed.
     */
    public BareDependency rootDependency() {
        return root;
    }
    
}
