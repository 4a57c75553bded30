/*
 * Multiplies per-position pronoun scores for two two-element arrays; a null or any other length
 * gives a flat 0.9.
 */
package com.telvevel.module.sentencerule;

public class NlpPronounDist {
	public static float getScore(String[] srcPronouns, String[] tarPronouns){
		float score = 1.0f;
		// Each position scores 1.0 when equal, including both "Other", and 0.7 otherwise, so one
		// mismatch gives 0.7 and two give 0.49.
		if(srcPronouns != null && tarPronouns != null && srcPronouns.length == 2 && tarPronouns.length == 2){
			score *= subScore(srcPronouns[0], tarPronouns[0]);
			score *= subScore(srcPronouns[1], tarPronouns[1]);
		}else{
			score *= 0.9;
		}
		return score;
	}
	
	private static float subScore(String srcPronoun, String tarPronoun){
		float score;
		if(srcPronoun.equals("Other") && tarPronoun.equals("Other")){
			score = 1.0f;
		}else if(srcPronoun.equals("Other") || tarPronoun.equals("Other")){
			score = 0.7f;
		}else if(!srcPronoun.equals(tarPronoun)){
			score = 0.7f;
		}else{
			score = 1.0f;
		}
		
		return score;
	}
}
