/*
 * Finds which scenario states a previous bot answer most likely came from. The answer is queried
 * in the Solr service, and each distinct candidate answer text gets a sentence-similarity request
 * comparing the last sentence of both texts. The method then waits on the returned futures and
 * drops low scores. Survivors are grouped by scenario and state, one entry condition per group is
 * read from the database, and the grouped texts stay in an instance table that getMatchedStrings
 * reads, so that call must follow a getSimilarState call that got Solr candidates.
 */
package com.telvevel.module.extention;

import com.telvevel.data.EntryConditions;
import com.telvevel.data.SolrAnswer;
import com.telvevel.db.ScenarioDbAccess;
import com.telvevel.service.ScenarioSolrService;
import com.telvevel.service.SentSimService;
import com.ning.http.client.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimilarStateExtractor {

	private static final Logger LOGGER = LoggerFactory.getLogger(SimilarStateExtractor.class);

	private static final String segMarks = "[\uFF5E~\u3001,\uFF0C\u3002,? \uFF1F!\uFF01]";
	private static final String allMarks = "[:.!?'\"：。！？‘’“”、~～，]";
	/**
	 * Candidates whose similarity score ends below this value are left out of the result.
	 */
	private static final double scoreThreshold = 0.75; 
	private static final double scorePenalty = 1.0;
	/**
	 * Maps "scenarioId-stateId" keys to the answer texts kept for that state; only rebuilt when a
	 * call reaches non-empty Solr results, otherwise the previous call's table stays.
	 */
	private HashMap<String,ArrayList<String>> scenarioStateMatchStringTable = null;

	public SimilarStateExtractor(){
	}

	public ArrayList<EntryConditions> getSimilarState(String lastTurnAnswer, ScenarioDbAccess db, ScenarioSolrService solr, SentSimService sentSimQuery){

		ArrayList<EntryConditions> result = new ArrayList<EntryConditions>();
		// Inputs over 100 characters are not looked up and give an empty list.
		if(lastTurnAnswer.length() > 100){
			return result;
		}

		// Punctuation is stripped only for the Solr query; the similarity step below works on the
		// original text.
		List<SolrAnswer> candidates = solr.queryAnswer(lastTurnAnswer.replaceAll(allMarks, ""), false);
		LOGGER.info("Last turn answer: " + lastTurnAnswer + " Solr scenario answer: " + candidates);
		if(!candidates.isEmpty()){
			String[] subStrings;
			String lastResponseSentence = lastTurnAnswer.replaceAll(" ", "");
			// Brackets are removed and the text split on segMarks; split drops trailing empty
			// pieces, so "A,B。" gives ["A","B"] and "B" is compared, while a text with no mark is
			// compared whole with spaces removed.
			subStrings = lastTurnAnswer.replaceAll("[\\[\\]]", "").split(segMarks);
			if(subStrings.length>1){
				lastResponseSentence = subStrings[subStrings.length-1];
			}
			List<ListenableFuture> sentSimFutures = new ArrayList<ListenableFuture>();
			HashMap<String,Double> scoreMap = new HashMap<String,Double>();
			for(SolrAnswer candidate:candidates){
				String scenarioAnswer = candidate.getAnswer();
				// The same answer text can come from several candidates. Only its first occurrence
				// is sent for scoring.
				// Replies to earlier requests write the map on other threads, so it is locked.
				synchronized(scoreMap){
					if(scoreMap.containsKey(scenarioAnswer)){
						continue;
					}else{
						// placeholder score until the similarity result arrives
						scoreMap.put(scenarioAnswer,-100.0);
					}
				}

				String lastScenarioSentence = scenarioAnswer.replaceAll(" ", "");
				subStrings = lastScenarioSentence.replaceAll("[\\[\\]]", "").split(segMarks);
				if(subStrings.length>1){
					lastScenarioSentence = subStrings[subStrings.length-1];
				}

				// The -100 placeholder lies below scoreThreshold, so an answer whose score never
				// replaces it is dropped in the filtering loop.
				sentSimQuery.getSentenceScore(lastResponseSentence, 
						lastScenarioSentence, scorePenalty, scoreThreshold, scoreMap, scenarioAnswer, sentSimFutures);
			}

			for (ListenableFuture f : sentSimFutures) {
				try {
                    // Each future gets up to 1000 ms in turn, so the total wait grows with the
                    // number of distinct answers; interrupts, failures and timeouts are only
                    // logged and the scores already in the map are used.
                    f.get(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                	LOGGER.warn("Sentence Similarity Async Interrupted", e);
                	Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                	LOGGER.warn("Sentence Similarity ExecutionException", e);
                } catch (TimeoutException e) {
                	LOGGER.warn("Sentence Similarity Timeout", e);
                }
            }
			
			scenarioStateMatchStringTable = new HashMap<String,ArrayList<String>>();
			for(SolrAnswer candidate: candidates){
				String scenarioAnswer = candidate.getAnswer();
				// Scores are kept per answer text, so every candidate sharing a text is kept or
				// dropped together.
				if(scoreMap.containsKey(scenarioAnswer) && scoreMap.get(scenarioAnswer) < scoreThreshold){
					continue;
				}
				int scenarioId = candidate.getScenarioId();
				int stateId = candidate.getStateId();
				// For example scenario 12 and state 3 give the key "12-3".
				String key = String.valueOf(scenarioId) + "-" + String.valueOf(stateId);
				ArrayList<String> stateAnswer = null;
				if((stateAnswer = scenarioStateMatchStringTable.get(key)) != null){
					stateAnswer.add(scenarioAnswer);
				}else{
					stateAnswer = new ArrayList<String>();
					stateAnswer.add(scenarioAnswer);
					scenarioStateMatchStringTable.put(key, stateAnswer);
					// Only the first answer for a key queries the database, and only the first
					// returned condition is added, so the result holds at most one entry per
					// scenario state.
					ArrayList<EntryConditions> entryCondition = db.getEntryConditions(candidate.getScenarioId(), 
							new ArrayList<Integer>(Arrays.asList(candidate.getStateId())));
					if(!entryCondition.isEmpty()){
						result.add(entryCondition.get(0));
					}
				}
			}
			LOGGER.info("Last turn answer: " + lastTurnAnswer + " Possible scenario answer: " + scenarioStateMatchStringTable.values());

		}
		return result;
	}

	public ArrayList<String> getMatchedStrings(int scenarioId, int stateId) {
		String key = String.valueOf(scenarioId) + "-" + String.valueOf(stateId);
		// Returns null when no kept candidate had this scenario and state.
		return scenarioStateMatchStringTable.get(key);

	}


}
