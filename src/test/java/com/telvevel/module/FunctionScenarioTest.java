/*
 * Runs scenarios whose states call functions. These include weather and travel spots by city or by
 * the lbs location in memory, lookup tables and a horoscope server, and image functions. They also
 * include a time range, recently entered scenarios, and a functional scenario whose state is kept
 * in the user status.
 */
package com.telvevel.module;

import static org.junit.Assert.assertEquals;

import com.telvevel.data.UserStatus;
import com.telvevel.db.ScenarioDbAccess;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

public class FunctionScenarioTest extends ModuleTestBase {

	@Test
	public void weatherFromCityOrLocationAndTravelSpots() {
		assertEquals("text:我帮你查一下。|text:北京今天晴转多云。", content(say("fn-weather", "北京天气怎么样")));
		// the server has no answer for this city, so the function state is not entered
		assertEquals("text:我帮你查一下。|text:暂时查不到天气。", content(say("fn-weather", "广州天气怎么样")));
		// Memory with relation lbs lets 我这里 ask about 上海, the user's location.
		JSONObject lbs = new JSONObject().element("memory", new JSONArray().element(
				new JSONObject().element("type", "t").element("relation", "lbs").element("entity", "上海")));
		assertEquals("text:你那里今天小雨。", content(say("fn-weather", "我这里天气怎么样", lbs)));
		assertEquals("text:北京的著名景点有故宫和长城。", content(say("fn-weather", "北京有什么好玩的")));
		// A city with no known spots gets the fallback answer.
		assertEquals("text:我还不知道那里有什么景点。", content(say("fn-weather", "广州有什么好玩的")));
		// a city name with a space is sent encoded
		assertEquals("text:New York的著名景点有中央公园和时代广场。", content(say("fn-weather", "纽约有什么好玩的")));
	}

	@Test
	public void tablesAndHoroscopeServer() {
		assertEquals("text:你们是天生一对，热情又默契。", content(say("fn-match", "白羊座和狮子座配吗")));
		// A pair that is not in the table gets the fallback answer.
		assertEquals("text:这个组合我还不了解。", content(say("fn-match", "巨蟹座和狮子座配吗")));
		assertEquals("text:今年事业运旺，宜主动出击。", content(say("fn-match", "白羊座A型血今年运气好吗")));
		// Daily horoscopes come from the server, and a sign it has no answer for gets the
		// fallback.
		assertEquals("text:白羊座今天的运势：干劲十足，适合开始新计划。", content(say("fn-match", "白羊座今天运势怎么样")));
		assertEquals("text:运势暂时查不到。", content(say("fn-match", "巨蟹座今天运势怎么样")));
	}

	@Test
	public void imageFunctions() {
		assertEquals("text:给你一张风景图：|image:http://127.0.0.1:10302/images/landscape.jpg", content(say("fn-image", "来张风景图")));
		assertEquals("image:http://127.0.0.1:10302/images/girl.jpg", content(say("fn-image", "来张美女图")));
		assertEquals("image:http://files.example:8009/Files/demo/1.jpg", content(say("fn-image", "看看商品图片")));
		// Each 帮我挑一张图片 turn enters the picking state again, so the next reply is matched against
		// it. A reply with no picture gets the not found answer.
		say("fn-image", "帮我挑一张图片");
		assertEquals("text:这张怎么样？|image:http://127.0.0.1:10302/images/snow.jpg", content(say("fn-image", "冬天去山上看雪")));
		say("fn-image", "帮我挑一张图片");
		assertEquals("text:图片找不到了。", content(say("fn-image", "随便什么都行")));
	}

	@Test
	public void timeRangeAndRecentScenarios() {
		assertEquals("text:随时都可以出门。", content(say("fn-time", "现在适合出门吗")));
		assertEquals("text:我们好像还没聊过什么。", content(say("fn-time", "我们之前聊过什么")));
		say("fn-time", "给我讲个笑话吧");
		// Before any scenario there is nothing recent; after the joke is told, it is named.
		assertEquals("text:我们刚聊过笑话呢。", content(say("fn-time", "我们之前聊过什么")));
	}

	@Test
	public void functionalScenarioKeepsLifespanAndVariablesInRedis() {
		assertEquals("text:好的，披萨。|text:还需要别的吗？", content(say("fn-functional", "我想点披萨")));
		// popUserStatus reads the saved status: scenario 22, state 1, lifespan 3, and the food
		// variable 披萨.
		UserStatus status = new ScenarioDbAccess().popUserStatus("fn-functional");
		assertEquals("22-1-3", status.getCurrentState().getScenarioId() + "-" + status.getCurrentState().getStateId() + "-" + status.getLifespan());
		assertEquals("披萨", status.getVariables().get("food").get(0).getValue());

		// A second user id keeps this flow apart from the status read above.
		say("fn-functional-2", "我想点汉堡");
		assertEquals("text:好的，汉堡马上就来。", content(say("fn-functional-2", "不用了")));
	}
}
