package com.telvevel.data;

import java.util.ArrayList;

/** 
 * Scenario state data
 * 
 * scenarioId  scenario id
 * stateId  state id
 * enterStrings  similar keywords for entering the state
 * enterEntryStrings  keywords for entering the state
 * enterAttributes  attribute conditions for entering the state
 * outputAnswers  output answers specified by state designer
 * collectAttributes  attributes to be collected
 * backfill  attributes to backfill
 * previousStateIds  list of previous state id displaying for options
 * nextStateIds  list of the next state id displaying for options
 * directNextStateIds  list of the next state id linked directly
 * functionalScenario  functional scenario if state convert to a certain functional scenario
 * defaultState  default state id
 * constraintAttributes  keep current state for the defined attributes
 * buttonOptions  button option edges
 */

public class ScenarioState {
    /**
     * All list fields start null rather than empty, so callers must treat null as "not configured"
     * before iterating.
     */
    private int scenarioId;
    private int stateId;   
    private ArrayList<String> enterStrings = null;
    private ArrayList<String> enterEntryStrings = null;
    /**
     * Conditions are kept as a list of lists exactly as supplied; this class never flattens,
     * validates or copies them.
     */
    private ArrayList<ArrayList<AttributeCondition>> enterAttributes = null;
    private ArrayList<ArrayList<AttributeCondition>> constraintAttributes = null;
    private ArrayList<String> outputAnswers = null; 
    private ArrayList<String> collectAttributes = null;
    private ArrayList<String> backfill = null;
    
    /**
     * previousStateIds and nextStateIds hold ids offered as options, while directNextStateIds
     * holds ids linked without an option.
     */
    private ArrayList<Integer> previousStateIds = null;
    private ArrayList<Integer> nextStateIds = null;
    private ArrayList<Integer> directNextStateIds = null;
    
    private FunctionalScenario functionalScenario = null;
    /**
     * -1 marks that no default state was given; the minimal constructor keeps it.
     */
    private int defaultState = -1;
    
    private ArrayList<String> buttonOptions = null;

    /**
     * Constructor without data
     * 
     * scenarioId  scenario id
     * stateId  state id
     */
    public ScenarioState(int scenarioId, int stateId) {
        // Every other field keeps its initial value: lists and the functional scenario stay null
        // and defaultState stays -1.
        this.scenarioId = scenarioId;
        this.stateId = stateId;
    }
    
    /**
     * Initialize a scenario state data object with data
     * 
     * scenarioId  scenario id
     * stateId  state id
     * enterStrings  similar keywords for entering the state
     * enterEntryStrings  keywords for entering the state
     * enterAttributes  attribute conditions for entering the state
     * outputAnswers  output answers specified by state designer
     * collectAttributes  attributes to be collected
     * backfill  attributes to backfill
     * previousStateIds  list of previous state id displaying for options
     * nextStateIds  list of the next state id displaying for options
     * defaultState  default state id
     * constraintAttributes  keep current state for the defined attributes
     * buttonOptions  button option edges
     */
    public ScenarioState(int scenarioId, int stateId, ArrayList<String> enterStrings, 
            ArrayList<String> enterEntryStrings , ArrayList<ArrayList<AttributeCondition>> enterAttributes, 
            ArrayList<String> outputAnswers, ArrayList<String> collectAttributes, ArrayList<String> backfill, 
            ArrayList<Integer> previousStateIds, ArrayList<Integer> nextStateIds, int defaultState,
            ArrayList<ArrayList<AttributeCondition>> constraintAttributes, ArrayList<String> buttonOptions) {
        super();
        // directNextStateIds and functionalScenario are not parameters here, so they stay null
        // until their setters run.
        this.scenarioId = scenarioId;
        this.stateId = stateId;
        // Lists are stored by reference, so later changes made by the caller show up in this
        // state.
        this.enterStrings = enterStrings;
        this.enterEntryStrings = enterEntryStrings;
        this.enterAttributes = enterAttributes;
        this.outputAnswers = outputAnswers;
        this.collectAttributes = collectAttributes;
        this.backfill = backfill;
        this.previousStateIds = previousStateIds;
        this.nextStateIds = nextStateIds;
        this.defaultState = defaultState;
        this.constraintAttributes = constraintAttributes;
        this.buttonOptions = buttonOptions;
    }

    /**
     * Return the scenario id of the current state
     * 
     * @return  scenario id
     */
    public int getScenarioId() {
        return scenarioId;
    }

    /**
     * Set the scenario id for the current state
     * 
     * @param scenarioId  scenario id
     */
    public void setScenarioId(int scenarioId) {
        this.scenarioId = scenarioId;
    }

    /**
     * Return the state id of the current scenario state
     * 
     * @return  state id
     */
    public int getStateId() {
        return stateId;
    }

    /**
     * Set the state id for the current state
     *  
     * @param stateId  state id
     */
    public void setStateId(int stateId) {
        this.stateId = stateId;
    }
    
    /**
     * Return text similar condition list of current scenario state
     * 
     * @return  condition list of similar strings
     */
    public ArrayList<String> getEnterStrings() {
        // Getters return the stored list itself, so changes made through the returned list alter
        // this state.
        return enterStrings;
    }

