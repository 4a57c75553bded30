/*
 * Holds a user's place in a conversation: the current ScenarioState, backfill and interrupt
 * counters, a lifespan, a timestamp, entry conditions for next states and the variables collected
 * so far. The next-state lookup is passed on to the current state, so it only gives ids once a
 * state is set. The no-argument constructor leaves every reference null and both counters at zero,
 * and the six-argument constructor leaves variables null.
 */
package com.telvevel.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserStatus {
    private ScenarioState currentState = null;
    private int backfillCounter = 0;
    private int interruptCounter = 0;
    /**
     * Stays -1 only after the no-argument constructor, because both other constructors set it from
     * their argument.
     */
    private int lifespan = -1;
    private long timestamp;
    private ArrayList<EntryConditions> nextStateEntrys = null;
    /**
     * Each variable name maps to a list, so one name can hold several collected values.
     */
    private Map<String, List<AttributeResult>> variables = null;
    
    public UserStatus() {
        
    }
    
    public UserStatus(ScenarioState currentState, int backfillCounter, int interruptCounter, 
            int lifespan, long timestamp, ArrayList<EntryConditions> nextStateEntrys) {
        this.currentState = currentState;
        this.backfillCounter = backfillCounter;
        this.interruptCounter = interruptCounter;
        this.setLifespan(lifespan);
        this.timestamp = timestamp;
        this.nextStateEntrys = nextStateEntrys;
    }
    
    public UserStatus(ScenarioState currentState, int backfillCounter, int interruptCounter, int lifespan, 
            long timestamp, Map<String, List<AttributeResult>> variables, ArrayList<EntryConditions> nextStateEntrys) {
        this.currentState = currentState;
        this.backfillCounter = backfillCounter;
        this.interruptCounter = interruptCounter;
        this.setLifespan(lifespan);
        this.timestamp = timestamp;
        this.setVariables(variables);
        this.nextStateEntrys = nextStateEntrys;
    }
    
    /**
     * Returns the current state's own nextStateIds list rather than a copy, so changes to it also
     * change the state; returns null while no current state is set.
     */
    public ArrayList<Integer> getNextStates() {
        if(null != this.currentState) {
            return this.currentState.getNextStateIds();
        } else {
            return null;
        }
    }
    
    public ScenarioState getCurrentState() {
        return this.currentState;
    }
    
    public void setBackfillCounter(int counter) {
        this.backfillCounter = counter;
    }
    
    public int getBackfillCounter() {
        return this.backfillCounter;
    }

    public int getLifespan() {
        return this.lifespan;
    }

    public void setLifespan(int lifespan) {
        this.lifespan = lifespan;
    }

    public ArrayList<EntryConditions> getNextStateEntrys() {
        return nextStateEntrys;
    }

    public void setNextStateEntrys(ArrayList<EntryConditions> nextStateEntrys) {
        this.nextStateEntrys = nextStateEntrys;
    }

    public Map<String, List<AttributeResult>> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, List<AttributeResult>> variables) {
        this.variables = variables;
    }
}
