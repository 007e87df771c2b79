/*
 * Holds null-tolerant string helpers for emptiness, trimming and case-insensitive search, line and
 * sentence splitting on two precompiled patterns, and removal of characters outside the Basic
 * Multilingual Plane. The class is static-only and keeps no state beyond the immutable patterns,
 * so it can be used from any thread.
 */
package com.belraro.common.functions;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Various helpful string functions.
 */
public class StringFunctions {

    /**
     * Line breaks: \r\n, \n or \r.
     */
    private static final Pattern LINES_SEPARATOR = Pattern.compile("\\r\\n|\\n|\\r");

    /**
     * The whitespace after a '.', '!' or '?', which stays at the end of its sentence. A dot inside
     * a token such as "2.0" does not split.
     */
    private static final Pattern SENTENCES_SEPARATOR = Pattern.compile("(?<=[.!?])\\s+");

    private StringFunctions() {
    }

    public static boolean isEmpty(String text) {
        // A whitespace-only text such as " " is not empty here; use isEmptyOrWhitespaces for that.
        return text == null || text.isEmpty();
    }

    /**
     * True for null, empty text, or text made only of whitespace.
     */
    public static boolean isEmptyOrWhitespaces(String text) {
        // String.trim removes only characters up to U+0020, so a text made of other Unicode spaces
        // still counts as non-empty.
        return text == null || text.trim().isEmpty();
    }

    /**
     * Returns the default when the text is null, the text otherwise (even when empty).
     */
    public static String parseNull(String text, String defval) {
        return text == null ? defval : text;
    }

    public static String trim(String text) {
        return text == null ? null : text.trim();
    }

    /**
     * False when either argument is null.
     */
    public static boolean containsIgnoreCase(String text, String part) {
        if (text == null || part == null) {
            return false;
        }
        // toLowerCase uses the default locale, so results for some letters can depend on the
        // platform locale.
        return text.toLowerCase().contains(part.toLowerCase());
    }

    /**
     * True only for a non-empty run of decimal digits, e.g. "12" but not "-1", "1.0" or "".
     */
    public static boolean isNumeric(String text) {
        if (isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            // Character.isDigit also accepts non-ASCII decimal digits, so Unicode digits from
            // other scripts pass too.
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The text up to the first line break, cut to at most maxLength characters.
     */
    public static String firstLine(String text, int maxLength) {
        // With the split limit at 2, only the first piece is kept. The \r\n alternative is tried
        // first, so "a\r\nb" gives "a". An empty text gives "", a null text throws, and a negative
        // maxLength makes substring throw.
        String line = LINES_SEPARATOR.split(text, 2)[0];
        return line.length() > maxLength ? line.substring(0, maxLength) : line;
    }

    /**
     * Lines are not trimmed. Empty lines are kept, except those at the end.
     */
    public static List<String> splitInLines(String text) {
        // Pattern.split drops trailing empty strings, so "a\n\nb\n\n" gives [a, "", b]. The list
        // is fixed-size because it comes from Arrays.asList.
        return Arrays.asList(LINES_SEPARATOR.split(text));
    }

    /**
     * Sentences end with '.', '!' or '?' followed by whitespace, and may span several lines.
     */
    public static List<String> splitInSentences(String text) {
        // For example, "Hi. Bye!" gives ["Hi.", "Bye!"]. Trailing empty pieces are dropped here
        // too.
        return Arrays.asList(SENTENCES_SEPARATOR.split(text));
    }

    /**
     * True when the text holds a high surrogate, the first half of a character outside the Basic
     * Multilingual Plane, such as most emoji.
     */
    public static boolean hasHighSurrogateChars(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.isHighSurrogate(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes each high surrogate together with the low surrogate that follows it, so no half
     * character is left behind.
     */
    public static String removeHighSurrogateChars(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isHighSurrogate(c)) {
                // A high surrogate at the end, or one not followed by a low surrogate, is dropped
                // on its own. A lone low surrogate is not high, so it is kept. For example, "a😀b"
                // gives "ab".
                if (i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
                    i++;
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
