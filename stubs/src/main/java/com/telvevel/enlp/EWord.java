/* Stand-in for the NLP engine (com.telvevel.enlp, not part of this project): hands on to HanLP. */
package com.telvevel.enlp;

public class EWord {
    public String word;

    public EWord(String word) {
        this.word = word;
    }
}
