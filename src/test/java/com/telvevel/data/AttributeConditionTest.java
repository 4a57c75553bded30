/*
 * Tests how a condition's type string picks its AttributeProperty and loses its prefix, and how
 * compareCondition checks an input with Equal, NotEqual, Larger and Smaller. The inputs cover
 * plain strings, Java lists and JSON arrays, numeric strings against double values, non-numeric
 * text and null.
 */
package com.telvevel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import com.telvevel.data.AttributeCondition.AttributeProperty;
import com.telvevel.data.AttributeCondition.CompareMethod;
import com.telvevel.data.AttributeCondition.CompareType;

import net.sf.json.JSONArray;

import org.junit.Test;

public class AttributeConditionTest {

	/**
	 * Uses CompareType.String in every case, so the numeric cases below show that a double value
	 * still compares as a number with a numeric string.
	 */
	private static AttributeCondition condition(String type, CompareMethod method, Object value) {
		return new AttributeCondition(type, method, CompareType.String, value);
	}

	@Test
	public void prefixPicksProperty() {
		assertEquals(AttributeProperty.USERPROFILE, new AttributeCondition("Memory.age").getProperty());
		// The Memory. prefix is dropped, leaving only the attribute name as the type.
		assertEquals("age", new AttributeCondition("Memory.age").getType());
		assertEquals(AttributeProperty.CONVERSATIONAL, new AttributeCondition("@city_name").getProperty());
		assertEquals(AttributeProperty.DIALOGCONTROLLER, new AttributeCondition("DC.weather").getProperty());
		// A call with bracketed parameters counts as a scenario function even though it holds an @
		// reference.
		assertEquals(AttributeProperty.SCENARIOFUNCTION, new AttributeCondition("getWeather[location=@city_name]").getProperty());
	}

	@Test
	public void equalityAcrossTypesAndLists() {
		assertTrue(condition("@a", CompareMethod.Equal, "北京").compareCondition("北京"));
		assertTrue(condition("@a", CompareMethod.Equal, "北京").compareCondition(Arrays.asList("北京")));
		// A list input matches Equal when any element equals the value; here the match is the last
		// element.
		assertTrue(condition("@a", CompareMethod.Equal, "北京").compareCondition(Arrays.asList("上海", "北京")));
		assertTrue(condition("@a", CompareMethod.Equal, "b").compareCondition(JSONArray.fromObject("[\"a\",\"b\"]")));
		// The double 18.0 equals the string 18, so the string is read as a number.
		assertTrue(condition("Memory.age", CompareMethod.Equal, 18.0).compareCondition("18"));
		assertTrue(condition("@a", CompareMethod.NotEqual, "北京").compareCondition("上海"));
		// text that is no number is not equal to a number
		assertFalse(condition("Memory.age", CompareMethod.Equal, 18.0).compareCondition("十八"));
		assertTrue(condition("Memory.age", CompareMethod.NotEqual, 18.0).compareCondition("十八"));
	}

	@Test
	public void orderingAndNulls() {
		assertTrue(condition("Memory.age", CompareMethod.Larger, 18.0).compareCondition("20"));
		assertFalse(condition("Memory.age", CompareMethod.Smaller, 18.0).compareCondition(20));
		// Larger with the Long 20 gives false, though the string 20 gave true two lines above.
		assertFalse(condition("Memory.age", CompareMethod.Larger, 18.0).compareCondition(20L));
		// Non-numeric text is not larger, and no exception comes out.
		assertFalse(condition("Memory.age", CompareMethod.Larger, 18.0).compareCondition("很多"));
		// A null value equals a null input and differs from a non-null one, but Larger against a
		// null value is false.
		assertTrue(condition("Memory.x", CompareMethod.Equal, null).compareCondition(null));
		assertTrue(condition("Memory.x", CompareMethod.NotEqual, null).compareCondition("a"));
		assertFalse(condition("Memory.x", CompareMethod.Larger, null).compareCondition("a"));
		// A condition built from the type alone does not match the string a.
		assertFalse(new AttributeCondition("Memory.x").compareCondition("a"));
	}
}
