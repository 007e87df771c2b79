package com.belraro.servers.dependency.python.requirements;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to check if a specific version falls within a set of constraints.
 *
 * The class supports different types of constraints such as exact versions,
 * comparison operators (>=, ==, ~=, ^, etc.), and more, based on whichever version format.
 *
 * It provides mechanisms to parse both the version and the constraints, and validate
 * them using the appropriate logic for each operator.
 */
public class VersionRangeValidator {

	/**
	 * Regular expression pattern that matches and extracts the numeric part of a version string.
	 * The pattern captures the leading numeric sequence of the version, ignoring any suffixes
	 * like pre-release or build metadata.
	 * 
	 * The following is a breakdown of the pattern:
	 * - ({[0-9]+(?:\.[0-9]+)*}: This matches one or more digits (the major version), followed by an optional series of numbers separated by dots (e.g., "1.2", "1.2.3").
	 * - (?:-[0-9A-Za-z.-]+)?: This matches an optional suffix like "-alpha", "-beta", or any pre-release identifier (but it is not captured).
	 * 
	 * It is used to extract the numeric portion of the version (e.g., "1.0" from "1.0-alpha")
	 * for comparison purposes.
	 */
    private static final Pattern versionPattern = Pattern.compile("([0-9]+(?:\\.[0-9]+)*)(?:-[0-9A-Za-z.-]+)?");

    
    /**
     * Regular expression pattern that matches and extracts the operator and version part 
     * of a constraint in a range expression (such as ">=1.0.0", "==2.3", "~1.2.3").
     * The pattern captures the operator (e.g., ">=", "==", "~", "^") and the corresponding
     * version number (with optional patch and minor version).
     * 
     * The following is a breakdown of the pattern:
     * - ([><=~^*!]=?): This matches the comparison operator such as ">=", "==", "~=", "^", "*", or "!="; 
     *   it captures these operators and is optional (for example, without operator for exact versions).
     * - (\d+(?:\.\d+)*|\d+\.\*|\*): This matches the version number, which can be:
     *   - A major version followed by optional minor and patch versions (e.g., "1", "1.2", "1.2.3").
     *   - A version with a wildcard (e.g., "1.*").
     *   - The universal wildcard "*" representing any version.
     * 
     * This pattern is used to parse constraints in version range expressions like ">=1.0.0", 
     * "==2.3", or "~1.2.3", extracting both the operator and version for further validation.
     */
    private static final Pattern rangePattern = Pattern.compile("([><=~^*!]=?)?(\\d+(?:\\.\\d+)*|\\d+\\.\\*|\\*)");
    
    /**
     * Regular expression pattern that matches and extracts the version 
     * number from a constraint expression, such as "1.0.0" or "2.1.5".
     * The pattern captures the major version and the optional minor
     * and patch version components (e.g., "2.1.5").
     *
     * The following is a breakdown of the pattern:
     * - ({[0-9]+(?:\.[0-9]+)*}: This matches the numeric portion of the version
     *   (which may include major version and optional minor and patch versions).
     *   
     * It is used to parse the version part of constraints, such as ">=1.0.0" 
     * or "^2.0", to ensure that versions are correctly handled for comparison.
     */
    private static final Pattern constraintVersionPattern = Pattern.compile("([0-9]+(?:\\.[0-9]+)*)");
    
