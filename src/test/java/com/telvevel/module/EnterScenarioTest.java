/*
 * Checks entering a scenario from its entry string. This covers exact and similar sentences, the
 * buttons and next states of the answer, and placeholders filled from entities and images.
 */
package com.telvevel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import com.telvevel.format.Response.Scenario;

import org.junit.Test;

public class EnterScenarioTest extends ModuleTestBase {

	@Test
	public void exactEntryStringGivesAnswerButtonsAndNextStates() {
		Scenario scenario = say("enter-exact", "给我讲个笑话吧");
		assertEquals("text:从前有座山，山里有座庙。还想听吗？", content(scenario));
		assertEquals("[\"想听\",\"不想听\"]", answer(scenario).getJSONArray("button").toString());
		assertEquals(Arrays.asList(2, 3), scenario.getNextState());
		assertEquals(1, scenario.getScenarioId());
		assertEquals(200.0, item(scenario).getScore(), 0);
		// An exact match shows 1.1 as its similarity, above the 0.9 of a near match in the next
		// test.
		assertEquals("给我讲个笑话吧(1.1)", item(scenario).getMatchQuestion());
	}

	@Test
	public void similarSentenceEnters() {
		Scenario scenario = say("enter-similar", "给我讲个笑话");
		assertEquals(1, scenario.getScenarioId());
		assertTrue(item(scenario).getMatchQuestion(), item(scenario).getMatchQuestion().startsWith("给我讲个笑话吧(0.9"));
		// a pipe in the input is no separator
		assertEquals(1, say("enter-similar-3", "给我讲个|笑话吧").getScenarioId());
		// unrelated input enters nothing
		assertEquals(-1, say("enter-similar-2", "今天股市大涨").getScenarioId());
	}

	@Test
	public void placeholdersAreFilledFromEntities() {
		// The entity 上海市 shows up as 上海 in the filled answer.
		assertEquals("text:上海是个好地方！你打算什么时候出发？", content(say("enter-entity", "我想去上海市旅游")));
		// An image placeholder splits the answer into text, image and text groups.
		assertEquals("text:这是你要的照片：|image:http://127.0.0.1:10302/images/dog.jpg|text:可爱吧？",
				content(say("enter-image", "给我看看小狗的照片")));
	}
}
