/*
 * Defines the contract for generators that detect a .NET project folder and produce its dependency
 * tree, together with the Outcome value they return. An Outcome records which generator produced
 * it, a Result and a set of root dependencies. Outcomes from several folders or generators are
 * combined with merge and judged with isValid. Shared constants provide a matcher that excludes
 * nothing and ready-made outcomes for unsupported and excluded folders.
 */
package com.belraro.servers.dependency.dotnet.generators;

import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.servers.dependency.MultiPathMatcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.PathMatcher;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface BasicGenerator {

	public static final PathMatcher NO_EXCLUSIONS = MultiPathMatcher.FALSE;

	static final Result RESULT_SUCCESS = BareResult.asSuccess();

	/**
	 * Built with a null generator, so their from field reads "system".
	 */
	static final Outcome UNSUPPORTED = new Outcome((BasicGenerator) null, BareResult.asFailure("unsupported"), Collections.emptySet());
	static final Outcome EXCLUDED = new Outcome((BasicGenerator) null, BareResult.asFailure("excluded"), Collections.emptySet());

	public boolean supports(File folder);

	public Outcome generateDependencies(File folder, PathMatcher exclusions) throws IOException;

	public Outcome generateDependencies(File folder, PathMatcher exclusions, BareDependency.Scope scope) throws IOException;

	class Outcome {

		public final String from;
		public final Result result;
		public final Set<BareDependency> roots;

		public Outcome(BasicGenerator generator, Result result, Set<BareDependency> roots) {
			// Rejects a null result or null roots, so toString, merge and isValid can use both
			// without checks.
			if (result == null || roots == null)
				throw new NullPointerException();

			this.from = (null == generator ? "system" : generator.getClass().getSimpleName());
			this.roots = roots;
			this.result = result;
		}

		/**
		 * Skips the null checks and keeps from exactly as given, which lets merge carry over the
		 * first outcome's source name.
		 */
		private Outcome(String from, Result result, Set<BareDependency> roots) {
			this.from = from;
			this.result = result;
			this.roots = roots;
		}

		public static Outcome success(BasicGenerator generator, Set<BareDependency> roots) {
			return new Outcome(generator, RESULT_SUCCESS, roots);
		}

		public static Outcome failure(BasicGenerator generator, String reason) {
			return new Outcome(generator, BareResult.asFailure(reason), Collections.emptySet());
		}

		/**
		 * A success with no roots, used as the neutral starting point for merging; isValid is
		 * false for it.
		 */
		public static Outcome noop() {
			return new Outcome((BasicGenerator) null, RESULT_SUCCESS, Collections.emptySet());
		}

		@Override
		public String toString() {
			return "from=" + from + ",success=" + result.success() + ",#roots=" + roots.size() + "," + roots;
		}

		/**
		 * Keeps this outcome's from, combines the results through BareResult, and unions the root
		 * sets, so equal roots appear only once.
		 */
		public Outcome merge(Outcome other) {
			String from = this.from;
			Result result = BareResult.toBareResult(this.result).merge(other.result);
			Set<BareDependency> roots = Stream.concat(this.roots.stream(), other.roots.stream())
					.collect(Collectors.toSet());

			return new Outcome(from, result, roots);
		}

		/**
		 * Needs at least one root and a successful or partial result; a success with no roots is
		 * not valid.
		 */
		public boolean isValid() {
			return !roots.isEmpty() && (result.success() || result.partial());
		}

	}

}
