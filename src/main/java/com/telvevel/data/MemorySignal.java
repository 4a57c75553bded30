/*
 * Builds a tab-separated memory signal line of a fixed module tag, an intent, and user-relative,
 * feature name, feature value and count fields. The string fields start empty, and the intent
 * stays null until setSignalIntent or setDefaultSignalIntent is called; until then toString yields
 * an empty string.
 */
package com.telvevel.data;

public class MemorySignal {
	
	public static enum SignalIntent {
		STATEMENT, QUERY, CONFIRM
	};
	
	private final String moduleTag = "0";
	private SignalIntent signalIntent;
	private String userRelative = "";
	private String featureName = "";
	private String featureValue = "";
	private String count = "";
	private SignalIntent defaultIntent = SignalIntent.QUERY;
	
	public MemorySignal() {}
	
	public void setSignalIntent(SignalIntent signalIntent) {
		this.signalIntent = signalIntent;
	}
	
	public void setDefaultSignalIntent() {
		// Uses QUERY, the value of defaultIntent.
		this.signalIntent = defaultIntent;
	}

	public void setUserRelative(String userRelative) {
		this.userRelative = userRelative;
	}

	public void setFeatureName(String featureName) {
		this.featureName = featureName;
	}

	public void setFeatureValue(String featureValue) {
		this.featureValue = featureValue;
	}

	public void setCount(String count) {
		this.count = count;
	}
	
	@Override
	public String toString() {
		if (signalIntent == null) {
			return "";
		} else {
			// With only the intent set to QUERY this gives "0", "QUERY" and four empty fields
			// joined by tabs; a null stored through a setter appears as the text "null".
			return String.join("\t", moduleTag, signalIntent.toString(), userRelative, featureName, featureValue, count);
		}
	}
}
