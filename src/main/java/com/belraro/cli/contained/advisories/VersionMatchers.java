/*
 * Interprets version-range strings and checks dependency versions against them. findForRange walks
 * an ordered list of matchers and returns the first whose isDefinedByString accepts the
 * expression. Order matters because the last, CatchAllMatcher, accepts everything and never
 * matches. The forms handled are a single version (no comma or pipe), an interval with bracket or
 * parenthesis bounds around a comma, and pipe-separated alternatives, which recurse through
 * findForRange piece by piece. The matchers keep no per-expression state and are shared by every
 * caller.
 */
package com.belraro.cli.contained.advisories;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.utils.VersionNumberComparator;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.StringFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class VersionMatchers {

	/**
	 * A suffix that contains one of these markers marks a platform build, not a prerelease, in
	 * RangeMatcher.isBeta.
	 */
	public static final Set<String> CPU_ARCHS = CollectionFunctions.asSet("x86", "arm64", "java", "x64", "arm32", "amd64");
	
	interface VersionMatcher {

    	/**
    	 * Sentinel bounds that extractBoundaryVersions puts in place of an open lower or upper
    	 * end.
    	 */
    	String MIN_VERSION = String.valueOf(Integer.MIN_VALUE);
		String MAX_VERSION = String.valueOf(Integer.MAX_VALUE);

		boolean isDefinedByString(String expression);

        boolean matches(String expression, String someVersion);

		List<String> getFixedVersions(String expression);

    }


	/**
	 * Public and mutable: adding a matcher after CatchAllMatcher has no effect, since lookup stops
	 * at the first match.
	 */
	public static List<VersionMatcher> availableMatchers = new ArrayList<>();

	static {
		availableMatchers.add(new SingleVersionMatcher());
		availableMatchers.add(new RangeMatcher());
		availableMatchers.add(new DisjointVersionMatcher());
		availableMatchers.add(new CatchAllMatcher());
	}

	public static VersionMatcher findForRange(String expression) {
		for (VersionMatcher matcher : availableMatchers) {
			if (matcher.isDefinedByString(expression)) {
				return matcher;

			}
		}

		// With CatchAllMatcher registered, only an emptied list reaches this. A null expression
		// instead fails inside the first matcher's contains call.
		throw new IllegalArgumentException("Cannot find a matcher for the provided expression");
	}
 
	/**
	 * True only when a specific matcher applies. A null expression, or any other failure, gives
	 * false.
	 */
	public static boolean isMatchable(String expression) {
		try {
			VersionMatcher matcher = findForRange(expression);
			return !matcher.getClass().equals(CatchAllMatcher.class);
		} catch (Exception all) {
			return false;
		}
	}

	static class SingleVersionMatcher implements VersionMatcher {

		@Override
		public boolean isDefinedByString(String expression) {
			// An empty string is refused here and by the other specific matchers, so it ends up
			// with CatchAllMatcher.
			return !expression.contains(",") && !expression.contains("|") && expression.length() > 0;
		}

		@Override
		public boolean matches(String expression, String someVersion) {
			// Plain string equality after normalization, with no ordering: "1" and "1.0.0" match,
			// but "1.0" and "1.00" do not.
			return normalize(someVersion).equals(normalize(expression));
		}

		private String normalize(String version) {
			if (StringFunctions.isEmpty(version)) {
				return "";
			}

			version = version.toLowerCase();

			// sometimes people suffix with .v
			version = version.replaceAll(".v", ".");

			// sometimes a release is like 2.3-2 (debian)
			version = version.replaceAll("-", ".");

			// sometimes we prefix with a v
			if (version.startsWith("v")) {
				version = version.substring(1);
			}

			// Short versions are padded to three parts, so "1" becomes "1.0.0". "2.3-2" becomes
			// "2.3.2" and is returned as it is.
			String[] tokens = version.split("\\.");
			if (tokens.length >= 3) {
				return version; // assuming well formed version here
			}

			// we only have one or two tokens, let's fill in the rest
			String[] parts = new String[3];
			System.arraycopy(tokens, 0, parts, 0, tokens.length);
			for (int i = 0; i < parts.length; i++) {
				if (parts[i] == null) {
					parts[i] = "0";
				}
			}

			return parts[0] + "." + parts[1] + "." + parts[2];

		}

		@Override
		public List<String> getFixedVersions(String expression) {
			return Collections.emptyList();
		}

	}

	static class RangeMatcher implements VersionMatcher {

		@Override
        public boolean isDefinedByString(String expression) {
            return expression.contains(",") && !expression.contains("|");
        }

		@Override
		public boolean matches(String expression, String depVersion) {
			if (BareDependency.isNullVersion(depVersion)) {
				return false;
			}

			String version;
			boolean isBeta;
			// A leading "v" is stripped and the version is treated as a release, skipping suffix
			// handling.
			if (depVersion.startsWith("v")) {
				version = depVersion.substring(1);
				isBeta = false;
			} else {
				version = cleanupFromBeta(depVersion);
				isBeta = isBeta(version, depVersion);
			}

			// Only the first and last characters count: '[' or ']' makes that end inclusive, and
			// anything else, such as '(' or ')', makes it exclusive.
			boolean includedLower = isInclusive(expression.substring(0, 1));
			boolean includedHigher = isInclusive(expression.substring(expression.length() - 1, expression.length()));

			String[] versions = extractBoundaryVersions(expression);

			// For a prerelease the upper check uses >=, so "2.0-beta1" matches "[1.0,2.0)" while
			// "2.0" does not.
			if (isBeta) {
				return (isGreater(version, versions[0]) || includedLower && areEquals(version, versions[0]))
						// a beta version precedes its release, so it still matches when it
						// reaches the upperbound
						&& (isGreaterOrEqual(versions[1], version) || includedHigher && areEquals(version, versions[1]));
			}

			return (isGreater(version, versions[0] ) || includedLower && areEquals(version, versions[0]))
					&& (isGreater(versions[1], version) || includedHigher && areEquals(version, versions[1]));
		}

		private boolean isBeta(String version, String originalVersion) {
			// Equal lengths mean cleanupFromBeta cut nothing.
			if((originalVersion.length() == version.length())) {
				return false; // no suffix was removed, so it is a release
			}
				
			for(String arch : CPU_ARCHS) {
				if(originalVersion.contains(arch)) {
					return false; // it had an architecture suffix (e.g. +java)
				}
			}
			
			return true; // it contains something else, beware!
		}

		private final char[] BETA_SEPARATORS = { '+', '-', '_' };

		private String cleanupFromBeta(String depVersion) {
			String version = depVersion;
			// Separators are tried in turn, each cutting at its first occurrence: "2.0-rc1"
			// becomes "2.0" and "1.2.3+java" becomes "1.2.3".
			for (char separator : BETA_SEPARATORS) {
				int separatorIndex = version.indexOf(separator);
				if (separatorIndex != -1) {
					version = version.substring(0, separatorIndex);
				}
			}
			return version;
		}

		public boolean isGreaterOrEqual(String s1, String s2) {
			return comparator.compare(s1, s2) >= 0;
		}

		public boolean isGreater(String s1, String s2) {
			return comparator.compare(s1, s2) > 0;
		}

		public boolean areEquals(String s1, String s2) {
			return comparator.compare(s1, s2) == 0;
		}

		/**
		 * "[1.0, 2.0)" yields ["1.0", "2.0"]. "(,1.5]" yields [MIN_VERSION, "1.5"] because the
		 * blank left side is replaced.
		 */
		private String[] extractBoundaryVersions(String expression) {
			String[] splits = expression.replace(" ", "").replace("[", " ").replace("]", " ").replace("(", " ")
					.replace(")", " ").replace(".RELEASE", "").split(",");
			if (StringFunctions.isEmptyOrWhitespaces(splits[0])) {
				splits[0] = MIN_VERSION;
			} else {
				splits[0] = splits[0].trim();
			}
			if (StringFunctions.isEmptyOrWhitespaces(splits[1])) {
				splits[1] = MAX_VERSION;
			} else {
				splits[1] = splits[1].trim();
			}
			return splits;
		}

		private boolean isInclusive(String l) {
			return l.equals("[") || l.equals("]");
		}

		@Override
		public List<String> getFixedVersions(String expression) {
			// Only an exclusive upper bound counts as a fix: "[1.0,2.0)" gives ["2.0"], while
			// "[1.0,2.0]" and "[1.0,)" give none.
			boolean hasfix = expression.charAt(expression.length() - 1) == ')';
			if (hasfix) {
				String[] versions = extractBoundaryVersions(expression);
				String fixedVersion = versions[1].trim();
				if (fixedVersion != MAX_VERSION) {
					return Collections.singletonList(fixedVersion);
				}
			}
			return Collections.emptyList();
		}

	}

	/**
	 * Fallback for unrecognized expressions: it never matches and reports no fixes, which makes
	 * isMatchable return false.
	 */
	static class CatchAllMatcher implements VersionMatcher {

		@Override
		public boolean isDefinedByString(String expression) {
			return true;
		}

		@Override
		public boolean matches(String expression, String someVersion) {
			return false;
		}

		@Override
		public List<String> getFixedVersions(String expression) {
			return Collections.emptyList();
		}

	}

	/**
	 * "[1.0,1.5)|[2.0,2.3)" matches when any piece matches, and its fixes are ["1.5", "2.3"] in
	 * piece order.
	 */
	static class DisjointVersionMatcher implements VersionMatcher {

		@Override
		public boolean isDefinedByString(String expression) {
			return expression.contains("|");
		}

		@Override
		public boolean matches(String expression, String someVersion) {
			List<String> expressions = Arrays.asList(expression.split("\\|"));
			for (String singleExpression : expressions) {
				if (findForRange(singleExpression).matches(singleExpression, someVersion)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public List<String> getFixedVersions(String expression) {
			List<String> fixes = new ArrayList<>();
			List<String> expressions = Arrays.asList(expression.split("\\|"));
			for (String singleExpression : expressions) {
				List<String> fix = findForRange(singleExpression).getFixedVersions(singleExpression);
				if (fix != null) {
					fixes.addAll(fix);
				}
			}
			return fixes;
		}

	}

	
	/**
	 * Initialized after the matcher list, but it is read only while matches runs.
	 */
	private static VersionNumberComparator comparator = new VersionNumberComparator();


}
