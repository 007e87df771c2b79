package com.belraro.servers.dependency.dotnet.generators;

import java.util.Objects;

/**
 * A target framework of a project.assets.json file. The name and version come from a "targets"
 * key such as ".NETCoreApp,Version=v6.0"; the alias is the matching key under
 * "project.frameworks", such as "net6.0". A targets key without a version gives a null version
 * and the whole key as name. Equality uses name and version only, as the alias may be swapped
 * after creation.
 */
public class Framework {

    private final String name;
    private final String version;
    private String alias;

    public Framework(String name, String version, String alias) {
        this.name = name;
        this.version = version;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * The "targets" key in 'NAME,Version=VERSION' notation, e.g. ".NETCoreApp,Version=v6.0".
     */
    public String asVersionedTargetsKey() {
        return name + ",Version=" + version;
    }

    /**
     * The "targets" key this framework was read from: the versioned key, or the bare name when
     * the key carried no version.
     */
    public String asTargetsKey() {
        return version == null ? name : asVersionedTargetsKey();
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Framework other = (Framework) obj;
        return Objects.equals(name, other.name) && Objects.equals(version, other.version);
    }

    @Override
    public String toString() {
        return "Framework [name=" + name + ", version=" + version + ", alias=" + alias + "]";
    }
}
