package com.telvevel.module;

import com.telvevel.event.ResponseEvent;
import com.telvevel.format.Response.ResItem;
import com.telvevel.format.Response.Scenario;
import com.telvevel.stubs.ExampleHost;
import com.telvevel.stubs.StandIns;

import net.sf.json.JSONObject;

import org.junit.BeforeClass;

/** Runs turns through ScenarioModule as the example host does, against the stand-ins. */
public abstract class ModuleTestBase {
	protected static ScenarioModule module;

	@BeforeClass
	public static void startModule() throws Exception {
		StandIns.start();
		if (module == null) {
			module = new ScenarioModule();
			module.initialize();
		}
	}

	/** One turn; cu holds the CU fields of ExampleHost's JSON line besides userId and Text0. */
	protected static Scenario say(String userId, String text, JSONObject cu) {
		JSONObject line = cu == null ? new JSONObject() : JSONObject.fromObject(cu);
		line.element("userId", userId).element("Text0", text);
		ResponseEvent event = ExampleHost.event(line.toString());
		return ExampleHost.turn(module, event);
	}

	protected static Scenario say(String userId, String text) {
		return say(userId, text, null);
	}

	protected static ResItem item(Scenario scenario) {
		return scenario.getRes().isEmpty() ? null : scenario.getRes().get(0);
	}

	/** The answer's JSON, without the [CMD]: prefix. */
	protected static JSONObject answer(Scenario scenario) {
		return JSONObject.fromObject(item(scenario).getAnswer().substring("[CMD]:".length()));
	}

	/** The answer's texts and images joined, e.g. "text:a|image:b". */
	protected static String content(Scenario scenario) {
		StringBuilder sb = new StringBuilder();
		for (Object group : answer(scenario).getJSONArray("answer")) {
			for (Object text : ((JSONObject) group).getJSONArray("content")) {
				sb.append(sb.length() == 0 ? "" : "|").append(((JSONObject) group).getString("type")).append(':').append(text);
			}
		}
		return sb.toString();
	}
}
