/*
 * Immutable record of a scenario id, a state id and a life span, set once in the constructor and
 * read through getters.
 */
package com.telvevel.data;

public class FunctionalScenario {

	private int scenarioId;
	
	private int stateId;
	
	private int lifeSpan;
	
	public FunctionalScenario(int scenarioId, int stateId, int lifeSpan) {
		this.scenarioId = scenarioId;
		this.stateId = stateId;
		this.lifeSpan = lifeSpan;
	}

	public int getScenarioId() {
		return scenarioId;
	}

	public int getStateId() {
		return stateId;
	}

	public int getLifeSpan() {
		return lifeSpan;
	}
}
