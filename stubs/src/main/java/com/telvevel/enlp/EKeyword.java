/* Stand-in for the NLP engine (com.telvevel.enlp, not part of this project): hands on to HanLP. */
package com.telvevel.enlp;

/** A word with its keyword level; 0 means the word is not a keyword. */
public class EKeyword {
    public String word;
    public int level;

    public EKeyword(String word, int level) {
        this.word = word;
        this.level = level;
    }
}
