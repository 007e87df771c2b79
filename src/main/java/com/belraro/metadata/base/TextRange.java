package com.belraro.metadata.base;

/**
 * A span of text in a file, from a start position to an end position.
 */
public class TextRange {

    private final TextPointer start;
    private final TextPointer end;

    public TextRange(TextPointer start, TextPointer end) {
        this.start = start;
        this.end = end;
    }

    public TextPointer getStart() {
        return start;
    }

    public TextPointer getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return "TextRange [start=" + start + ", end=" + end + "]";
    }
}
