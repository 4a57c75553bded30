/*
 * Tests CUProcess on hand-built CU objects. getResponseType picks the response from the highest
 * scoring speech act or from the rewritten text. getExternalTriggeredScenario reads match_rule
 * from the Scenario module of the DC context.
 */
package com.telvevel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telvevel.format.CU.CU;
import com.telvevel.format.CU.DCContext;
import com.telvevel.format.CU.Info;
import com.telvevel.format.CU.Module;
import com.telvevel.format.CU.ResItem;
import com.telvevel.format.CU.SpeechAct;

import org.junit.Test;

public class CUProcessTest {
	private final CUProcess cuProcess = new CUProcess();

	@Test
	public void speechActOfTopScoreDecidesThenRewrite() {
		CU cu = new CU("u", "1", "好", "好");
		cu.setSpeechAct(new SpeechAct());
		cu.getSpeechAct().getRes().add(new ResItem("agree", 0.3));
		cu.getSpeechAct().getRes().add(new ResItem("bye", 0.7));
		// bye at 0.7 outranks agree at 0.3, so the turn counts as EXIT.
		assertEquals(CUProcess.ResponseType.EXIT, cuProcess.getResponseType(cu).responseType);

		cu.getSpeechAct().getRes().clear();
		cu.getSpeechAct().getRes().add(new ResItem("agree", -0.5));
		// An agree score below zero gives NONE.
		assertEquals(CUProcess.ResponseType.NONE, cuProcess.getResponseType(cu).responseType);
		// This CU has no speech act, and its fourth argument differs from the third; that rewrite
		// alone gives the Rewrite Triggered condition.
		assertEquals("Rewrite Triggered", cuProcess.getResponseType(new CU("u", "1", "好", "好的，继续")).matchCondition);
	}

	@Test
	public void lastMatchRuleOfScenarioModuleIsTheTrigger() {
		CU cu = new CU("u", "1", "好", "好");
		// Without a DC context there is no trigger, and the result is null.
		assertNull(cuProcess.getExternalTriggeredScenario(cu));
		cu.setDCContext(new DCContext());
		Module chat = new Module("Chat");
		chat.getInfo().add(new Info("match_rule", "chat_rule"));
		Module scenario = new Module("Scenario");
		scenario.getInfo().add(new Info("match_rule", "first"));
		scenario.getInfo().add(new Info("other", "x"));
		scenario.getInfo().add(new Info("match_rule", "second"));
		cu.getDCContext().getModule().add(scenario);
		cu.getDCContext().getModule().add(chat);
		// Only the Scenario module counts, and of its two match_rule entries the later one wins.
		// The Chat module's rule and the other key are ignored.
		assertEquals("second", cuProcess.getExternalTriggeredScenario(cu));
	}
}
