/*
 * Dependency location with fixed first and last line numbers, given at construction and reported
 * through the overridden line getters.
 */
package com.belraro.metadata.manifests.nodejs.npm;

import com.belraro.metadata.manifests.DependencyLocation;

public class NpmDependency extends DependencyLocation {

  private final int startLineNum;
  private final int endLineNum;

  public NpmDependency(String name, String version, int startLineNum, int endLineNum) {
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
