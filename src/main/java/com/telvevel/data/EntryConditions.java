/*
 * Holds the entry requirements of one scenario state, keyed by scenarioId and stateId, as entry
 * strings and as nested lists of attribute conditions. Every field is public and starts null until
 * a caller fills it in.
 */
package com.telvevel.data;

import java.util.ArrayList;

public class EntryConditions {
	
	public int scenarioId;
	
	public int stateId;
	
	public ArrayList<String> enterEntryStrings = null;
	
	/**
	 * Each inner list is one group of conditions; how groups combine is decided by the code that
	 * reads this object.
	 */
	public ArrayList<ArrayList<AttributeCondition>> enterAttributes = null;
	
	public ArrayList<ArrayList<AttributeCondition>> constraintAttributes = null;
	
	public ArrayList<String> enterStrings = null;
	
	public ArrayList<String> collectAttributes = null;
	
	public EntryConditions() {}

	@Override
	public String toString() {
		// collectAttributes is not included in this text.
		StringBuilder sb = new StringBuilder();
		sb.append(" scenarioId: " + scenarioId);
		sb.append(" stateId: " + stateId);
		sb.append(" enterStrings: " + enterStrings);
		sb.append(" enterEntryStrings: " + enterEntryStrings);
		sb.append(" enterAttributes: " + enterAttributes);
		sb.append(" constraintAttributes: " + constraintAttributes);
		return sb.toString();
	}
}
