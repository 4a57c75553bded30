/*
 * Records one event as a scenario id, a state id, a type string and a long timestamp. All four are
 * set once in the constructor, and with no setters they stay fixed afterwards.
 */
package com.telvevel.data;

public class UserLogs {
    private int scenarioId;
    private int stateId;
    private String type;
    private long timestamp;
    
    public UserLogs(int scenarioId, int stateId, String type, long timestamp) {
        this.scenarioId = scenarioId;
        this.stateId = stateId;
        this.type = type;
        this.timestamp = timestamp;
    }

    public int getScenarioId() {
        return scenarioId;
    }

    public int getStateId() {
        return stateId;
    }

    public String getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
