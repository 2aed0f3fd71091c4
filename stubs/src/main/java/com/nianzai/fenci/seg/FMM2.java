// Stand-in for the com.nianzai word-segmentation library (not served by any registry): only the members the project calls.
package com.nianzai.fenci.seg;

import com.nianzai.fenci.dic.Sentence;
import com.nianzai.fenci.dic.Token;
import com.nianzai.fenci.dic.TreeNode;
import com.nianzai.util.Callback;
import com.nianzai.util.FileUtil;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Forward maximum matching over a dictionary (a word a line, UTF-8). At each position the longest
 * dictionary word is taken; a char that starts no word becomes a token of its own.
 */
public class FMM2 implements M {
    private final String dicfile;
    private final TreeNode head = new TreeNode(' ');

    public FMM2(String dicfile) {
        this.dicfile = dicfile;
    }

    /** Reads the dictionary file, named relative to the working directory, into the trie. */
    public void load() throws IOException {
        FileUtil.readFileByLine(dicfile, "UTF-8", new Callback<String>() {
            public void execute(String line) {
                String w = line.trim().toLowerCase();
                TreeNode p = head;
                for (char c : w.toCharArray()) {
                    TreeNode n = p.subNode(c);
                    if (n == null) {
                        n = new TreeNode(c);
                        p.born(c, n);
                    }
                    p = n;
                }
                if (p != head) {
                    p.setAlsoLeaf(true);
                }
            }
        });
    }

    public ArrayList<Token> getToken(ArrayList<Sentence> sentences) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        for (Sentence sen : sentences) {
            char[] text = sen.getText();
            int i = 0;
            while (i < text.length) {
                int len = 1;
                TreeNode p = head;
                for (int j = i; j < text.length && (p = p.subNode(text[j])) != null; j++) {
                    if (p.isAlsoLeaf()) {
                        len = j - i + 1;
                    }
                }
                int start = sen.getStartOffset() + i;
                tokens.add(new Token(new String(text, i, len), start, start + len));
                i += len;
            }
        }
        return tokens;
    }
}
