// Stand-in for the com.nianzai word-segmentation library (not served by any registry): only the members the project calls.
package com.nianzai.fenci.seg;

import com.nianzai.fenci.dic.Sentence;
import com.nianzai.fenci.dic.Token;

import java.util.ArrayList;

/** A segmenter: turns sentences into tokens. */
public interface M {
    ArrayList<Token> getToken(ArrayList<Sentence> sentences);
}
