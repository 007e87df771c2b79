/*
 * Finds maven_jar declarations in Bazel files under a root folder. supports and findDependencies
 * walk the tree with the same filter chain: a regular file, a name ending in .bzl or having no
 * dot, no .git, target or node_modules path part, not binary, containing a maven_jar( call, and
 * lying in a folder the FolderMatcher includes. supports stops at the first such file.
 * findDependencies parses each file line by line into BazelJavaDependency records and maps them by
 * path relative to the root, sending progress to the reporter, which is the debug reporter until
 * setReporter is called.
 */
package com.belraro.servers.dependency.bazel.java;

import com.belraro.servers.dependency.FolderMatcher;
import com.belraro.servers.dependency.Reporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BazelJavaDependencyFinder {
    /**
     * Only decides whether a file is worth parsing; the parser then looks for artifact and sha1
     * assignments on any line of the file.
     */
    private static final Pattern MAVEN_JAR_PATTERN = Pattern.compile("maven_jar\\s*\\(");
    /**
     * Captures the quoted value of an artifact assignment, which is expected in
     * group:artifact:version form.
     */
    private static final Pattern MAVEN_ARTIFACT_PATTERN = Pattern.compile("artifact\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern SHA1_PATTERN = Pattern.compile("sha1\\s*=\\s*\"([^\"]+)\"");

    private final Path rootPath;
    private final FolderMatcher folderMatcher;
    
    private Reporter reporter = Reporter.DEBUG_REPORTER;
    
   
    
   
    private static final Logger log = LoggerFactory.getLogger(BazelJavaDependencyFinder.class);
    
    /**
     * Uses a new FolderMatcher on which no inclusion or exclusion patterns are set.
     */
    public BazelJavaDependencyFinder(File folder) {
        this(folder, new FolderMatcher());
    }

    public void setReporter(Reporter reporter) {
        this.reporter = reporter;
    }

    public BazelJavaDependencyFinder(File folder, FolderMatcher folderMatcher) {
        this.rootPath = folder.toPath();
        this.folderMatcher = folderMatcher;
    }

    /**
     * The stream is closed by try-with-resources, and findFirst lets the walk stop as soon as one
     * qualifying file is seen.
     */
    public boolean supports() throws IOException {
        try (Stream<Path> walk = Files.walk(rootPath)) {
        // The name and path checks run before the two filters that open the file and read its
        // contents.
        Optional<Path> first = walk
                .filter(Files::isRegularFile)
                .filter(this::hasValidExtension)
                .filter(path -> !isExcludedDirectory(path))
                .filter(path -> !isBinaryFile(path))
                .filter(this::isPotentialBazelFile)
                .filter(this::isIncludedByMatcher)
                .findFirst();
        return first.isPresent();
        }
    }

    public Map<String, List<BazelJavaDependency>> findDependencies() {
        Map<String, List<BazelJavaDependency>> dependenciesMap = new HashMap<>();
        try {

            // Results go into a HashMap keyed by relative path, so the order in which files come
            // out of the returned map is unspecified.
            Files.walk(rootPath)
                    .filter(Files::isRegularFile)
                    .filter(this::hasValidExtension)
                    .filter(path -> !isExcludedDirectory(path))
                    .filter(path -> !isBinaryFile(path))
                    .filter(this::isPotentialBazelFile)
                    .filter(this::isIncludedByMatcher)
                    .forEach(path -> {
                        List<BazelJavaDependency> dependencies = parseBazelFile(path);
                        reporter.onProgress("processed path " + path.toString());
                        
                        
                        // Sort dependencies alphabetically by name, then version, then path
                        dependencies.sort(Comparator.comparing((BazelJavaDependency dep) -> dep.name)
                                                    .thenComparing(dep -> dep.version)
                                                    .thenComparing(dep -> dep.path.toString())
                                                    );

                        // This key matches the path stored in each dependency; for example, root
                        // /repo and file /repo/third_party/WORKSPACE give "third_party/WORKSPACE".
                        String relativePath = rootPath.relativize(path).toString();
                        dependenciesMap.put(relativePath, dependencies);
                    });
            
        } catch (IOException | UncheckedIOException e) {
            // An I/O error during the walk ends it early, and the files parsed so far stay in the
            // map that is returned.
            log.error("Error reading files!", e);
        }
        return dependenciesMap;
    }

    /**
     * Accepts .bzl files and names without any dot, so BUILD and WORKSPACE pass while BUILD.bazel
     * and WORKSPACE.bazel are rejected.
     */
    private boolean hasValidExtension(Path filePath) {
        String fileName = filePath.getFileName().toString();
        return fileName.endsWith(".bzl") || !fileName.contains(".");
    }

    /**
     * Judges a file by its parent folder, so the matcher's patterns act on folders rather than on
     * file names.
     */
    private boolean isIncludedByMatcher(Path filePath) {
    	File file = filePath.toFile();
		if (!file.isDirectory()) {
    		file = file.getParentFile();
    	}

		
        if (!folderMatcher.isIncluded(file)) {
        	if (file.isFile()) {
        		reporter.onProgress("Excluding ", file.toString(), "as requested");
        	}
        	return false;
        }
        return true;
    }

    /**
     * Every component of the relative path is checked, the file name included, so
     * lib/target/WORKSPACE is excluded just like a match at the top level.
     */
    private boolean isExcludedDirectory(Path filePath) {
        Path relativePath = rootPath.relativize(filePath);
        for (Path part : relativePath) {
            String partName = part.toString();
            if (partName.equals(".git") || partName.equals("target") || partName.equals("node_modules")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first 1024 bytes decide, and one control byte such as NUL among them is enough to
     * mark the file binary. A read error is logged, and the file is then treated as text.
     */
    private boolean isBinaryFile(Path filePath) {
        try {
            byte[] bytes = Files.readAllBytes(filePath);
            for (int i = 0; i < Math.min(bytes.length, 1024); i++) { // Check only the first 1024 bytes
                byte b = bytes[i];
                // Java bytes are signed, so every byte from 0x80 upward is negative; these are
                // left to UTF-8 text with non-ASCII characters. Codes 9 to 13, such as tab and
                // newline, are allowed.
                if ((b >= 0 && b < 9) || (b > 13 && b < 32) || (b > 126)) { // Non-printable characters
                    return true;
                }
            }
        } catch (IOException e) {
            log.warn("Error reading file for binary check " + filePath, e);
        }
        return false;
    }

    /**
     * Returns true at the first line containing maven_jar followed by an opening parenthesis, with
     * spaces allowed in between; an unreadable file counts as not Bazel.
     */
    private boolean isPotentialBazelFile(Path filePath) {
        try (BufferedReader reader = Files.newBufferedReader(filePath)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (MAVEN_JAR_PATTERN.matcher(line).find()) {
                    return true;
                }
            }
        } catch (IOException e) {
        	log.warn("Error reading file for bazel check " + filePath, e);
        }
        return false;
    }

    /**
     * Values are gathered across lines, and a dependency is emitted once name, version and sha1
     * are all set, after which the slots are cleared. The artifact and sha1 lines may therefore
     * come in either order, and a later value overwrites an earlier one that was not yet paired.
     */
    private List<BazelJavaDependency> parseBazelFile(Path filePath) {
    	System.err.println("Parsing file " + filePath);
        List<BazelJavaDependency> dependencies = new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(filePath)) {
            String line;
            String name = null;
            String version = null;
            String sha1 = null;

            while ((line = reader.readLine()) != null) {
                Matcher artifactMatcher = MAVEN_ARTIFACT_PATTERN.matcher(line);
                
                Matcher sha1Matcher = SHA1_PATTERN.matcher(line);

                if (artifactMatcher.find()) {
                    // Only three-part coordinates count: "g:a:1.0" gives name "g:a" and version
                    // "1.0", while a four-part coordinate is ignored and leaves name and version
                    // unchanged.
                    String[] parts = artifactMatcher.group(1).split(":");
                    if (parts.length == 3) {
                        name = parts[0] + ":" + parts[1];
                        version = parts[2];
                    }
                }

                if (sha1Matcher.find()) {
                    sha1 = sha1Matcher.group(1);
                }

                if (name != null && version != null && sha1 != null) {
                    // Every dependency found in this file carries the same root-relative path,
                    // which matches the key used in findDependencies.
                    String relativePath = rootPath.relativize(filePath).toString();
                    dependencies.add(new BazelJavaDependency(name, version, relativePath, sha1));
                    name = null;
                    version = null;
                    sha1 = null;
                }
            }
        } catch (IOException e) {
        	log.warn("Error parsing bazel file " + filePath, e);
        }
        return dependencies;
    }
    
    /**
     * Command-line entry that prints whether the folder qualifies and then lists each file's
     * dependencies, using the default matcher and reporter.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("Please provide the project path as the first argument.");
            return;
        }

        BazelJavaDependencyFinder finder = new BazelJavaDependencyFinder(new File(args[0]));

        System.out.println("Supported: " + finder.supports() + "\n");

        Map<String, List<BazelJavaDependency>> dependenciesMap = finder.findDependencies();
        System.out.println("Found dependencies:");
        for (Map.Entry<String, List<BazelJavaDependency>> entry : dependenciesMap.entrySet()) {
            System.out.println("File: " + entry.getKey());
            for (BazelJavaDependency dependency : entry.getValue()) {
                System.out.println("  " + dependency);
            }
        }
    }
}
