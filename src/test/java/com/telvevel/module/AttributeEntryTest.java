/*
 * Checks that a scenario is entered through conditions on user profile memory, dialog controller
 * triggers and conversation entities, and that a mood sad constraint keeps it out. The memory
 * helper builds the CU memory JSON from relation and entity pairs.
 */
package com.telvevel.module;

import static org.junit.Assert.assertEquals;

import com.telvevel.format.Response.Scenario;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

public class AttributeEntryTest extends ModuleTestBase {

	/**
	 * Takes relation and entity in pairs, so an odd count of arguments throws at the last index.
	 * Each pair becomes one memory entry of type t.
	 */
	private static JSONObject memory(String... relationEntity) {
		JSONArray memory = new JSONArray();
		for (int i = 0; i < relationEntity.length; i += 2) {
			memory.add(new JSONObject().element("type", "t").element("relation", relationEntity[i]).element("entity", relationEntity[i + 1]));
		}
		return new JSONObject().element("memory", memory);
	}

	@Test
	public void userProfileConditionEntersUnlessConstraintStops() {
		Scenario food = say("food-1", "有什么推荐的", memory("favorite_food", "火锅"));
		assertEquals("text:你喜欢火锅，那就去吃火锅吧！", content(food));
		// The match question shows the condition as <type method value> followed by its score.
		assertEquals("<favorite_food Equal 火锅> (100.0)", item(food).getMatchQuestion());
		assertEquals(100.0, item(food).getScore(), 0);
		// A different favorite food fails the Equal condition, so nothing is entered and the id is
		// -1.
		assertEquals(-1, say("food-2", "有什么推荐的", memory("favorite_food", "面条")).getScenarioId());
		assertEquals(-1, say("food-3", "有什么推荐的", memory("favorite_food", "火锅", "mood", "sad")).getScenarioId());
	}

	@Test
	public void dialogControllerTriggerEntersUnlessConstraintStops() {
		// Nests match_rule under dc.Scenario, where the trigger rule is read from.
		JSONObject dc = new JSONObject().element("dc", new JSONObject().element("Scenario", new JSONObject().element("match_rule", "weather_remind")));
		Scenario remind = say("dc-1", "好的呀", dc);
		assertEquals(8, remind.getScenarioId());
		// The source is DC and the rule name joined by a tab.
		assertEquals("DC\tweather_remind", item(remind).getSource());
		assertEquals(200.0, item(remind).getScore(), 0);

		// Reuses the same dc object with a sad mood added, so only the constraint differs from the
		// first turn.
		JSONObject sad = memory("mood", "sad").element("dc", dc.get("dc"));
		assertEquals(-1, say("dc-2", "好的呀", sad).getScenarioId());
	}

	@Test
	public void conversationConditionPicksDirectNextState() {
		assertEquals("text:好的。|text:北京是中国的首都。", content(say("direct-1", "介绍一下北京")));
		// With 上海 the answer changes, showing that the entity decides which next state is taken.
		assertEquals("text:好的。|text:上海我还不太熟悉。", content(say("direct-1", "介绍一下上海")));
		// the constraint stops the preferred state, so the state without conditions is taken
		assertEquals("text:好的。|text:北京我还不太熟悉。", content(say("direct-2", "介绍一下北京", memory("mood", "sad"))));
	}
}
