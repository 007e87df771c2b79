package com.belraro.metadata.manifests.java.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.belraro.metadata.manifests.java.JavaDependency;
import com.belraro.metadata.manifests.java.maven.deserializers.PomXmlDependenciesDeserializer;
import com.belraro.metadata.manifests.java.maven.deserializers.PomXmlParentDeserializer;

import java.util.Collections;
import java.util.List;

/**
 * Only the coordinates, parent and dependencies are mapped. Any other pom element is dropped
 * instead of failing the mapping.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PomXml {

    /**
     * Marks a missing groupId or version. PomXmlParser compares against this exact text to reject
     * a pom.
     */
    public static final String UNSET_VALUE = "--";

    /*
     * Sometimes poms do not define their package names, so they just
     * inherit the one from the parent. By convention the "coordinate"
     * of a pom is usually <groupId, artifactId, version> so, since the
     * parent dependency only has a name and a version then it makes
     * the most sense to treat the parent as a proper dependency, hence
     * the reason why this property is of type JavaDependency.
     */
    private JavaDependency root;

    private JavaDependency parent;

    private List<JavaDependency> dependencies;

    @JsonCreator
    public PomXml(
            @JsonProperty("groupId") String groupId,
            @JsonProperty("artifactId") String artifactId,
            @JsonProperty("version") String version,
            @JsonProperty(value = "parent")
            @JsonDeserialize(using = PomXmlParentDeserializer.class) JavaDependency parent,
            @JsonProperty(value = "dependencies")
            @JsonDeserialize(using = PomXmlDependenciesDeserializer.class) List<JavaDependency> dependencies) {
        this.parent = parent;
        // Never null from here on, so callers can iterate without a check.
        this.dependencies = dependencies == null ? Collections.emptyList() : dependencies;

        // Note that root is only defined by things that are passed in the constructor
        // or are in turn derived from them: this has important logical implication
        // for what it means to be a root node in our model
        if (parent != null) {
            // A missing groupId or version is taken from the parent, but artifactId never is. With
            // no groupId or version and a parent org.example 1.0, the root is org.example, app,
            // 1.0. Either can still be null if the parent lacks it. The root has no place in the
            // file, hence lines 0.
            root = new JavaDependency(
                    parseNull(groupId, this.parent.getGroupId()),
                    artifactId,
                    parseNull(version, this.parent.getVersion()),
                    0,
                    0);
        } else {
            // Without a parent, a missing groupId or version becomes UNSET_VALUE.
            root = new JavaDependency(
                    parseNull(groupId, UNSET_VALUE),
                    artifactId,
                    parseNull(version, UNSET_VALUE),
                    0,
                    0);
        }
    }

    public static String parseNull(String text, String defaultValue) {
        return text == null ? defaultValue : text;
    }

    public List<JavaDependency> dependencies() {
        return dependencies;
    }

    public JavaDependency getParent() {
        return parent;
    }

    public JavaDependency getRoot() {
        return root;
    }

    @Override
    public String toString() {
        return "PomXml [root=" + root + ", parent=" + parent + ", dependencies=" + dependencies + "]";
    }
}
