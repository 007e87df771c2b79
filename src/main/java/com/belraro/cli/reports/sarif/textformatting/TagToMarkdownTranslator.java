/*
 * Defines how single HTML elements become Markdown: canTranslate says whether a tag name is
 * handled, and translate rewrites the element's serialized HTML. Five constants cover italics,
 * headers h1 to h6, bold, list items and links. The tag-swapping ones use the case-insensitive
 * replaceAll helper on bare tags, so opening tags with attributes are left in place.
 */
package com.belraro.cli.reports.sarif.textformatting;

import java.util.regex.Pattern;

import org.jsoup.nodes.Element;

public interface TagToMarkdownTranslator {

    TagToMarkdownTranslator ITALICS =
            new TagToMarkdownTranslator() {
                @Override
                public boolean canTranslate(String tagName) {
                    return "i".equalsIgnoreCase(tagName);
                }

                @Override
                public String translate(Element htmlElement) {
                    // "<i>x</i>" becomes "*x*".
                    return replaceAll(htmlElement.outerHtml(), "</?i>", "*");
                }
            };

    TagToMarkdownTranslator HEADER =
            new TagToMarkdownTranslator() {
                @Override
                public boolean canTranslate(String tagName) {
                    return tagName.toLowerCase().matches("h[1-6]{1}");
                }

                @Override
                public String translate(Element htmlElement) {
                    String html = htmlElement.outerHtml();

                    // Character 2 of "<h3>..." is the level digit. Anything shorter, or without a
                    // digit there, is returned unchanged.
                    if (html.length() < 3) return html;
                    if (!Character.isDigit(html.charAt(2))) return html;

                    String text = replaceAll(html, "</?h[1-6]{1}>", "");

                    // For "<h2>Intro</h2>" this gives level 2 and the result "## Intro".
                    int levels = Integer.parseInt("" + html.charAt(2));
                    String hashes = "";
                    for (int i = 0; i < levels; i++) {
                        hashes += "#";
                    }

                    return hashes + " " + text;
                }
            };

    TagToMarkdownTranslator BOLD =
            new TagToMarkdownTranslator() {
                @Override
                public boolean canTranslate(String tagName) {
                    return "b".equalsIgnoreCase(tagName);
                }

                @Override
                public String translate(Element htmlElement) {
                    // "<b>x</b>" becomes "**x**".
                    return replaceAll(htmlElement.outerHtml(), "</?b>", "**");
                }
            };

    TagToMarkdownTranslator LIST_ITEM =
            new TagToMarkdownTranslator() {
                @Override
                public boolean canTranslate(String tagName) {
                    return "li".equalsIgnoreCase(tagName);
                }

                @Override
                public String translate(Element htmlElement) {
                    String html = htmlElement.outerHtml();
                    // "<li>x</li>" becomes "- x".
                    String text = replaceAll(html, "<li>", "- ");
                    text = replaceAll(text, "</li>", "");
                    return text;
                }
            };

    TagToMarkdownTranslator ANCHOR =
            new TagToMarkdownTranslator() {
                @Override
                public boolean canTranslate(String tagName) {
                    return "a".equalsIgnoreCase(tagName);
                }

                @Override
                public String translate(Element htmlElement) {
                    // Elements other than a are returned as their HTML.
                    if (!canTranslate(htmlElement.tagName())) {
                        return htmlElement.outerHtml();
                    }

                    String url = htmlElement.attr("href");
                    // The inner HTML is kept, so nested tags remain for later rewriting. For
                    // example, <a href="u">t</a> gives [t](u), and with no href attribute jsoup
                    // returns an empty string, giving [t]().
                    return "[" + htmlElement.html() + "]" + "(" + url + ")";
                }
            };

    boolean canTranslate(String tagName);

    String translate(Element htmlElement);

    static String replaceAll(String originalString, String regex, String replacement) {
        // The pattern is compiled on every call. CASE_INSENSITIVE lets <B> and <b> match alike.
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(originalString).replaceAll(replacement);
    }
}
