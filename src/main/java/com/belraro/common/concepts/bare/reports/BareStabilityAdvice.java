/*
 * Holds one dependency's stability advice: its name and version, the latest patch, minor and major
 * versions to suggest, and a set of exclusion ids. The filtering constructor rebuilds an advice
 * against a set of safe latest versions, keeping each suggested version only when a safe
 * counterpart exists and the comparator does not rank it above the suggestion. Every constructor
 * chains to the six-argument one, which assigns scope null.
 */
package com.belraro.common.concepts.bare.reports;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLatestVersions;
import com.belraro.common.concepts.utils.VersionNumberComparator;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public class BareStabilityAdvice {

    private static final VersionNumberComparator VERSION_COMPARATOR = new VersionNumberComparator();

    public final String name;
    public final String version;
    public final BareDependency.Scope scope;
    public final String latestPatch;
    public final String latestMinor;
    public final String latestMajor;
    /**
     * The copying constructors pass the source advice's set reference along, while the
     * five-argument constructor supplies an immutable empty set.
     */
    public final Set<UUID> exclusions;

    public BareStabilityAdvice(BareStabilityAdvice other) {
        this(other.name, other.version, other.latestPatch, other.latestMinor, other.latestMajor, other.exclusions);
    }

    /**
     * With null safes each version is carried over unchanged; otherwise patch, minor and major are
     * each filtered independently through computeFinalVersion.
     */
    public BareStabilityAdvice(BareStabilityAdvice other, BareLatestVersions safes) {
        this(other.name, other.version,
                latestPatch(other, safes),
                latestMinor(other, safes),
                latestMajor(other, safes),
                other.exclusions);
    }

    public BareStabilityAdvice(String name, String version,
            String latestPatch, String latestMinor, String latestMajor) {
        this(name, version, latestPatch, latestMinor, latestMajor, Collections.emptySet());
    }

    public BareStabilityAdvice(String name, String version,
            String latestPatch, String latestMinor, String latestMajor, Set<UUID> exclusions) {
        this.name = name;
        this.version = version;
        this.scope = null;
        this.latestPatch = latestPatch;
        this.latestMinor = latestMinor;
        this.latestMajor = latestMajor;
        this.exclusions = exclusions;
    }

    @Override
    public String toString() {
        return "[name=" + name + ", version=" + version + ", scope=" + scope + ", patch=" + latestPatch + ", minor=" + latestMinor
                + ", major=" + latestMajor + ", exclusions=" + exclusions + "]";
    }

    private static String latestMajor(BareStabilityAdvice other, BareLatestVersions safes) {
        return (safes == null
                ? other.latestMajor
                : computeFinalVersion(other.latestMajor, safes.getLatestMajor()));
    }

    private static String latestMinor(BareStabilityAdvice other, BareLatestVersions safes) {
        return (safes == null
                ? other.latestMinor
                : computeFinalVersion(other.latestMinor, safes.getLatestMinor()));
    }

    private static String latestPatch(BareStabilityAdvice other, BareLatestVersions safes) {
        return (safes == null
                ? other.latestPatch
                : computeFinalVersion(other.latestPatch, safes.getLatestPatch()));
    }

    /**
     * Drops the suggestion (returns null) when no safe version is known or when the comparator
     * orders the safe version after the current one; an equal or lower-ranked safe version keeps
     * currVersion, so if the comparator places safe 2.1 after current 2.0 the result is null.
     */
    private static String computeFinalVersion(String currVersion, String safeVersion) {
        if (safeVersion == null) return null;
        if (VERSION_COMPARATOR.compare(safeVersion, currVersion) > 0) {
            return null;
        }
        return currVersion;
    }
}
