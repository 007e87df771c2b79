/*
 * Describes one Java library dependency as a group id, an artifact id and a version, plus the
 * first and last source lines where it was declared. The name passed to DependencyLocation and
 * returned by getName joins the two ids with a colon; for example, org.json and json give
 * org.json:json.
 */
package com.belraro.metadata.manifests.java;

import com.belraro.metadata.manifests.DependencyLocation;

public class JavaDependency extends DependencyLocation {

    private final String groupId;
    private final String artifactId;
    private final int startLine;
    private final int endLine;

    public JavaDependency(String groupId, String artifactId, String version, int startLine, int endLine) {
        super(formName(groupId, artifactId), version);
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.startLine = startLine;
        this.endLine = endLine;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    @Override
    public String getName() {
        return formName(groupId, artifactId);
    }

    @Override
    public int getStartLineNum() {
        return startLine;
    }

    @Override
    public int getEndLineNum() {
        return endLine;
    }

    private static String formName(String groupId, String artifactId) {
        // String concatenation turns a null id into the text null; for example, a null group id
        // with json gives null:json.
        return groupId + ":" + artifactId;
    }

    @Override
    public String toString() {
        return "JavaDependency [groupId=" + groupId + ", artifactId=" + artifactId + ", startLine=" + startLine
                + ", endLine=" + endLine + "]";
    }

}
