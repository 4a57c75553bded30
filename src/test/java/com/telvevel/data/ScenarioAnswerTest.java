/*
 * Tests ScenarioAnswer in three ways. toJSON groups the added answers, the score follows from the
 * AnswerType and a priority flag, and setTypeByMatchedCondition picks the type from what matched.
 */
package com.telvevel.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import com.telvevel.data.AttributeCondition.CompareMethod;
import com.telvevel.data.AttributeCondition.CompareType;
import com.telvevel.data.ScenarioAnswer.AnswerContentType;
import com.telvevel.data.ScenarioAnswer.AnswerType;

import org.junit.Test;

public class ScenarioAnswerTest {

	@Test
	public void answersAreGroupedByConsecutiveContentType() {
		ScenarioAnswer answer = new ScenarioAnswer();
		answer.addAnswer("a");
		answer.addAnswer("b");
		answer.addAnswer("c.jpg", AnswerContentType.IMAGE);
		answer.addAnswer("m.mp3", AnswerContentType.MUSIC);
		answer.addAnswer("d");
		answer.getMemorySignal().setFeatureName("city");
		answer.getMemorySignal().setDefaultSignalIntent();
		answer.setButtonOptions(new ArrayList<>(Arrays.asList("yes")));
		// Consecutive texts a and b share one group, the image starts its own group, and the later
		// text d starts another. The music entry does not appear in the JSON. The signal joins the
		// memory signal's fields with tabs, with city in the fourth slot.
		assertEquals("{\"type\":\"scenario\",\"button\":[\"yes\"],\"answer\":[{\"type\":\"text\",\"content\":[\"a\",\"b\"]},"
				+ "{\"type\":\"image\",\"content\":[\"c.jpg\"]},{\"type\":\"text\",\"content\":[\"d\"]}],"
				+ "\"signal\":\"0\\tQUERY\\t\\tcity\\t\\t\"}", answer.toJSON().toString());
	}

	@Test
	public void scoreFollowsTypeAndPriority() {
		// Rows follow the AnswerType ordinal, giving the score without priority and then with it.
		// For example, ordinal 1 scores 100, or 300 with priority, and the last type scores 0
		// either way.
		double[][] expected = {{200, 300}, {100, 300}, {200, 200}, {90, 200}, {200, 200}, {80, 200}, {0, 0}};
		for (AnswerType type : AnswerType.values()) {
			ScenarioAnswer answer = new ScenarioAnswer();
			answer.setType(type, false);
			assertEquals(type.name(), expected[type.ordinal()][0], answer.getScore(), 0);
			answer.setType(type, true);
			assertEquals(type.name(), expected[type.ordinal()][1], answer.getScore(), 0);
		}
	}

	@Test
	public void matchedConditionDecidesType() {
		ScenarioAnswer answer = new ScenarioAnswer();
		// A plain string matched with similarity 0.9 makes the answer a HITSTRING.
		answer.setMatchedCondition("你好", 0.9);
		answer.setTypeByMatchedCondition(false);
		assertEquals(AnswerType.HITSTRING, answer.getType());

		answer = new ScenarioAnswer();
		// A list that holds a DC condition makes the answer DCTRIGGER. With priority the score is
		// 200, not the 100 passed as the match score.
		answer.setMatchedCondition(new ArrayList<>(Arrays.asList(
				new AttributeCondition("Memory.age", CompareMethod.Equal, CompareType.Double, 1.0),
				new AttributeCondition("DC.weather", CompareMethod.Equal, CompareType.String, "weather"))), 100);
		answer.setTypeByMatchedCondition(true);
		assertEquals(AnswerType.DCTRIGGER, answer.getType());
		assertEquals(200, answer.getScore(), 0);
	}
}
