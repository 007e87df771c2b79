/*
 * Bundles a dependency, the advices found on it, its path from the root, the places it appears,
 * its safe versions and a flag for trees too deep to follow. It is an immutable holder with public
 * final fields, filled either by Gson or by the constructor.
 */
package com.belraro.common.concepts.bare.reports;

import com.belraro.common.concepts.bare.BareAdvice;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLatestVersions;

import java.util.List;
import java.util.Set;

/**
 * The advices found on one dependency, with where it sits in the tree. Gson fills it by field name
 * from the server's security reports ("dependency", "advices", "hierarchy", "locations",
 * "safeVersions"), and the contained analyzer builds it directly.
 */
public class BareSecurityAdvice {

    /**
     * Gson can fill final fields by reflection, which is how instances read from server reports
     * get their values.
     */
    public final BareDependency dependency;
    public final Set<BareAdvice> advices;
    /**
     * The ancestors of the dependency as name@version, from the root down; empty for a direct
     * dependency.
     */
    public final List<String> hierarchy;
    /**
     * The places where the dependency was found, kept as plain strings.
     */
    public final List<String> locations;
    /**
     * May be null when no safe versions are known.
     */
    public final BareLatestVersions safeVersions;
    /**
     * Set when the dependency sits deeper in the tree than reports follow.
     */
    public final boolean deepHierarchy;

    /**
     * The collections are stored as given, without copies, so callers must not change them
     * afterwards.
     */
    public BareSecurityAdvice(BareDependency dependency, Set<BareAdvice> advices, List<String> hierarchy,
            List<String> locations, BareLatestVersions safeVersions, boolean deepHierarchy) {
        this.dependency = dependency;
        this.advices = advices;
        this.hierarchy = hierarchy;
        this.locations = locations;
        this.safeVersions = safeVersions;
        this.deepHierarchy = deepHierarchy;
    }

    @Override
    public String toString() {
        return "[dependency=" + dependency + ", advices=" + advices + ", hierarchy=" + hierarchy + ", locations="
                + locations + ", safe=" + safeVersions + ", deep=" + deepHierarchy + "]";
    }
}
