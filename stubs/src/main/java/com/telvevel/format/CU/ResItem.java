/* Stand-in for the dialogue-controller host (not part of this project): only what the scenario module and the example host use. */
package com.telvevel.format.CU;

/** One speech act with its score. */
public class ResItem {
    private final String item;
    private final double score;

    public ResItem(String item, double score) {
        this.item = item;
        this.score = score;
    }

    public String getItem() {
        return item;
    }

    public double getScore() {
        return score;
    }
}
