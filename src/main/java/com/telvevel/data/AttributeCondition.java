package com.telvevel.data;

import java.util.Collection;
import java.util.List;

import net.sf.json.JSONArray;

public class AttributeCondition {
	
	public static enum AttributeProperty {
		USERPROFILE, CONVERSATIONAL, SCENARIOFUNCTION, DIALOGCONTROLLER
	}
	
	public static enum CompareMethod {
		Equal, NotEqual, Larger, Smaller
	}
	
	public static enum CompareType {
		String, Double, NoType
	}
	
	/**
	 * Stays USERPROFILE unless a constructor or setter changes it.
	 */
	private AttributeProperty property = AttributeProperty.USERPROFILE;
	private String type = null;
	private CompareMethod compareMethod = null;
	/**
	 * Only printed in the warning output of compareCondition; the comparison itself is chosen by
	 * the runtime classes of the two values.
	 */
	private CompareType compareType = null;
	private Object value = null;
	
	private static final String UserProfilePrefix = "Memory.";
	private static final String ConverationalPrefix = "@";
	private static final String DialogControllerPrefix = "DC.";
	
	/**
	 * A null type throws NullPointerException from startsWith in setPropertyNType.
	 */
	public AttributeCondition(String type) {
		setPropertyNType(type);
	}

	public AttributeCondition(String type, CompareMethod compareMethod,
			CompareType compareType, Object value) {
		setPropertyNType(type);
		this.compareMethod = compareMethod;
		this.compareType = compareType;
		this.value = value;
	}

	/**
	 * Stores type exactly as given, with no prefix stripping, unlike the other two constructors.
	 */
	public AttributeCondition(AttributeProperty property, String type,
			CompareMethod compareMethod, CompareType compareType, Object value) {
		this.property = property;
		this.type = type;
		this.compareMethod = compareMethod;
		this.compareType = compareType;
		this.value = value;
	}
	
	public void setPropertyNType(String type) {
		/* Refine user profile and differentiate conditions from different properties
		   @, Memory., DC. */
		AttributeProperty property = null;
		// Prefixes are tested in order Memory., @, DC., and the first match wins; for example
		// "Memory.age" becomes type "age" with USERPROFILE, and "weather" stays "weather" with
		// SCENARIOFUNCTION.
		if (type.startsWith(AttributeCondition.UserProfilePrefix)) {
			// replaceFirst takes a regular expression, but because startsWith has already
			// confirmed the literal prefix, the earliest match begins at index 0 and exactly the
			// prefix is removed.
			type = type.replaceFirst(AttributeCondition.UserProfilePrefix, "");
			property = AttributeProperty.USERPROFILE;
		} else if (type.startsWith(AttributeCondition.ConverationalPrefix)) {
			type = type.replaceFirst(AttributeCondition.ConverationalPrefix, "");
			property = AttributeProperty.CONVERSATIONAL;
		} else if (type.startsWith(AttributeCondition.DialogControllerPrefix)) {
			type = type.replaceFirst(AttributeCondition.DialogControllerPrefix, "");
			property = AttributeProperty.DIALOGCONTROLLER;
		} else {
			property = AttributeProperty.SCENARIOFUNCTION;
		}
		setType(type);
		setProperty(property);
	}

	public AttributeProperty getProperty() {
		return property;
	}

	public void setProperty(AttributeProperty property) {
		this.property = property;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public CompareMethod getCompareMethod() {
		return compareMethod;
	}

	public void setCompareMethod(CompareMethod compareMethod) {
		this.compareMethod = compareMethod;
	}

	public CompareType getCompareType() {
		return compareType;
	}

	public void setCompareType(CompareType compareType) {
		this.compareType = compareType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Compare if the targetValue satisfy the condition.
	 * 
	 * @param comparedValue
	 * @return true/false on the comparison result
	 */
	public boolean compareCondition(Object comparedValue) {
		boolean result = false;
		
		if (compareMethod == null) {	// Check the compare method
			result = false;
			System.out.println("**Warning: Do not assign compare method: " + this.toString());
		} else if (value != null && comparedValue != null) {
			
			// A single-element list is unwrapped so that a value wrapped by its producer compares
			// like the bare value; lists of other sizes are left as they are.
			if (comparedValue instanceof List) {
				if (((List)comparedValue).size() == 1) {
					comparedValue = ((List)comparedValue).get(0);
				}
			}
			
			// Check whether the compared method is designed for the type and make transformation
			if (compareMethod == CompareMethod.Equal || compareMethod == CompareMethod.NotEqual) {
				// Compare equal based on the type
				
				if (value.getClass() == comparedValue.getClass()) {
					// Same class, so plain equals decides; an Integer 3 and a Double 3.0 fail this
					// test and fall through to the numeric branch.
					result = (value.equals(comparedValue));
				} else if (comparedValue instanceof Collection<?>){
					// When the compared value is a collection, Equal means the condition value is
					// one of its elements.
					result = ((Collection<?>) comparedValue).contains(value);
				} else if (comparedValue instanceof JSONArray) {
					result = ((JSONArray) comparedValue).contains(value);
				} else {
					// A String that is not a number gives null, so the values are not equal.
					Double comparedValueD = toDouble(comparedValue);
					Double valueD = toDouble(value);
					if (comparedValueD != null && valueD != null) {
						// Example: value Integer 3 and comparedValue "3.0" both become 3.0, so
						// Equal is true.
						result = (comparedValueD.equals(valueD));
					} else {
						result = false;
					}
				}
				
				if (compareMethod == CompareMethod.NotEqual) {
					// Inversion happens after every branch, so two values that cannot be compared
					// at all count as NotEqual.
					result = !result;
				}
			} else {
				Double comparedValueD = toDouble(comparedValue);
				Double valueD = toDouble(value);
				if (comparedValueD != null && valueD != null) {
					if (compareMethod == CompareMethod.Larger) {
						// Larger means the incoming value exceeds the stored one; with value 18
						// and comparedValue "20", 20.0 > 18.0 gives true. Any method other than
						// Larger reaching here is treated as Smaller.
						result = (comparedValueD > valueD);
					} else {
						result = (comparedValueD < valueD);
					}
				} else {
					result = false;
					System.out.println("method: " + compareMethod + " type: " + compareType + 
							" comparedValue: " + comparedValue + " value: " + value);
					System.out.println("**Warning: The compare method is not defined for the attribute type");
				}
			}
		} else {
			// Just compare the pointer
			if (compareMethod == CompareMethod.Equal) {
				// Reached when at least one side is null, so Equal is true only when both are null
				// and NotEqual only when exactly one is; Larger and Smaller are always false.
				result = (value == comparedValue);
			} else if (compareMethod == CompareMethod.NotEqual) {
				result = (value != comparedValue);
			} else {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Method to transfer object to Double type.
	 */
	private Double toDouble(Object o) {
		// Only the first list element is used, so an empty list throws IndexOutOfBoundsException.
		// Long and other number types, and a String that is not a number, return null.
		if (o instanceof List) {
			o = ((List)o).get(0);
		}
		if (o instanceof String) {
			try {
				return Double.valueOf((String)o);
			} catch (NumberFormatException e) {
				return null;
			}
		} else if (o instanceof Integer) {
			// Integer, Double and Float are widened to double.
			return ((Integer)o).doubleValue();
		} else if (o instanceof Double) {
			return (Double)o;
		} else if (o instanceof Float) {
			return ((Float)o).doubleValue();
		} else {
			return null;
		}
	}
	
	@Override
	public String toString() {
		// compareType and property are left out of the text.
		return type + " " + compareMethod + " " + value;
	}

}
