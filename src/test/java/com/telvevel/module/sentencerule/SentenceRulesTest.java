/*
 * Tests the static scoring rules that compare two sentences: negation parity, NLP polarity,
 * pronouns in NLP form and in tokens, and named entity maps.
 */
package com.telvevel.module.sentencerule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SentenceRulesTest {

	@Test
	public void negationParityDecidesPolarityScore() {
		List<String> plain = Arrays.asList("我", "喜欢", "猫");
		// A different verb still scores 1.0 when neither side has a negation.
		assertEquals(1.0f, PolarityDist.getScore(plain, Arrays.asList("我", "爱", "猫")), 0);
		// One negation against none gives 0.5.
		assertEquals(0.5f, PolarityDist.getScore(plain, Arrays.asList("我", "不", "喜欢", "猫")), 0);
		// two negations cancel out
		assertEquals(1.0f, PolarityDist.getScore(plain, Arrays.asList("我", "不是", "不", "喜欢")), 0);
	}

	@Test
	public void nlpPolarityAndPronounScores() {
		assertEquals(1.0f, NlpPolarityDist.getScore("POSITIVE", "POSITIVE"), 0);
		// The equal values 9 score 0.95, not 1.0, and differing values score 0.5.
		assertEquals(0.95f, NlpPolarityDist.getScore("9", "9"), 0);
		assertEquals(0.5f, NlpPolarityDist.getScore("POSITIVE", "NEGATIVE"), 0);

		assertEquals(1.0f, NlpPronounDist.getScore(new String[]{"我", "Other"}, new String[]{"我", "Other"}), 0);
		// Different pronouns in both slots give 0.49, checked with a small tolerance for the float
		// result.
		assertEquals(0.49f, NlpPronounDist.getScore(new String[]{"我", "你"}, new String[]{"他", "Other"}), 1e-6);
		// A null first array scores 0.9.
		assertEquals(0.9f, NlpPronounDist.getScore(null, new String[]{"我", "你"}), 0);
	}

	@Test
	public void pronounSubjectsAreCompared() {
		List<String> none = new ArrayList<>();
		// 我 against 你 as the subject scores 0.7.
		assertEquals(0.7f, PronounDist.getScore(Arrays.asList("我", "去"), none, Arrays.asList("你", "去"), none), 0);
		// "我们" counts as "我", "您" as "你"
		assertEquals(1.0f, PronounDist.getScore(Arrays.asList("我们", "去"), none, Arrays.asList("我", "去"), none), 0);
		// A sentence with no pronoun against one with 您 scores 0.95.
		assertEquals(0.95f, PronounDist.getScore(Arrays.asList("去", "吧"), Arrays.asList("去"),
				Arrays.asList("去", "您"), Arrays.asList("去")), 0);
	}

	@Test
	public void namedEntitiesMustMatchInOrder() {
		Map<String, ArrayList<String>> a = new HashMap<>();
		a.put("location", new ArrayList<>(Arrays.asList("北京", "上海")));
		Map<String, ArrayList<String>> b = new HashMap<>();
		b.put("location", new ArrayList<>(Arrays.asList("北京", "上海")));
		assertTrue(NlpNEComparison.isEqual(a, b));
		b.put("location", new ArrayList<>(Arrays.asList("上海", "北京")));
		// The same values in another order are not equal, and an empty map does not equal a filled
		// one.
		assertFalse(NlpNEComparison.isEqual(a, b));
		assertFalse(NlpNEComparison.isEqual(a, new HashMap<>()));
	}
}
