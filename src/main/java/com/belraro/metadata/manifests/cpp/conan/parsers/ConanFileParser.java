/*
 * Scans a conanfile line by line for package references written as name/version, optionally
 * followed by @user/channel, and ignores every other construct. Each match becomes a CppDependency
 * whose start and end line are both the scanner's current line. A single line can give several
 * dependencies, because matches are collected repeatedly before the scanner moves on. An
 * IOException while opening or reading is rethrown as a ManifestParseException.
 */
package com.belraro.metadata.manifests.cpp.conan.parsers;

import com.belraro.metadata.base.FileSource;
import com.belraro.metadata.manifests.ManifestParseException;
import com.belraro.metadata.manifests.cpp.CppDependency;
import com.belraro.metadata.manifests.general.LineScanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A parser that for the moment supports only requires format <code>key/value</code>
 * with optional version or version range. It is a really lazy parser that does not
 * consider any other language structure than the improved key/value couple with
 * optional version.
 *
 */
public class ConanFileParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConanFileParser.class);

    /**
     * A name or plain version starts with a letter, digit or underscore, followed by 1 to 50 of
     * those characters or + . -. That makes 2 to 51 characters in all, so a one-character name
     * such as "z" does not match.
     */
    private static final String CONAN_PACKAGE_NAMING_REGEX = "[a-zA-Z0-9_][a-zA-Z0-9_\\+\\.-]{1,50}";
    private static final Pattern CONAN_PACKAGE_REFERENCE_STANDARD = Pattern.compile("(" + CONAN_PACKAGE_NAMING_REGEX + ")/(" + CONAN_PACKAGE_NAMING_REGEX + ")(@\\w+\\/\\w+)?");
    /**
     * The version group keeps its brackets. For "boost/[>1.60 <1.70]", '>' is the optional
     * operator, '1' is the required first character, and ".60 <1.70" falls within the repeated
     * set, so the version is "[>1.60 <1.70]".
     */
    private static final Pattern CONAN_PACKAGE_REFERENCE_WITH_VERSION_RANGE = Pattern.compile("(" + CONAN_PACKAGE_NAMING_REGEX + ")/(\\[[<>^~=]?[\\*a-zA-Z0-9_][,|\\*\\s<>=a-zA-Z0-9_\\+\\.-]{0,50}\\])(@\\w+\\/\\w+)?");

    public List<CppDependency> parse(FileSource conanfile) throws ManifestParseException {
        List<CppDependency> res = new ArrayList<>();
        try (LineScanner scanner = new LineScanner(conanfile.getInputStream())) {
            LOGGER.debug("Collecting dependencies info from conanfile {}", conanfile);
            while (scanner.hasNextLine()) {
                // This loop keeps taking matches from the current line until none is left. Only
                // then does nextLine move to the next line.
                while (findPackageReference(scanner) != null) {
                    int currentLineNo = scanner.getCurrentLineNumber();
                    List<String> groups = scanner.getCapturedGroups();
                    String name = groups.get(0);
                    String version = groups.get(1);
                    CppDependency dep = new CppDependency(name, version, currentLineNo, currentLineNo);
                    LOGGER.debug("- @ line {} collected dependency {}", currentLineNo, dep);
                    res.add(dep);
                }
                scanner.nextLine();
            }
        } catch (IOException e) {
            // The message names the source through its toString, which for a file source is the
            // path.
            throw new ManifestParseException("IO issue encountered while parsing conanfile " + conanfile, e);
        }
        LOGGER.debug("Collected {} dependencies from conanfile {}", res.size(), conanfile);
        return res;
    }

    private String findPackageReference(LineScanner scanner) {
        // references with a version range are tried before standard references
        return scanner.findInLine(CONAN_PACKAGE_REFERENCE_WITH_VERSION_RANGE, CONAN_PACKAGE_REFERENCE_STANDARD);
    }
}
