/*
 * Inserts a new scenario and its state into MongoDB and checks that it is entered only after the
 * reload command. It then closes the module and expects the next turn to throw. Setting module to
 * null afterwards makes the base class build a fresh module for later test classes.
 */
package com.telvevel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvevel.stubs.MongoStub;
import com.telvevel.stubs.StandIns;

import org.junit.Test;

public class ReloadTest extends ModuleTestBase {

	@Test
	public void demoReloadLoadsNewScenariosThenCloseEnds() throws Exception {
		MongoStub.insert(StandIns.HOST, StandIns.MONGO_PORT, "ScenarioInfo", "[{\"ScenarioId\":20,\"ScenarioName\":\"谜语\","
				+ "\"Application\":\"common\",\"Editor\":\"t\",\"ScenarioType\":\"General\",\"Reusable\":true,\"Period\":0}]");
		MongoStub.insert(StandIns.HOST, StandIns.MONGO_PORT, "StateNew", "[{\"ScenarioId\":20,\"StateId\":1,"
				+ "\"LongEntryString\":[\"我们来猜谜语吧\"],\"OutputAnswer\":[\"什么东西越洗越脏？\"],\"DefaultNextState\":-1}]");
		// Before the reload, the module does not enter the inserted scenario.
		assertEquals(-1, say("reload", "我们来猜谜语吧").getScenarioId());
		assertEquals("text:OK! Reload data.", content(say("reload", "#scenario -d reload")));
		assertEquals("text:什么东西越洗越脏？", content(say("reload", "我们来猜谜语吧")));

		module.close();
		try {
			say("reload", "给我讲个笑话吧");
			// Thrown only when no RuntimeException came. The catch takes only runtime exceptions,
			// so this AssertionError still fails the test.
			throw new AssertionError("the closed module still answered");
		} catch (RuntimeException expected) {
		} finally {
			module = null;
		}
	}
}
