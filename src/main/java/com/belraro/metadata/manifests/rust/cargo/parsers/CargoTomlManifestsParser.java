/*
 * Extracts dependencies with line ranges from either a Cargo manifest or a Cargo lock file. The
 * constructor reads the raw lines once. parse then opens the source again, parses it as TOML and
 * picks a path from the type of the top-level "package" key. A manifest yields the root package,
 * then its [dependencies] entries, then its [dev-dependencies] entries; a lock file yields one
 * entry per [[package]] element. The raw lines are used only by findLastKeyLineNumber, which
 * extends an end line past values that span several lines.
 */
package com.belraro.metadata.manifests.rust.cargo.parsers;

import com.belraro.metadata.base.FileSource;
import com.belraro.metadata.manifests.ManifestParseException;
import com.belraro.metadata.manifests.rust.RustDependency;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlInvalidTypeException;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

public class CargoTomlManifestsParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(CargoTomlManifestsParser.class);
    /**
     * Both arrays cover bracket arrays and the two TOML multiline string forms.
     */
    private static final String[] MULTILINE_CLOSING_MARKERS = new String[] { "]", "\"\"\"", "'''" };
    private static final String[] MULTILINE_OPENING_MARKERS = new String[] { "[", "\"\"\"", "'''" };

    private final FileSource cargoFile;
    /**
     * Empty when reading failed, which turns off the multiline end-line extension.
     */
    private final List<String> fileLines;

    public CargoTomlManifestsParser(FileSource cargoFile) {
        this.cargoFile = cargoFile;
        this.fileLines = readAllLines(this.cargoFile);
    }

    public List<RustDependency> parse() throws ManifestParseException {
        var dependencies = new ArrayList<RustDependency>();
        try (var is = cargoFile.getInputStream()) {
            var result = Toml.parse(is);
            // tomlj reports syntax errors in the result instead of throwing them, so they are
            // converted to an exception here.
            if (result.hasErrors()) {
                throw new ManifestParseException(
                        "Failed to parse cargo manigest file " + cargoFile + " presenting errors:\n" + result.errors());
            }
            if (!isLockfile(result)) {
                dependencies.addAll(parseRootDependency(result));
                dependencies.addAll(parseDeclaredDependencies(result));
            } else {
                dependencies.addAll(parseLockfileDependencies(result));
            }

        } catch (IOException e) {
            throw new ManifestParseException("IO problem while dealing with file " + cargoFile, e);
        }
        return dependencies;
    }

    private List<RustDependency> parseLockfileDependencies(TomlParseResult result) {
        var dependencies = new ArrayList<RustDependency>();
        TomlArray pakages = result.getArray("package");
        for (int i = 0; i < pakages.size(); i++) {
            int startLine = pakages.inputPositionOf(i).line();
            var pakage = pakages.getTable(i);
            String name = pakage.getString("name");
            String version = pakage.getString("version");
            int endLine = findLastKeyLineNumber(pakage);
            dependencies.add(new RustDependency(name, version, startLine, endLine));
        }
        return dependencies;
    }

    private boolean isLockfile(TomlParseResult result) {
        // In a lock file "package" is an array of tables, and in a manifest it is a single table.
        // getArray throws in the table case and returns null when the key is absent; both cases
        // mean the file is not a lock file.
        try {
            TomlArray res = result.getArray("package");
            return res != null;
        } catch (TomlInvalidTypeException ex) {
            return false;
        }
    }

    private List<RustDependency> parseRootDependency(TomlParseResult result) {
        var dependencies = new ArrayList<RustDependency>();
        TomlTable pakage = result.getTable("package");
        if (pakage != null) {
            int startLine = result.inputPositionOf("package").line();
            String name = pakage.getString("name");
            String version = pakage.getString("version");
            int endLine = findLastKeyLineNumber(pakage);
            RustDependency dep = new RustDependency(name, version, startLine, endLine);
            dependencies.add(dep);
        }
        return dependencies;
    }

    private List<RustDependency> parseDeclaredDependencies(TomlParseResult result) {
        List<RustDependency> dependencies = parseProdDependencies(result);
        dependencies.addAll(parseTestDependencies(result));
        return dependencies;
    }

    private List<RustDependency> parseProdDependencies(TomlParseResult result) {
        return doParseDeclaredDependencies(result, "dependencies");
    }

    private List<RustDependency> parseTestDependencies(TomlParseResult result) {
        return doParseDeclaredDependencies(result, "dev-dependencies");
    }

    private List<RustDependency> doParseDeclaredDependencies(TomlParseResult result, String tableName) {
        final var depes = result.getTable(tableName);
        final var deps = new ArrayList<RustDependency>();
        if (depes != null) {
            Set<String> depNames = depes.keySet();
            for (String depName : depNames) {
                int position = depes.inputPositionOf(depName).line();
                String version = "";
                // A table value such as `{ version = "1", features = [...] }` holds the version
                // inside it. An entry given only by path or git has no version key, so version
                // becomes null.
                if (depes.isTable(depName)) {
                    TomlTable subTable = depes.getTable(depName);
                    version = subTable.getString("version");
                } else {
                    // A bare string such as `serde = "1.0"` is the version itself. A value of any
                    // other type makes getString throw, and that exception leaves parse.
                    version = depes.getString(depName);
                }
                // Start and end are both the key's line, because declared entries are not extended
                // over several lines.
                deps.add(new RustDependency(depName, version, position, position));
            }
        }
        return deps;
    }

    // Last line of the table, extended to the end of a value spanning several lines
    private int findLastKeyLineNumber(TomlTable table) {
        Set<String> keys = table.keySet();
        int lineNum = Integer.MIN_VALUE;
        for (String key : keys) {
            int currLine = table.inputPositionOf(key).line();
            lineNum = Math.max(currLine, lineNum);
        }
        // tomlj positions are 1-based, hence the -1 to index fileLines. The scan continues only
        // when the last key's line holds an opening marker.
        if (!this.fileLines.isEmpty()
                && containsAny(this.fileLines.get(lineNum - 1), MULTILINE_OPENING_MARKERS)) {
            lineNum--;
            int keyIndex = lineNum;
            while (lineNum < this.fileLines.size()) {
                // On the key's own line only the text after the opening marker is checked, because
                // `"""` and `'''` open and close with the same token. `a = ["x"]` still closes at
                // once and returns the key's line.
                String closingText = lineNum == keyIndex
                        ? afterFirstMarker(this.fileLines.get(lineNum), MULTILINE_OPENING_MARKERS)
                        : this.fileLines.get(lineNum).trim();
                // A blank line also ends the scan and is counted as the closing line.
                if (("".equals(this.fileLines.get(lineNum).trim()))
                        || containsAny(closingText, MULTILINE_CLOSING_MARKERS)) {
                    lineNum++;
                    return lineNum;
                }
                lineNum++;
            }

        }
        // Reached when no marker was found, or when the scan ran past the last line. In that case
        // lineNum equals the line count, which is the 1-based number of the last line.
        return lineNum;
    }

    /**
     * Text after the earliest occurrence of any token, or the whole text when none occurs.
     */
    private String afterFirstMarker(String text, String... tokens) {
        int best = -1;
        int bestLen = 0;
        for (String token : tokens) {
            int idx = text.indexOf(token);
            if (idx >= 0 && (best < 0 || idx < best)) {
                best = idx;
                bestLen = token.length();
            }
        }
        // Example: for `a = '''x` the only match is `'''` at index 4, so the result is `x`.
        return best < 0 ? text : text.substring(best + bestLen);
    }

    private boolean containsAny(String text, String... tokens) {
        if (tokens.length == 0) {
            return false;
        }
        for (String token : tokens) {
            if (text.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An IOException here is logged and turned into an empty list, so it does not stop
     * construction.
     */
    private List<String> readAllLines(FileSource fileSource) {
        try {
            return doReadAllLines(fileSource);
        } catch (IOException e) {
            LOGGER.debug("Unable to read all line from "+ fileSource, e);
            return Collections.emptyList();
        }
    }

    private List<String> doReadAllLines(FileSource fileSource) throws IOException {
        try (var reader = newBufferedReader(fileSource)) {
            final var result = new ArrayList<String>();
            String line;
            while ((line = reader.readLine()) != null) {
                result.add(line);
            }
            return result;
        }
    }

    private BufferedReader newBufferedReader(FileSource fileSource) throws IOException {
        // Decodes with the platform default charset. The caller's try-with-resources closes the
        // BufferedReader and, with it, the stream.
        final var reader = new InputStreamReader(fileSource.getInputStream());
        return new BufferedReader(reader);
    }

}
