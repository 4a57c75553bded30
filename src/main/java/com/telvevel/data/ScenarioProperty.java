/*
 * Describes a scenario's metadata: owning application, editor, name, type, whether it may be
 * reused and a re-entry period in hours. Fields are public with read-only getters, and new
 * instances are reusable with an 8-hour period.
 */
package com.telvevel.data;

public class ScenarioProperty {
	
	public enum ScenarioType {
		GENERAL, FUNCTIONAL
	}
	
	public String application;
	
	public String editor;
	
	public String scenarioName;
	
	public ScenarioType scenarioType;

	public boolean reusable = true;
	
	public int reEntryHourPeriod = 8;

	public String getApplication() {
		return application;
	}

	public String getEditor() {
		return editor;
	}

	public String getScenarioName() {
		return scenarioName;
	}

	public ScenarioType getScenarioType() {
		return scenarioType;
	}

	public boolean getReusableProperty() {
		return reusable;
	}

	public int getReEntryHourPeriod() {
		return reEntryHourPeriod;
	}
}
