/*
 * Checks that both clean commands erase a user's profile attributes, logs, paths and scenario
 * state. It also checks that a failed removal puts its message before the usual reply.
 */
package com.telvevel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvevel.db.ScenarioDbAccess;
import com.telvevel.service.MemoryService;
import com.telvevel.stubs.StandIns;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CleanMemoryTest extends ModuleTestBase {

	@Test
	public void cleanCommandsRemoveProfileLogsStateAndPaths() throws Exception {
		// Runs the same steps for the command form and for the plain sentence with one user id, so
		// the second pass starts from the state the first pass left.
		for (String command : new String[]{"#scenario -c", "完全忘掉我们的回忆吧"}) {
			Map<String, Object> profile = new HashMap<>();
			profile.put("career", "teacher");
			StandIns.MEMORY.setAttributes("clean", profile);
			say("clean", "给我讲个笑话吧");

			assertEquals("text:好叻", content(say("clean", command)));
			assertNull(new MemoryService().getUserProfileResult("clean").get("career"));
			ScenarioDbAccess db = new ScenarioDbAccess();
			assertTrue(db.getUserLogs("clean").isEmpty());
			assertTrue(db.getUserPaths("clean").isEmpty());
			// After cleaning, a reply to the joke's button no longer continues the joke.
			assertEquals("<Not in Scenario>(100.0)", item(say("clean", "想听")).getMatchQuestion());
		}
	}

	@Test
	public void failureToRemoveShowsItsMessage() throws Exception {
		// Stopping the HTTP server makes the memory removal fail; the finally block restarts it
		// for the other tests.
		StandIns.http.stop();
		try {
			assertEquals("text:記憶遺忘失敗!|text:好叻", content(say("clean-fail", "#scenario -c")));
		} finally {
			StandIns.startHttp();
		}
	}
}
