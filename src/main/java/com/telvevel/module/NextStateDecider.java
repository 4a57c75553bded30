/*
 * Chooses the next scenario state for a user utterance from a list of candidate entry conditions.
 * Enter strings are tried first: each is paired with the input, refined by removing matched
 * variable text, and scored asynchronously through SentSimService. The top-scoring pairs that pass
 * the NE filter and the constraint attributes yield the states, and one of them is picked at
 * random. Only when no string matches are the enter attributes checked through AttributeChecker
 * against the memory result. Input variables are extracted once per instance and reused by all
 * later calls.
 */
package com.telvevel.module;

import com.telvevel.data.AttributeCondition;
import com.telvevel.data.AttributeCondition.AttributeProperty;
import com.telvevel.data.AttributeCondition.CompareMethod;
import com.telvevel.data.AttributeResult;
import com.telvevel.data.EnterStringCompareResult;
import com.telvevel.data.EntryConditions;
import com.telvevel.data.ScenarioAnswer;
import com.telvevel.data.VariableResult;
import com.telvevel.module.sentencerule.EnterStringFilter;
import com.telvevel.service.MemoryService;
import com.telvevel.service.SentSimService;
import com.telvevel.utils.Timer;
import com.ning.http.client.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NextStateDecider {
	private static final Logger LOGGER = LoggerFactory.getLogger(NextStateDecider.class);
	/**
	 * Shared by every timed section: each start/end pair is read with getTotalTime before the next
	 * start.
	 */
	private Timer timer = new Timer();

	private final int numCandidate = 100;
	/**
	 * Similarity cutoff for the overload that also collects attributes, keeps conversation
	 * variables and enables string segmentation.
	 */
	private final double nextStateScoreThreshold = 0.8;
	/**
	 * Stricter cutoff used by the three-argument overload that decides an entry state.
	 */
	private final double entryScoreThreshold = 0.88;
	
	private String userId = null;

	private MemoryService memoryQuery;
	private SentSimService sentSimQuery;
	private NewVariableExtrctor variableExtract;
	private AttributeChecker attributeChecker;
	private EnterStringFilter enterStringFilter;
	
	/**
	 * Filled on the first enter-string comparison and never reset, so later calls on this instance
	 * reuse the variables of that first input.
	 */
	private VariableResult userInputVariableResult = null;

	/**
	 * The EnterStringFilter is built here, while the other collaborators are injected and shared
	 * with the caller.
	 */
	public NextStateDecider(MemoryService memoryQuery, SentSimService sentSimQuery, NewVariableExtrctor variableExtract,
			AttributeChecker attributeChecker, String userId) {
		this.memoryQuery = memoryQuery;
		this.sentSimQuery = sentSimQuery;
		this.variableExtract = variableExtract;
		this.attributeChecker = attributeChecker;

		this.userId = userId;
		this.enterStringFilter = new EnterStringFilter();
	}

	/**
	 * Runs the full decision with nextStateScoreThreshold and segmentation on. If a state is
	 * found, it writes collected user-profile attributes and passes on the caller's conversation
	 * variables. Returns null when no state matches.
	 */
	public ScenarioAnswer decideNextState(String userInput, Map<String, AttributeResult> memoryResult,
			ArrayList<EntryConditions> nextStateConditions, 
			ArrayList<String> collectAttributes, 
			Map<String, List<AttributeResult>> conversationVariables) {
		ScenarioAnswer nextState = decideNextState(
				userInput, 
				memoryResult, 
				nextStateConditions, 
				conversationVariables, 
				nextStateScoreThreshold, 
				true);
		
		if(nextState != null){
			// store collect attributes in the user profile
			if(collectAttributes != null && ! collectAttributes.isEmpty()){
				// Attributes already present in memoryResult are dropped, so only attributes still
				// missing can be written. For example, collect {age, city} with city in memory
				// leaves {age}.
				Set<String> collectAttributeSet = new HashSet<String>(collectAttributes);
				if(memoryResult != null){
					collectAttributeSet.removeAll(memoryResult.keySet());
				}

				// The candidate values come from the chosen state's enter attributes, set by
				// compareEnterStrings through setCollectAttribute.
				if(nextState.getCollectAttribute() != null && ! collectAttributeSet.isEmpty()){
					HashMap<String, Object> updateAttributeMap = new HashMap<String, Object>();
					for(ArrayList<AttributeCondition> enterAttribute : nextState.getCollectAttribute()){
						for(AttributeCondition condition : enterAttribute){
							if(condition.getProperty() != AttributeProperty.USERPROFILE) continue;
							String attributeType = condition.getType();
							// Only an Equal condition gives one definite value to store. Each
							// attribute is taken from its first such condition and then removed
							// from the pending set.
							if(condition.getCompareMethod() == CompareMethod.Equal && collectAttributeSet.contains(attributeType)){
								updateAttributeMap.put(attributeType, condition.getValue());
								collectAttributeSet.remove(attributeType);
							}

							// Both loops stop as soon as every pending attribute has a value.
							if(collectAttributeSet.isEmpty()) break;
						}
						if(collectAttributeSet.isEmpty()) break;
					}

					if(! updateAttributeMap.isEmpty()){
						for(Entry<String, Object> entry : updateAttributeMap.entrySet()){
							memoryQuery.updateUserProfile(userId, entry.getKey(), entry.getValue());
						}
					}

					attributeChecker.getUpdatedUserProfile(); // set new user profile back to attribute checker
				}
			}

			// set variables to next state
			if((nextState.getConversationVariables() == null || nextState.getConversationVariables().isEmpty())
					&& conversationVariables != null && ! conversationVariables.isEmpty()){
				// The caller's map is used only when the state brought no variables of its own. It
				// must be a HashMap at runtime because of this cast.
				nextState.setConversationVariables((HashMap<String, List<AttributeResult>>) conversationVariables);
			}
		}
		return nextState;
	}

	/**
	 * Entry-state lookup with entryScoreThreshold, no segmentation and no conversation variables.
	 * Nothing is written to the user profile.
	 */
	public ScenarioAnswer decideNextState(String userInput, Map<String, AttributeResult> memoryResult, ArrayList<EntryConditions> candidateStateConditions) {
		return decideNextState(userInput, memoryResult, candidateStateConditions, null, entryScoreThreshold, false);
	}
	
	/**
	 * Decide a plausible entry state of the context scenario state.
	 * 
	 * @return the next state.
	 */
	private ScenarioAnswer decideNextState(String userInput, Map<String, AttributeResult> memoryResult, 
			ArrayList<EntryConditions> candidateStateConditions, 
			Map<String, List<AttributeResult>> conversationVariables, 
			double scoreThreshold, 
			boolean enableStringSegmentation) {
		// With no candidates, null is returned before any variable extraction, so the cached input
		// variables stay unset.
		ScenarioAnswer nextState = null;
		if (candidateStateConditions == null || candidateStateConditions.isEmpty()){
			return nextState;
		}

		// compare enter strings
		nextState = compareEnterStrings(userInput, 
				candidateStateConditions, 
				conversationVariables, 
				enableStringSegmentation, 
				scoreThreshold);
		
		// if enter string's not found, try to compare enter attributes
		if(nextState == null){
			// Attribute matching is only a fallback. A string match with any passing state always
			// wins over it.
			nextState = compareEnterAttributes(memoryResult, candidateStateConditions);
		}

		return nextState;
	}
	
	/**
	 * Returns a state chosen by sentence similarity between the input and the enter strings, or
	 * null when no string reaches the threshold and passes both the NE filter and the constraint
	 * attributes.
	 */
	private ScenarioAnswer compareEnterStrings(String userInput, 
			ArrayList<EntryConditions> candidateStateConditions, 
			Map<String, List<AttributeResult>> conversationVariables, 
			boolean enableStringSegmentation, 
			double scoreThreshold){
		
		ScenarioAnswer nextState = null;
		
		// build map table: enterString -> enterState
		HashMap<String, List<EntryConditions>> enterStringMappingTable = new HashMap<String, List<EntryConditions>>();
		HashMap<String, ArrayList<String>> enterStringVariableNamesTable = new HashMap<String, ArrayList<String>>();
		
		for(EntryConditions entryCondition : candidateStateConditions){
			// A set, so a string listed in both enterStrings and enterEntryStrings maps the state
			// only once.
			Set<String> enterStrings = new HashSet<String>();
			if(entryCondition.enterStrings != null && ! entryCondition.enterStrings.isEmpty())
				enterStrings.addAll(entryCondition.enterStrings);
			if(entryCondition.enterEntryStrings != null && ! entryCondition.enterEntryStrings.isEmpty()){
				enterStrings.addAll(entryCondition.enterEntryStrings);
			}
			if(enterStrings != null && ! enterStrings.isEmpty()){
				for(String entryString : enterStrings){
					List<EntryConditions> mappingStates = enterStringMappingTable.get(entryString);
					if(mappingStates == null){
						mappingStates = new ArrayList<EntryConditions>();
					}

					mappingStates.add(entryCondition);
					// Several states can share one enter string. They are all kept under that
					// string and resolved later.
					enterStringMappingTable.put(entryString, mappingStates);
				}
			}
		}

		// extract user input variables once, adding the whole input as "any"
		if(userInputVariableResult == null){
			userInputVariableResult = variableExtract.extractInputVariable(userInput);
			// When extraction finds no variables, empty containers are created so that "any" can
			// still be added.
			if(userInputVariableResult.variableNames == null){
				userInputVariableResult.variableNames = new ArrayList<String>();
				userInputVariableResult.variables = new HashMap<String, ArrayList<AttributeResult>>();
			}
			
			String variableName = "any";
			userInputVariableResult.variableNames.add(variableName);
			ArrayList<AttributeResult> valueList = new ArrayList<AttributeResult>();
			// The whole input becomes the single value of the "any" variable. This lets an enter
			// string that names "any" consume the full utterance.
			valueList.add(new AttributeResult(variableName, userInput, userInput));
			userInputVariableResult.variables.put(variableName, valueList);
		}
		
		ArrayList<EnterStringCompareResult> stringCompareList = new ArrayList<EnterStringCompareResult>();
		
		for(String enterString : enterStringMappingTable.keySet()){
			String refinedEnterString = enterString;
			String refinedUserInput = userInput;
			
			// check variable names to remove a term from user input
			VariableResult enterStringVariableResult = this.variableExtract.extractVariableNames(enterString);
			// An enter string without variable names skips this block and is compared with the
			// input unchanged.
			if(enterStringVariableResult.variableNames != null){
				ArrayList<String> unmatchedVariables = new ArrayList<String>(enterStringVariableResult.variableNames);
				if(userInputVariableResult.variableNames != null && ! userInputVariableResult.variableNames.isEmpty()){
					unmatchedVariables.removeAll(userInputVariableResult.variableNames);
				}
				
				// The string is dropped when it names a variable that the input does not provide.
				if(! unmatchedVariables.isEmpty()){
					continue;
				}
				
				boolean fitVariableCounts = true;
				// The map and, below, each value list are copied, so consuming values here never
				// shrinks the cached input variables.
				HashMap<String, List<AttributeResult>> variables = new HashMap<String, List<AttributeResult>>(userInputVariableResult.variables);
				for(String variableName : enterStringVariableResult.variableNames){
					List<AttributeResult> valueList = new ArrayList<AttributeResult>(variables.get(variableName));
					if(valueList.isEmpty()){
						fitVariableCounts = false;
						break;
					}
					// Every occurrence of a name uses up one value. An enter string naming a
					// variable twice needs two values in the input, or it is skipped. The first
					// literal occurrence of each matched text is cut from the input, so an input
					// of "fly to Paris" with value "Paris" is compared as "fly to ".
					String term = valueList.remove(0).getMatchedUserString();
					variables.put(variableName, valueList);
					
					refinedUserInput = refinedUserInput.replaceFirst(Pattern.quote(term), "");
				}
				
				if(! fitVariableCounts){
					continue;
				}

				// The string is compared without its variable placeholders, and its variable names
				// are kept for building the conversation variables later.
				refinedEnterString = enterStringVariableResult.remainString;
				enterStringVariableNamesTable.put(enterString, enterStringVariableResult.variableNames);
			}
			
			EnterStringCompareResult cr = new EnterStringCompareResult();
			// The enter string is read back as the part after the input and the pipe, so the key
			// must keep this input|enterString form.
			cr.key = userInput + "|" + enterString;
			cr.refinedUserInput = refinedUserInput;
			cr.refinedEnterString = refinedEnterString;
			
			stringCompareList.add(cr);
		}
		// The filter may change or shrink the pair list before any similarity query is sent.
		stringCompareList = enterStringFilter.getCandidateList(stringCompareList, enableStringSegmentation);

		double sentSimTimer = 0.0;
		double neTimer = 0.0;
		// scoring process using sentence similarity
		timer.start();
		HashMap<String, EnterStringCompareResult> scoreMap = new HashMap<String, EnterStringCompareResult>();
		
		// call asynchronous Word2Vec service
		List<ListenableFuture> sentSimFutures = new ArrayList<ListenableFuture>();
		for(EnterStringCompareResult cr : stringCompareList){
			// Each call receives the shared scoreMap and futures list. Scores are read only after
			// every future below has been waited on.
			sentSimQuery.getSentenceScore(cr, scoreThreshold, scoreMap, sentSimFutures);
		}
		// wait for the similarity scores from Word2Vec services
		for(ListenableFuture f : sentSimFutures){
			try{
				// Each future gets up to one second in turn. A failed or late query is logged and
				// its pair simply has no score.
				f.get(1000, TimeUnit.MILLISECONDS);
			}catch(InterruptedException e){
				LOGGER.warn("Sentence Similarity Async Interrupted", e);
				// Restores the interrupt flag that get() cleared, so callers can still see the
				// interruption.
				Thread.currentThread().interrupt();
			}catch(ExecutionException e){
				LOGGER.warn("Sentence Similarity ExecutionException", e);
			}catch(TimeoutException e){
				LOGGER.warn("Sentence Similarity Timeout", e);
			}
		}
		if( ScenarioActor.debug ){
			System.out.println("# enter string: " + scoreMap.size());
		}
		timer.end();
		sentSimTimer = timer.getTotalTime();

		List<Entry<String, EnterStringCompareResult>> sortedScoreMap = new ArrayList<Entry<String, EnterStringCompareResult>>(
				scoreMap.entrySet());
		// Sorts by descending score.
		Comparator<Entry<String, EnterStringCompareResult>> sortByValue = (Entry<String, EnterStringCompareResult> e1,
				Entry<String, EnterStringCompareResult> e2) -> ((Double) e2.getValue().score)
						.compareTo(e1.getValue().score);
		Collections.sort(sortedScoreMap, sortByValue);

		// keep the top scored enter strings that pass the NE filter
		double maxScore = -1;
		ArrayList<String> possibleEnterStrings = new ArrayList<String>();
		for(Entry<String, EnterStringCompareResult> entry : sortedScoreMap){
			// Recovers the enter string from the key. For input "hi" and key "hi|hello",
			// substring(3) gives "hello".
			String enterString = entry.getKey().substring(userInput.length() + 1);
			EnterStringCompareResult cr = entry.getValue();
			double score = cr.score;

			// The list is sorted in descending order, so the loop stops at the first score below
			// the threshold, or below the first accepted score. All accepted strings therefore
			// share one score. With threshold 0.8 and scores 0.95, 0.95, 0.9, only the two 0.95
			// strings can be kept. If both fail the NE filter, 0.9 is still tried.
			if(score < scoreThreshold || (score < maxScore && ! possibleEnterStrings.isEmpty())) break;

			timer.start();
			boolean neEqual = enterStringFilter.neFilter(cr.refinedUserInput, cr.refinedEnterString);
			timer.end();
			neTimer += timer.getTotalTime();
			// A string that fails the NE filter does not set maxScore, so lower-scored strings
			// stay eligible.
			if(neEqual){
				possibleEnterStrings.add(enterString);
				maxScore = score;
			}
		}

		LOGGER.info("#All Enter Strings: " + enterStringMappingTable.keySet().size() + 
				" #w2v queries: " + sentSimFutures.size() + 
				" Final Enter Strings: " + scoreMap.size());
		LOGGER.info("Sentence scoring process time: " + sentSimTimer + " NE process time: " + neTimer);
		LOGGER.info("Possible Enter String: " + possibleEnterStrings + " Score: " + maxScore);

		// get next state
		if(possibleEnterStrings.size() == 0){
			return nextState;
		}
		
		HashMap<EntryConditions, String> possibleState2EnterStringMap = new HashMap<EntryConditions, String>();
		for(String enterString : possibleEnterStrings){
			// When one state is reached by several accepted strings, the string seen last is kept
			// for it.
			for(EntryConditions entryCondition : enterStringMappingTable.get(enterString)){
				possibleState2EnterStringMap.put(entryCondition, enterString);
			}
		}

		// constraint attribute conditions
		List<EntryConditions> possibleEnterStates = new ArrayList<EntryConditions>();
		for(EntryConditions entryCondition : possibleState2EnterStringMap.keySet()){
			// States whose constraint attributes fail are removed even after a string match.
			if(matchConstraintAttributes(entryCondition)) possibleEnterStates.add(entryCondition);
		}

		StringBuilder sb = new StringBuilder();
		sb.append("Possible states(enter strings):");
		for (EntryConditions entry : possibleEnterStates) {
			sb.append(entry.scenarioId + "-" + entry.stateId + " ");
		}
		LOGGER.info(sb.toString());

		if (possibleEnterStates.size() >= 1) {
			int idx = 0;
			if (possibleEnterStates.size() > 1) {
				// With several equally scored states, the choice is random and can differ between
				// calls with the same input.
				Random rand = new Random();
				idx = rand.nextInt(possibleEnterStates.size());
			}

			EntryConditions selectedCondition = possibleEnterStates.get(idx);
			String matchedString = possibleState2EnterStringMap.get(selectedCondition);

			nextState = new ScenarioAnswer();
			nextState.setScenarioState(selectedCondition.scenarioId, selectedCondition.stateId);
			// maxScore is the score shared by every accepted string.
			nextState.setMatchedCondition(matchedString, maxScore);

			nextState.setCollectAttribute(selectedCondition.enterAttributes);
			
			ArrayList<String> variableNames = null;
			if((variableNames = enterStringVariableNamesTable.get(matchedString)) != null){
				// Counts how often each name occurs in the matched string. For example, [city,
				// city, date] gives city=2 and date=1.
				HashMap<String, Integer> variableNameCount = new HashMap<String, Integer>();
				for(String variableName : variableNames){
					int count = 0;
					if(variableNameCount.containsKey(variableName)){
						count = variableNameCount.get(variableName);
					}
					variableNameCount.put(variableName, count + 1);
				}
				
				if(conversationVariables == null){
					conversationVariables = new HashMap<String, List<AttributeResult>>();
				}else{
					// The caller's map is copied first, so these puts never change it.
					conversationVariables = new HashMap<String, List<AttributeResult>>(conversationVariables);
				}
			
				for(Entry<String, Integer> entry : variableNameCount.entrySet()){
					String variableName = entry.getKey();
					int count = entry.getValue();
					// Takes the first count values of each variable from the cached input
					// extraction, in the same order they were consumed during refinement.
					conversationVariables.put(variableName, 
							userInputVariableResult.variables.get(variableName).subList(0, count));
				}
				
				nextState.setConversationVariables((HashMap<String, List<AttributeResult>>) conversationVariables);
				LOGGER.info("Variables from user input: " + conversationVariables);
			}
		}
		
		return nextState;
	}
	
	/**
	 * Picks a state whose enter attributes pass the AttributeChecker and whose user-profile
	 * conditions agree with memoryResult. The score is fixed at 100.0, or null is returned if none
	 * pass.
	 */
	private ScenarioAnswer compareEnterAttributes(Map<String, AttributeResult> memoryResult, ArrayList<EntryConditions> candidateStateConditions) {
		ScenarioAnswer nextState = null;
		
		List<ArrayList<AttributeCondition>> matchedConditions = new ArrayList<ArrayList<AttributeCondition>>();
		List<EntryConditions> possibleEnterStates = new ArrayList<EntryConditions>();

		for(EntryConditions entryCondition : candidateStateConditions){
			// A null result means the enter attributes failed, and the state is skipped.
			if(attributeChecker.attributeConditionsCheck(entryCondition.enterAttributes, null, false) == null) 
				continue;
			// This reads state left by the preceding attributeConditionsCheck call, so it must
			// follow that call directly for the same entry.
			HashMap<String, AttributeCondition> matchedAttributeConditions = attributeChecker.getMatchedAttributeConditionMap();
			if(matchedAttributeConditions == null || matchedAttributeConditions.isEmpty()) continue;

			boolean matchAttributeCondition = false;
			for(Entry<String, AttributeCondition> entry : matchedAttributeConditions.entrySet()){
				String attributeType = entry.getKey();
				AttributeCondition attributeCondition = entry.getValue();
				// A condition that does not concern the user profile counts as matched without
				// consulting memory.
				if(attributeCondition.getProperty() != AttributeProperty.USERPROFILE){
					matchAttributeCondition = true;
					continue;
				}

				// compare attribute condition with memory result
				if(memoryResult == null || memoryResult.isEmpty()){
					// Any user-profile condition fails when there is no memory at all.
					matchAttributeCondition = false;
					break;
				}
				
				// A user-profile attribute absent from memory leaves the flag as it was. A state
				// with only such conditions therefore does not match.
				if(memoryResult.containsKey(attributeType)){
					if(! attributeCondition.compareCondition(memoryResult.get(attributeType).getValue())){
						matchAttributeCondition = false;
						break;
					}else matchAttributeCondition = true;
				}
			}

			// Both lists grow together, so one index points to a state and its matched conditions.
			if(matchAttributeCondition && matchConstraintAttributes(entryCondition)){
				possibleEnterStates.add(entryCondition);
				matchedConditions.add(new ArrayList<AttributeCondition>(matchedAttributeConditions.values()));
			}
		}
		LOGGER.info("Possible Enter Attributes: " + matchedConditions);

		StringBuilder sb = new StringBuilder();
		sb.append("Possible states(enter attributes):");
		for (EntryConditions entry : possibleEnterStates) {
			sb.append(entry.scenarioId + "-" + entry.stateId + " ");
		}
		LOGGER.info(sb.toString());
		
		if (possibleEnterStates.size() >= 1) {
			int idx = 0;
			if (possibleEnterStates.size() > 1) {
				Random rand = new Random();
				idx = rand.nextInt(possibleEnterStates.size());
			}

			EntryConditions selectedCondition = possibleEnterStates.get(idx);
			ArrayList<AttributeCondition> matchedAttribute = matchedConditions.get(idx);

			nextState = new ScenarioAnswer();
			nextState.setScenarioState(selectedCondition.scenarioId, selectedCondition.stateId);
			// Attribute matches carry the fixed score of 100.0 instead of a similarity score.
			nextState.setMatchedCondition(matchedAttribute, 100.0);
		}
		
		return nextState;
	}
	
	/**
	 * Returns true when there are no constraint attributes. Otherwise, it returns true only when
	 * attributeConditionsCheck gives a non-null result.
	 */
	private boolean matchConstraintAttributes(EntryConditions entryCondition){
		if(entryCondition.constraintAttributes != null && ! entryCondition.constraintAttributes.isEmpty()){
			if(attributeChecker.attributeConditionsCheck(entryCondition.constraintAttributes, null, true) == null){
				// constraint attributes are not satisfied
				return false;
			}
		}
		
		return true;
	}

}
