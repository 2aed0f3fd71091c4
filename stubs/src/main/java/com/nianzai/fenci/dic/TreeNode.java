// Stand-in for the com.nianzai word-segmentation library (not served by any registry): only the members the project calls.
package com.nianzai.fenci.dic;

import java.util.HashMap;
import java.util.Map;

/** A node of the dictionary trie: one char, its children, and whether a word ends here. */
public class TreeNode {
    private final char ch;
    private final Map<Character, TreeNode> children = new HashMap<Character, TreeNode>();
    private boolean alsoLeaf;

    public TreeNode(char ch) {
        this.ch = ch;
    }

    public TreeNode subNode(char c) {
        return children.get(c);
    }

    public void born(char c, TreeNode node) {
        children.put(c, node);
    }

    public boolean isAlsoLeaf() {
        return alsoLeaf;
    }

    public void setAlsoLeaf(boolean alsoLeaf) {
        this.alsoLeaf = alsoLeaf;
    }
}
