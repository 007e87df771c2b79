/*
 * A BareResult that also carries the output File of an operation, with factories that build
 * success and failure results from BareResult ones.
 */
package com.belraro.servers.dependency;

import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareResult;

import java.io.File;

public class FileResult extends BareResult {
    private final File output;

    public FileResult(Result result) {
        this(result, null);
    }

    public FileResult(Result result, File output) {
        // Copies success, partial entry count and error text from the given Result.
        this(result.success(), output, result.partialEntriesNum(), result.errorText(), false);
    }

    public FileResult(boolean success, File output, int partialEntriesNum, String errorText, boolean partial) {
        // Only success, entry count and error text reach the base type. Output may be null, as it
        // is for the one-argument constructor and both failure factories.
        super(success, partialEntriesNum, errorText);
        this.output = output;
    }

    public File output() {
        return output;
    }

    @Override
    public String toString() {
        return "[success=" + success() + ", partial=" + partial() + ", #output=" + output + ", #partials=" + partialEntriesNum() + ", error=" + errorText() + "]";
    }

    /**
     * Falls back to a fixed generic reason when the caller gives none.
     */
    public static FileResult asFailure() {
        return new FileResult(BareResult.asFailure("Unexpected failure"));
    }

    public static FileResult asFailure(String reason) {
        return new FileResult(BareResult.asFailure(reason));
    }

    public static FileResult asSuccess(File output) {
        return new FileResult(BareResult.asSuccess(), output);
    }

    public BareResult toBare() {
        return toBareResult(this);
    }
}
