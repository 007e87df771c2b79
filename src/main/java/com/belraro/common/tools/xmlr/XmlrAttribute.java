package com.belraro.common.tools.xmlr;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An attribute as name and value. The value may be kept with its quotes, as XmlrReplacer records
 * it (e.g. "\"1.0\""), or without them, as callers build it: equality ignores one pair of
 * surrounding double quotes, so both forms of the same attribute are equal.
 */
public class XmlrAttribute {

    /**
     * A whole chunk such as ` Version="1.0"`: a name, '=', and a double-quoted value, with
     * whitespace allowed around them. Group 1 is the name, group 2 the value without quotes.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("\\s*([^\\s=<>/\"]+)\\s*=\\s*\"([^\"]*)\"\\s*");

    public final String name;
    public final String value;

    public XmlrAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Parses text that holds exactly one attribute, e.g. ` Version="1.0"` gives Version and 1.0
     * (no quotes). Any other text, such as `>1.0<` or `<Item `, gives null.
     */
    public static XmlrAttribute parse(String text) {
        Matcher matcher = ATTRIBUTE.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        return new XmlrAttribute(matcher.group(1), matcher.group(2));
    }

    private static String unquoted(String value) {
        if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, unquoted(value));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof XmlrAttribute))
            return false;
        XmlrAttribute other = (XmlrAttribute) obj;
        return Objects.equals(name, other.name) && Objects.equals(unquoted(value), unquoted(other.value));
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
