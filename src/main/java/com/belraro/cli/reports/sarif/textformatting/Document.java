/*
 * Holds an ordered list of sections and renders it as Markdown or plain text by joining each
 * section's own rendering.
 */
package com.belraro.cli.reports.sarif.textformatting;

import java.util.LinkedList;
import java.util.List;

public class Document {

    public List<DocumentSection> sections = new LinkedList<>();

    public void addSection(DocumentSection section) {
        sections.add(section);
    }

    public String getAsMarkdown() {
        // Each section, including the last and any empty one, is followed by a blank line, so
        // sections A and B give "A\n\nB\n\n".
        String text = "";
        for (DocumentSection section : sections) {
            text += section.getAsMarkdown() + "\n\n";
        }
        return text;
    }

    public String getAsPlainText() {
        String text = "";
        for (DocumentSection section : sections) {
            text += section.getAsPlainText() + "\n\n";
        }
        return text;
    }
}
