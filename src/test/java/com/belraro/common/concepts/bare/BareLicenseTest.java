/*
 * Checks that BareLicense.collectFromExpression turns a license expression into the set of
 * BareLicense values for its identifiers. Surrounding spaces are trimmed, operators and
 * parentheses are dropped, and an identifier named twice appears once.
 */
package com.belraro.common.concepts.bare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BareLicenseTest {

	/**
	 * Builds the expected set for each assertion. assertEquals relies on Set.equals, so insertion
	 * order does not count and the outcome rests on how BareLicense defines equality.
	 */
	private static Set<BareLicense> licenses(String... ids) {
		Set<BareLicense> result = new LinkedHashSet<>();
		Arrays.stream(ids).forEach(id -> result.add(new BareLicense(id)));
		return result;
	}

	@Test
	void singleIdentifier() {
		assertEquals(licenses("MIT"), BareLicense.collectFromExpression("MIT"));
		assertEquals(licenses("Apache-2.0"), BareLicense.collectFromExpression("  Apache-2.0 "));
	}

	@Test
	void operatorsAreSkipped() {
		assertEquals(licenses("MIT", "Apache-2.0"), BareLicense.collectFromExpression("MIT OR Apache-2.0"));
		// The operator is recognised in lowercase as well as in uppercase.
		assertEquals(licenses("MIT", "Zlib"), BareLicense.collectFromExpression("MIT and Zlib"));
		// A slash splits identifiers even when no spaces surround it.
		assertEquals(licenses("MIT", "Apache-2.0"), BareLicense.collectFromExpression("MIT/Apache-2.0"));
	}

	@Test
	void parenthesesAreDropped() {
		assertEquals(licenses("MIT", "BSD-3-Clause"), BareLicense.collectFromExpression("(MIT AND BSD-3-Clause)"));
		assertEquals(licenses("MIT", "Apache-2.0", "Unicode-DFS-2016"),
				BareLicense.collectFromExpression("(MIT OR Apache-2.0) AND Unicode-DFS-2016"));
		// the same id named twice is collected once
		assertEquals(licenses("MIT"), BareLicense.collectFromExpression("(MIT) OR MIT"));
	}
}
