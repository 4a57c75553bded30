/*
 * Chooses the chatbot's scenario reply for one user turn and moves the user's position in the
 * scenario graph forward. The constructor loads tag, entry-condition and property maps from the
 * database and reads the stop and continue phrase files. answer() handles demo and memory-wipe
 * commands first, then tries the current state's next-state entries, then every enabled scenario
 * entry, then states similar to the last non-scenario answer. If nothing matches, it falls back to
 * backfill, default, continue or exit handling. enterState() then renders the state's text,
 * follows function jumps and direct links recursively, and either pushes the new user status or
 * logs a finished scenario.
 */
package com.telvevel.module;

import com.telvevel.data.AttributeCondition;
import com.telvevel.data.AttributeResult;
import com.telvevel.data.EntryConditions;
import com.telvevel.data.FunctionalScenario;
import com.telvevel.data.LastTurnResult;
import com.telvevel.data.RobotConfigTags;
import com.telvevel.data.ScenarioAnswer;
import com.telvevel.data.ScenarioProperty;
import com.telvevel.data.ScenarioState;
import com.telvevel.data.UserStatus;
import com.telvevel.data.VariableResult;
import com.telvevel.db.ScenarioDbAccess;
import com.telvevel.demo.Demo;
import com.telvevel.format.CU.CU;
import com.telvevel.function.service.FunctionService;
import com.telvevel.module.extention.SimilarStateExtractor;
import com.telvevel.service.MemoryService;
import com.telvevel.service.ScenarioSolrService;
import com.telvevel.service.SentSimService;
import com.telvevel.utils.Timer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScenarioActor {
	private static String configPath = System.getProperty("module.conf", null);
	private static final Logger LOGGER = LoggerFactory.getLogger(ScenarioActor.class);
	/**
	 * One timer is shared by both reload methods; it is restarted in each, so the logged time
	 * covers only the latest load.
	 */
	private Timer timer = new Timer();

	/**
	 * These flags are static, so changing them affects every ScenarioActor in the JVM; debug
	 * switches on console tracing in enterState and gotoDirectStateCheck.
	 */
	public static boolean debug = false;
	public static int debugLevel = 0;
	/**
	 * When true, answer() may start a scenario from states whose text resembles the previous
	 * non-scenario reply, once normal entry matching has failed.
	 */
	public static boolean enableTriggerSimilarState = false;

	private ScenarioDbAccess db = null;
	private MemoryService memoryQuery = null;
	private SentSimService sentSimQuery = null;
	private ScenarioSolrService solr = null;
	private CUProcess cuProcess = null;
	private FunctionService functionService = null;
	private NewVariableExtrctor variableExtract = null;

	private long reloadPeriod = 10800000; // Reload period timer - 3 hours
	/**
	 * The time of the last reload in epoch milliseconds; setting it to 0 forces a full reload on
	 * the next answer() call.
	 */
	private long lastUpateTime = 0;
	/**
	 * Maps a scenario tag to the scenario ids that carry it; used both for the custom
	 * high-priority tag and for the list of enabled tags.
	 */
	private Map<String, ArrayList<Integer>> tagScenarioIdMap;
	/**
	 * The entry conditions of each scenario id; the conditions of all enabled scenarios are
	 * combined into one candidate list when no next state matches.
	 */
	private Map<Integer, ArrayList<EntryConditions>> scenarioEntryConditionMap;
	/**
	 * Scenario properties are looked up with Integer scenario ids, which autobox to keys of this
	 * Object-keyed map.
	 */
	private Map<Object, ScenarioProperty> allScenarioProperties;

	private ArrayList<String> stopSentences = null;
	/**
	 * Stays null if the continue-sentence file has no lines, and continueScenarioCheck then relies
	 * only on the CU response type.
	 */
	Pattern continueSentencePattern = null;

	public ScenarioActor(MemoryService memoryQuery, ScenarioDbAccess db) {
		this.db = db;
		this.memoryQuery = memoryQuery;
		sentSimQuery = new SentSimService();
		solr = new ScenarioSolrService();
		cuProcess = new CUProcess();
		functionService = new FunctionService(db);
		variableExtract = new NewVariableExtrctor(db);
		lastUpateTime = Calendar.getInstance().getTimeInMillis();

		// The maps must be loaded before the first answer(), because the reload in answer() only
		// runs once the reload period has passed since this constructor ran.
		getAllEntries();
		getAllScenarioProperties();

		stopSentences = new ArrayList<>();
		try {
			BufferedReader br = new BufferedReader(
					new InputStreamReader(this.getClass().getResourceAsStream("/stop_sentences.txt")));
			String line = null;
			while ((line = br.readLine()) != null) {
				// Each line is stored verbatim; exitScenarioCheck compares the whole user input
				// against these lines, so only an exact full match counts.
				stopSentences.add(line);
			}
			br.close();
		} catch (IOException e) {
			System.out.println("Fail to load stop sentences file.");
		}

		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(
					new InputStreamReader(this.getClass().getResourceAsStream("/continue_sentences.txt")));
			String line = null;
			while ((line = br.readLine()) != null) {
				// Each line becomes one regex alternative, so lines are treated as regex syntax,
				// not literal text.
				sb.append("(" + line + ")|");
			}
			br.close();
		} catch (IOException e) {
			System.out.println("Fail to load continue sentences file.");
		}
		// This turns the collected "(a)|(b)|" into "((a)|(b))+": an opening parenthesis is
		// inserted, the trailing bar becomes the closing one, and "+" allows repeats. For lines
		// "ok" and "go on", "okok" matches in full but "ok then" does not.
		if (sb.length() != 0) {
			sb.insert(0, '(');
			sb.setCharAt(sb.length() - 1, ')');
			sb.append("+");
			continueSentencePattern = Pattern.compile(sb.toString());
		}
	}

	/**
	 * Reload scenario tags, scenario entry conditions, and entity names and
	 * values
	 */
	private void getAllEntries() {
		// Both maps are replaced wholesale, so answer() reads either the old or the new snapshot
		// and never a merged one.
		timer.start();
		// Get scenario tags
		tagScenarioIdMap = db.getAllTagScenarioMap();

		// Get entry conditions
		scenarioEntryConditionMap = db.getAllEntryConditionsMap();

		// Update entities
		variableExtract.updateEntities();
		timer.end();
		LOGGER.info("Get all entries: " + timer.getTotalTime() + " ms");
		LOGGER.info("Size of scenario tags: " + tagScenarioIdMap.size());
	}

	/**
	 * Reload the properties of all scenarios
	 */
	private void getAllScenarioProperties() {
		timer.start();
		allScenarioProperties = db.getAllScenarioProperties();
		timer.end();
		LOGGER.info("Get all scenario properties: " + timer.getTotalTime() + " ms");
		LOGGER.info("Size of scenarios: " + allScenarioProperties.size());
	}

	public ScenarioAnswer answer(String userId, String userInput, String rewriteUserInput,
			Map<String, AttributeResult> memoryResult, CU cuResult, RobotConfigTags enableScenarioTags) {
		// Demo commands are handled before anything else; a non-null type means the demo layer
		// produced the reply.
		ScenarioAnswer answer = Demo.demoCommand(userInput, userId);
		if (answer.getType() != null) {
			// A demo reply containing "Reload" sets the update time to 0, so the next turn reloads
			// the maps.
			if (answer.getAnswer().get(0).toString().contains("Reload"))
				lastUpateTime = 0;

			return answer;
		}

		// -- Clean user memory scenario -- //
		answer = cleanMemoryCheck(userInput, userId);
		if (answer.getType() != null) {
			return answer;
		}

		long currentTime = Calendar.getInstance().getTimeInMillis();
		// Example: with the three-hour period of 10,800,000 ms, a call made 3 h 1 min after the
		// last load reloads the maps, and the timestamp is set first so the next call waits again.
		if (currentTime - lastUpateTime > reloadPeriod) {
			lastUpateTime = currentTime;

			// Get entry conditions
			getAllEntries();
			getAllScenarioProperties();
		}

		// -- Scenarios of the custom tag get high priority -- //
		HashSet<Integer> highPriorityScenarioList = new HashSet<>();
		String customTag = null;
		// A custom tag other than "xiaoyin" makes its scenarios high priority; they skip the
		// re-entry filter and can get their own backfill or default handling even after an exit
		// phrase.
		if (enableScenarioTags != null && (customTag = enableScenarioTags.getCustomScenarioTag()) != null) {
			ArrayList<Integer> ids = tagScenarioIdMap.get(customTag);
			if (!customTag.equals("xiaoyin") && ids != null)
				highPriorityScenarioList.addAll(ids);
		}
		LOGGER.info("High Priority Scenarios: " + highPriorityScenarioList);

		// Get user status which contains inScenario State IDs and
		// nextState IDs, pop one time use state
		UserStatus us = new UserStatus();
		boolean inScenario = false;
		LastTurnResult lastResult = memoryQuery.getLastTurnResult(userId);
		boolean sameLastUserInput = false;
		// The stored status is popped only when the previous turn was answered by this module, so
		// a scenario is resumed only when its reply was the last one the user saw; otherwise the
		// fresh UserStatus is used.
		if (lastResult != null && lastResult.getModule() != null && lastResult.getModule().equals("scenario")) {
			us = db.popUserStatus(userId);
			if (us.getCurrentState() != null) {
				LOGGER.info(
						"Current state: " + us.getCurrentState().getScenarioId() + "-" + us.getCurrentState().getStateId());
				inScenario = true;
			} else {
				LOGGER.info("Current state: null");
			}
		} else {
			LOGGER.info("Current state: null");
		}
		// A repeated input may still follow the current state's next-state entries, but it blocks
		// the search for a new scenario below.
		if (lastResult != null && lastResult.getInputString().equals(userInput)) {
			sameLastUserInput = true;
			LOGGER.info("Same as last user input (will not enter a new scenario): " + userInput);
		}

		if (memoryResult != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("Memory Result: ");
			for (AttributeResult attributeResult : memoryResult.values())
				sb.append(attributeResult.getType() + "-" + attributeResult.getValue() + " ");
			LOGGER.info(sb.toString());
		}

		// Check if any user input need to trigger external scenario
		String dcTriggeredScenario = cuProcess.getExternalTriggeredScenario(cuResult);
		AttributeChecker attributeChecker = new AttributeChecker(memoryQuery, functionService, dcTriggeredScenario, userId);
		ScenarioAnswer nextState = null;
		NextStateDecider nextStateDecider = new NextStateDecider(memoryQuery, sentSimQuery, variableExtract,
				attributeChecker, userId);

		// Collect Trigger
		ArrayList<String> collectAttributes = new ArrayList<String>();
		// The types of the attributes the current state asked to collect are passed to the
		// decider, so an answer that supplies them can trigger the next state.
		if (us.getCurrentState() != null && us.getCurrentState().getCollectAttributes() != null) {
			for (String collectAttribute : us.getCurrentState().getCollectAttributes()) {
				collectAttributes.add(new AttributeCondition(collectAttribute).getType());
			}
		}
		// The first attempt uses the raw input and only the entries reachable from the current
		// state, together with the conversation variables stored for this user.
		nextState = nextStateDecider.decideNextState(userInput, memoryResult, us.getNextStateEntrys(), collectAttributes,
				us.getVariables());
		// If no next state matched, check all enabled entries
		if (nextState == null && !sameLastUserInput) {
			// The user's paths map scenario ids to the time they were last run in epoch
			// milliseconds, and they drive the re-entry filter.
			Map<Integer, Long> userlogs = db.getUserPaths(userId);
			HashSet<Integer> removedScenarioStateSet = new HashSet<Integer>();
			if (userlogs != null) {
				// Remove scenario if it is 'once' run, or if it is a general
				// scenario still inside its re-entry period
				for (Map.Entry<Integer, Long> log : userlogs.entrySet()) {
					try {
						// Example: a reusable general scenario with a re-entry period of 24 hours
						// that was last run 5 hours ago is removed (5 h is not more than 24 h);
						// one run 30 hours ago stays. A scenario marked not reusable is always
						// removed, and an entry that throws is left in.
						if (allScenarioProperties.get(log.getKey()).reusable == false)
							removedScenarioStateSet.add(log.getKey());
						else if (!(currentTime - log.getValue() > allScenarioProperties.get(log.getKey()).reEntryHourPeriod
								* 60 * 60 * 1000)
								&& allScenarioProperties.get(log.getKey()).getScenarioType()
										.equals(ScenarioProperty.ScenarioType.GENERAL))
							removedScenarioStateSet.add(log.getKey());
					} catch (Exception e) {
					}
				}
			}
			LOGGER.info("Removing states: " + removedScenarioStateSet);

			// If enableScenarioTags not NULL, use all enableScenarioTags
			ArrayList<EntryConditions> userAllEntrys = new ArrayList<>();
			// Without enabled tags the candidate list stays empty, so only the similar-answer
			// search can still start a scenario.
			if (enableScenarioTags != null) {
				Set<Integer> enableIds = new HashSet<>();
				for (String tag : enableScenarioTags.getEnableScenarioTag()) {
					ArrayList<Integer> ids = tagScenarioIdMap.get(tag);
					if (ids != null)
						enableIds.addAll(ids);
				}
				// Add custom scenario id too
				if (customTag != null) {
					ArrayList<Integer> ids = tagScenarioIdMap.get(customTag);
					if (ids != null)
						enableIds.addAll(ids);
				}
				ArrayList<EntryConditions> conditions = null;
				for (int scenarioId : enableIds) {
					// Scenarios removed by the re-entry filter are skipped unless they belong to
					// the high-priority custom tag.
					if (removedScenarioStateSet.contains(scenarioId) && !highPriorityScenarioList.contains(scenarioId))
						continue;
					if ((conditions = scenarioEntryConditionMap.get(scenarioId)) != null)
						userAllEntrys.addAll(conditions);
				}
			}
			LOGGER.info("# All enabled entries for user <" + userId + ">:" + userAllEntrys.size());

			// Use rewrite
			nextState = nextStateDecider.decideNextState(rewriteUserInput, memoryResult, userAllEntrys);

			// If nextState not found, search solr for similar answer
			if (nextState == null && enableTriggerSimilarState && lastResult != null
					&& !"scenario".equals(lastResult.getModule()) && !lastResult.getAnswer().isEmpty()) {
				SimilarStateExtractor stateExtract = new SimilarStateExtractor();
				ArrayList<EntryConditions> possibleNextStates = stateExtract.getSimilarState(lastResult.getAnswer(),
						db, solr, sentSimQuery);

				// Filter by removedScenarioStateSet
				ArrayList<EntryConditions> newPossibleNextStates = new ArrayList<>();
				for (EntryConditions condition : possibleNextStates) {
					// Here the re-entry filter applies even to high-priority scenarios.
					if (!removedScenarioStateSet.contains(condition.scenarioId))
						newPossibleNextStates.add(condition);
				}

				// Find most possible next state from solr search result
				nextState = nextStateDecider.decideNextState(userInput, memoryResult, newPossibleNextStates);
				if (nextState != null) {
					ArrayList<String> matchedStrings = stateExtract.getMatchedStrings(nextState.getScenarioId(),
							nextState.getStateId());
					String matchedString = "(Trigger from similar answer: " + lastResult.getAnswer() + "->"
							+ String.join("|", matchedStrings) + ")";
					// The text that was matched is extended with the earlier answer and the
					// strings it matched, to trace why the scenario began.
					nextState.setMatchedString(nextState.getMatchedString() + matchedString);
				}
			}
		}
		nextStateDecider = null;

		if (nextState != null) {
			answer = nextState;
			// The type depends on whether the user was already inside a scenario, which separates
			// entering a new scenario from moving within one.
			answer.setTypeByMatchedCondition(inScenario);
		} else if (us.getCurrentState() != null) {
			// Check exit scenario
			CUProcess.ResponseInfo responseInfo = cuProcess.getResponseType(cuResult);
			String matchCondition;
			if ((matchCondition = exitScenarioCheck(userInput, responseInfo)) != null) {
				answer.setType(ScenarioAnswer.AnswerType.EXIT);
				answer.setMatchedCondition(matchCondition, 100);
				// Removing the state record here does not stop the branches below: for a
				// high-priority scenario the backfill or default branch can still replace the EXIT
				// type.
				db.removeUserRecordState(userId);
			}

			// Check if condition is contained in high priority scenario list
			boolean isHighPriority = highPriorityScenarioList.contains(us.getCurrentState().getScenarioId());

			// Check backfill
			if (matchCondition != null && !isHighPriority) {
				// Do nothing, because the exit scenario type is already set
			} else if (!us.getCurrentState().getBackfill().isEmpty() && us.getBackfillCounter() < 1) {
				// If backfill list is not empty and backfill times not
				// exceed threshold
				// Increase backill counter
				us.setBackfillCounter(us.getBackfillCounter() + 1);

				answer.setType(ScenarioAnswer.AnswerType.BACKFILL, isHighPriority);
				answer.setMatchedCondition("<Backfill>", 100);
				// Only the first backfill sentence is ever used as the reply.
				answer.addAnswer(us.getCurrentState().getBackfill().get(0));
				answer.setScenarioState(us.getCurrentState().getScenarioId(), us.getCurrentState().getStateId());
				answer.setBackfillCounter(us.getBackfillCounter());
				if (us.getVariables() != null)
					answer.setConversationVariables(new HashMap<String, List<AttributeResult>>(us.getVariables()));
				if (us.getCurrentState().getCollectAttributes() != null
						&& !us.getCurrentState().getCollectAttributes().isEmpty()) {
					// Each collected attribute overwrites the feature name, so the memory signal
					// ends up with the last attribute type in the list.
					for (int i = 0; i < us.getCurrentState().getCollectAttributes().size(); ++i) {
						String collectAttribute = us.getCurrentState().getCollectAttributes().get(i);
						collectAttribute = new AttributeCondition(collectAttribute).getType();
						answer.getMemorySignal().setFeatureName(collectAttribute);
						answer.getMemorySignal().setDefaultSignalIntent();
					}
				}

				// The status was popped at the start of this turn, so it is pushed back here with
				// the raised counter; otherwise the user would lose their place in the scenario
				// after a backfill.
				pushUserStatus(userId, allScenarioProperties.get(us.getCurrentState().getScenarioId()), us.getCurrentState(),
						answer);
			} else if (us.getCurrentState().getDefaultState() != -1
					&& (matchCondition = continueScenarioCheck(userInput, responseInfo)) != null) {
				// Check if default path exists
				// If exist contine go to default stateId
				answer.setType(ScenarioAnswer.AnswerType.DEFAULTCONTINUE);
				answer.setMatchedCondition(matchCondition, 100);
				// Only the target is set here; enterState later loads that state and renders its
				// answer.
				answer.setScenarioState(us.getCurrentState().getScenarioId(), us.getCurrentState().getDefaultState());
				if (us.getVariables() != null)
					answer.setConversationVariables(new HashMap<String, List<AttributeResult>>(us.getVariables()));
			} else if (us.getCurrentState().getDefaultState() != -1) {
				// Check if default path exists
				// If exist, go to default stateId
				answer.setType(ScenarioAnswer.AnswerType.DEFAULT, isHighPriority);
				answer.setMatchedCondition("<Default state>", 100);
				answer.setScenarioState(us.getCurrentState().getScenarioId(), us.getCurrentState().getDefaultState());
				if (us.getVariables() != null)
					answer.setConversationVariables(new HashMap<String, List<AttributeResult>>(us.getVariables()));
			} else {
				// Exit scenario
				answer.setType(ScenarioAnswer.AnswerType.EXIT);
				answer.setMatchedCondition("<Exit Scenario>", 100);
				db.removeUserRecordState(userId);
			}

		} else {
			// Nothing matched and there was no current state, so the reply is EXIT and any
			// leftover state record is removed.
			answer.setType(ScenarioAnswer.AnswerType.EXIT);
			answer.setMatchedCondition("<Not in Scenario>", 100);
			db.removeUserRecordState(userId);
		}

		// Add all next state id and default state id to answer
		if (us.getCurrentState() != null) {
			// The ids the previous state was waiting for, plus its default state, are reported
			// with the answer.
			answer.setExpectedStateIDs(us.getNextStates());
			if (us.getCurrentState().getDefaultState() != -1)
				answer.getExpectedStateIDs().add(us.getCurrentState().getDefaultState());
		}

		// Only a selected target state is entered; backfill repeats the current state and exit has
		// no state, and a null type is returned without being entered.
		if (answer.getType() != null && answer.getType() != ScenarioAnswer.AnswerType.BACKFILL
				&& answer.getType() != ScenarioAnswer.AnswerType.EXIT) {
			answer.setLifespan(us.getLifespan());
			answer = enterState(answer, userId, attributeChecker);
		}

		return answer;
	}

	/**
	 * Renders the target state and then follows its links: first a function jump, then a direct
	 * next state, and each of these re-enters this method recursively. When neither applies, it
	 * either waits for the next user turn or ends the scenario.
	 */
	private ScenarioAnswer enterState(ScenarioAnswer answer, String userId, AttributeChecker attributeChecker) {
		int scenarioId = answer.getScenarioId();
		int stateId = answer.getStateId();

		// Assign answer's string type from state
		if (debug)
			System.out.println("Enter state: " + scenarioId + "-" + stateId);
		// The state is read from the database on each entry, not from the cached maps.
		ScenarioState state = db.getStateInfo(scenarioId, stateId);

		// Collect Trigger
		if (state.getCollectAttributes() != null && !state.getCollectAttributes().isEmpty()) {
			for (int i = 0; i < state.getCollectAttributes().size(); ++i) {
				String collectAttribute = state.getCollectAttributes().get(i);
				collectAttribute = new AttributeCondition(collectAttribute).getType();
				answer.getMemorySignal().setFeatureName(collectAttribute);
				answer.getMemorySignal().setDefaultSignalIntent();
			}
		}

		// Pick one of the state's output answers
		String answerString = "";
		ArrayList<String> answers = state.getOutputAnswers();
		int answerSize = answers.size();
		// With one output answer it is used as is, with several one is picked at random, and with
		// none the string stays empty and nothing is added.
		if (answerSize == 1)
			answerString = state.getOutputAnswers().get(0);
		else if (answerSize > 1)
			answerString = state.getOutputAnswers().get(new Random().nextInt(answerSize));

		// Don't add answer if answer starts with "[Sudo]" or "[Clf]" or if
		// answer is empty
		if (!answerString.startsWith("[Sudo]") && !answerString.startsWith("[Clf]") && !answerString.isEmpty()) {
			VariableResult answerStringVariableResult = variableExtract.extractVariableNames(answerString);
			// If there are placeholders in answer string
			if (answerStringVariableResult.variableNames != null) {

				if (debug)
					System.out.println("Current converation variables: " + answer.getConversationVariables());

				// Replace placeholders in place
				StringBuffer sb = new StringBuffer(answerString);

				HashMap<String, List<AttributeResult>> conversationalVariablesForAnswer = new HashMap<String, List<AttributeResult>>();
				// A copy is made so that the lookups for placeholders work on their own map
				// instead of the answer's variables.
				if (answer.getConversationVariables() != null)
					conversationalVariablesForAnswer = new HashMap<String, List<AttributeResult>>(
							answer.getConversationVariables());
				// Put all conversation variables into placeholder
				for (String variableName : answerStringVariableResult.variableNames) {

					// An unknown variable becomes an empty string, so its placeholder is removed
					// with nothing in its place.
					String variableValue = attributeChecker.getAttributeValue(variableName, conversationalVariablesForAnswer);
					if (variableValue == null) {
						// Do not contain the variablename
						LOGGER.info("Warnning! Do not contain variables: " + variableName);
						variableValue = "";
					}
					// if the readin nodes contain '|', splite the answer and
					// randomly choose one target answer
					String[] variableValues = variableValue.split("\\|");
					if (variableValues.length > 1)
						variableValue = variableValues[new Random().nextInt(variableValues.length)];

					// Remove the placeholder together with its leading marker
					int idx = sb.indexOf(variableName);
					sb.delete(idx - 1, idx + variableName.length());

					// For url or image variables the text before the placeholder is sent as its
					// own answer and removed from the buffer, so later placeholders are found in
					// the remaining text.
					if (variableName.startsWith("url") || variableName.contains("image")) {
						// Emit the text before the image as a separate answer
						if ((idx - 1) != 0) {
							answer.addAnswer(sb.substring(0, idx - 1));
							sb.delete(0, idx - 1);
						}
						// An empty image value or the literal "NULL" adds no image.
						if (variableValue.isEmpty() == false && !variableValue.equals("NULL")) {
							answer.addAnswer(variableValue, ScenarioAnswer.AnswerContentType.IMAGE);
						}
					} else {
						sb.insert((idx - 1), variableValue);
					}
				}
				answerString = sb.toString();
			}
			if (answerString.isEmpty() == false)
				answer.addAnswer(answerString);
		}

		// Check function
		// If function exists and its constraints pass, go to function state
		// else, continue checking following nodes
		// If there is no where to go, exit the scenario
		ScenarioAnswer newAnswer = null;
		// A function jump is checked before direct links, so a state with both follows only the
		// function jump.
		if ((newAnswer = gotoFunctionCheck(userId, state, answer, attributeChecker)) != null)
			return newAnswer;

		// If directNextState exists, check variables that are used to enter
		// directNextStates
		// If variables exist, go to that directNextState
		// else, check next direct State
		if ((newAnswer = gotoDirectStateCheck(userId, state, answer, attributeChecker)) != null)
			return newAnswer;

		// If nextStateIds exists and not pointing to last state, go
		// back to previous state to ask user question
		// else back to controller with exit state
		if (state.getNextStateIds() == null || state.getNextStateIds().isEmpty()
				|| (state.getNextStateIds().size() == 1 && state.getNextStateIds().get(0) == -1)) {
			// The finished path is logged for the re-entry filter, and stateId -1 marks the
			// scenario as ended.
			saveUserLog(userId, allScenarioProperties.get(state.getScenarioId()), state, answer);
			answer.setStateId(-1);
		} else {
			// The status is stored so the next turn's pop resumes here, and the buttons and next
			// states tell the client what is expected next.
			pushUserStatus(userId, allScenarioProperties.get(state.getScenarioId()), state, answer);
			answer.setButtonOptions(state.getButtonOptions());
			answer.setNextStates(state.getNextStateIds());
		}

		return answer;
	}

	/**
	 * Returns the result of entering the functional state when its constraints pass, or null when
	 * the state has no function, the function state is missing, or the constraints fail, so that
	 * enterState goes on to direct links.
	 */
	private ScenarioAnswer gotoFunctionCheck(String userId, ScenarioState state, ScenarioAnswer answer,
			AttributeChecker attributeChecker) {
		FunctionalScenario functionalScenario = state.getFunctionalScenario();
		if (functionalScenario != null) {
			// If the functional state's constraints pass, jump to it
			ScenarioState functionState = db.getStateInfo(functionalScenario.getScenarioId(), functionalScenario.getStateId());
			if (functionState != null) {
				ArrayList<ArrayList<AttributeCondition>> enterConstraints = functionState.getConstraintAttributes();
				// No constraints at all counts as a pass; otherwise the checker must return a
				// non-null result.
				if (enterConstraints == null || enterConstraints.isEmpty()
						|| attributeChecker.attributeConditionsCheck(enterConstraints, answer.getConversationVariables(),
								false) != null) {
					// The calling state is stored before jumping, so the user's status keeps the
					// state that launched the function.
					pushUserStatus(userId, allScenarioProperties.get(state.getScenarioId()), state, answer);
					if (debug)
						System.out.println("Go to functional scenario: " + functionalScenario.getScenarioId() + "-"
								+ functionalScenario.getStateId());
					answer.setScenarioState(functionalScenario.getScenarioId(), functionalScenario.getStateId());
					// The lifespan set here comes from the function definition and replaces the
					// one taken from the user status.
					answer.setLifespan(functionalScenario.getLifeSpan());
					return enterState(answer, userId, attributeChecker);
				}
			}
		}
		return null;
	}

	/**
	 * Chooses one direct next state in the same scenario and enters it at once, without waiting
	 * for user input; returns null when there are no direct links or none is valid.
	 */
	private ScenarioAnswer gotoDirectStateCheck(String userId, ScenarioState state, ScenarioAnswer answer,
			AttributeChecker attributeChecker) {
		if (state.getDirectNextStateIds() != null && !state.getDirectNextStateIds().isEmpty()
				&& (state.getDirectNextStateIds().size() != 1 || state.getDirectNextStateIds().get(0) != -1)) {
			if (debug) {
				System.out.println("Direct Scenario States :" + state.getScenarioId() + "-" + state.getDirectNextStateIds());
				System.out.println("Conversation Variables: " + answer.getConversationVariables());
			}

			Map<Integer, Map<String, Object>> validIdFunctVariablesMap = new HashMap<>();
			ArrayList<Integer> validPreIds = new ArrayList<>();
			ArrayList<Integer> validOptIds = new ArrayList<>();
			for (int directStateId : state.getDirectNextStateIds()) {
				ScenarioState directState = db.getStateInfo(state.getScenarioId(), directStateId);
				if (directState == null)
					continue;
				// Enter attributes are checked with the flag true and return a map of function
				// variables for the chosen state; constraints are checked with false, where only
				// the non-null result is used.
				ArrayList<ArrayList<AttributeCondition>> enterAttributes = directState.getEnterAttributes();
				ArrayList<ArrayList<AttributeCondition>> enterConstraints = directState.getConstraintAttributes();
				if (debug) {
					System.out.println("Direct State: " + directStateId + " Enter Attributes: " + enterAttributes
							+ " Enter Constraints:" + enterConstraints);
				}

				// If enterAttributes not exist, collect diretState
				if (enterAttributes == null || enterAttributes.isEmpty()) {
					// If enterConstraints exist, check enterConstrains
					if (enterConstraints != null && !enterConstraints.isEmpty()) {
						if (attributeChecker.attributeConditionsCheck(enterConstraints, answer.getConversationVariables(),
								false) != null)
							validOptIds.add(directStateId);
					} else {
						validOptIds.add(directStateId);
					}
				}
				// If enterAttribtes exist, conduct and check
				else {
					Map<String, Object> functionVariables = attributeChecker.attributeConditionsCheck(enterAttributes,
							answer.getConversationVariables(), true);
					// If enterAttributes passed the check, add into
					// validIds
					if (functionVariables != null) {
						// enterConstraints still need to satisfy
						if (enterConstraints == null || enterConstraints.isEmpty() || attributeChecker
								.attributeConditionsCheck(enterConstraints, answer.getConversationVariables(), false) != null) {
							// States whose enter attributes pass are preferred targets; optional
							// targets are used only when no preferred one is valid.
							validPreIds.add(directStateId);
							// An empty variable map is not stored, so the copying step below is
							// skipped for that state.
							if (!functionVariables.isEmpty())
								validIdFunctVariablesMap.put(directStateId, functionVariables);
						}
					}
				}
			}// End for state.directNextStateIds()

			ArrayList<Integer> validIds = new ArrayList<>();
			if (!validPreIds.isEmpty())
				validIds.addAll(validPreIds);
			else
				validIds.addAll(validOptIds);
			if (debug)
				System.out.println("Valid direct stateIds: " + validIds);

			if (!validIds.isEmpty()) {
				int directStateId = -1;
				// If more than one validIds, randomly choose one
				int idSize = validIds.size();
				// Example: valid ids [3, 7] give 3 or 7 with equal chance; a single id is taken
				// directly.
				if (idSize == 1)
					directStateId = validIds.get(0);
				else
					directStateId = validIds.get(new Random().nextInt(idSize));

				Map<String, Object> functionVariables = validIdFunctVariablesMap.get(directStateId);
				// If has function variable, add into the conversationVariables
				if (functionVariables != null) {
					if (answer.getConversationVariables() == null)
						answer.setConversationVariables(new HashMap<String, List<AttributeResult>>());
					for (Map.Entry<String, Object> entry : functionVariables.entrySet()) {
						String variableName = entry.getKey();
						List<AttributeResult> variables = new ArrayList<>();
						// If the variable is collection, need to assign a
						// attributeResult to each item
						if (entry.getValue() instanceof Collection) {
							for (String value : (Collection<String>) entry.getValue()) {
								AttributeResult variable = new AttributeResult(variableName, value, value);
								variables.add(variable);
							}
						} else {
							String value = null;
							if (entry.getValue() instanceof String)
								value = (String) entry.getValue();
							else
								value = entry.getValue().toString();
							AttributeResult variable = new AttributeResult(variableName, value, value);
							variables.add(variable);
						}
						// The new list replaces any earlier variable of the same name before the
						// direct state is entered, so the new state's placeholders see the
						// function results.
						answer.getConversationVariables().put(variableName, variables);
					}
				}
				answer.setScenarioState(state.getScenarioId(), directStateId);
				return enterState(answer, userId, attributeChecker);
			} else {
				LOGGER.info("WARNING: None of direct states are valid!!");
			}
		}
		return null;
	}

	/**
	 * Handles the memory-wipe command: a line starting with "#scenario -c" or the fixed phrase
	 * deletes the user profile, logs, record state and paths. It returns an answer with a null
	 * type for any other input, which answer() reads as "not handled".
	 */
	private ScenarioAnswer cleanMemoryCheck(String userInput, String userId) {
		ScenarioAnswer answer = new ScenarioAnswer();
		// for user's raw message for "#scenario clean memory"
        if (userInput.startsWith("#scenario -c") || userInput.startsWith("完全忘掉我们的回忆吧")) {
            boolean success = memoryQuery.deleteUserProfile(userId);
            // Each failed deletion adds its own message, and the later deletions still run, so a
            // partial failure lists every step that failed.
            if (!success) {
                answer.addAnswer("記憶遺忘失敗!");
            }
            success = db.removeUserLog(userId);
            if (!success) {
                answer.addAnswer("紀錄遺忘失敗!");
            }
            success = db.removeUserRecordState(userId);
            if (!success) {
                answer.addAnswer("狀態遺忘失敗!");
            }
            success = db.removeUserPaths(userId);
            if (!success) {
                answer.addAnswer("狀態遺忘失敗!");
            }
            // The type is set even when deletions failed, so the wipe always ends the turn with
            // the acknowledgement added last.
            answer.setType(ScenarioAnswer.AnswerType.HITSTRING);
            answer.addAnswer("好叻");
        }
        return answer;
	}

	private String exitScenarioCheck(String userInput, CUProcess.ResponseInfo responseInfo) {
		String matchCondition = null;
		// An exit detected by CU is checked first; a stop sentence counts only if the whole input
		// equals one of its lines.
		if (responseInfo.responseType == CUProcess.ResponseType.EXIT)
			matchCondition = "<Exit Scenario - " + responseInfo.matchCondition + ">";
		else if (stopSentences.contains(userInput))
			matchCondition = "<Exit Scenario - Sentence Triggered>";
		return matchCondition;
	}

	private String continueScenarioCheck(String userInput, CUProcess.ResponseInfo responseInfo) {
		String matchCondition = null;
		// A continue detected by CU is checked first; otherwise the whole input must match the
		// continue pattern built in the constructor.
		if (responseInfo.responseType == CUProcess.ResponseType.CONTINUE)
			matchCondition = "<接續 Default Scenario - " + responseInfo.matchCondition + ">";
		else if (continueSentencePattern != null) {
			Matcher matcher = continueSentencePattern.matcher(userInput);
			if (matcher.matches())
				matchCondition = "<接續 Default Scenario - Sentence Triggered>";
		}
		return matchCondition;
	}

	private void pushUserStatus(String userId, ScenarioProperty scenarioProperty, ScenarioState state,
			ScenarioAnswer answer) {
		// Variables and lifespan are stored only when there are conversation variables or the
		// scenario is functional; otherwise the shorter call stores only the scenario, state
		// record and backfill counter.
		if ((answer.getConversationVariables() != null && !answer.getConversationVariables().isEmpty())
				|| scenarioProperty.getScenarioType() == ScenarioProperty.ScenarioType.FUNCTIONAL) {
			db.pushUserStatus(userId, answer.getScenarioId(), answer.getScenarioStateRecord(),
					answer.getBackfillCounter(), 0, answer.getConversationVariables(), answer.getLifespan());
		} else {
			db.pushUserStatus(userId, answer.getScenarioId(), answer.getScenarioStateRecord(), answer.getBackfillCounter(),
					0);
		}
		LOGGER.info("UserLog: ScenarioId: " + answer.getScenarioId() + " " + answer.getScenarioStateRecord());
		// Clearing the record after storing it makes the next push or log start from an empty
		// path.
		answer.getScenarioStateRecord().clear();
	}

	private void saveUserLog(String userId, ScenarioProperty scenarioProperty, ScenarioState state, ScenarioAnswer answer) {
		String scenarioType;
		// The scenario type is saved as text, and every type other than GENERAL is written as
		// "functional".
		if (scenarioProperty.getScenarioType() == ScenarioProperty.ScenarioType.GENERAL)
			scenarioType = "general";
		else
			scenarioType = "functional";
		db.saveToUserLogs(userId, answer.getScenarioId(), answer.getScenarioStateRecord(), scenarioType);
		LOGGER.info("UserLog: ScenarioId: " + answer.getScenarioId() + " " + answer.getScenarioStateRecord());
		// The path is cleared after logging, just as in pushUserStatus.
		answer.getScenarioStateRecord().clear();
	}

	/**
	 * Close the database connection and the sentence similarity service after
	 * use.
	 */
	public void close() {
		// The database connection is closed first, and then the sentence similarity service.
		db.closeDbConnect();
		sentSimQuery.close();
	}
}
