/*
 * Jackson model of a package-lock.json that reads only the "packages" object, through
 * PackageLockJsonV3Deserializer, and ignores every other property, lockfileVersion included.
 */
package com.belraro.metadata.manifests.nodejs.npm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.belraro.metadata.manifests.DependencyLocation;
import com.belraro.metadata.manifests.nodejs.NodeJsLockfile;
import com.belraro.metadata.manifests.nodejs.deserializers.PackageLockJsonV3Deserializer;

import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageLockJsonV3 implements NodeJsLockfile {

  private final List<NpmDependency> packages;

  @JsonCreator
  public PackageLockJsonV3(
      @JsonProperty("packages") @JsonDeserialize(
          using = PackageLockJsonV3Deserializer.class) List<NpmDependency> packages) {
    this.packages = packages;
  }

  @Override
  public List<DependencyLocation> listDependencies() {
    if (this.packages == null) {
      // Null, not an empty list, when the file has no "packages" key.
      return null;
    }
    // Copied into a fixed-size list typed as DependencyLocation, separate from the field.
    return Arrays.asList(this.packages.toArray(new NpmDependency[this.packages.size()]));
  }

  @Override
  public String getVersion() {
    // Fixed, since lockfileVersion is not read into this class.
    return "3";
  }

  @Override
  public String toString() {
    return "PackageLockJsonV3 [version=" + getVersion() + ", packages=" + this.packages + "]";
  }
}
