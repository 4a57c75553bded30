/* Stand-in for the dialogue-controller host (not part of this project): only what the scenario module and the example host use. */
package com.telvevel.format.Response;

import java.util.ArrayList;
import java.util.List;

public class Scenario {
    private String ver;
    private final List<ResItem> res = new ArrayList<>();
    private int scenarioId = -1;
    private int stateId = -1;
    private int bfCount;
    private List<Integer> nextState = new ArrayList<>();

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public List<ResItem> getRes() {
        return res;
    }

    public int getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(int scenarioId) {
        this.scenarioId = scenarioId;
    }

    public int getStateId() {
        return stateId;
    }

    public void setStateId(int stateId) {
        this.stateId = stateId;
    }

    public int getBfCount() {
        return bfCount;
    }

    public void setBfCount(int bfCount) {
        this.bfCount = bfCount;
    }

    public List<Integer> getNextState() {
        return nextState;
    }

    public void setNextState(List<Integer> nextState) {
        this.nextState = nextState;
    }
}
