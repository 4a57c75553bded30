/*
 * Narrows a list of user-input and enter-string pairs in two stages. lengthFilter can split the
 * user input into segments that become extra, down-weighted pairs, rejects pairs whose lengths or
 * shared characters differ too much, and keeps up to 100 best-scoring pairs in no sorted order.
 * nlpFilter then rejects or down-weights pairs by polarity and pronoun agreement and attaches
 * tokens and keywords. NLP results per string live in an instance cache shared with neFilter, so
 * work is reused across calls and the shown code never removes entries.
 */
package com.telvevel.module.sentencerule;

import com.telvevel.data.ENLPResult;
import com.telvevel.data.EnterStringCompareResult;
import com.telvevel.nlp.NlpProcess;
import com.telvevel.utils.Timer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnterStringFilter {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(EnterStringFilter.class);
	private Timer timer = new Timer();
	
	private final int numCandidate = 100;
	private static final String segMarks = "[~\u3001,\uFF0C\u3002.?\uFF1F!\uFF01;\uFF1B:\uFF1A  ]";
	
	/**
	 * Weight of a segment pair, so a segment with the same overlap as the whole input scores 0.9
	 * times as much.
	 */
	private final double subStringPenalty = 0.90;
	private final double lenDifferenceLimit = 2.0;
	private final double intersectionRate = 0.3;
	private final double threshold = 0.8;
	
	/**
	 * Keyed by raw string, so a text seen as input in one pair and as enter string in another
	 * shares one entry.
	 */
	private HashMap<String, ENLPResult> nlpResultCache = new HashMap<String, ENLPResult>();
	
	public EnterStringFilter(){
		
	}
	
	public ArrayList<EnterStringCompareResult> getCandidateList(ArrayList<EnterStringCompareResult> comepareList, boolean enableStringSegmentation){
		
		// nlpFilter only runs on the at most 100 pairs lengthFilter keeps.
		comepareList = lengthFilter(comepareList, enableStringSegmentation);
		comepareList = nlpFilter(comepareList);
		return comepareList;
	}
	
	public ArrayList<EnterStringCompareResult> lengthFilter(ArrayList<EnterStringCompareResult> comepareList, boolean enableStringSegmentation){
		
		ArrayList<EnterStringCompareResult> topCandidates = new ArrayList<EnterStringCompareResult>();
		String[] subStrings;
		// pivot indexes the lowest-scoring kept pair and value holds its score; -1 means nothing
		// kept yet.
		int pivot = -1;
		double value = 1.0, score = 0.0;

		for(EnterStringCompareResult cr: comepareList){
			ArrayList<EnterStringCompareResult> subCompareList = new ArrayList<EnterStringCompareResult>();
			// The whole pair is always compared, with any segments added alongside it.
			subCompareList.add(cr);
			if(enableStringSegmentation){
				subStrings = cr.refinedUserInput.split(segMarks);
				for(String subString: subStrings){
					// Two marks in a row leave an empty segment, which is no candidate.
					if(!subString.isEmpty())
						subCompareList.add(new EnterStringCompareResult(cr.key, subString, cr.refinedEnterString, subStringPenalty));
				}
			}

			for(EnterStringCompareResult subCr: subCompareList){
				int len1, len2;
				if(!subCr.refinedUserInput.isEmpty() && !subCr.refinedEnterString.isEmpty()){
					len1 = subCr.refinedUserInput.length();
					len2 = subCr.refinedEnterString.length();
					//length filter
					if((len1 > len2 && (double)len1/len2 > lenDifferenceLimit) || 
							(len1 < len2 && (double)len2/len1 > lenDifferenceLimit)){
						// A pair is dropped when the longer string is more than twice the shorter,
						// e.g. lengths 9 and 4 give 2.25.
						continue;
					}
					
					// Overlap counts distinct shared characters but divides by full lengths:
					// "abcd" against "abxy" shares 2, so both rates are 0.5, both pass 0.3, and
					// the score is 0.25.
					HashSet<Character> charSet1 = new HashSet<Character>(),
							charSet2 = new HashSet<Character>();
					for (char ch : subCr.refinedUserInput.toCharArray()){
						charSet1.add(ch);
					}
					for (char ch : subCr.refinedEnterString.toCharArray()){
						charSet2.add(ch);
					}
					charSet1.retainAll(charSet2);
					score = charSet1.size();
					double rate1 = score/subCr.refinedUserInput.length(), rate2 = score/subCr.refinedEnterString.length();
					
					if(rate1 < intersectionRate || rate2 < intersectionRate){
						continue;
					}else{
						score = rate1 * rate2;
					}
					
				}else{
					// A pair with an empty side skips both checks and scores 1.0 before weighting.
					score = 1.0;
				}
				
				score = score*subCr.weight;
				// While under capacity every scored pair is added and the pivot follows the lowest
				// score.
				if(topCandidates.size() < numCandidate){
					subCr.score = score;
					topCandidates.add(subCr);
					if(score < value || pivot == -1){
						value = score;
						pivot = topCandidates.size()-1;
					}
				}else{
					// Once full, a pair must beat the lowest score strictly; it takes that slot
					// and the list is rescanned for the new lowest, so ties keep the earlier pair.
					if(score > value){
						subCr.score = score;
						topCandidates.set(pivot, subCr);
						//rearrange the pivot
						pivot = 0;
						value = topCandidates.get(0).score;
						for(int j = 1; j < topCandidates.size(); j++){
							if(topCandidates.get(j).score < value){
								pivot = j;
								value = topCandidates.get(j).score;
							}
						}
					}
					
				}
					
			}
		}
		
		return topCandidates;
	}
	
	public ArrayList<EnterStringCompareResult> nlpFilter(ArrayList<EnterStringCompareResult> comepareList){
		
		ArrayList<EnterStringCompareResult> topCandidates = new ArrayList<EnterStringCompareResult>();
		double polarityTimer = 0.0, pronounTimer = 0.0, segTimer = 0.0;
		
		for(EnterStringCompareResult cr: comepareList){
			double antonymDist, pronounDist;
			ENLPResult inputNlpResult, enterStringNlpResult;

			// A string with no cache entry starts with an empty result; each field is filled on
			// first need and the entry is stored back.
			if((inputNlpResult = nlpResultCache.get(cr.refinedUserInput)) == null){
				inputNlpResult = new ENLPResult();
			}
			if((enterStringNlpResult = nlpResultCache.get(cr.refinedEnterString)) == null){
				enterStringNlpResult = new ENLPResult();
			}
			
			timer.start();
			String inputPolarity;
			if((inputPolarity = inputNlpResult.getPolarity()) == null){
				inputPolarity = NlpProcess.getPolarityV2(cr.refinedUserInput);
				inputNlpResult.setPolarity(inputPolarity);
			}
			String enterStringPolarity;
			if(( enterStringPolarity = enterStringNlpResult.getPolarity()) == null){
				enterStringPolarity = NlpProcess.getPolarityV2(cr.refinedEnterString);
				enterStringNlpResult.setPolarity(enterStringPolarity);
			}
			timer.end();
			polarityTimer += timer.getTotalTime();
			
			antonymDist = NlpPolarityDist.getScore(inputPolarity, enterStringPolarity);
			// NlpPolarityDist gives 1.0, 0.95 or 0.5, so only differing polarities fall under 0.8
			// and reject the pair.
			if(antonymDist<0.8){
				LOGGER.info("<NlpPolarityDist> "+ cr.refinedUserInput + "(" +inputPolarity+")" + cr.refinedEnterString + "(" +enterStringPolarity+")");
				nlpResultCache.put(cr.refinedUserInput, inputNlpResult);
				nlpResultCache.put(cr.refinedEnterString, enterStringNlpResult);
				continue;
			}else{
				// The weight is changed on the pair object itself, so the caller's list elements
				// carry it too.
				cr.weight *= antonymDist; 
			}
			
			
			timer.start();
			String [] inputPronouns;
			if ((inputPronouns = inputNlpResult.getPronouns()) == null){
				inputPronouns = NlpProcess.getPronounsV2(cr.refinedUserInput);
				inputNlpResult.setPronouns(inputPronouns);
			}
			String [] enterStringPronouns;
			if ((enterStringPronouns = enterStringNlpResult.getPronouns()) == null){
				enterStringPronouns = NlpProcess.getPronounsV2(cr.refinedEnterString);
				enterStringNlpResult.setPronouns(enterStringPronouns);
			}
			timer.end();
			pronounTimer += timer.getTotalTime();
			pronounDist = NlpPronounDist.getScore(inputPronouns, enterStringPronouns);
			// NlpPronounDist gives 1.0, 0.9, 0.7 or 0.49, so any position scoring 0.7 rejects the
			// pair.
			if(pronounDist < 0.8){
				LOGGER.info("<NlpPronounDist> "+ cr.refinedUserInput + "(" +String.join(",", inputPronouns)+")"+
						cr.refinedEnterString + "(" +String.join(",", enterStringPronouns)+")");
				nlpResultCache.put(cr.refinedUserInput, inputNlpResult);
				nlpResultCache.put(cr.refinedEnterString, enterStringNlpResult);
				continue;
			}else{
				cr.weight *= pronounDist; 
			}

			// The weight now joins the segment penalty and both scores: a segment pair with
			// polarity 0.95 and no usable pronouns has 0.9 × 0.95 × 0.9 = 0.7695 and is dropped.
			if(cr.weight < threshold){
				continue;
			}
			
			timer.start();
			List<String> userInputTokens;
			// Keywords are computed here only together with the tokens, on the first pass for a
			// string.
			if ((userInputTokens = inputNlpResult.getTokens())==null){
				userInputTokens = NlpProcess.getTokenize(cr.refinedUserInput);
				inputNlpResult.setTokens(userInputTokens);
				List<String> userInputKeywords = NlpProcess.getKeyWords(cr.refinedUserInput);
				inputNlpResult.setKeywords(userInputKeywords);
			}
			List<String> enterStringTokens;
			if ((enterStringTokens = enterStringNlpResult.getTokens())==null){
				enterStringTokens = NlpProcess.getTokenize(cr.refinedEnterString);
				enterStringNlpResult.setTokens(enterStringTokens);
				List<String> enterStringKeywords = NlpProcess.getKeyWords(cr.refinedEnterString);
				enterStringNlpResult.setKeywords(enterStringKeywords);
			}
			timer.end();
			segTimer += timer.getTotalTime();
			nlpResultCache.put(cr.refinedUserInput, inputNlpResult);
			nlpResultCache.put(cr.refinedEnterString, enterStringNlpResult);

			// The cached objects are attached to the pair, so later stages read the same data the
			// cache holds.
			cr.inputNlpResult = inputNlpResult;
			cr.enterStringNlpResult = enterStringNlpResult;
			topCandidates.add(cr);
		}
		LOGGER.info("Nlp process time: polarity: "+
				polarityTimer + " pronoun: " + pronounTimer + " seg,keyword: " + segTimer);
		return topCandidates;
				
	}
	
	/**
	 * Fills and reuses the cache shared with nlpFilter and returns whether both strings'
	 * named-entity maps match under NlpNEComparison.
	 */
	public boolean neFilter(String userInput, String enterString){
		ENLPResult inputNlpResult, enterStringNlpResult;
		if((inputNlpResult = nlpResultCache.get(userInput)) == null){
			inputNlpResult = new ENLPResult();
		}
		if((enterStringNlpResult = nlpResultCache.get(enterString)) == null){
			enterStringNlpResult = new ENLPResult();
		}
		
		Map<String, ArrayList<String>> inputNameEntity, enterStringNameEntity;
		if((inputNameEntity = inputNlpResult.getNameEntityMap())==null){
			inputNameEntity = NlpProcess.getNameEntity(userInput);
			inputNlpResult.setNameEntityMap(inputNameEntity);
		}
		if((enterStringNameEntity = enterStringNlpResult.getNameEntityMap())==null){
			enterStringNameEntity = NlpProcess.getNameEntity(enterString);
			enterStringNlpResult.setNameEntityMap(enterStringNameEntity);
		}
		boolean neEqual = NlpNEComparison.isEqual(inputNameEntity, enterStringNameEntity);
		LOGGER.info("<NlpNEComparison> "+ userInput+"("+inputNameEntity+")" + enterString +"("+enterStringNameEntity+")");
		nlpResultCache.put(userInput, inputNlpResult);
		nlpResultCache.put(enterString, enterStringNlpResult);
		
		return neEqual;
	}
	
}
