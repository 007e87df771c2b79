/*
 * Holds one Maven artifact read from a Bazel file, together with that file's root-relative path
 * and the declared checksum, and converts it to the common BareDependency form.
 */
package com.belraro.servers.dependency.bazel.java;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.CollectionFunctions;

public class BazelJavaDependency {
    public final String name;
    public final String version;
    public final String path;
    public final String sha1;

    public BazelJavaDependency(String name, String version, String path, String sha1) {
        this.name = name;
        this.version = version;
        this.path = path;

        this.sha1 = sha1;
    }

    /**
     * Builds a leaf in the given scope that has no children and has the source file path as its
     * only location; the sha1 is not carried into the result.
     */
    public BareDependency toBare(BareDependency.Scope scope) {
        BareDependency bare = new BareDependency(this.name, this.version, scope, false,
                CollectionFunctions.asSet(new BareDependency[0]),  CollectionFunctions.asSet(this.path));
        bare.setEcosystem(Language.java.name());

        return bare;
    }

    @Override
    public String toString() {
        return "{" +
                "name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", path='" + path + '\'' +
                ", sha1='" + sha1 + '\'' +
                '}';
    }
}
