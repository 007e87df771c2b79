/*
 * Holds a dependency's name and version, which go to the DependencyLocation base, plus a start and
 * end line number that are fixed at construction and returned by the overridden getters.
 */
package com.belraro.metadata.manifests.belraro.thirdparty;

import com.belraro.metadata.manifests.DependencyLocation;

public class ADependencyLocation extends DependencyLocation {

    private final int startLineNum;
    private final int endLineNum;

    public ADependencyLocation(String name, String version, int startLineNum, int endLineNum) {
        super(name, version);

        this.startLineNum = startLineNum;
        this.endLineNum = endLineNum;
    }

    @Override
    public int getStartLineNum() {
        return startLineNum;
    }

    @Override
    public int getEndLineNum() {
        return endLineNum;
    }

    @Override
    public String toString() {
        // Reports only the line range, not the name or version.
        return "ADependencyLocation [startLineNum=" + startLineNum + ", endLineNum=" + endLineNum + "]";
    }
}
