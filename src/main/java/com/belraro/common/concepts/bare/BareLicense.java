/*
 * Describes a license by optional id, name and URLs, and turns a license expression into a set of
 * id-only licenses. Convenience constructors fill the unused fields with null, or with an array
 * for the URLs, all through the three-argument constructor. Equality and hashing read the URL
 * array by content, so licenses built separately with equal arrays match in sets.
 */
package com.belraro.common.concepts.bare;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A license as found locally: an id (often an SPDX identifier), a name or text, and any URLs. Any of
 * them may be missing. Instances are immutable and are used in sets and as Gson map values, so
 * equality covers all three fields, with URLs compared element by element.
 */
public class BareLicense {

	public final String id;
	public final String name;
	public final String[] urls;

	public BareLicense(String id) {
		// An empty array, not null, so an id-only license always has a non-null urls array;
		// collectFromExpression builds every license through this form.
		this(id, null, new String[0]);
	}

	public BareLicense(String id, String url) {
		// The array always has one element, even when url is null; [null] and an empty array are
		// not equal.
		this(id, null, new String[] { url });
	}

	public BareLicense(String name, String[] urls) {
		this(null, name, urls);
	}

	public BareLicense(String id, String name, String[] urls) {
		this.id = id;
		this.name = name;
		// The array is stored without a copy, so changing its elements later changes the hash
		// code; it must not be modified while the license sits in a set.
		this.urls = urls;
	}

	/**
	 * Collects the license ids named in an SPDX-like expression, e.g. "MIT OR Apache-2.0" or
	 * "(MIT AND BSD-3-Clause)". Parentheses are dropped and the operators OR and AND are skipped in
	 * any case, as the logic between licenses is not kept. The older "MIT/Apache-2.0" form is split
	 * on the slash too. Ids keep the order they have in the expression; a blank expression gives an
	 * empty set.
	 */
	public static Set<BareLicense> collectFromExpression(String expression) {
		Set<BareLicense> licenses = new LinkedHashSet<>();
		// For example, "(MIT OR Apache-2.0)/BSD" becomes " MIT OR Apache-2.0  BSD", then trimmed
		// and split into MIT, OR, Apache-2.0 and BSD. A blank expression splits into a single "",
		// which the loop skips. A null expression throws NullPointerException.
		String[] tokens = expression.replace('(', ' ').replace(')', ' ').replace('/', ' ').trim().split("\\s+");
		for (String token : tokens) {
			if (token.isEmpty() || "OR".equalsIgnoreCase(token) || "AND".equalsIgnoreCase(token)) {
				continue;
			}
			// The LinkedHashSet drops repeats, so "MIT OR MIT" gives a single license.
			licenses.add(new BareLicense(token));
		}
		return licenses;
	}

	@Override
	public int hashCode() {
		// Same formula as Objects.hash over the three fields, except that Arrays.hashCode hashes
		// the URLs by content rather than by array identity.
		final int prime = 31;
		int result = 1;
		result = prime * result + Objects.hashCode(id);
		result = prime * result + Objects.hashCode(name);
		result = prime * result + Arrays.hashCode(urls);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BareLicense other = (BareLicense) obj;
		return Objects.equals(id, other.id) && Objects.equals(name, other.name) && Arrays.equals(urls, other.urls);
	}

	@Override
	public String toString() {
		return "[id=" + id + ", name=" + name + ", urls=" + Arrays.toString(urls) + "]";
	}
}