    /**
     * Set enter list of similar strings
     * 
     * @param enterStrings  broad query
     */
    public void setEnterStrings(ArrayList<String> enterStrings) {
        this.enterStrings = enterStrings;
    }

    /**
     * Return text entry condition list of current scenario state
     * 
     * @return  condition list of entry strings
     */
    public ArrayList<String> getEnterEntryStrings() {
        return enterEntryStrings;
    }

    /**
     * Set enter list of exact query
     * 
     * @param enterEntryStrings  exact enter condition
     */
    public void setEnterEntryStrings(ArrayList<String> enterEntryStrings) {
        this.enterEntryStrings = enterEntryStrings;
    }

    /**
     * Return variable condition for enter state
     * 
     * @return  condition list of variables for enter state
     */
    public ArrayList<ArrayList<AttributeCondition>> getEnterAttributes() {
        return enterAttributes;
    }

    /**
     * Set enter condition
     * 
     * @param enterAttributes  attribute conditions
     */
    public void setEnterAttributes(ArrayList<ArrayList<AttributeCondition>> enterAttributes) {
        this.enterAttributes = enterAttributes;
    }

    /**
     * Return answers configured for output under this state
     * 
     * @return  list of output answers
     */
    public ArrayList<String> getOutputAnswers() {
        return outputAnswers;
    }

    /**
     * Output answers to be displayed for this state
     * 
     * @param outputAnswers  state output answers
     */
    public void setOutputAnswers(ArrayList<String> outputAnswers) {
        this.outputAnswers = outputAnswers;
    }

    /**
     * Return collect variable list of this state 
     * 
     * @return collect variable list
     */
    public ArrayList<String> getCollectAttributes() {
        return collectAttributes;
    }

    /**
     * Set collect variable list of this state
     * 
     * @param collectAttributes collect variable list
     */
    public void setCollectAttributes(ArrayList<String> collectAttributes) {
        this.collectAttributes = collectAttributes;
    }

    /**
     * Return back fill variable
     * 
     * @return  list of preset variable
     */
    public ArrayList<String> getBackfill() {
        return backfill;
    }

    /**
     * Set backfill variables
     * 
     * @param backfill  list of backfill variables
     */
    public void setBackfill(ArrayList<String> backfill) {
        this.backfill = backfill;
    }

    /**
     * Return back list of previous state id
     * 
     * @return  previous state id list
     */
    public ArrayList<Integer> getPreviousStateIds() {
        return previousStateIds;
    }

    /**
     * Set previous state id list of the current state
     * 
     * @param previousStateIds  state id list of previous linked states
     */
    public void setPreviousStateIds(ArrayList<Integer> previousStateIds) {
        this.previousStateIds = previousStateIds;
    }

    /**
     * Return next state id list
     * 
     * @return  next state id 
     */
    public ArrayList<Integer> getNextStateIds() {
        return nextStateIds;
    }

    /**
     * Set next state id list for next state list
     * 
     * @param nextStateIds  next state id list
     */
    public void setNextStateIds(ArrayList<Integer> nextStateIds) {
        this.nextStateIds = nextStateIds;
    }
    
    /**
     * Return direct link next state id
     * 
     * @return directNextStateIds list of direct link next state configuration
     */
    public ArrayList<Integer> getDirectNextStateIds() {
        // May be null even for states built with the full constructor, since only
        // setDirectNextStateIds fills it.
        return directNextStateIds;
    }

    /**
     * Set direct link next state id
     * 
     * @param directNextStateIds  list of direct link next state configuration
     */
    public void setDirectNextStateIds(ArrayList<Integer> directNextStateIds) {
        this.directNextStateIds = directNextStateIds;
    }

    /**
     * Return default next state id
     * 
     * @return  default state id
     */
    public int getDefaultState() {
        // -1 when no default state was set.
        return defaultState;
    }

    /**
     * Set default state id
     * 
     * @param defaultState  default state id
     */
    public void setDefaultState(int defaultState) {
        this.defaultState = defaultState;
    }

    /**
     * Return functional scenario of current state
     * 
     * @return  functional scenario of the state
     */
    public FunctionalScenario getFunctionalScenario() {
        // Null unless setFunctionalScenario was called; no constructor sets it.
        return functionalScenario;
    }

    /**
     * Set functional scenario for current state
     * 
     * @param fs  functional scenario
     */
    public void setFunctionalScenario(FunctionalScenario fs) {
        this.functionalScenario = fs;
    }
    
    /**
     * Return the constraint attributes
     * 
     * @return  constraint attributes
     */
    public ArrayList<ArrayList<AttributeCondition>> getConstraintAttributes() {
        return constraintAttributes;
    }

    /**
     * Set constraint attributes
     * 
     * @param constraintAttributes  constraint attributes
     */
    public void setConstraintAttributes(ArrayList<ArrayList<AttributeCondition>> constraintAttributes) {
        this.constraintAttributes = constraintAttributes;
    }
    
    /**
     * Set button options
     * 
     * @param buttonOptions  button option strings
     */
    public void setButtonOptions(ArrayList<String> buttonOptions) {
        this.buttonOptions = buttonOptions;
    }
    
    /**
     * Get button options
     * 
     * @return  list of button options
     */
    public ArrayList<String> getButtonOptions() {
        return this.buttonOptions;
    }

}