    /**
     * Checks if the given version string falls within the defined range of constraints.
     * 
     * This method validates the version against a set of version constraints, which may include
     * both version ranges (for example, `>=1.0.0`) and exact matches (for example, `1.0.0`).
     * Constraints are separated by commas and can use various comparison operators (>=, ==, ~=, etc.).
     * 
     * @param version the version string to validate.
     * @param rangeExpression the version range expression (comma-separated constraints).
     * @return true if the version satisfies all constraints, false otherwise.
     * @throws IllegalArgumentException if the version format or range format is invalid.
     */
    public static boolean isVersionInRange(String version, String rangeExpression) {
        // Constraints are joined with AND, so every comma-separated part must hold. An empty
        // expression yields one empty constraint, which throws.
        String[] constraints = rangeExpression.split(",");

        Matcher versionMatcher = versionPattern.matcher(version);
        // The whole string must match. A suffix such as "1.0a1" or "1.0+local" throws, and only a
        // "-" suffix is allowed.
        if (!versionMatcher.matches()) {
            throw new IllegalArgumentException("Invalid version format: " + version);
        }

        String numericVersion = versionMatcher.group(1);
        String[] parts = numericVersion.split("\\.");

        // Example: "2" throws. "6.0.12.20241230" is accepted, and everything after the third part
        // is never parsed.
        if (parts.length < 2) {
            throw new IllegalArgumentException("Version must have at least a major and minor component: " + version);
        }

        int major = Integer.parseInt(parts[0]);
        int minor = Integer.parseInt(parts[1]);
        int patch = (parts.length >= 3) ? Integer.parseInt(parts[2]) : 0;

        for (String constraint : constraints) {
            constraint = constraint.replaceAll("\\s+", "");
            
            if (constraint.endsWith(".*")) {
                // Handle wildcard constraints
                String prefix = constraint.substring(0, constraint.length() - 2);
                boolean negate = prefix.startsWith("!=");
                prefix = prefix.replaceFirst("^(==|!=|=)", "");
                boolean prefixMatches = numericVersion.equals(prefix) || numericVersion.startsWith(prefix + ".");
                if (prefixMatches == negate) {
                    return false;
                }
            } else if (constraint.equals("*")) {
                // Universal wildcard matches any version
                continue;
            } else {
                Matcher rangeMatcher = rangePattern.matcher(constraint);
                // find() takes the first operator-and-number match anywhere in the constraint. The
                // spaces in ">= 1.0" are removed above.
                if (rangeMatcher.find()) {
                    String operator = rangeMatcher.group(1);
                    String constraintVersion = rangeMatcher.group(2);

                    // A bare number such as "1.2" is treated as "==1.2".
                    if (operator == null) {
                        operator = "==";
                    }

                    Matcher constraintMatcher = constraintVersionPattern.matcher(constraintVersion);
                    if (!constraintMatcher.matches()) {
                        throw new IllegalArgumentException("Invalid constraint version format: " + constraintVersion);
                    }

                    String numericConstraint = constraintMatcher.group(1);
                    String[] constraintParts = numericConstraint.split("\\.");

                    int constraintMajor = Integer.parseInt(constraintParts[0]);
                    int constraintMinor = (constraintParts.length >= 2) ? Integer.parseInt(constraintParts[1]) : 0;
                    int constraintPatch = (constraintParts.length >= 3) ? Integer.parseInt(constraintParts[2]) : 0;

                    boolean hasConstraintPatch = (constraintParts.length >= 3);
                    boolean hasConstraintMinor = (constraintParts.length >= 2);

                    if (!isOperatorConditionSatisfied(operator, major, minor, patch, constraintMajor, constraintMinor, constraintPatch, hasConstraintPatch, hasConstraintMinor)) {
                        return false;
                    }
                } else {
                    throw new IllegalArgumentException("Invalid range expression: " + constraint);
                }
            }
        }

        return true;
    }

