/*
 * Compares the negation parity of two token lists: each listed word flips its list's sign, and the
 * score is 1.0 when both signs agree and 0.5 when they differ.
 */
package com.telvevel.module.sentencerule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolarityDist {
	private static final Logger LOGGER = LoggerFactory.getLogger(PolarityDist.class);
	public static final String[] NEG_SEGMENT = { "不能", "不想", "不愿", "不会", "不要", "不爱", "不该", "不敢", "不可", "不肯", "不应",
			"不许", "不准", "不配", "不用" };
	public static final String[] NEG_SEGMENT_1 = { "从不", "绝不", "永不", "再不", "从未"};

	public static final Set<String> NEG_SEGMENT_SET = new HashSet<String>(Arrays.asList(NEG_SEGMENT));
	public static final Set<String> NEG_SEGMENT_SET_1 = new HashSet<String>(Arrays.asList(NEG_SEGMENT_1));
	public static float getScore(List<String> srcSegWords, List<String> tarSegWords){

		float score = 1.0f;

		// Starting at 1, one negation word gives -1 and a second gives 1 again, so only an odd
		// count marks a list as negated.
		int srcNeg = 1;
		int tarNeg = 1;

		String srcNegWord = "", tarNegWord = "", srcNextWord = "", tarNextWord = "";
		boolean nextWord = false;
		for(String word:srcSegWords){
			if(nextWord){
				srcNextWord = word;
				nextWord = false;
			}

			// A token must equal a listed word exactly, so only whole segmented words are counted.
			if(word.equals("别") || word.equals("没") || word.equals("没有") || word.equals("不") ||
					word.equals("不是") || NEG_SEGMENT_SET.contains(word) || NEG_SEGMENT_SET_1.contains(word)){
				srcNegWord = word;
				srcNeg *= -1; //negation should be odd number appear
				nextWord = true;
			}

		}



		nextWord = false;

		for(String word:tarSegWords){
			if(nextWord){
				tarNextWord = word;
				nextWord = false;
			}

			if(word.equals("别") || word.equals("没") || word.equals("没有") || word.equals("不") ||
					word.equals("不是") || NEG_SEGMENT_SET.contains(word) || NEG_SEGMENT_SET_1.contains(word)){
				tarNegWord = word;
				tarNeg *= -1; //negation should be odd number appear
				nextWord = true;
				
			}
		}

		// One negation word in the source and none in the target give -1 against 1 and a score of
		// 0.5; two against none give 1.0.
		if(srcNeg == tarNeg){
			score *= 1.0f;
		}else{
			score *= 0.5f;
		}

		return score;
	}
}
