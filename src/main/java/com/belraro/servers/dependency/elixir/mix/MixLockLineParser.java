/*
 * Turns one lock file line into a dependency with its declared children. The text after the first
 * colon is cut at commas, brackets and braces into trimmed, non-empty parts. The second and third
 * parts give name and version. From index 5 on, each part starting with ":" and followed by
 * another part gives a child.
 */
package com.belraro.servers.dependency.elixir.mix;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.CollectionFunctions;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixLockLineParser {

    private static final Logger log = LoggerFactory.getLogger(MixLockLineParser.class);

    /**
     * Build tools excluded by name; a listed tool met at a child position yields no child.
     */
    private static final Set<String> BANNED = CollectionFunctions.asSet(new String[]{"rebar3", "mix"});

    public BareDependency parseLine(String line) {
        int isc = line.indexOf(":");
        if (isc == -1) {
            log.debug("Discarding line \"{}\"", line);
            return null;
        }
        String data = line.substring(isc + 1);
        List<String> parts = collectParts(data);
        // For data {:hex, :foo, "1.0", ...} the parts start :hex, :foo, "1.0", giving foo at 1.0,
        // and at least three parts are needed. For :git entries the name comes from the quoted key
        // before the colon instead, prefixed with ":" so collectDependency strips it like the
        // others.
        String uncleanName = parts.get(0).equals(":git") ? ":" + cleanup(line.substring(0, isc)) : parts.get(1);
        BareDependency parent = collectDependency(uncleanName, parts.get(2));
        collectChildren(parent, parts);

        log.debug("Collected {} from line \"{}\"", parent, line);

        return parent;
    }

    private List<String> collectParts(String data) {
        String[] bareParts = data.split("\\,|\\[|\\]|\\{|\\}");
        List<String> parts = Arrays.stream(bareParts)
                .map(x -> x.trim())
                .filter(x -> x.length() > 0)
                .collect(Collectors.toList());
        return parts;
    }

    private void collectChildren(BareDependency parent, List<String> parts) {
        // With six parts or fewer there are no children. A part ":bar" followed by "~> 1.0" gives
        // child bar with version ~> 1.0, while parts like "hex: :bar" do not start with ":" and
        // are passed over.
        if (parts.size() <= 6) {
            log.debug("Skipping parts {}", parts);
            return;
        }

        for (int i = 5; i < parts.size(); i++) {
            String part = parts.get(i);
            if (part.startsWith(":")) {
                if (i + 1 < parts.size()) {
                    BareDependency child = collectDependency(parts.get(i), parts.get(i + 1));
                    if (child != null) {
                        parent.addDependency(child);
                    }
                } else {
                    log.warn("Unable to collect children from parts {}", parts);
                }
            }
        }
    }

    private BareDependency collectDependency(String uncleanName, String uncleanVersion) {
        String name = cleanup(uncleanName).substring(1);
        if (BANNED.contains(name)) {
            return null;
        }

        String version = cleanup(uncleanVersion);
        return new BareDependency(name, version, BareDependency.Scope.compile);
    }

    /**
     * Trims and strips one pair of surrounding double quotes; the text must be non-empty after
     * trimming.
     */
    private String cleanup(String text) {
        String res = text.trim();
        if (res.charAt(0) == '\"' && res.charAt(res.length() - 1) == '\"') {
            res = res.substring(1, res.length() - 1);
        }
        return res;
    }
}
