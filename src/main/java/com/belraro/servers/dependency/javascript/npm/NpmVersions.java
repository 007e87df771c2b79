/*
 * Decides whether a resolved npm version satisfies a declared version spec, by turning dotted
 * versions into weighted numbers and by prefix matching for ".x" forms.
 */
package com.belraro.servers.dependency.javascript.npm;

import com.belraro.common.concepts.bare.BareDependency;

/**
 * Support class for version-related operations for NPM
 */
public class NpmVersions {
    private static final long MULTIPLIER = 1000;
    /**
     * Weights for major, minor and patch: 1.2.3 becomes 1,002,003.
     */
    private static final long[] MULTIPLIERS = new long[] { 1000 * 1000, MULTIPLIER, 1 };

    public static boolean isNpmVersionUpgradeable(String solidVersion, String maybeVersion) {
        // A null version spec or "*" accepts any resolved version.
        if (BareDependency.isNullVersion(maybeVersion))
            return true;

        if ("*".equals(maybeVersion))
            return true;

        char marker = maybeVersion.charAt(0);

        if (marker == '^') {
            // Dividing by 1000 drops the patch, so ^1.2.0 against 1.3.0 compares 1002 with 1003
            // and returns true.
            long solidVersionNum = computeVersionNumber(solidVersion) / MULTIPLIER;
            long maybeVersionNum = computeVersionNumber(maybeVersion) / MULTIPLIER;
            if (solidVersionNum > maybeVersionNum)
                return true;
        }

        // For ^ or ~, the full numbers are compared: ~1.2.3 against 1.2.4 gives 1002004 > 1002003,
        // which is true.
        if (marker == '^' || marker == '~') {
            long solidVersionNum = computeVersionNumber(solidVersion);
            long maybeVersionNum = computeVersionNumber(maybeVersion);
            return solidVersionNum > maybeVersionNum;
        }

        // Example: "1.2.x" keeps "1.2" and returns true for "1.2.7".
        if (maybeVersion.endsWith(".x")) {
            int idx = maybeVersion.indexOf(".x");
            String version = maybeVersion.substring(0, idx);
            return solidVersion.startsWith(version);
        }

        return false;
    }

    /**
     * One leading non-digit such as ^ or ~ is dropped, and parts beyond the third are ignored; an
     * empty string or a part that is not a number, such as "3-beta", makes the result 0.
     */
    private static long computeVersionNumber(String version) {
        long res = 0;

        try {
            if (!Character.isDigit(version.charAt(0)))
                version = version.substring(1);

            String[] tokens = version.split("\\.");
            long nums[] = new long[tokens.length];
            for (int i = 0; i < tokens.length; i++) {
                nums[i] = Integer.parseInt(tokens[i]);
            }
            for (int i = 0; i < nums.length && i < MULTIPLIERS.length; i++) {
                res += nums[i] * MULTIPLIERS[i];
            }
        } catch (Exception ignore) {
            res = 0;
        }

        return res;
    }
}
