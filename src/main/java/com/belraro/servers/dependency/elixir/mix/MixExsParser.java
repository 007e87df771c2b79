/*
 * Extracts an application and its direct dependencies from a mix project file with a line-based
 * mode switch. A "def project do" or "defp deps do" line opens a block, and "end" or another def
 * line resets the mode. Project lines set the app name and version, and deps lines add children.
 * Lines starting with "@" outside blocks define properties that later values may name. The
 * file-based process passes the file's relative path to DependencyGenerator.updateAllLocations for
 * the result.
 */
package com.belraro.servers.dependency.elixir.mix;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.StringFunctions;
import com.belraro.servers.dependency.DependencyGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixExsParser {

    private enum ExsMode {
        none, project, deps
    };

    private static final Logger log = LoggerFactory.getLogger(MixExsParser.class);

    public MixExsParser() {
    }

    public BareDependency process(File folder, MixConfig config) throws IOException {
        File exsFile = new File(folder, config.mixDepsFileName());
        try (BufferedReader reader = new BufferedReader(new FileReader(exsFile))) {
            BareDependency root = process(reader);
            String manifestPath = DependencyGenerator.asRelativeForFile(folder, exsFile);
            DependencyGenerator.updateAllLocations(Collections.singleton(root), Collections.singleton(manifestPath));
            return root;
        }
    }

    /**
     * Returns null when no app or version line appears inside a project block. A line whose mode
     * differs from the current one only switches the mode and is not processed further. An "end"
     * seen while already in none falls through to property handling.
     */
    public BareDependency process(BufferedReader reader) throws IOException {
        BareDependency app = null;
        Map<String, String> props = new HashMap<>();
        ExsMode mode = ExsMode.none;
        String line;
        while ((line = reader.readLine()) != null) {
            log.debug("Parsing line '{}'", line);
            line = line.trim();
            ExsMode newMode = extractMode(line);
            if (newMode != null && newMode != mode) {
                mode = newMode;
                continue;
            }

            if (mode == ExsMode.project) {
                app = parseAppInfo(app, line, props);
                continue;
            }

            if (mode == ExsMode.deps) {
                parseDependency(app, line, props);
                continue;
            }

            if (!StringFunctions.isEmptyOrWhitespaces(line) && line.charAt(0) == '@') {
                parseProperty(line, props);
            }

        }

        return app;
    }

    private void parseProperty(String line, Map<String, String> props) {
        String[] keyAndValue = line.split("\\s+");
        if (keyAndValue.length == 2) {
            String key = keyAndValue[0].trim();
            String val = keyAndValue[1].trim().replaceAll("\"", "");
            props.put(key, val);
            log.debug("Loaded property {}={}", key, val);
        }
    }

    /**
     * Requires a non-null app, so the project block must come before deps. {:phoenix, "~> 1.4"},
     * loses its braces, colons, quotes, comma and comparison signs and becomes tokens phoenix and
     * 1.4, giving child phoenix. The constraint is dropped and the version is always "--".
     * One-token lines, like a lone "]", add nothing.
     */
    private void parseDependency(BareDependency app, String line, Map<String, String> props) {
        // Found a commented out line
        if (line.isEmpty() || line.charAt(0) == '#') {
            return;
        }

        String text = line.replaceAll("\\{|\\}|\\:|\"|,|\\~|\\>|\\<|\\=|\\[", "");
        String[] nameAndVersion = text.trim().split("\\s+");
        if (nameAndVersion.length >= 2) {
            String name = parseProp(props, nameAndVersion[0]);
            BareDependency child = new BareDependency(name, "--", BareDependency.Scope.compile);
            log.debug("Found child dependency: {}", child);
            app.addDependency(child);
        }
    }

    private BareDependency parseAppInfo(BareDependency app, String line, Map<String, String> props) {
        String[] tokens = line.split(":|\\s+|,|\\[");
        List<String> parts = Arrays.stream(tokens)
                .filter(x -> !x.isEmpty())
                .map(x -> x.toLowerCase())
                .collect(Collectors.toList());
        if (parts.size() != 2) {
            return app;
        }
        String part = unquoted(parts.get(1));
        switch (parts.get(0)) {
        case "app":
            app = updateName(app, parseProp(props, part));
            log.debug("App updated to {}", app);
            break;
        case "version":
            app = updateVersion(app, parseProp(props, part));
            log.debug("App updated to {}", app);
            break;
        }

        return app;
    }

    private String unquoted(String text) {
        return text.replaceAll("\"", "");
    }

    private BareDependency updateName(BareDependency app, String name) {
        if (app == null) {
            app = new BareDependency(name, null, BareDependency.Scope.root);
        } else {
            app.updateName(name);
        }
        return app;
    }

    /**
     * A version seen before any name creates the app with an empty name, which a later app line
     * replaces.
     */
    private BareDependency updateVersion(BareDependency app, String version) {
        if (app == null) {
            app = new BareDependency("", version, BareDependency.Scope.root);
        } else {
            app.updateVersion(version);
        }
        return app;
    }

    /**
     * Returns null for lines that do not change mode. A three-token line starting with "def" (so
     * also defp) and ending in "do" selects the mode named by its middle token. Unknown names, as
     * in "def application do", give none. Other three-token def lines and lines starting with
     * "end" also give none.
     */
    private ExsMode extractMode(String line) {
        if (line == null || line.isEmpty() || line.charAt(0) == '#') {
            return null;
        }

        ExsMode mode = null;
        String[] tokens = line.split("\\s+|\"");

        if (tokens.length == 3 && tokens[0].startsWith("def")) {
            if ("do".equals(tokens[2])) {
                try {
                    mode = ExsMode.valueOf(tokens[1]);
                    log.debug("Parse new mode {}", mode);
                } catch (Exception any) {
                    log.debug("Cannot parse mode {} - reset to none", tokens[1]);
                    mode = ExsMode.none;
                }
            } else {
                mode = ExsMode.none;
                log.debug("New def found, mode reset to none");
            }
        } else if (tokens.length > 0 && "end".equals(tokens[0])) {
            mode = ExsMode.none;
            log.debug("Current mode closed and reset to none");
        }

        return mode;
    }

    private String parseProp(Map<String, String> props, String name) {
        if (props.containsKey(name)) {
            return props.get(name);
        }
        return name;
    }

}