    /**
     * Checks if a version satisfies a specific condition based on the comparison operator.
     * 
     * The comparison operator can be one of the following:
     * - `==`, `=`: Equality
     * - `!=`: Inequality
     * - `>=`, `<=`, `>`, `<`: Range comparisons
     * - `~=`, `^`: Wildcard-based, compatible, or caret-based versioning
     * 
     * This method applies the relevant comparison logic based on the operator provided.
     * 
     * @param op the comparison operator.
     * @param major the major version of the version being checked.
     * @param minor the minor version of the version being checked.
     * @param patch the patch version of the version being checked.
     * @param constraintMajor the major version in the constraint.
     * @param constraintMinor the minor version in the constraint.
     * @param constraintPatch the patch version in the constraint.
     * @param hasConstraintPatch whether the constraint includes a patch version.
     * @param hasMinor whether the constraint includes a minor version.
     * @return true if the version satisfies the operator condition, false otherwise.
     * @throws IllegalArgumentException if the operator is invalid.
     */
    private static boolean isOperatorConditionSatisfied(String op, int major, int minor, int patch, int constraintMajor, int constraintMinor, int constraintPatch, boolean hasConstraintPatch, boolean hasMinor) {
        // Operators the pattern allows but that are not listed here, such as "~", "*" or "^=",
        // reach the default case and throw.
        switch (op) {
            case "==":
            case "=":
                return compareVersion(major, minor, patch, constraintMajor, constraintMinor, constraintPatch) == 0;
            case "!=":
                return compareVersion(major, minor, patch, constraintMajor, constraintMinor, constraintPatch) != 0;
            case ">=":
                return compareVersion(major, minor, patch, constraintMajor, constraintMinor, constraintPatch) >= 0;
            case "<=":
                return compareVersion(major, minor, patch, constraintMajor, constraintMinor, constraintPatch) <= 0;
            case ">":
                return compareVersion(major, minor, patch, constraintMajor, constraintMinor, constraintPatch) > 0;
            case "<":
                return compareVersion(major, minor, patch, constraintMajor, constraintMinor, constraintPatch) < 0;
            // "~=1.4.2" allows 1.4.x with x >= 2 and rejects 1.5.0. "~=1.4" allows any 1.y with y
            // >= 4. "~=1" allows any 1.y.z.
            case "~=":
                if (major != constraintMajor) return false;
                if (hasConstraintPatch) {
                    return minor == constraintMinor && patch >= constraintPatch;
                } else if (hasMinor) {
                    return minor >= constraintMinor;
                }
                return true;
            case "^":
                // "^1.2" allows 1.2.0 and up, but nothing outside major version 1.
                return major == constraintMajor && (minor > constraintMinor || (minor == constraintMinor && patch >= constraintPatch));
            default:
                throw new IllegalArgumentException("Invalid comparison operator: '" + op + "'");
        }
    }

    /**
     * Compares the current version to the constraint version.
     * 
     * This method compares two versions by major, minor, and patch numbers.
     * The version is considered greater if its major version is higher, or if 
     * the major versions are the same but its minor version is higher, and so on for patch.
     * 
     * @param major the major version of the current version.
     * @param minor the minor version of the current version.
     * @param patch the patch version of the current version.
     * @param constraintMajor the major version from the constraint.
     * @param constraintMinor the minor version from the constraint.
     * @param constraintPatch the patch version from the constraint.
     * @return a negative integer, zero, or a positive integer, depending on whether
     *         the current version is less than, equal to, or greater than the constraint version.
     */
    private static int compareVersion(int major, int minor, int patch, int constraintMajor, int constraintMinor, int constraintPatch) {
        // Compares major, then minor, then patch. Example: 6.0.12 against 6.0.12 gives 0, so
        // ">=6.0.12" holds for "6.0.12.20241230".
        if (major != constraintMajor) {
            return Integer.compare(major, constraintMajor);
        }
        if (minor != constraintMinor) {
            return Integer.compare(minor, constraintMinor);
        }
        return Integer.compare(patch, constraintPatch);
    }

    /**
     * Main method to test the functionality of the VersionRangeValidator.
     * 
     * This method checks if a sample version ("6.0.12.20241230") satisfies a version range constraint (">=6.0.12").
     * The output shows whether the version satisfies the provided range.
     * 
     * @param args command-line arguments (not used).
     */
    public static void main(String[] args) {
        // Example test case
    	System.out.println("6.0.12.20241230 satisfies \">=6.0.12\": " + isVersionInRange("6.0.12.20241230", ">=6.0.12"));
    }
}
