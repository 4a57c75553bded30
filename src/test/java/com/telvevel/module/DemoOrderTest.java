/*
 * Checks that order questions find orders only while demo data is loaded. It also checks the reply
 * to each start and end command form and the reply to the reload command.
 */
package com.telvevel.module;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DemoOrderTest extends ModuleTestBase {

	@Test
	public void demoCommandsLoadOrdersForGetUserOrder() {
		// Before the demo starts, the order is not found.
		assertEquals("text:没有找到你的订单。", content(say("demo", "查一下订单A1002")));
		assertEquals("text:OK! Start demo.", content(say("demo", "#scenario -d start")));
		assertEquals("text:订单A1001运输中，现在在上海转运中心。|image:http://127.0.0.1:10302/images/earphone.jpg",
				content(say("demo", "我买的蓝牙耳机到哪了")));
		assertEquals("text:订单A1002已签收，现在在北京。|image:http://127.0.0.1:10302/images/cup.jpg",
				content(say("demo", "查一下订单A1002")));
		assertEquals("text:你买过2件数码产品，比如蓝牙耳机。", content(say("demo", "我买过哪些数码产品")));
		assertEquals("text:OK! Start demo.", content(say("demo", "#Start scenario demo")));
		assertEquals("text:OK! End demo.", content(say("demo", "#End scenario demo")));
		// After an end command, order lookups fail again.
		assertEquals("text:没有找到你的订单。", content(say("demo", "查一下订单A1003")));
		assertEquals("text:OK! End demo.", content(say("demo", "#scenario -d end")));
		assertEquals("text:OK! Reload data.", content(say("demo", "#Reload scenario demo data")));
	}
}
