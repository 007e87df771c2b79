/*
 * Turns one HTML title and one HTML body into HTML, plain text or Markdown using jsoup. getAsHtml
 * joins the two parts. getAsMarkdown parses that result, rewrites supported tags through the
 * TagToMarkdownTranslator constants, and strips all remaining markup with jsoup.
 */
package com.belraro.cli.reports.sarif.textformatting;

import com.belraro.common.functions.StringFunctions;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DocumentSection {

    /**
     * Searched in this order; the first translator that accepts a tag name is used.
     */
    private static final List<TagToMarkdownTranslator> TRANSLATORS =
            Arrays.asList(
                    TagToMarkdownTranslator.HEADER,
                    TagToMarkdownTranslator.ITALICS,
                    TagToMarkdownTranslator.BOLD,
                    TagToMarkdownTranslator.LIST_ITEM,
                    TagToMarkdownTranslator.ANCHOR);
    private String htmlTitle = "";
    private String htmlParagraph = "";

    public void setHtmlTitle(String htmlTxt) {
        this.htmlTitle = htmlTxt;
    }

    public void setHtmlContent(String htmlTxt) {
        this.htmlParagraph = htmlTxt;
    }

    public String getAsPlainText() {
        if (isEmpty()) {
            return "";
        }
        String html = getAsHtml();
        // wholeText drops the markup but keeps the whitespace and line breaks of the source text.
        return Jsoup.parse(html).body().wholeText();
    }

    public String getAsMarkdown() {
        String html = getAsHtml();
        List<Element> tags = getTags(html);

        // getTags lists parents before their children. So an anchor wrapping a bold tag is
        // rewritten first, and the bold tag, still present inside the anchor text, is rewritten
        // next.
        for (Element tag : tags) {
            TagToMarkdownTranslator tagTranslator = findTranslator(tag.tagName());
            if (tagTranslator != null) {
                // This is a textual replacement of the element's serialized HTML, so every
                // identical occurrence in the string is replaced at once.
                html = html.replace(tag.outerHtml(), tagTranslator.translate(tag));
            }
        }

        html = removeAllOtherTags(html);
        return html;
    }

    public String getAsHtml() {
        if (isEmpty()) {
            return "";
        }

        String title = "";
        if (!StringFunctions.isEmpty(this.htmlTitle)) {
            title += this.htmlTitle;
        }

        String paragraph = "";
        if (!StringFunctions.isEmpty(this.htmlParagraph)) {
            paragraph += this.htmlParagraph;
        }

        // With only one part set, the join leaves a leading or trailing newline, which trim
        // removes.
        return String.join("\n", title, paragraph).trim();
    }

    private String removeAllOtherTags(String html) {
        return Jsoup.parse(html).body().wholeText();
    }

    private boolean isEmpty() {
        return StringFunctions.isEmpty(this.htmlTitle) && StringFunctions.isEmpty(this.htmlParagraph);
    }

    private TagToMarkdownTranslator findTranslator(String tagName) {
        return TRANSLATORS.stream()
                .filter(t -> t.canTranslate(tagName))
                .findFirst()
                .orElse(null);
    }

    private List<Element> getTags(String html) {
        org.jsoup.nodes.Document doc = Jsoup.parse(html);
        Elements all = doc.body().getAllElements();
        // The body element itself is excluded so that only content tags are translated.
        return all.stream()
                .filter(el -> !el.tagName().equalsIgnoreCase("body"))
                .collect(Collectors.toList());
    }
}
