/*
 * Collects everything a scenario turn produces: what matched, the answer type and score it
 * implies, the scenario and state path taken, extracted variables and the reply content. Matching
 * code records the matched string or attribute conditions, and setTypeByMatchedCondition derives
 * the type, which sets the score through setScoreByType. Reply text and images build up in
 * answerList through addAnswer, grouped into runs of the same content type. toJSON finally
 * serialises the buttons, answer groups and memory signal into the outgoing reply object.
 */
package com.telvevel.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ScenarioAnswer {
	
	public static enum AnswerType {
		HITSTRING, HITMEMORY,  DCTRIGGER, DEFAULT, DEFAULTCONTINUE, BACKFILL, EXIT
	};
	
	public static enum AnswerContentType {
		TEXT, IMAGE, MUSIC
	}
	
	private ArrayList<Integer> expectedStateIDs = null;
	
	private AnswerType type = null;
	
	private String matchedString = null;
	
	private ArrayList<AttributeCondition> matchedAttribute = null;
	
	private double matchedScore = 0.0;
	
	private double score = 0.0;
	
	private int backfillCounter = 0;
	
	/**
	 * -1 until setLifespan is called.
	 */
	private int lifespan = -1;
	
	private ArrayList<ArrayList<AttributeCondition>> collectAttribute = null;
	
	private HashMap<String, List<AttributeResult>> conversationVariables = null;
	
	private HashMap<String, Object> memoryVariables = null;
	
	// Record for multiple-turn scenario 
	private ArrayList<Integer> scenarioStateRecord = new ArrayList<Integer>();
	
	private ArrayList<String> pathRecord = new ArrayList<String>();
	
	/**
	 * Both current ids stay -1 until a state is set.
	 */
	private int curScenarioId = -1;
	
	private int curStateId = -1;
	
	// The answer list, grouped by consecutive answer content type
	private ArrayList<JSONObject> answerList = new ArrayList<JSONObject>();
	
	/**
	 * Package-private; only IMAGE or TEXT is ever stored here by addAnswer, and it decides whether
	 * the next answer opens a group or extends the last one.
	 */
	AnswerContentType lastAnswerContentType = null; 
	
	private ArrayList<String> buttonOptions = new ArrayList<>();
	
	private ArrayList<Integer> nextStates = new ArrayList<Integer>();

	private MemorySignal memorySignal = new MemorySignal();
	
	public ScenarioAnswer() {}
	
	/**
	 * Example: adding "a" and "b" as TEXT, an image as IMAGE, then "c" as TEXT gives three groups:
	 * text [a, b], image [img], text [c]. MUSIC is only warned about and dropped without changing
	 * the grouping state.
	 */
	public void addAnswer(String answer, AnswerContentType answerContentType) {
		if (lastAnswerContentType != answerContentType) {
			if (answerContentType == AnswerContentType.IMAGE || answerContentType == AnswerContentType.TEXT) {
				JSONObject answerObj = new JSONObject();
				JSONArray answerContentArray = new JSONArray();
				answerContentArray.add(answer);
				// Stored as "text" or "image".
				answerObj.element("type", answerContentType.toString().toLowerCase());
				answerObj.element("content", answerContentArray);
				answerList.add(answerObj);
				lastAnswerContentType = answerContentType;
			} else {
				System.out.println("Warnning: Music-type answer content");
			}
		} else {
			// Assumes the list still holds the group this class opened; lastAnswerContentType is
			// never reset, so clearing the list returned by getAnswer before adding the same type
			// again throws IndexOutOfBoundsException.
			JSONObject answerObj = answerList.get(answerList.size() - 1);
			JSONArray answerContentArray = (JSONArray)answerObj.get("content");
			answerContentArray.add(answer);
		}

	}
	
	public void addAnswer(String answer) {
		addAnswer(answer, AnswerContentType.TEXT);
	}

	public ArrayList<JSONObject> getAnswer() {
		return this.answerList;
	}

	public AnswerType getType() {
		return type;
	}

	/**
	 * Overwrites any score set earlier, so call setScore after setType to override the default.
	 */
	public void setType(AnswerType type) {
		this.type = type;
		setScoreByType(type, false);
	}
	
	public void setType(AnswerType type, boolean isHighPriority) {
		this.type = type;
		setScoreByType(type, isHighPriority);
	}

	public void setTypeByMatchedCondition(boolean isHighPriority) {
		// A matched string takes precedence; otherwise any DIALOGCONTROLLER condition makes it
		// DCTRIGGER, and everything else, including no match recorded at all, becomes HITMEMORY.
		if (getMatchedString() != null) {
			setType(AnswerType.HITSTRING, isHighPriority);
		} else {
			if (getMatchedAttribute() != null) {
				for (AttributeCondition condition : getMatchedAttribute()) {
					if (condition.getProperty() == AttributeCondition.AttributeProperty.DIALOGCONTROLLER) {
						setType(AnswerType.DCTRIGGER, isHighPriority);
						return;
					}
				}
			}
			setType(AnswerType.HITMEMORY, isHighPriority);
		}
	}

	public ArrayList<Integer> getExpectedStateIDs() {
		return expectedStateIDs;
	}

	public void setExpectedStateIDs(ArrayList<Integer> expectedStateIDs) {
		this.expectedStateIDs = expectedStateIDs;
	}
	
	public void setMatchedCondition(String matchedString, double matchedScore) {
		this.setMatchedString(matchedString);
		this.setMatchedScore(matchedScore);
	}
	
	public void setMatchedCondition(ArrayList<AttributeCondition> matchedAttribute, double matchedScore) {
		this.setMatchedAttribute(matchedAttribute);
		this.setMatchedScore(matchedScore);
	}

	public String getMatchedString() {
		return matchedString;
	}

	public void setMatchedString(String matchedString) {
		this.matchedString = matchedString;
	}

	public ArrayList<AttributeCondition> getMatchedAttribute() {
		return matchedAttribute;
	}

	public void setMatchedAttribute(ArrayList<AttributeCondition> matchedAttribute) {
		this.matchedAttribute = matchedAttribute;
	}

	public double getMatchedScore() {
		return matchedScore;
	}

	public void setMatchedScore(double matchedScore) {
		this.matchedScore = matchedScore;
	}

	public ArrayList<Integer> getScenarioStateRecord() {
		return scenarioStateRecord;
	}

	public ArrayList<String> getPathRecord() {
		return pathRecord;
	}

	/**
	 * Each call appends, so repeated calls build the path; setScenarioState(5, 2) adds 2 to the
	 * state record and "5-2" to the path record.
	 */
	public void setScenarioState(int scenarioId, int stateId) {
		this.setScenarioId(scenarioId);
		this.setStateId(stateId);
		scenarioStateRecord.add(stateId);
		pathRecord.add(scenarioId + "-" + stateId);
	}

	public int getScenarioId() {
		return curScenarioId;
	}

	public void setScenarioId(int scenarioId) {
		this.curScenarioId = scenarioId;
	}

	public int getStateId() {
		return curStateId;
	}

	public void setStateId(int stateId) {
		this.curStateId = stateId;
	}

	public int getBackfillCounter() {
		return backfillCounter;
	}

	public void setBackfillCounter(int backfillCounter) {
		this.backfillCounter = backfillCounter;
	}

	public int getLifespan() {
		return lifespan;
	}

	public void setLifespan(int lifespan) {
		this.lifespan = lifespan;
	}

	public ArrayList<ArrayList<AttributeCondition>> getCollectAttribute() {
		return collectAttribute;
	}

	public void setCollectAttribute(ArrayList<ArrayList<AttributeCondition>> collectAttribute) {
		this.collectAttribute = collectAttribute;
	}

	public HashMap<String, List<AttributeResult>> getConversationVariables() {
		return conversationVariables;
	}

	public void setConversationVariables(HashMap<String, List<AttributeResult>> conversationVariables) {
		this.conversationVariables = conversationVariables;
	}

	public HashMap<String, Object> getMemoryVariables() {
		return memoryVariables;
	}

	public void setMemoryVariables(HashMap<String, Object> memoryVariables) {
		this.memoryVariables = memoryVariables;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}
	
	/**
	 * High priority raises HITSTRING and HITMEMORY to 300 and DEFAULT and BACKFILL to 200; without
	 * it the order is HITSTRING 200, HITMEMORY 100, DEFAULT 90, BACKFILL 80. DCTRIGGER and
	 * DEFAULTCONTINUE are always 200 and EXIT 0.
	 */
	private void setScoreByType(AnswerType type, boolean isHighPriority) {
		
		switch(type) {
		case HITSTRING:
			if (isHighPriority) {
				setScore(300);
			} else {
				setScore(200);
			}
			break;
		case HITMEMORY:
			if (isHighPriority) {
				setScore(300);
			} else {
				setScore(100);
			}
			break;
		case DCTRIGGER:
			setScore(200);
			break;
		case DEFAULT:
			if (isHighPriority) {
				setScore(200);
			} else {
				setScore(90);
			}
			break;
		case DEFAULTCONTINUE:
			setScore(200);
			break;
		case BACKFILL:
			if (isHighPriority) {
				setScore(200);
			} else {
				setScore(80);
			}
			break;
		case EXIT:
			setScore(0);
			break;
		default:
			break;
		}
	}

	public ArrayList<String> getButtonOptions() {
		return buttonOptions;
	}

	public void setButtonOptions(ArrayList<String> buttonOptions) {
		this.buttonOptions = buttonOptions;
	}
	
	public ArrayList<Integer> getNextStates() {
		return nextStates;
	}

	public void setNextStates(ArrayList<Integer> nextStates) {
		this.nextStates = nextStates;
	}

	public MemorySignal getMemorySignal() {
		return memorySignal;
	}

	public void setMemorySignal(MemorySignal memorySignal) {
		this.memorySignal = memorySignal;
	}
	
	/**
	 * Only buttons, answer groups and the signal text are exported; the empty string appears as
	 * signal when no intent was set, and scores, states and variables are left out.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject toJSON() {
		JSONObject answerFormat = new JSONObject();
		answerFormat.element("type", "scenario");
		answerFormat.element("button", getButtonOptions());
		JSONArray answerArray = new JSONArray();
		answerArray.addAll(getAnswer());
		answerFormat.element("answer", answerArray);
		answerFormat.element("signal", this.getMemorySignal().toString());
		return answerFormat; 
	}
}
