/*
 * Carries the success flag, partial count and error text of an operation, with factories for the
 * usual cases and a merge that combines two results into a new one. Every instance is immutable,
 * so merge and the factories always build new objects, except that merge with null returns the
 * receiver itself. The static helpers sumErrorText and sumPartialEntries hold the combining rules
 * that merge applies.
 */
package com.belraro.common.concepts.bare;

import com.belraro.common.concepts.Result;
import com.belraro.common.functions.StringFunctions;

/**
 * Immutable outcome of an operation. It is written by Gson in front of every uploaded data file and
 * read back the same way, so the JSON names are its three fields: success, partialEntriesNum and
 * errorText. There is no "partial" field: a result is partial when it counts some partial entries,
 * as MavenRunner.MavenResult does; -1 stands for a count never taken and is not partial. Subclasses
 * such as ScanResult may keep a partial flag of their own.
 */
public class BareResult implements Result {

	/**
	 * Separates the error texts of merged results.
	 */
	public static final String ERROR_TEXT_SEPARATOR = "\n";

	private final boolean success;
	private final int partialEntriesNum;
	private final String errorText;

	public BareResult(boolean success, int partialEntriesNum, String errorText) {
		this.success = success;
		this.partialEntriesNum = partialEntriesNum;
		this.errorText = errorText;
	}

	@Override
	public boolean success() {
		return success;
	}

	@Override
	public String errorText() {
		return errorText;
	}

	@Override
	public boolean partial() {
		// A count of 0 or -1 is not partial; for example 3 is partial.
		return partialEntriesNum > 0;
	}

	@Override
	public int partialEntriesNum() {
		return partialEntriesNum;
	}

	@Override
	public String toString() {
		return "[success=" + success() + ", partial=" + partial() + ", #partials=" + partialEntriesNum() + ", error="
				+ errorText() + "]";
	}

	// ---- factories -----------------------------------------------------------------------------

	public static BareResult asSuccess() {
		// Zero partial entries and no error text.
		return new BareResult(true, 0, null);
	}

	public static BareResult asFailure(String reason) {
		// Not partial, with the reason as the error text.
		return new BareResult(false, 0, reason);
	}

	/**
	 * A partial result counts as a success: some entries were produced, the reason tells why the
	 * others are missing. With a count of -1 (unknown) the result is a success carrying the reason,
	 * but partial() is false.
	 */
	public static BareResult asPartial(String reason, int partialEntriesNum) {
		// For example, asPartial("timeout", 3) gives success true, partial true and error
		// "timeout".
		return new BareResult(true, partialEntriesNum, reason);
	}

	/**
	 * A plain copy of any result, dropping whatever else the source carries (dependencies, files,
	 * its own partial flag), so that only the three bare fields get serialized.
	 */
	public static BareResult createFrom(Result result) {
		// Only the interface methods are read, so any Result implementation can be flattened this
		// way.
		return new BareResult(result.success(), result.partialEntriesNum(), result.errorText());
	}

	/**
	 * Like createFrom, but a null result, meaning nothing was produced, stays null. Callers use it
	 * to seed a merge, and BareResult.merge ignores null results in the same way.
	 */
	public static BareResult toBareResult(Result result) {
		return result == null ? null : createFrom(result);
	}

	// ---- merging -------------------------------------------------------------------------------

	/**
	 * Returns a new result, neither side is changed. As in ScanResult.merge: if either side is
	 * partial the merge is a success even when a side failed, otherwise both sides must have
	 * succeeded. Partial counts are added and error texts joined. A null result leaves this one as
	 * it is.
	 */
	public BareResult merge(Result other) {
		if (other == null) {
			// Returning the receiver itself is sound only because results are immutable.
			return this;
		}
		boolean partial = this.partial() || other.partial();
		// For example, this = (false, 0, "a") and other = (true, 2, "b") give partial true, so
		// success is true, the count is 2 and the error is "a\nb". Two failures with no partial
		// entries stay a failure.
		boolean success = (this.success() && other.success()) || partial;
		int partialEntriesNum = sumPartialEntries(this, other);
		String errorText = sumErrorText(this.errorText(), other.errorText());
		return new BareResult(success, partialEntriesNum, errorText);
	}

	/**
	 * Joins two error texts on a new line. A null or empty text is skipped, so null and "x" give "x"
	 * and two empty texts give the first one back.
	 */
	public static String sumErrorText(String one, String two) {
		// The second text is checked first, so when both are empty the first is returned
		// unchanged, whether it is null or "".
		if (StringFunctions.isEmpty(two)) {
			return one;
		}
		if (StringFunctions.isEmpty(one)) {
			return two;
		}
		return one + ERROR_TEXT_SEPARATOR + two;
	}

	/**
	 * Adds the counts of both results. A negative count (-1, never counted) adds nothing, so two
	 * unknown counts give 0.
	 */
	public static int sumPartialEntries(Result one, Result two) {
		// For example, -1 and 3 give 3. The sum is plain int addition with no overflow check.
		return Math.max(0, one.partialEntriesNum()) + Math.max(0, two.partialEntriesNum());
	}
}
