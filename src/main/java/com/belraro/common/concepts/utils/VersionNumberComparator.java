/*
 * Orders version strings leniently. compare lowercases both, turns dashes into dots, splits "rc"
 * off neighbouring text and cuts each into tokens; getElement pads the shorter list with "0", maps
 * NULL_TOKENS to "0" and strips Debian epoch and suffix parts. Pairs that both parse as ints
 * compare by value; any other unequal pair is ranked by VersionStringPart, where FINAL/RELEASE sit
 * above and BETA/ALFA/RC below a plain number.
 */
package com.belraro.common.concepts.utils;

import com.belraro.common.functions.CollectionFunctions;

import java.util.Comparator;
import java.util.Set;

/**
 * This component can compare versions numbers.
 * It is lenient and will not fail on non trivial inputs. For instance:
 *
 * - it accepts version numbers like 1.RELEASE vs 1.435
 * - version numbers like 1.2.3-22233 will be valid
 * - version numbers with letters are handled as well
 */

public class VersionNumberComparator implements Comparator<String> {

    public static final VersionNumberComparator DEFAULT = new VersionNumberComparator();

    public static final Set<String> NULL_TOKENS = CollectionFunctions.asSet(
            "jdk", "android", "jre");

    /**
     * Since normalize turns '-' into '.', only '+' and '~' can still occur in the tokens that
     * compare passes here.
     */
    private static final char[] DEBIAN_DELIMITERS = new char[] { '-', '+', '~' };

    @Override
    public int compare(String v1, String v2) throws NumberFormatException {
        // Null or blank sorts before any real version; two such inputs are equal.
        if (v1 == null || v1.trim().isEmpty())
            return v2 == null || v2.trim().isEmpty() ? 0 : -1;
        else if (v2 == null || v2.trim().isEmpty())
            return 1;

        v1 = normalize(v1);
        v2 = normalize(v2);

        // normalize lowercases, turns dashes into dots and splits "rc" off a digit before it and
        // off what follows. So "1.0rc1" becomes "1.0.rc.1", giving tokens "1", "0", "rc", "1".
        String v1Arr[] = v1.trim().split("[.|-]");
        String v2Arr[] = v2.trim().split("[.|-]");

        // Padding with "0" up to the longer length makes "1.2" equal "1.2.0" and "1.2.1" greater
        // than "1.2".
        int max = Integer.max(v1Arr.length, v2Arr.length);

        for (int i = 0; i < max; i++) {

            String elem1 = getElement(v1Arr, i);
            String elem2 = getElement(v2Arr, i);

            if (areInts(elem1, elem2)) {
                // Integer case
                if (Integer.parseInt(elem1) != Integer.parseInt(elem2))
                    return Integer.signum(Integer.parseInt(elem1) - Integer.parseInt(elem2));
            } else {
                // For "1.0.rc.1" against "1.0", the third pair is "rc" (rank -1) against the
                // padded "0" (rank 0), so the release candidate sorts first.
                if (!elem1.equals(elem2))
                    return compareStrings(elem1, elem2);
            }
        }
        return 0;
    }

    /**
     * A dot follows every "rc", so "1.0-rc" becomes "1.0.rc."; split then drops the trailing empty
     * token.
     */
    private String normalize(String version) {
        return version
                .toLowerCase()
                .replace('-', '.')
                .replaceAll("(?<=\\d)rc", ".rc")
                .replaceAll("rc", "rc\\.");
    }

    /**
     * The epoch goes before the stuffing, so "2:1+b" becomes "1".
     */
    public String getElement(String[] tokens, int index) {
        String token = index < tokens.length ? tokens[index] : "0";
        if (NULL_TOKENS.contains(token)) {
            token = "0";
        }

        token = removeDebianEpoch(token);
        token = removeDebianStuffing(token);
        return token;
    }

    private static final String removeDebianStuffing(String token) {
        // strip any possible Debian stuffing
        for (char c : DEBIAN_DELIMITERS) {
            int i = token.indexOf(c);
            if (i != -1) {
                token = token.substring(0, i);
            }
        }
        return token;
    }

    private static final String removeDebianEpoch(String token) {
        // strip any possible Debian Epoch
        int colonIndex = token.indexOf(':');
        if (colonIndex != -1) {
            token = token.substring(colonIndex + 1);
        }
        return token;
    }

    private int compareStrings(String v1, String v2) {

        VersionStringPart p1 = new VersionStringPart(v1);
        VersionStringPart p2 = new VersionStringPart(v2);
        return p1.compareTo(p2);
    }

    /**
     * Empty tokens, letters and values beyond int range fail here and fall back to string
     * comparison.
     */
    private boolean areInts(String s1, String s2) {
        try {
            Integer.valueOf(s1);
            Integer.valueOf(s2);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // inner classes ----------------------------------------------------

    public class VersionStringPart implements Comparable<VersionStringPart> {

        public final String text;

        /**
         * A token's int value (0 if none), plus one for FINAL/RELEASE prefixes and minus one for
         * BETA/ALFA/RC prefixes: "RELEASE" is 1, "RC2" is -1, "alpha" stays 0.
         */
        private final int val;

        public VersionStringPart(String part) {
            this.text = part.toUpperCase();
            this.val = computeVal(text);
        }

        private int computeVal(String text) {
            int v = asInteger(text);
            if (isReleased(text))
                v++;

            if (isBeta(text))
                v--;

            return v;
        }

        private boolean isReleased(String s) {
            return s.startsWith("FINAL") || s.startsWith("RELEASE");
        }

        private boolean isBeta(String s) {
            return s.startsWith("BETA") || s.startsWith("ALFA")  || s.startsWith("RC") ;
        }

        private int asInteger(String s) {
            try {
                return Integer.valueOf(s);
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public int compareTo(VersionStringPart other) {
            // Returns the raw difference, not its sign; equal ranks fall back to text, so
            // "RELEASE" sorts after "FINAL".
            int res = val - other.val;
            if (res == 0)
                res = text.compareTo(other.text);
            return res;
        }
    }
}
