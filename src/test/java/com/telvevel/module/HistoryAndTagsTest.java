/*
 * Checks user logs and the re-entry rule, and scenario tags enabled by robot config. The first
 * test reads the simple logs through ScenarioDbAccess and the complete log straight from MongoDB.
 * It then enters scenarios that are not reusable or have a period. The second test sends
 * robotConfig keys that enable tags.
 */
package com.telvevel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.telvevel.data.UserLogs;
import com.telvevel.db.ScenarioDbAccess;
import com.telvevel.stubs.MongoStub;
import com.telvevel.stubs.StandIns;

import java.util.List;

import net.sf.json.JSONObject;

import org.junit.Test;

public class HistoryAndTagsTest extends ModuleTestBase {

	@Test
	public void completeLogSimpleLogsAndReentryRule() throws Exception {
		say("history", "给我讲个笑话吧");
		ScenarioDbAccess db = new ScenarioDbAccess();
		List<UserLogs> logs = db.getUserLogs("history");
		assertEquals(1, logs.size());
		assertEquals("1-1-general", logs.get(0).getScenarioId() + "-" + logs.get(0).getStateId() + "-" + logs.get(0).getType());
		// removeUserLog clears the simple logs, while the complete log read below still holds the
		// entry.
		assertTrue(db.removeUserLog("history"));
		assertTrue(db.getUserLogs("history").isEmpty());

		// Reads CompleteUserLog directly with a Mongo client, which is closed before the
		// assertion.
		MongoClient client = new MongoClient(StandIns.HOST, StandIns.MONGO_PORT);
		DBObject log = client.getDB(MongoStub.DATABASE).getCollection("CompleteUserLog").findOne(new BasicDBObject("UserId", "history"));
		client.close();
		assertTrue(String.valueOf(log), log.toString().contains("\"ScenarioId\" : 1"));

		// not reusable, and GENERAL within its period of 24 hours: entered once only
		assertEquals(3, say("history", "给我看看猫的照片").getScenarioId());
		assertEquals(-1, say("history", "给我看看小猫的照片").getScenarioId());
		assertEquals(4, say("history", "早上好").getScenarioId());
		say("history", "你好");
		// 早上好 is refused even with another turn in between.
		assertEquals(-1, say("history", "早上好").getScenarioId());
		// a reusable scenario with no period can be entered again
		assertEquals(1, say("history", "给我讲个笑话吧").getScenarioId());
	}

	/**
	 * Takes keys and values in pairs and wraps them under robotConfig.
	 */
	private static JSONObject config(String... keyValues) {
		JSONObject config = new JSONObject();
		for (int i = 0; i < keyValues.length; i += 2) {
			config.element(keyValues[i], keyValues[i + 1]);
		}
		return new JSONObject().element("robotConfig", config);
	}

	@Test
	public void robotConfigEnablesTags() {
		// Enables only the general tag, with VIP as its value, so the joke stays out and only
		// scenario 5 is entered.
		JSONObject vipOnly = config("scenario.enable", "general", "scenario.general", "VIP");
		assertEquals(-1, say("tags-1", "给我讲个笑话吧", vipOnly).getScenarioId());
		assertEquals(5, say("tags-1", "我要会员服务", vipOnly).getScenarioId());
		// not reusable, but the 3rd custom tag comes with high priority, which the re-entry rule does not stop
		say("tags-1", "你好", vipOnly);
		assertEquals(-1, say("tags-1", "我要会员服务", vipOnly).getScenarioId());
		say("tags-1", "你好", vipOnly);
		// The same sentence under the 3rd tag enters scenario 5, although under the general tag it
		// was refused two turns before.
		assertEquals(5, say("tags-1", "我要会员服务", config("scenario.enable", "3rd", "scenario.3rd", "VIP")).getScenarioId());
		// with no robot config the default tags hold
		assertEquals(-1, say("tags-3", "我要会员服务").getScenarioId());
		assertEquals(1, say("tags-3", "给我讲个笑话吧").getScenarioId());
		// "all" gives the default tags
		assertEquals(4, say("tags-4", "早上好", config("scenario.enable", "general", "scenario.general", "all")).getScenarioId());
	}
}
