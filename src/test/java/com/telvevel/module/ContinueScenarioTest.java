/*
 * Walks scenarios over several turns. These cover collecting an attribute in the next state, a
 * backfill answer given once, then the default state and exit, and conversation variables kept
 * across turns. They also cover continuing or leaving through a sentence, a speech act or a
 * rewrite.
 */
package com.telvevel.module;

import static org.junit.Assert.assertEquals;

import com.telvevel.format.Response.Scenario;
import com.telvevel.service.MemoryService;

import net.sf.json.JSONObject;

import org.junit.Test;

public class ContinueScenarioTest extends ModuleTestBase {

	@Test
	public void nextStateCollectsAttributeThenBackfillOnceThenDefault() {
		Scenario entry = say("walk", "我想去北京旅游");
		// The signal of the entry answer asks for travel_plan.
		assertEquals("0\tQUERY\t\ttravel_plan\t\t", answer(entry).getString("signal"));

		Scenario next = say("walk", "这周末");
		// The reply enters state 2 of scenario 2 at score 300, and the time given is stored in the
		// profile as weekend.
		assertEquals("2-2", next.getScenarioId() + "-" + next.getStateId());
		assertEquals(300.0, item(next).getScore(), 0);
		assertEquals("weekend", new MemoryService().getUserProfileResult("walk").get("travel_plan"));

		// An unrelated reply gets the backfill answer at score 80, and bfCount counts that one
		// use.
		Scenario backfill = say("walk", "今天天气不错");
		assertEquals("text:要不要我推荐几个景点？", content(backfill));
		assertEquals(80.0, item(backfill).getScore(), 0);
		assertEquals(1, backfill.getBfCount());

		// The next unrelated reply leaves through the default state with state id -1, and the turn
		// after it is outside any scenario.
		Scenario exit = say("walk", "我们聊聊别的");
		assertEquals("text:好的，祝你旅途愉快！", content(exit));
		assertEquals("<Default state>(100.0)", item(exit).getMatchQuestion());
		assertEquals(-1, exit.getStateId());
		assertEquals("<Not in Scenario>(100.0)", item(say("walk", "再聊聊别的")).getMatchQuestion());
	}

	@Test
	public void conversationVariablesAreKeptAcrossTurns() {
		say("variables", "我想去广州旅游");
		say("variables", "周末去");
		// 广州, given at entry, is still used two turns later.
		assertEquals("text:去广州的博物馆看看吧。", content(say("variables", "好啊")));
	}

	@Test
	public void defaultContinueOnSentenceSpeechActAndRewrite() {
		// Each index pairs a CU extra, a text and the expected condition. The empty CU relies on
		// the sentence, the second on an agree speech act, and the third on a rewrite in Text1.
		JSONObject[] continues = {new JSONObject(), new JSONObject().element("speechAct", new JSONObject().element("agree", 0.9)),
				new JSONObject().element("Text1", "那你继续讲笑话")};
		String[] texts = {"然后呢", "嗯嗯", "好的"};
		String[] conditions = {"Sentence Triggered", "agree", "Rewrite Triggered"};
		for (int i = 0; i < texts.length; i++) {
			say("continue", "给我讲个笑话吧");
			Scenario scenario = say("continue", texts[i], continues[i]);
			assertEquals("text:那我们聊点别的吧。", content(scenario));
			assertEquals("<接續 Default Scenario - " + conditions[i] + ">(100.0)", item(scenario).getMatchQuestion());
			// Continuing the default scenario scores 200 in all three ways.
			assertEquals(200.0, item(scenario).getScore(), 0);
		}
		// two marks in a row leave no empty piece that matches 想听 or 不想听
		say("continue", "给我讲个笑话吧");
		// The turn therefore falls to the default state and not to a button state.
		assertEquals("<Default state>(100.0)", item(say("continue", "嗯， 随便")).getMatchQuestion());
	}

	@Test
	public void exitOnStopSentenceOrExitSpeechAct() {
		// exit-other enters the same scenario first, so the last line can show that the exit user
		// leaving does not affect it.
		say("exit-other", "给我讲个笑话吧");
		say("exit", "给我讲个笑话吧");
		Scenario stop = say("exit", "不聊了");
		assertEquals("<Exit Scenario - Sentence Triggered>(100.0)", item(stop).getMatchQuestion());
		// Leaving on a stop sentence scores 0.
		assertEquals(0.0, item(stop).getScore(), 0);

		say("exit", "给我讲个笑话吧");
		// bye at 0.8 outranks agree, so the speech act ends the scenario and its name appears in
		// the match question.
		Scenario bye = say("exit", "算了", new JSONObject().element("speechAct", new JSONObject().element("bye", 0.8).element("agree", 0.2)));
		assertEquals("<Exit Scenario - bye>(100.0)", item(bye).getMatchQuestion());
		assertEquals("<Not in Scenario>(100.0)", item(say("exit", "想听")).getMatchQuestion());
		// a user whose id starts with the exiting one's keeps his place
		assertEquals("text:庙里有个老和尚在讲故事。", content(say("exit-other", "想听")));
	}
}
