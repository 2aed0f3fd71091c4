// Stand-in for the com.nianzai word-segmentation library (not served by any registry): only the members the project calls.
package com.nianzai.fenci.dic;

/** A run of text and the offset at which it starts. */
public class Sentence {
    private final char[] text;
    private final int startOffset;

    public Sentence(char[] text, int startOffset) {
        this.text = text;
        this.startOffset = startOffset;
    }

    public char[] getText() {
        return text;
    }

    public int getStartOffset() {
        return startOffset;
    }
}
