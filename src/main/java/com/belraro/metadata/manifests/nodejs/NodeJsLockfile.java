/*
 * Common view of a parsed Node.js lockfile: its dependency locations, plus a version string
 * defaulting to "1".
 */
package com.belraro.metadata.manifests.nodejs;

import com.belraro.metadata.manifests.DependencyLocation;

import java.util.List;

public interface NodeJsLockfile {

  static final String DEFAULT_VERSION = "1";

  List<DependencyLocation> listDependencies();

  default String getVersion() {
    return DEFAULT_VERSION;
  }
}
