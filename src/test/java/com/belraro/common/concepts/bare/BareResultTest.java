/*
 * Checks BareResult.merge. Success needs both sides to succeed, unless either side is partial.
 * Partial entry counts are summed, and -1 adds nothing. Error texts are joined with a newline.
 * Both inputs are left unchanged.
 */
package com.belraro.common.concepts.bare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BareResultTest {

	@Test
	void mergeSucceedsOnlyWhenBothSucceedOrEitherIsPartial() {
		BareResult success = BareResult.asSuccess();
		BareResult failure = BareResult.asFailure("boom");

		assertTrue(success.merge(BareResult.asSuccess()).success());

		// Merging a failure into a success fails in either order, and the result is not partial
		// because neither side carried partial entries.
		BareResult failed = success.merge(failure);
		assertFalse(failed.success());
		assertFalse(failed.partial());
		assertFalse(failure.merge(success).success());

		// The partial side outweighs the failure, so the merged result is both successful and
		// partial.
		BareResult rescued = failure.merge(BareResult.asPartial("some missing", 2));
		assertTrue(rescued.success());
		assertTrue(rescued.partial());

		// merge returns a new result and leaves both sides alone
		assertTrue(success.success());
		assertFalse(failure.success());
		// a null result is ignored
		assertSame(success, success.merge(null));
	}

	@Test
	void mergeAddsPartialEntries() {
		// The partial counts add up: 3 + 4 gives 7.
		BareResult merged = BareResult.asPartial("a", 3).merge(BareResult.asPartial("b", 4));
		assertEquals(7, merged.partialEntriesNum());
		assertTrue(merged.partial());

		// -1 is a count never taken: it adds nothing and is not partial on its own
		assertEquals(3, BareResult.asPartial("a", 3).merge(BareResult.asPartial("b", -1)).partialEntriesNum());
		assertFalse(BareResult.asPartial("unknown", -1).partial());
		assertEquals(0, BareResult.asSuccess().merge(BareResult.asSuccess()).partialEntriesNum());
	}

	@Test
	void mergeJoinsErrorTexts() {
		// Two failures keep merge order, with a newline between their texts. When only one side
		// has text, that text passes through unchanged.
		assertEquals("one\ntwo", BareResult.asFailure("one").merge(BareResult.asFailure("two")).errorText());
		assertEquals("one", BareResult.asFailure("one").merge(BareResult.asSuccess()).errorText());
		assertEquals("two", BareResult.asSuccess().merge(BareResult.asFailure("two")).errorText());
		// sumErrorText treats an empty text as absent, so no leading newline appears, and two
		// nulls stay null.
		assertEquals("two", BareResult.sumErrorText("", "two"));
		assertNull(BareResult.sumErrorText(null, null));
	}
}
