/*
 * Holds one extracted attribute: its name, its value and the piece of user text it was matched
 * from. Equality and hashing use only the name and value, so two results found in different
 * wording compare equal and collapse to one entry in hash-based collections.
 */
package com.telvevel.data;

import java.util.Objects;

public class AttributeResult {

	private String type = null;

	private Object value = null;
	
	private String matchedUserString = null;
	
	public AttributeResult() {}
	
	public AttributeResult(String type, Object value,
			String matchedUserString) {
		this.type = type;
		this.value = value;
		this.matchedUserString = matchedUserString;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getMatchedUserString() {
		return matchedUserString;
	}

	public void setMatchedUserString(String matchedUserString) {
		this.matchedUserString = matchedUserString;
	}
	
	@Override
	public String toString() {
		return type + ":" + value + "(" + matchedUserString + ")";
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AttributeResult)) {
			return false;
		}
		AttributeResult res2 = (AttributeResult)o;
		// matchedUserString is deliberately ignored here; hashCode below hashes the same two
		// fields so equal objects share a hash.
		if (Objects.equals(type, res2.getType()) && Objects.equals(value, res2.getValue())) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, value);
	}
}
