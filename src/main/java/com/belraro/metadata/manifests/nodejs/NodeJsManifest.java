/*
 * Wraps one Node.js lockfile on disk. The constructor parses it at once through NodeJsLockParser
 * and records whether that succeeded. Lookups and listings then read the parsed lockfile,
 * answering null or an empty list when parsing failed instead of throwing. Equality and hashing
 * use only the file, so two instances for the same path are equal whatever their parse outcome.
 */
package com.belraro.metadata.manifests.nodejs;

import com.belraro.metadata.base.FileSource;
import com.belraro.metadata.manifests.DependencyLocation;
import com.belraro.metadata.manifests.ManifestFile;
import com.belraro.metadata.manifests.nodejs.parsers.NodeJsLockParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeJsManifest implements ManifestFile {

  private static final Logger LOGGER = LoggerFactory.getLogger(NodeJsManifest.class);

  private NodeJsLockfile lockfile;
  private File manifestFile;
  /**
   * Set only after the parser returns; stays false if any exception is thrown, and the other
   * methods check it before touching lockfile.
   */
  private boolean valid = false;

  public NodeJsManifest(File manifestFile) {
    this.manifestFile = manifestFile;
    parseManifest(manifestFile);
  }

  private void parseManifest(File manifestFile) {
    NodeJsLockParser parser = new NodeJsLockParser();
    try {
      lockfile = parser.parse(createFileSource(manifestFile));
      valid = true;
      LOGGER.debug("Successfully loaded {} via {}", lockfile, manifestFile);
    } catch (Exception e) {
      LOGGER.debug("NodeJs lockfile " + manifestFile + " parsing failed", e);
    }
  }

  @Override
  public DependencyLocation findDependency(String name, String version) {
    if (!isValid()) {
      LOGGER.debug("Impossible to find dependency! Invalid nodejs manifest {}", manifestFile);
      return null;
    }
    // Both name and version must match exactly; among duplicates the first in lockfile order wins,
    // and no match yields null.
    return lockfile.listDependencies().stream()
        .filter(d -> name.equals(d.getName()) && version.equals(d.getVersion())).findFirst()
        .orElse(null);
  }

  @Override
  public boolean isValid() {
    return valid;
  }

  @Override
  public File getFile() {
    return manifestFile;
  }

  private FileSource createFileSource(final File aFile) {
    // Each getInputStream call opens a new stream on the file, so every read starts at the
    // beginning; toString yields the file path.
    return new FileSource() {

      @Override
      public InputStream getInputStream() throws IOException {
        return new FileInputStream(aFile);
      }

      @Override
      public String toString() {
        return aFile.toString();
      }

    };
  }

  @Override
  public List<DependencyLocation> getDependencies() {
    if (!isValid()) {
      LOGGER.debug("No dependencies available! Invalid nodejs manifest {}", manifestFile);
      return new ArrayList<>();
    }
    // Copied into an ArrayList so the caller gets a resizable list of its own.
    return new ArrayList<>(lockfile.listDependencies());
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((manifestFile == null) ? 0 : manifestFile.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    NodeJsManifest other = (NodeJsManifest) obj;
    if (manifestFile == null) {
      if (other.manifestFile != null)
        return false;
    } else if (!manifestFile.equals(other.manifestFile))
      return false;
    return true;
  }

}
