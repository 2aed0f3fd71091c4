// Stand-in for the com.nianzai word-segmentation library (not served by any registry): only the members the project calls.
package com.nianzai.fenci.dic;

/** A segmented word and its [start, end) offsets in the text. */
public class Token {
    private String word;
    private int start;
    private int end;

    public Token(String word, int start, int end) {
        this.word = word;
        this.start = start;
        this.end = end;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
