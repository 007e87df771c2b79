/*
 * Turns text lines into a dependency graph. Each line is matched against the subclass-supplied
 * pattern, its two captured groups are parsed into references by the subclass's parseReference,
 * and the destination is recorded as a dependency of the source. Nodes are shared per scope and
 * keyed by group:artifact:version, so repeated mentions of a library extend one node rather than
 * creating copies. Lines come from a whole file through process or one at a time through ingest,
 * and dependencies(scope) reads the accumulated nodes afterwards.
 */
package com.belraro.servers.dependency.java;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Parses dependencies in dot format: each line matching the pattern
 * provides a source and a destination reference.
 */
public abstract class DotDependencyParser {

    private static final Logger log = LoggerFactory.getLogger(DotDependencyParser.class);

    protected final Pattern linePattern;
    /**
     * Holds one map per Scope, all filled in the constructor, so a lookup by a reference's scope
     * finds a map from the first line on.
     */
    protected final Map<Scope, Map<String, BareDependency>> dependenciesByScope;

    @Immutable
    public static class Reference {
        public final String group;
        public final String artifact;
        public final String version;
        public final Scope scope;
        public final String packaging;
        /**
         * Computed once and used as the deduplication key in addDependency; toString prints a
         * different, display-only form.
         */
        public final String identifier;
        public final boolean optional;

        public Reference(String group, String artifact, String version, Scope scope, String packaging, boolean optional) {
            this.group = group;
            this.artifact = artifact;
            this.version = version;
            this.scope = scope;
            this.packaging = packaging;
            this.identifier = this.group + ":" + this.artifact + ":" + this.version;
            this.optional = optional;
        }

        public String identifier() {
            return identifier;
        }

        @Override
        public String toString() {
            return group + ":" + artifact + "@" + version + " (scope=" + scope + ", pkg=" + packaging + ")";
        }
    }

    public DotDependencyParser(Pattern pattern) {
        this.linePattern = pattern;
        this.dependenciesByScope = new HashMap<>();
        for (Scope scope : Scope.values())
            this.dependenciesByScope.put(scope, new HashMap<>());
    }

    public void process(File source) throws IOException, FileNotFoundException {
        log.debug("Loading info from file {} of {} bytes", source, source.length());
        try (BufferedReader reader = new BufferedReader(new FileReader(source))) {
            String line;
            while ((line = reader.readLine()) != null) {
                log.debug("Parsing line [{}]", line);
                ingest(line);
            }
        }
    }

    public void ingest(String line) {
        Matcher matcher = linePattern.matcher(line);
        // find accepts a match anywhere in the line, not only across the whole line. groupCount
        // depends only on the pattern, so a pattern without exactly two groups discards every
        // line.
        if (matcher.find() && matcher.groupCount() == 2) {
            Reference source = parseReferenceSafely(matcher.group(1));
            Reference destin = parseReferenceSafely(matcher.group(2));
            // If either side fails to parse, the whole line is dropped, so no node is created even
            // for the side that did parse.
            if (source == null || destin == null) {
                log.warn("Discarding offending line, unable to parse references: {}", line);
                return;
            }

            BareDependency sourceLib = addDependency(source);
            BareDependency destinLib = addDependency(destin);

            // addDependency returns the stored node when one exists, so edges from different lines
            // accumulate on the same source object.
            sourceLib.addDependency(destinLib);
        } else {
            log.debug("Discarding not-matching line: '{}'", line);
        }
    }

    protected BareDependency addDependency(Reference reference) {
        Map<String, BareDependency> dependencies = dependenciesByScope.get(reference.scope);

        // Example: org.x:lib:1.0 seen first as compile and then as test gives two separate nodes,
        // one in each scope map. The node's name drops the version, and its optional flag comes
        // from the first reference seen.
        BareDependency library = dependencies.get(reference.identifier());
        if (library == null) {
            library = new BareDependency(
                    reference.group + ":" + reference.artifact,
                    reference.version,
                    reference.scope,
                    reference.optional);
            dependencies.put(reference.identifier(), library);
        }
        return library;
    }

    /**
     * Any exception from the subclass parser becomes null plus a warning, which ingest treats as
     * an unparseable line instead of letting the run stop.
     */
    protected Reference parseReferenceSafely(String text) {
        try {
            return parseReference(text);
        } catch (Exception any) {
            log.warn("Unexpected exception parsing reference with text '" + text + "'", any);
            return null;
        }
    }

    protected abstract Reference parseReference(String text);

    protected Scope parseScope(String text) {
        return Scope.parse(text);
    }

    public Set<BareDependency> dependencies(Scope scope) {
        // Returns a fresh set on each call, so callers can change it without touching the stored
        // map.
        return new HashSet<>(dependenciesByScope.get(scope).values());
    }
}
