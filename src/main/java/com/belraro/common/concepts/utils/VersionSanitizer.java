/*
 * Cleans raw version strings in two steps. preSanitize strips range and constraint characters and
 * returns null for blank, null-like, placeholder or input that does not start with a letter or
 * digit. sanitizeVersion then keeps Go versions up to their second dash and cuts other versions at
 * the first non-alphanumeric character after their second dot, unless the rest is a plain dash
 * suffix. On error it logs and falls back to the pre-sanitized value; sanitizeAgnostic runs the
 * non-Go path without that fallback.
 */
package com.belraro.common.concepts.utils;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.CollectionFunctions;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionSanitizer {

    private static final Logger log = LoggerFactory.getLogger(VersionSanitizer.class);

    private VersionSanitizer() {
    }

    /**
     * Matched exactly after stripping, so "unknown" becomes null but "Unknown" passes.
     */
    private static final Set<String> FOOL_VERSIONS = CollectionFunctions.asSet(
        "undefined", "unknown", "version");

    public static String sanitizeVersion(Language language, String version) {
        final String sanitized1 = preSanitize(version);
        if (sanitized1 == null)
            return null;

        String sanitized = sanitized1;
        // If the post step throws, the pre-sanitized value is returned after a warning.
        try {
            if (language == Language.golang)
                sanitized = postSanitizeForGolang(sanitized1);
            else
                sanitized = postSanitizeAgnostic(sanitized1);

            if (log.isDebugEnabled()) {
                if (! version.equals(sanitized)) {
                    log.debug("Sanitized version from {} to {}", version, sanitized);
                }
            }
        } catch (Exception e) {
            log.warn("Unexpected", e);
        }
        return sanitized;
    }

    public static String sanitizeAgnostic(String version) {
        final String sanitized1 = preSanitize(version);
        if (sanitized1 == null)
            return null;
        return postSanitizeAgnostic(sanitized1);
    }

    public static boolean isMavenSnapshotVersion(Language language, String version) {
        return language.toRootLanguage() == Language.java && version.toUpperCase().endsWith("-SNAPSHOT");
    }

    static String preSanitize(String version) {
        try {
            if (BareDependency.isNullVersion(version)
                || version.trim().length() == 0)
                return null;

            // ">=2.0" and "^1.2.3" lose their markers; a leading '~' or space survives and makes
            // the next check return null.
            String sanitized = version.replaceAll("[\\[\\],><=^]", "");
            if (!Character.isLetterOrDigit(sanitized.charAt(0)))
                return null;

            if (FOOL_VERSIONS.contains(sanitized))
                return null;

            return sanitized;
        } catch (Exception e) {
            log.warn("Unexpected", e);
            return null;
        }
    }

    static String postSanitizeAgnostic(String version) {
        String sanitized = version.trim();

        // The dotted rebuild below works on the full input and, when it runs, replaces this space
        // cut.
        int spaceIndex = version.indexOf(' ');
        if (spaceIndex != -1) {
            sanitized = version.substring(0, spaceIndex);
        }

        // "1.2.3-beta.4" gives 1, 2, 3-beta, 4: the first two parts are kept whole, later ones up
        // to their first non-alphanumeric character, where the rebuild stops, giving "1.2.3".
        String parts [] = version.split("\\.");
        if (parts.length > 2) {
            StringBuilder sb = new StringBuilder();
            sb.append (parts[0]);
            sb.append('.');
            sb.append (parts[1]);
            for (int i=2; i<parts.length; ++i) {
                sb.append('.');
                String part = parts[i];
                boolean cut = false;
                for (int charIndex=0; charIndex<part.length(); ++charIndex) {
                    char ch = part.charAt(charIndex);
                    if(Character.isLetterOrDigit(ch))
                        sb.append(ch);
                    else {
                        cut = true;
                        break;
                    }
                }
                if (cut) break;
            }
            sanitized = sb.toString();
        }

        // do not risk removing a suffix after something like "1.0.0-alfa1"
        // it's valid
        if (isDashAndSuffixVersion(version, sanitized))
            return version;
        else
            return sanitized;
    }

    /**
     * Needs a '-' plus one or more letters or digits after the sanitized prefix: "1.0.0-alfa1"
     * qualifies, "1.2.3-beta.4" fails on its dot.
     */
    private static boolean isDashAndSuffixVersion(String version, String sanitized) {
        if (version.length() <= sanitized.length()) return false;
        String suffix = version.substring(sanitized.length());
        if (suffix.length() >= 2 && suffix.charAt(0) == '-') {
            for (int i=1; i<suffix.length(); ++i) {
                char ch = suffix.charAt(i);
                if (! Character.isLetterOrDigit(ch))
                    return false;
            }
            return true;
        } else
            return false;
    }

    /**
     * Keeps what precedes the second dash, so "1.0-a-b" becomes "1.0-a"; with zero or one dash the
     * input comes back as is.
     */
    static String postSanitizeForGolang(String version) {
        int firstDash = version.indexOf('-');
        if (firstDash == -1)
            return version;
        else {
            int secondDash = version.indexOf('-', firstDash + 1);
            if (secondDash == -1)
                return version;
            else {
                return version.substring(0, secondDash);
            }
        }
    }
}
