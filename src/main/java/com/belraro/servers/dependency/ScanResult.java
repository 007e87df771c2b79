/*
 * A BareResult that also carries a set of dependencies and its own partial flag. It provides
 * factories for success, failure and partial scans, and a merge that combines two results.
 */
package com.belraro.servers.dependency;

import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class ScanResult extends BareResult {
    private final Set<BareDependency> dependencies;
    private final boolean partial;

    public ScanResult(Result result) {
        // Takes success, entry count and error text from the Result, with no dependencies and
        // partial set to false.
        this(result, Collections.emptySet(), false);
    }

    public ScanResult(Result result, Set<BareDependency> dependencies) {
        // Inherits the partial flag from the given Result.
        this(result, dependencies, result.partial());
    }

    public ScanResult(Result result, Set<BareDependency> dependencies, boolean partial) {
        this(result.success(), dependencies, result.partialEntriesNum(), result.errorText(), partial);
    }

    public ScanResult(boolean success, Set<BareDependency> dependencies, int partialEntriesNum, String errorText, boolean partial) {
        super(success, partialEntriesNum, errorText);
        // The set is copied, so later changes to the caller's set do not affect this result; a
        // null set throws NullPointerException.
        this.dependencies = new HashSet<>(dependencies);
        this.partial = partial;
    }

    public Set<BareDependency> getDependencies() {
        return dependencies;
    }

    @Override
    public boolean partial() {
        return partial;
    }

    @Override
    public String toString() {
        return "[success=" + success() + ", partial=" + partial()
                + ", #depes=" + dependencies.size() + ", #partials=" + partialEntriesNum() + ", error=" + errorText()
                + "]";
    }

    public static ScanResult asFailure() {
        return new ScanResult(BareResult.asFailure("Unexpected failure"));
    }

    public static ScanResult asFailure(String reason) {
        return new ScanResult(BareResult.asFailure(reason));
    }

    public static ScanResult asPartial(String reason, Set<BareDependency> partialDependencies) {
        // A partial scan counts as success. The partial entry count comes from
        // BareDependency.sizeof over the dependencies, and the reason goes into errorText.
        return new ScanResult(true, partialDependencies, BareDependency.sizeof(partialDependencies), reason, true);
    }

    public static ScanResult asPartial(String reason, Collection<BareDependency> partialDependencies) {
        // Passing through a TreeSet orders the dependencies and drops those that compare equal, so
        // the elements must be comparable.
        return asPartial(reason, new TreeSet<>(partialDependencies));
    }

    public static ScanResult asSuccess() {
        return new ScanResult(BareResult.asSuccess());
    }

    public static ScanResult asSuccess(Set<BareDependency> dependencies) {
        return new ScanResult(BareResult.asSuccess(), dependencies);
    }

    public static ScanResult asSuccess(Collection<BareDependency> dependencies) {
        return asSuccess(new TreeSet<>(dependencies));
    }

    /**
     * Partial outranks failure: a failed result merged with a partial one gives success and
     * partial both true, while a failed result merged with a plain success gives false. The
     * dependencies are the union of both sets.
     */
    public ScanResult merge(ScanResult other) {
        boolean partial = this.partial() || other.partial();
        boolean success = (this.success() && other.success()) || partial;
        int partialEntriesNum = sumPartialEntries(this, other);
        String errorText = sumErrorText(this.errorText(), other.errorText());
        Set<BareDependency> dependencies = new HashSet<>();
        dependencies.addAll(this.dependencies);
        dependencies.addAll(other.dependencies);
        return new ScanResult(success, dependencies, partialEntriesNum, errorText, partial);
    }

    public BareResult toBare() {
        return toBareResult(this);
    }
}
