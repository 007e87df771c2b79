package com.belraro.metadata.manifests.java.gradle.parsers;

import com.belraro.metadata.base.FileSource;
import com.belraro.metadata.manifests.ManifestParseException;
import com.belraro.metadata.manifests.general.LineScanner;
import com.belraro.metadata.manifests.java.JavaDependency;
import com.belraro.metadata.manifests.java.gradle.GradleBuildScript;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GradleBuildScriptParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(GradleBuildScriptParser.class);

    // an example of what we should match on is:
    // implementation 'org.json:json:20180813'
    private static final Pattern GROOVY_DEPENDENCY_DECLARATION = Pattern
            .compile("[a-zA-Z0-9-_]+\\s*[\"']{1}([a-z0-9-\\.]+):([a-z0-9-\\.]+):([a-zA-Z0-9-\\.]+)['\"]{1}");

    // this one 'emulates' a map, engineered solely to capture the necessary bits and
    // ignore everything else
    // an example line of Groovy captured here is:
    // api group: 'org.apache.commons', name: 'commons-lang3', version: '3.4'
    // the configuration name is treated like any other identifier here, as this is
    // just text to match and parse against
    private static final Pattern GROOVY_MAP_STYLE_DEPENDENCY_DECLARATION = Pattern.compile(
            "[a-z0-9-_]+\\s*group:\\s*[\"']{1}([a-z0-9-_\\.]+)[\"']{1}\\s*,\\s*name:\\s*[\"']{1}([a-z0-9-_\\.]+)[\"']{1}\\s*,\\s*version:\\s*[\"']{1}([a-zA-Z0-9-_\\.]+)['\"]{1}");

    // an example of what we should match on (stand-alone) is:
    // implementation("org.json:json:20180813")
    private static final Pattern KOTLIN_DEPENDENCY_DECLARATION = Pattern
            .compile("[a-zA-Z0-9-_]+\\(\\s*\"([a-z0-9-\\.]+):([a-z0-9-\\.]+):([a-zA-Z0-9-\\.]+)\"\\s*\\)");

    // an example of a map style statement we should match on is:
    // implementation(group="com.squareup.okhttp3", name="okhttp", version="3.8.1")
    private static final Pattern KOTLIN_MAP_STYLE_DEPENDENCY_DECLERATION = Pattern
            .compile("[a-z0-9-_]+\\(\\s*group\\s*=\\s*\"([a-z0-9-_\\.]+)\"\\s*,\\s*name\\s*=\\s*\"([a-z0-9-_\\.]+)\"\\s*,\\s*version\\s*=\\s*\"([a-zA-Z0-9-_\\.]+)\"\\s*\\)");

    public GradleBuildScript parse(FileSource buildScriptFile) throws ManifestParseException {
        try (LineScanner scanner = new LineScanner(buildScriptFile.getInputStream())) {
            List<JavaDependency> deps = new ArrayList<JavaDependency>();
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // A line with a whitespace-separated "dependencies" token opens a block. Later
                // lines are searched until one ends in the "}" closing it or the input runs out.
                if (hasDependenciesToken(line)) {
                    int depth = braceBalance(line);
                    do {
                        // The line holding "dependencies" has already been consumed, so the search
                        // runs on the line after it, and the recorded line number is that line's.
                        if (findDependencyDeclaration(scanner) != null) {
                            int currentLine = scanner.getCurrentLineNumber();
                            List<String> libParts = scanner.getCapturedGroups();
                            JavaDependency dep = createEntry(currentLine, libParts);
                            LOGGER.debug("@ line {} collected dependency {}", currentLine, dep);
                            deps.add(dep);
                        }
                        // This consumes the line just searched, and that line is the one checked
                        // for the end of the block.
                        line = scanner.nextLine();
                        if (line != null) depth += braceBalance(line);
                    } while (scanner.hasNextLine() && !(isEndOfBlock(line) && depth <= 0));
                }
            }
            return new GradleBuildScript(deps);
        } catch (IOException e) {
            throw new ManifestParseException(
                    "IO issue encountered while parsing Gradle build configuration script " + buildScriptFile, e);
        }
    }

    private String findDependencyDeclaration(LineScanner scanner) {
        return scanner.findInLine(GROOVY_DEPENDENCY_DECLARATION, GROOVY_MAP_STYLE_DEPENDENCY_DECLARATION,
                KOTLIN_DEPENDENCY_DECLARATION, KOTLIN_MAP_STYLE_DEPENDENCY_DECLERATION);
    }

    private boolean isEndOfBlock(String line) {
        // A line ending in "}" may end the block; the caller also checks the brace depth so the
        // closing brace of a nested block inside it does not.
        return line.trim().endsWith("}");
    }

    private int braceBalance(String line) {
        int balance = 0;
        for (char c : line.toCharArray()) {
            if (c == '{') {
                balance++;
            } else if (c == '}') {
                balance--;
            }
        }
        return balance;
    }

    private JavaDependency createEntry(int currentLine, List<String> libParts) {
        // All four patterns capture group, artifact and version in that order. e.g.
        // "implementation 'org.json:json:20180813'" gives org.json, json, 20180813.
        String groupId = libParts.get(0);
        String artifactId = libParts.get(1);
        String version = libParts.get(2);
        return new JavaDependency(groupId, artifactId, version, currentLine, currentLine);
    }

    private boolean hasDependenciesToken(String line) {
        // Tokens are split on whitespace, so "dependencies {" matches but "dependencies{" does
        // not.
        try (Scanner sc = new Scanner(line)) {
            while (sc.hasNext()) {
                String token = sc.next();
                if ("dependencies".equalsIgnoreCase(token.trim())) {
                    return true;
                }
            }
            return false;
        }
    }

}
