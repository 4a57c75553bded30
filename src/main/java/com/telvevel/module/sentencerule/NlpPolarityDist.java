/*
 * Scores two polarity labels: 1.0 when equal, 0.95 when both are "9", 0.5 when they differ.
 */
package com.telvevel.module.sentencerule;

public class NlpPolarityDist {
	public static float getScore(String srcPolarity, String tarPolarity){
		float score;
		if(srcPolarity.equals(tarPolarity)){
			if(srcPolarity.equals("9")){
				score = 0.95f;
			}else{
				score = 1.0f;
			}
		}else{
			score = 0.5f;
		}
		return score;
	}
}
