/*
 * Text helpers around the nianzai segmenter. segWords(M, String) runs the full path: getSentence
 * splits the input into runs of letters, digits and four extra characters, m.getToken tokenizes
 * those runs, and getNewToken joins touching tokens that neither start nor end with an
 * OTHER_LETTER character. The class also has a trie insert, character-range tests and stemming
 * helpers.
 */
package com.telnonia.core.task.fenci;

import com.nianzai.fenci.dic.Sentence;
import com.nianzai.fenci.dic.Token;
import com.nianzai.fenci.dic.TreeNode;
import com.nianzai.fenci.seg.M;
import com.nianzai.fenci.util.Stemmer;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class MatchUtil {

    /**
     * Walks from head one char at a time, creates each missing child with born, then marks the
     * final node as a word end. An empty array leaves the tree unchanged, and a repeated word
     * reuses its existing path.
     */
    public static void add(TreeNode head, char[] w) {
        if (w.length < 1) {
            return;
        }
        TreeNode p = head;
        for (int i = 0; i < w.length; i++) {
            TreeNode n = p.subNode(w[i]);
            if (n == null) {
                n = new TreeNode(w[i]);
                p.born(w[i], n);
            }
            p = n;
        }
        p.setAlsoLeaf(true);
    }

    /**
     * Returns the words of the merged tokens, in the order getNewToken produces them.
     */
    public static String[] segWords(ArrayList<Token> s) {
        ArrayList<String> list = new ArrayList<String>();
        ArrayList<Token> tlist = getNewToken(s);
        for (Token t : tlist) {
            list.add(t.getWord());
        }
        return list.toArray(new String[0]);
    }

    public static ArrayList<Sentence> getSentence(String str) throws IOException {
        StringReader reader = new StringReader(str);
        ArrayList<Sentence> list = new ArrayList<Sentence>();
        StringBuffer cb = new StringBuffer();
        // offset counts each char read, so each Sentence starts at offset minus its length. For
        // example, "ab,c" yields "ab" at 0 and "c" at 3.
        int d = reader.read();
        int offset = 0;
        boolean b = false;
        while (d != -1) {
            //整理中文字符，半角为英文，全角非英文字符为中文
            d = toAscii(d);
            int type = Character.getType(d);
            if (d == 46 || d == 95 || d == 43 || d == 45 || type == Character.UPPERCASE_LETTER || type == Character.LOWERCASE_LETTER || type == Character.TITLECASE_LETTER || type == Character.MODIFIER_LETTER || type == Character.DECIMAL_DIGIT_NUMBER || type == Character.OTHER_LETTER) {
                cb.append((char) d);
            }else{
            	// The separator char is dropped and sets b to true, so the run gathered so far is
            	// emitted once the next char has been read. A leading separator, or two in a row,
            	// emits an empty Sentence.
            	b= true;
            }
            d = reader.read();
            if (d == -1 || b) {
            	// At end of input offset is bumped once more because the trailing offset++ has not
            	// yet run, which keeps the last run's start correct.
            	if(d == -1){
            		offset++;	
            	}
                b = false;
                char[] ioBuffer = new char[cb.length()];
                cb.getChars(0, cb.length(), ioBuffer, 0);
                Sentence sen = new Sentence(ioBuffer, offset - cb.length() );
                list.add(sen);
                cb.setLength(0);
            }
            offset++;
        }
        return list;
    }

    /**
     * Every token's word must be non-empty, because the first and last chars are read. Runs are
     * joined by changing the first token of each run in place, so the input list's Token objects
     * are altered.
     */
    public static ArrayList<Token> getNewToken(ArrayList<Token> list) {
        ArrayList<Token> tokenlist = new ArrayList<Token>();
        Token word = null;
        for (int i = 0; i < list.size(); i++) {
            Token t = list.get(i);
            // A token that starts or ends with an OTHER_LETTER char stays whole. Any pending run
            // is emitted first so the output keeps input order.
            if (Character.getType(t.getWord().charAt(t.getWord().length() - 1)) == Character.OTHER_LETTER || Character.getType(t.getWord().charAt(0)) == Character.OTHER_LETTER) {
                if (word != null) {
                    tokenlist.add(word);
                    word = null;
                    tokenlist.add(t);
                } else {
                    tokenlist.add(t);
                }
            } else {
                if (word == null) {
                    word = t;
                } else if (word.getEnd() == t.getStart()) {
                    word.setEnd(t.getEnd());
                    word.setWord(word.getWord() + t.getWord());
                } else {
                    tokenlist.add(word);
                    word = t;
                }
            }
        }
        // Emits the run still pending after the last token, so a string that ends in
        // non-OTHER_LETTER text is not lost.
        if (word != null) {
            tokenlist.add(word);
        }
        return tokenlist;
    }

    /**
     * Maps fullwidth digits and Latin letters to ASCII by subtracting 0xFEE0. For example, 0xFF21
     * becomes 0x41, and any other code point comes back unchanged.
     */
    public static int toAscii(int codePoint) {
        if ((codePoint >= 0xFF10) && (codePoint <= 0xFF19)
                || (codePoint >= 0xFF21) && (codePoint <= 0xFF3A)
                || (codePoint >= 0xFF41) && (codePoint <= 0xFF5A)) {
            codePoint -= 0xFEE0;
        }
        return codePoint;
    }

    public static boolean isAsciiLetter(int codePoint) {
        return (codePoint >= 0x0041) && (codePoint <= 0x005A) ||
                (codePoint >= 0x0061) && (codePoint <= 0x007A);
    }

    /**
     * Covers the contiguous Cyrillic block from U+0410 to U+044F, plus the two code points U+0401
     * and U+0451 that lie outside it.
     */
    public static boolean isRussiaLetter(int codePoint) {
        return (codePoint >= 0x0410) && (codePoint <= 0x044f)
                || codePoint == 0x0401 || codePoint == 0x0451;
    }

    /**
     * Covers the Greek capital range U+0391 to U+03A9 and the lowercase range U+03B1 to U+03C9, so
     * the final sigma U+03C2 counts as a letter.
     */
    public static boolean isGreeceLetter(int codePoint) {
        return (codePoint >= 0x0391) && (codePoint <= 0x03a9)
                || (codePoint >= 0x03b1) && (codePoint <= 0x03c9);
    }

    /**
     * Feeds letters into s, then calls stem and records s.toString() at each non-letter and at the
     * last char. Consecutive non-letters each add another entry, and "ab cd" yields one entry at
     * the space and one at the end.
     */
    public static List<String> stems(Stemmer s, String strs) {
        List<String> list = new ArrayList<String>();
        char[] chs = strs.toCharArray();
        for (int i = 0; i < chs.length; i++) {
            if (Character.isLetter(chs[i])) {
                s.add(chs[i]);
            }
            if (!Character.isLetter(chs[i]) || i == chs.length - 1) {
                s.stem();
                list.add(s.toString());
            }
        }
        return list;
    }

    /**
     * Adds every char, letter or not, then stems once and returns s.toString().
     */
    public static String stem(Stemmer s, String str) {
        char[] chs = str.toCharArray();
        for (char ch : chs) {
            s.add(ch);
        }
        s.stem();
        return s.toString();
    }

    /**
     * Entry point that Fenci1 and Fenci2 call with an FMM2. It splits the text into sentences,
     * tokenizes them with m, merges the tokens and returns the words.
     */
    public static String[] segWords(M m, String str) throws IOException {
        return segWords(m.getToken(MatchUtil.getSentence(str)));
    }
}
