/*
 * Holds a dependency's name and version together with the first and last manifest lines it spans.
 * ConanFileParser gives both as the same line, because each reference it finds lies on a single
 * line.
 */
package com.belraro.metadata.manifests.cpp;

import com.belraro.metadata.manifests.DependencyLocation;

/**
 * A class to represent any C++ project dependency
 *
 */
public class CppDependency extends DependencyLocation {
    private int startLineNum;
    private int endLineNum;

    public CppDependency(String name, String version, int startLineNum, int endLineNum) {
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
}
