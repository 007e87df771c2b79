/*
 * Looks up BareComponent arrays by SHA-1 values or by names, returning maps keyed by String.
 */
package com.belraro.servers.dependency;

import com.belraro.common.concepts.bare.BareComponent;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public interface Sha1Resolver {
	/**
	 * Resolver that never finds anything: both lookups return an empty map and never throw.
	 */
	Sha1Resolver NOOP_RESOLVER = new Sha1Resolver() {
		@Override
		public Map<String, BareComponent[]> findComponentsBySHa1(Collection<String> sha1s) throws IOException {
			return Collections.emptyMap();
		}

		@Override
		public Map<String, BareComponent[]> findComponentsByName(Collection<String> names) throws IOException {
			return Collections.emptyMap();
		}
	};

	Map<String, BareComponent[]> findComponentsBySHa1(Collection<String> sha1s) throws IOException;

	Map<String, BareComponent[]> findComponentsByName(Collection<String> names) throws IOException;
}
