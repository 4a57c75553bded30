/*
 * Holds one candidate answer with the scenario and state it belongs to and its TfidfScore, all
 * changeable through setters. toString returns only the answer text, so printing or concatenating
 * an instance shows the answer itself, or the text null when no answer was set.
 */
package com.telvevel.data;

public class SolrAnswer {
    private String answer = null;
    private int scenarioId;
    private int stateId;
    private double TfidfScore = 0.0;
    
    public SolrAnswer(String answer, int scenarioId, int stateId, double tfidfScore) {
        this.answer = answer;
        this.scenarioId = scenarioId;
        this.stateId = stateId;
        this.TfidfScore = tfidfScore;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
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

    public double getTfidfScore() {
        return TfidfScore;
    }

    public void setTfidfScore(double tfidfScore) {
        TfidfScore = tfidfScore;
    }
    
    @Override
    public String toString() {
        return this.answer;
    }
}
