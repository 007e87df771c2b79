/*
 * Holds one package record from a Yocto license.manifest (package name, version, recipe name and
 * the raw LICENSE text). It converts itself into a BareDependency tagged with the yocto ecosystem,
 * and it splits the license text into separate identifiers.
 */
package com.belraro.servers.dependency.yocto;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.CollectionFunctions;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Class used to collect and store the information collected
 * in ``license.manifest`` Yocto files.
 */
public class YoctoManifestEntry {

    public final String packageName;
    public final String packageVersion;
    public final String recipeName;
    /**
     * Raw LICENSE value as read, still holding its & and | operators.
     */
    public final String licenseIdens;

    public YoctoManifestEntry(final String packageName,
            final String packageVersion,
            final String recipeName,
            final String licenseRow) {
        this.packageName = packageName;
        this.packageVersion = packageVersion;
        this.recipeName = recipeName;
        this.licenseIdens = licenseRow;
    }

    @Override
    public String toString() {
        return "[name=" + packageName +
                ", version=" + packageVersion +
                ", recipeName=" + recipeName +
                ", license=" + licenseIdens + "]";
    }

    public BareDependency toBare(final BareDependency.Scope scope) {
        return toBare(scope, null);
    }

    /**
     * The bare has compile or caller-given scope, is not a dev dependency, and has no children;
     * aggregateByRecipes adds children later.
     */
    public BareDependency toBare(final BareDependency.Scope scope, final String location) {
        final BareDependency bare = new BareDependency(
                packageName, packageVersion, scope,
                false,
                CollectionFunctions.asSet(new BareDependency[0]), // empty dependencies
                CollectionFunctions.asSet(location));
        bare.setEcosystem("yocto");
        return bare;
    }

    /**
     * Returns an empty set for a null or empty row. Otherwise it splits on either operator and
     * keeps no duplicates, for example "MIT & GPL-2.0 | MIT" gives {MIT, GPL-2.0}. Because
     * String.split drops trailing empty strings, a row ending in "&" adds no empty identifier.
     */
    public Set<String> getLicenseIdentifiers() {
        if (licenseIdens == null || licenseIdens.isEmpty()) {
            return Collections.emptySet();
        }

        // split on '&' or '|', ignoring the surrounding spaces
        return Arrays.stream(licenseIdens.split("\\s*[|&]\\s*"))
                .map(String::trim)
                .collect(Collectors.toSet());
    }

}
