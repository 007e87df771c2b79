/*
 * Jackson model of a package-lock.json that keeps only "lockfileVersion" and "dependencies" and
 * ignores all other properties; the dependencies object goes through PackageLockJsonDeserializer.
 */
package com.belraro.metadata.manifests.nodejs.npm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.belraro.metadata.manifests.DependencyLocation;
import com.belraro.metadata.manifests.nodejs.NodeJsLockfile;
import com.belraro.metadata.manifests.nodejs.deserializers.PackageLockJsonDeserializer;

import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageLockJson implements NodeJsLockfile {

  private final String lockfileVersion;
  private final List<NpmDependency> dependencies;

  @JsonCreator
  public PackageLockJson(@JsonProperty("lockfileVersion") int version,
      @JsonProperty("dependencies") @JsonDeserialize(
          using = PackageLockJsonDeserializer.class) List<NpmDependency> dependencies) {
    // The numeric lockfile version is kept as text, so 2 becomes "2", to fit getVersion's String
    // type.
    this.lockfileVersion = version + "";
    this.dependencies = dependencies;
  }

  @Override
  public List<DependencyLocation> listDependencies() {
    // A lockfile with no "dependencies" key gives null here rather than an empty list.
    if (this.dependencies == null) {
      return null;
    }
    // Copying into a new array detaches the result from the field and widens the element type to
    // DependencyLocation; the returned list is fixed-size.
    return Arrays.asList(this.dependencies.toArray(new NpmDependency[this.dependencies.size()]));
  }

  @Override
  public String getVersion() {
    return this.lockfileVersion;
  }

  @Override
  public String toString() {
    return "PackageLockJson [version=" + this.lockfileVersion + ", dependencies="
        + this.dependencies + "]";
  }
}
