/*
 * Holds which scenario tags a robot has enabled plus one custom scenario tag, with constant tag
 * names grouped in ConfigTags.
 */
package com.telvevel.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RobotConfigTags {

	private List<String> enableScenarioTags = new ArrayList<>();
	
	private String customScenarioTag;

	public List<String> getEnableScenarioTag() {
		return enableScenarioTags;
	}

	public void setEnableScenarioTag(List<String> enableScenarioTag) {
		// Keeps the caller's list itself, so later changes to it show through
		// getEnableScenarioTag.
		this.enableScenarioTags = enableScenarioTag;
	}
	
	public void setDefaultEnableScenarioTag() {
		// Copies into a new ArrayList because Arrays.asList returns a fixed-size list; the copy
		// can grow, and edits to it leave the shared DEFAULT_TAGS untouched.
		enableScenarioTags = new ArrayList<>();
		enableScenarioTags.addAll(ConfigTags.DEFAULT_TAGS);
	}

	public String getCustomScenarioTag() {
		return customScenarioTag;
	}

	public void setCustomScenarioTag(String customScenarioTag) {
		this.customScenarioTag = customScenarioTag;
	}

	@Override
	public String toString() {
		return "enableScenarioTags: " + enableScenarioTags + " customScenarioTag: " + customScenarioTag;
	}
	
	/**
	 * String constants only; nothing in this class reads GENERAL_TAGS, CUSTOM_TAG or ENABLE_TYPES.
	 */
	public static class ConfigTags {
		public static final String ENABLE_TYPES = "scenario.enable";
		public static final String[] GENERAL_TAGS = {"general", "scenario.general"};
		public static final String[] CUSTOM_TAG = {"3rd", "scenario.3rd"};
		public static final List<String> DEFAULT_TAGS = Arrays.asList("common", "xiaoyin");
	}
}
