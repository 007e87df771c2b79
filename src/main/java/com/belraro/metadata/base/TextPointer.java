package com.belraro.metadata.base;

/**
 * A position in a text file: a line number and a column offset within that line.
 */
public class TextPointer {

    private final int line;
    private final int lineOffset;

    public TextPointer(int line, int lineOffset) {
        this.line = line;
        this.lineOffset = lineOffset;
    }

    public int getLine() {
        return line;
    }

    public int getLineOffset() {
        return lineOffset;
    }

    @Override
    public String toString() {
        return "TextPointer [line=" + line + ", lineOffset=" + lineOffset + "]";
    }
}
