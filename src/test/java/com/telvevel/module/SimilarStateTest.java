package com.telvevel.module;

import static org.junit.Assert.assertEquals;

import com.telvevel.data.LastTurnResult;
import com.telvevel.format.Response.Scenario;
import com.telvevel.service.MemoryService;
import com.telvevel.stubs.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SimilarStateTest extends ModuleTestBase {

	@Before
	public void enableTrigger() {
		ScenarioActor.enableTriggerSimilarState = true;
	}

	@After
	public void disableTrigger() {
		ScenarioActor.enableTriggerSimilarState = false;
	}

	@Test
	public void replyAfterAnotherModulesSimilarAnswerEntersThatState() {
		// as the host records a turn that another module answered
		StandIns.MEMORY.recordTurn("similar", "chat", "讲个故事吧", "大灰狼最后被猎人赶跑了");
		Scenario scenario = say("similar", "大灰狼后来怎么样了");
		assertEquals(17, scenario.getScenarioId());
		assertEquals("text:大灰狼被猎人赶跑了。", content(scenario));
		assertEquals("大灰狼后来怎么样了(Trigger from similar answer: 大灰狼最后被猎人赶跑了->大灰狼被猎人赶跑了。)(1.1)",
				item(scenario).getMatchQuestion());

		// the scenario is not reusable, so the re-entry rule keeps it out this way too
		StandIns.MEMORY.recordTurn("similar", "chat", "再讲个故事吧", "大灰狼最后被猎人赶跑了");
		assertEquals(-1, say("similar", "大灰狼后来怎么样了").getScenarioId());
	}

	@Test
	public void lastTurnWithoutModuleTriggersToo() {
		// in debug mode the last turn is MemoryService.testLastTurnResult, which may name no module
		ScenarioActor.debug = true;
		MemoryService.testLastTurnResult = new LastTurnResult(null, "讲个故事吧", "大灰狼最后被猎人赶跑了");
		try {
			assertEquals(17, say("similar-debug", "大灰狼后来怎么样了").getScenarioId());
		} finally {
			ScenarioActor.debug = false;
			MemoryService.testLastTurnResult = null;
		}
	}
}
