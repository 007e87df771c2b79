/*
 * Builds dependency graphs from text in which each line names one edge as two quoted coordinates
 * joined by an arrow. process reads a file line by line and hands each line to ingest, which
 * parses both ends, finds or creates a BareDependency for each through addDependency and links
 * source to destination. Nodes live in one map per scope, keyed by group:artifact:version, so
 * coordinates repeated across lines resolve to one shared node whose links accumulate; results are
 * read per scope through dependencies.
 */
package com.belraro.servers.dependency;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

public abstract class AbstractDotDependencyParser {

    /**
     * Parsed coordinates of one edge end; identifier leaves out packaging and scope, so references
     * differing only in packaging share a node within one scope map.
     */
    @Immutable
    protected static class Reference {

        private final String group;
        private final String artifact;
        private final String version;
        private final BareDependency.Scope scope;
        private final String packaging;
        private final String identifier;
        private final boolean optional;

        public Reference(String group, String artifact, String version, BareDependency.Scope scope, String packaging, boolean optional) {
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
            return "[group=" + group + ", artifact=" + artifact + ", version=" + version + ", scope=" + scope + ", package=" + packaging + "]";
        }
    }

    protected static final Pattern LINE_PATTERN = Pattern.compile("\"(.*)\" -> \"(.*)\"");

    private final Logger log;
    private final Map<Scope, Map<String, BareDependency>> dependenciesByScope;

    public AbstractDotDependencyParser(Logger log) {
        this.log = log;
        // One map is created for every Scope value up front, so lookups by any parsed scope always
        // find a map.
        this.dependenciesByScope = new HashMap<>();
        for (Scope scope : Scope.values()) {
            this.dependenciesByScope.put(scope, new HashMap<>());
        }
    }

    /**
     * Both ends are parsed before any node is created, so a line with one unparsable end adds
     * nothing; such lines and non-matching lines return false.
     */
    protected boolean ingest(String line) {
        Matcher matcher = LINE_PATTERN.matcher(line);
        if (!matcher.find() || matcher.groupCount() != 2) {
            log.debug("Discarding not-matching line: '{}'", line);
            return false;
        }

        Reference source = parseReferenceSafely(matcher.group(1));
        Reference destin = parseReferenceSafely(matcher.group(2));
        if (source == null || destin == null) {
            log.warn("Discarding offending line, unable to parse references: {}", line);
            return false;
        }

        BareDependency sourceLib = addDependency(source);
        BareDependency destinLib = addDependency(destin);

        sourceLib.addDependency(destinLib);

        return true;
    }

    /**
     * Nodes are named group:artifact and stored under group:artifact:version in the reference's
     * scope map, so the same coordinates under another scope become a separate node.
     */
    protected BareDependency addDependency(Reference reference) {
        BareDependency library = findDependency(reference);
        if (library == null) {
            library = new BareDependency(reference.group + ":" + reference.artifact, reference.version, reference.scope, reference.optional);
            dependenciesByScope.get(reference.scope).put(reference.identifier(), library);
        }
        return library;
    }

    /**
     * Any exception from parseReference becomes null, which ingest treats like an unparsable end.
     */
    protected Reference parseReferenceSafely(String text) {
        try {
            return parseReference(text);
        }
        catch (Exception any) {
            log.warn("Unexpected exception parsing reference with text '" + text + "'", any);
            return null;
        }
    }

    protected Reference parseReference(String text) {
        boolean optional = false;

        // Words after the coordinates are dropped; only a second word of exactly (optional) marks
        // the reference optional.
        String[] mains = text.split("\\s+");
        if (mains.length > 1) {
            text = mains[0];
            optional = "(optional)".equals(mains[1]);
        }

        String[] tokens = text.split(":");
        if (tokens.length < 4) {
            return null;
        }

        String group = tokens[0];
        String artifact = tokens[1];
        String packaging = tokens[2];
        String version = tokens[3];
        Scope scope;

        // Four tokens are group:artifact:packaging:version with root scope, five add a scope, six
        // and seven carry a classifier before the version: g:a:jar:tests:1.2:test gives version
        // 1.2 and scope test, and a seventh token is ignored.
        switch (tokens.length) {
        case 4:
            scope = Scope.root;
            break;
        case 5:
            scope = parseScope(tokens[4]);
            break;
        case 6:
            version = tokens[4]; // yes the version needs to switch with the classifier
            scope = parseScope(tokens[5]);
            break;
        case 7:
            version = tokens[4]; // yes the version needs to switch with the classifier
            scope = parseScope(tokens[5]);
            break;
        default:
            log.warn("Unable to parse line: '{}', it's made of {} tokens!", text, tokens.length);
            scope = null;
        }

        // An unsupported token count or a null from parseScope makes the whole reference null.
        return scope == null ? null : new Reference(group, artifact, version, scope, packaging, optional);
    }

    protected Scope parseScope(String text) {
        return Scope.parse(text);
    }

    /**
     * FileReader uses the platform default charset; results of ingest are ignored, so bad lines
     * are only logged.
     */
    public void process(File source) throws IOException, FileNotFoundException {
        log.debug("Loading info from file {} of {} bytes", source, source.length());
        try (BufferedReader reader = new BufferedReader(new FileReader(source))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                log.debug("Parsing line {}", line);
                ingest(line);
            }
        }
    }

    public Collection<BareDependency> dependencies(Scope scope) {
        // The view wraps the live map values, so later ingestion into this scope shows through it.
        return Collections.unmodifiableCollection(this.dependenciesByScope.get(scope).values());
    }

    protected BareDependency findDependency(Reference reference) {
        Map<String, BareDependency> dependencies = findDependencies(reference.scope);
        return dependencies.get(reference.identifier());
    }

    protected Map<String, BareDependency> findDependencies(Scope scope) {
        return this.dependenciesByScope.get(scope);
    }

}
