/*
 * Tests getFunctionService, which parses a call of the form name[key=value&...] and answers from
 * the conversation variables and the memory map. Unknown functions, unknown tables, non-numeric
 * parameters and a call without its required parameter all give null.
 */
package com.telvevel.function.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telvevel.data.AttributeResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FunctionServiceTest {
	private final FunctionService functions = new FunctionService(null);

	@Test
	public void parametersAreParsedAndUnknownOrFailingFunctionsGiveNull() {
		Map<String, List<AttributeResult>> variables = new HashMap<>();
		variables.put("zodiac_sign", Arrays.asList(new AttributeResult("zodiac_sign", "狮子座", "狮子座")));
		Map<String, Object> memory = new HashMap<>();
		memory.put("blood_type", "B");
		// the conversation gives zodiac_sign, the profile gives blood_type
		assertEquals("今年财运不错，但要注意休息。", functions.getFunctionService(
				"getMatchResult[function=fortuneTeller＆factors=zodiac_sign,blood_type]", memory, variables, "u").get("answer"));

		assertNull(functions.getFunctionService("getMatchResult[function=noTable&factors=zodiac_sign]", memory, variables, "u"));
		assertNull(functions.getFunctionService("noSuchFunction[a=b]", memory, variables, "u"));
		// startHour x is no number, so the call gives null instead of throwing.
		assertNull(functions.getFunctionService("checkTimeDuration[startHour=x&endHour=3]", memory, variables, "u"));
		// a missing location parameter
		assertNull(functions.getFunctionService("getWeather", memory, variables, "u"));
	}
}
