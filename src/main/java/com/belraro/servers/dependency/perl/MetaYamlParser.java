/*
 * Reads a META.yml-style manifest (file name from PerlConfig) by binding it with a Jackson YAML
 * mapper onto MetaYaml. MetaYaml then builds the root dependency, with compile-scoped children
 * from its requires map, and a single license string that is wrapped into a set. Like the JSON
 * parser, it returns null for a missing or unreadable file. originalManifest changes only after a
 * successful read.
 */
package com.belraro.servers.dependency.perl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.CollectionFunctions;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaYamlParser implements PerlManifestParser {

    private static final Logger log = LoggerFactory.getLogger(MetaYamlParser.class);

    private final PerlConfig config;
    /**
     * Created once per parser and reused for every parse call.
     */
    private final ObjectMapper mapper;
    
    private File originalManifest;

    public MetaYamlParser(PerlConfig config) {
        this.config = config;
        this.mapper = new ObjectMapper(new YAMLFactory());
    }

    @Override
    public MetaInfo parse(File folder) {
        MetaYaml entry = null;

        File file = metaFile(folder);
        if (!file.exists()) return null;

        try {
            entry = mapper.readValue(file, MetaYaml.class);
        } catch (final IOException e) {
            log.warn("Unexpected exception parsing meta yaml file {}", file);
            return null;
        }
        
        originalManifest = metaFile(folder);

        // The two-argument MetaInfo constructor marks this result as partial; a license that is
        // absent becomes whatever CollectionFunctions.asSet returns for null.
        return new MetaInfo(entry.generateRoot(), CollectionFunctions.asSet(entry.license));
    }
    
    @Override
    public File originalManifest() {
        return originalManifest;
    }

    private File metaFile(File folder) {
        return new File(folder, config.perlMetaYamlFile());
    }

    public boolean supports(File folder) {
        return metaFile(folder).exists();
    }

    /**
     * Only name, version, license and requires are bound; ignoreUnknown lets every other top-level
     * key pass without error.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class MetaYaml {

        @JsonProperty
        private String name;

        @JsonProperty
        private String version;

        @JsonProperty
        private String license;

        /**
         * Expected to map module names to version strings, e.g. Moose: 2.2.
         */
        @JsonProperty
        private Map<String, String> requires;

        /**
         * Missing name or version fall back to "Project" and "--", the same defaults as the JSON
         * parser.
         */
        BareDependency generateRoot() {
            final String name = this.name == null ? "Project" : this.name;
            final String version = this.version == null ? "--" : this.version;
            return new BareDependency(name, version, BareDependency.Scope.root,
                    false, generateRequires());
        }

        /**
         * Returns an empty set when requires is absent or empty; otherwise each entry becomes a
         * compile-scoped dependency, with "0" rewritten to "--".
         */
        Set<BareDependency> generateRequires() {
            if (requires == null || requires.size() == 0) {
                return Collections.emptySet();
            }

            final Set<BareDependency> depes = new HashSet<>();
            for (final Map.Entry<String, String> nameAndVersion : requires
                    .entrySet()) {
                String ver = nameAndVersion.getValue();
                if ("0".equals(ver)) ver = "--";
                depes.add(new BareDependency(nameAndVersion.getKey(), ver,
                        BareDependency.Scope.compile));
            }

            return depes;
        }
    }
}
