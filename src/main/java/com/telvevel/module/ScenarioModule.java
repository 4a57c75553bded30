/*
 * Answers one response event with scenario dialog output. It attaches a new Scenario to the
 * event's response, then returns early with a placeholder item if NLP is not ready. Otherwise it
 * gathers the user id, raw and rewritten text, non-final memory entries and the robot's enabled
 * scenario tags, and asks ScenarioActor for an answer. A typed answer becomes one ResItem whose
 * answer is "[CMD]:"-prefixed JSON, and it fills the scenario, state, backfill and next-state
 * fields. Past the NLP check a full user log row with the elapsed time is always written.
 * initialize must run before process or close, because it creates the actor, memory service and
 * database access they use.
 */
package com.telvevel.module;

import com.telvevel.Debug.Debug;
import com.telvevel.conf.Context;
import com.telvevel.data.AttributeCondition;
import com.telvevel.data.AttributeResult;
import com.telvevel.data.RobotConfigTags;
import com.telvevel.data.ScenarioAnswer;
import com.telvevel.db.ScenarioDbAccess;
import com.telvevel.enlp.NLPService;
import com.telvevel.event.Event;
import com.telvevel.event.ResponseEvent;
import com.telvevel.format.CU.CU;
import com.telvevel.format.CU.Memory;
import com.telvevel.format.Response.ResItem;
import com.telvevel.format.Response.Scenario;
import com.telvevel.service.MemoryService;
import com.telvevel.utils.Timer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class ScenarioModule extends AbstractModule {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScenarioModule.class);
	private Timer timer = new Timer();
	ScenarioActor scenarioActor = null;
	MemoryService memoryQuery = null;
	private ScenarioDbAccess db = null;
	
	@Override
	public void initialize() {
		memoryQuery = new MemoryService();
		db = new ScenarioDbAccess();
		// The actor gets the same MemoryService and ScenarioDbAccess instances this module holds,
		// so the database used by process and by the actor is one object.
		scenarioActor = new ScenarioActor(memoryQuery, db);
	}

	@Override
	public Event process(Event event) {
        // A local Timer measures only this call; it hides the field of the same name.
        Timer timer = new Timer();
        timer.start();
        
		Scenario sc = new Scenario();
		sc.setVer("20170427");
		((ResponseEvent)event).getResponse().setScenario(sc);
		// When NLP is not ready the item carries the message in its match question, score 0 and no
		// answer, and the method returns before the user log is written.
		if(!NLPService.init()) {
			ResItem result = new ResItem();
			result.setMatchQuestion("NLP still initial, please wait!");
			result.setScore(0.0);
			sc.getRes().add(result);
			return event;			
		}
		//Prepare the parameters of function
        String userId = ((ResponseEvent)event).getCU().getUserID();
        String userInput = ((ResponseEvent)event).getCU().getText0();
        String rewriteUserInput = ((ResponseEvent)event).getCU().getText1();
        //Read Memory parameters
        List<Memory> memoryList = ((ResponseEvent)event).getCU().getMemory();
        // Null when the CU carries no memory, which the actor receives as is.
        Map<String, AttributeResult> memoryResult = getMemoryResult(userId, memoryList);
        //Read parameters from CU
        CU cuResult = ((ResponseEvent)event).getCU();
        String uniqueID = ((ResponseEvent)event).getCU().getUniqueID();
        RobotConfigTags enableScenarioTags = getEnableScenarioTags((ResponseEvent)event);
        Debug.printDebug(uniqueID, 3, "ScenarioModule", "|Q| " + userInput + " Enabled Tags: " + enableScenarioTags.toString());
        LOGGER.info( uniqueID + " |Q| " + userInput + " Enabled Tags: " + enableScenarioTags.toString());
        //Process the input to answer
        ScenarioAnswer answerString = scenarioActor.answer(userId, userInput, rewriteUserInput, memoryResult, cuResult, enableScenarioTags);
		// A null type means no answer matched: the Scenario keeps an empty result list, but ids,
		// path and timing are still logged below.
		if(answerString.getType() != null) {
			ResItem result = new ResItem();
			String answer = "[CMD]:"+answerString.toJSON().toString();
			result.setAnswer(answer);
			result.setScore(answerString.getScore());
			StringBuilder sb = new StringBuilder();
			// A matched string wins over matched attributes, giving e.g. "hello(0.9)"; attributes
			// give e.g. "<a> <b> (0.8)". For a DCTRIGGER answer the source is set on each
			// attribute in turn, so the last attribute's value is kept.
			if(answerString.getMatchedString() != null) {
				sb.append(answerString.getMatchedString() + "(" + answerString.getMatchedScore() + ")");
			} else if(answerString.getMatchedAttribute() != null) {
				for(AttributeCondition ac: answerString.getMatchedAttribute()) {
					sb.append("<" + ac + "> ");
					if(answerString.getType() == ScenarioAnswer.AnswerType.DCTRIGGER) {
						result.setSource("DC\t" + ac.getValue().toString());
					}
				}
				sb.append("("+answerString.getMatchedScore() + ")");
			}
			result.setMatchQuestion(sb.toString());
			sc.getRes().add(result);
			sc.setScenarioId(answerString.getScenarioId());
			sc.setStateId(answerString.getStateId());
			sc.setBfCount(answerString.getBackfillCounter());
			sc.setNextState(answerString.getNextStates());
			// Expected state ids, when present, replace the next states set just above.
			if(answerString.getExpectedStateIDs() != null) { // update the next state of this scenario
			    sc.setNextState(answerString.getExpectedStateIDs());
			}
			LOGGER.info("Scenario Input:" + userInput + "Answer: " + result.getAnswer() + " " + result.getScore());			
		}
        timer.end();
        long time = timer.getTotalTime();
        LOGGER.info("Process Time Consuming : " + time);
        // These are read from the answer even when its type was null.
        int scenarioID = answerString.getScenarioId();
        int stateID = answerString.getStateId();
        ArrayList<String> pathRecord = answerString.getPathRecord();
        ArrayList<Integer> nextStates = answerString.getNextStates();
        ResItem result = null;
        // An empty list here means no typed answer, because the NLP-not-ready path has already
        // returned.
        if(sc.getRes().size() == 0) {
        	result = null;
        } else {
        	 result = (ResItem) sc.getRes().get(0);
        }
        String answer = null;
        String matchQuestion = null;
        if(result == null) {
        	answer = "No resItem";
        	matchQuestion = "No resItem";
        } else {
        	answer = result.getAnswer();
        	matchQuestion = result.getMatchQuestion();
        }
        // The time passed is taken before the database write and the final logging.
        db.writeCompleteUserLog(userId, userInput, rewriteUserInput, answer, matchQuestion,
        scenarioID, stateID, pathRecord, nextStates, time);
        String loggingText = " |Q| " + userInput + " | " + rewriteUserInput + " |A| " + answer + " |T| " + time;
        Debug.printDebug(uniqueID, 3, "ScenarioModule", loggingText);
        LOGGER.info(uniqueID + loggingText);
        timer.end();
        LOGGER.info("[Module] Time Consuming : " + timer.getTotalTime());
		return event;
	}

	@Override
	public List<Event> process(List<Event> events) {
		// The batch overload does no work and returns null; callers must use the single-event
		// process.
		return null;
	}
	
	/**
	 * Routine to do some resource free operations
	 */
	public void close() {
		// Depends on initialize having created the actor.
		scenarioActor.close();
	}
	
    /**
     * Builds a map from relation to AttributeResult, using the entity as both of the last two
     * constructor arguments. Entries of type "final" are skipped, and a later entry with the same
     * relation replaces an earlier one. It returns null for a null or empty list, and an empty map
     * if every entry is final. Each memory's type must be non-null.
     */
    public Map<String, AttributeResult> getMemoryResult(String userId, List<Memory> memoryList) {
    	Map<String, AttributeResult> memoryResult = null;
    	if (memoryList != null && !memoryList.isEmpty()) {
    		memoryResult = new HashMap<>();
    		for (Memory memory : memoryList) {
    		    String memoryType = memory.getType();
    		    //we skip the final memory
    		    if (memoryType.equals("final")) {
    		        continue;
    		    }
                String relation = memory.getRelation();
                String value = memory.getEntity();
                AttributeResult attr = new AttributeResult(relation, value, value);
                memoryResult.put(relation, attr);
    		}
            return memoryResult;
    	} else {
    		return memoryResult;
    	}
    }

    /**
     * Any exception while reading the robot config yields default tags. A missing or empty
     * ENABLE_TYPES returns the new tags without calling setDefaultEnableScenarioTag.
     */
    public RobotConfigTags getEnableScenarioTags(ResponseEvent event) {
        RobotConfigTags enableTags = new RobotConfigTags();
    	Context robotConfig = null;
        try {
            robotConfig= event.getRobotInfo().robotConfig;
        } catch (Exception e) {
            LOGGER.info("Failed to read robot config!");
            enableTags.setDefaultEnableScenarioTag();
            return enableTags;
        }
        String enableTypes = robotConfig.getString(RobotConfigTags.ConfigTags.ENABLE_TYPES);
        if (enableTypes == null || enableTypes.isEmpty()) {
            return enableTags;
        }
        // Types are split on commas without trimming, so a listed type matches only if its
        // spelling is exact, spaces included.
        List<String> enableTypeArray = Arrays.asList(enableTypes.split(","));

        String[] type2Tag = RobotConfigTags.ConfigTags.GENERAL_TAGS;
        // Each tag pair holds the enable-type name at index 0 and the config key at index 1. An
        // empty value or "all" selects the defaults; otherwise "Music,News" adds "music" and
        // "news".
        if (enableTypeArray.contains(type2Tag[0])) {
            String value = robotConfig.getString(type2Tag[1]);
            if (value == null || value.isEmpty() || value.equalsIgnoreCase("all")) {
                enableTags.setDefaultEnableScenarioTag();
            } else {
                for (String v : value.split(",")) {
                    enableTags.getEnableScenarioTag().add(v.toLowerCase());
                }
            }
        }
        
        type2Tag = RobotConfigTags.ConfigTags.CUSTOM_TAG;
        // The custom tag is lower-cased as a whole string and not split on commas.
        if (enableTypeArray.contains(type2Tag[0])) {
            String value = robotConfig.getString(type2Tag[1]);
            if (value != null) {
                enableTags.setCustomScenarioTag(value.toLowerCase());
            }
        }

        return enableTags;
    }

}
