package com.belraro.servers.dependency.rust;

import com.belraro.common.functions.StringFunctions;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class to match version for cargo.
 * 
 * Basically given an expected user version like:
 * 
 * <pre>
 * 1.0.46
 * </pre>
 * 
 * and a dependency requirement as it can be defined in a declaration
 * 
 * 
 * <pre>
 * {@code 
 * [dependencies]
 * rand = "1.0.46"
 * }
 * </pre>
 * 
 * the methods in this file check if the requirement match the user choosen
 * version.
 */
public class CargoVersionsMatcher {

    private final static Logger log = LoggerFactory.getLogger(CargoVersionsMatcher.class);

    /**
     * The operator is optional and the version must be dotted digits only: "^1.2" gives "^" and
     * "1.2". Odd operators such as "=>" reach the default branch and fail.
     */
    private static final Pattern MODIFIER_PATTERN = Pattern
	    .compile("\\s*([<>~=^]+)?\\s*([0-9]+(?:\\.[0-9]+)*)\\s*");

    /**
     * This is an internal representation of the version requirement like i.e.
     * "1.3.4" will be represented as major 1, minor 3 and patch 4
     */
    public static class Semver {

	public final Integer major;
	public final Integer minor;
	public final Integer patch;

	enum Sem {
	    major, minor, patch
	}

	/**
	 * Builds a Semantic version out of version sections like:
	 * 
	 * <pre>
	 * 1.4.0
	 * </pre>
	 */
	public Semver(String version) {
	    // Missing parts stay null, so "1.2" has a null patch. A non-numeric part such as "0-beta"
	    // throws, which isCompatible turns into false.
	    String[] tokens = version.split("\\.");
	    this.major = parse(tokens, 0);
	    this.minor = parse(tokens, 1);
	    this.patch = parse(tokens, 2);
	}

	public long absval() {
	    // 1.2.3 gives 1002003, and missing parts count as 0, so "1.2" equals "1.2.0". Parts of
	    // 1000 or more spill into the next part.
	    return valueof(this.major) * 1_000_000 + valueof(this.minor) * 1_000 + valueof(this.patch);
	}

	private long valueof(Integer val) {
	    return (val == null) ? 0L : val.longValue();
	}

	private static final Integer parse(String[] tokens, int index) {
	    if (index >= tokens.length)
		return null;
	    return Integer.parseInt(tokens[index]);
	}

	public Integer getValueOfSem(Sem sem) {
	    switch (sem) {
	    case major:
		return this.major;
	    case minor:
		return this.minor;
	    case patch:
		return this.patch;
	    }
	    return null;
	}

	public Sem getLeftmostNonZeroSem() {
	    if (this.major != 0)
		return Sem.major;
	    if (this.minor != 0)
		return Sem.minor;
	    return Sem.patch;
	}
    }

    /**
     * The requirement can actually contain different portions, usually separated
     * by comma.
     * 
     * <pre>
     * {@code 
     * [dependencies]
     * bytes = ">=1.0, <1.2"
     * }
     * </pre>
     */
    public static boolean isCompatible(String requirement, String userVersion) {
	try {
	    // Every comma-separated part must match. For example, ">=1.0, <1.2" accepts 1.1.5 and
	    // rejects 1.2.0.
	    String[] ranges = requirement.split(",");
	    for (String range : ranges) {
		boolean result = isCompatibleUnsafe(range.trim(), userVersion);
		if (!result)
		    return false;
	    }
	    return true;

	} catch (Exception ex) {
	    // there should be no errors - if it happens, we have a bug
	    log.warn("Unexpected!", ex);
	    return false;
	}
    }

    private static boolean isCompatibleUnsafe(String requirement, String userVersion) {
	/*
	 * Using version like 1.2.3 as requirements means like Caret modifier.
	 */
	Matcher matcher = MODIFIER_PATTERN.matcher(requirement);
	if (matcher.matches()) {
	    // A bare version is read as a caret requirement.
	    String modifier = StringFunctions.parseNull(matcher.group(1), "^");
	    String requirementVersion = matcher.group(2);

	    switch (modifier) {
	    case "^":
		return matchAsCaret(requirementVersion, userVersion);
	    case "~":
		return matchAsTilde(requirementVersion, userVersion);
	    case "=":
	    case ">":
	    case ">=":
	    case "<":
	    case "<=":
		return matchAsMath(requirementVersion, userVersion, modifier);
	    default:
		return false;
	    }
	}

	// This is reached only when the pattern fails, since '*' is not part of it.
	if (requirement.indexOf('*') != -1) {
	    // it could be present with the '*' as last character
	    return matchAsStar(requirement, userVersion);
	}
	
	log.warn("Incomprehensible requirement found: '{}'", requirement);
	return false;
    }

    private static boolean matchAsCaret(String requirementVersion, String userVersion) {
	Semver userSemver = new Semver(userVersion);
	Semver requirementSemver = new Semver(requirementVersion);

	// The leftmost non-zero part is compared, and the user version must not be below the
	// requirement. For example, ^1.2.3 accepts 1.9.0 and rejects 1.0.0, and ^0.2.3 rejects 0.3.0.
	Semver.Sem sem = requirementSemver.getLeftmostNonZeroSem();
	Integer reqValue = requirementSemver.getValueOfSem(sem);
	Integer usrValue = userSemver.getValueOfSem(sem);

	return Objects.equals(reqValue, usrValue) && userSemver.absval() >= requirementSemver.absval();
    }

    private static boolean matchAsMath(String requirementVersion, String userVersion, String modifier) {
	Semver userSemver = new Semver(userVersion);
	Semver requirementSemver = new Semver(requirementVersion);

	switch (modifier) {
	case ">":
	    return (userSemver.absval() > requirementSemver.absval());
	case ">=":
	    return (userSemver.absval() >= requirementSemver.absval());
	case "<":
	    return (userSemver.absval() < requirementSemver.absval());
	case "<=":
	    return (userSemver.absval() <= requirementSemver.absval());
	case "=":
	    return (userSemver.absval() == requirementSemver.absval());
	}

	log.warn("Incomprehensible requirement: '{}'", requirementSemver);
	return false;
    }

    private static boolean matchAsTilde(String requirementVersion, String userVersion) {
	Semver requirementSemver = new Semver(requirementVersion);
	// With a patch present, major and minor must be equal and the user patch must be at least
	// the required one. For example, ~1.2.3 accepts 1.2.x with a patch of 3 or more.
	if (requirementSemver.patch != null) {
	    Semver userSemver = new Semver(userVersion);
	    if (userSemver.patch == null)
		return false;
	    return Objects.equals(userSemver.major, requirementSemver.major)
		    && Objects.equals(userSemver.minor, requirementSemver.minor)
		    && (userSemver.patch >= requirementSemver.patch);
	}
	
	// Without a patch this is a text prefix test on whole parts: "~1.2" accepts "1.2.7" but not "1.20.0".
	return userVersion.equals(requirementVersion) || userVersion.startsWith(requirementVersion + ".");
    }

    private static boolean matchAsStar(String requirementVersion, String userVersion) {
	// "1.*" becomes the prefix "1.", and a lone "*" becomes an empty prefix that accepts any
	// version.
	String resolvedRequirementVersion = requirementVersion.replace("*", "");
	return userVersion.startsWith(resolvedRequirementVersion);
    }

}
