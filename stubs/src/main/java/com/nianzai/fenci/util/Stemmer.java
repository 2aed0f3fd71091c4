// Stand-in for the com.nianzai word-segmentation library (not served by any registry): only the members the project calls.
// The stemming is handed on to the Porter stemmer of Lucene's analysis package.
package com.nianzai.fenci.util;

import org.tartarus.snowball.ext.PorterStemmer;

/** Collects letters with add, stems them with stem, and gives the stem with toString. */
public class Stemmer {
    private final StringBuilder buffer = new StringBuilder();
    private final PorterStemmer porter = new PorterStemmer();
    private String result = "";

    public void add(char ch) {
        buffer.append(ch);
    }

    /** Stems the letters added since the last stem and starts a new word. */
    public void stem() {
        porter.setCurrent(buffer.toString());
        porter.stem();
        result = porter.getCurrent();
        buffer.setLength(0);
    }

    public String toString() {
        return result;
    }
}
