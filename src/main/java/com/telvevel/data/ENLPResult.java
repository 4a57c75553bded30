/*
 * Holds the results of NLP analysis of one string: the origin text, a rewrite, token and keyword
 * lists, polarity, pronouns and named entities grouped by key. The getters and setters hand over
 * the references as they are, with no copying. A caller that changes a list it passed in, or got
 * back, therefore changes this result too.
 */
package com.telvevel.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * NLP analysis of one string. Every field stays null until set, so callers can tell what is
 * already computed.
 */
public class ENLPResult {

	private String originString;

	private String nlpRewrite;

	private List<String> tokens;

	private List<String> keywords;

	private String polarity;

	private String[] pronouns;

	/**
	 * Maps each entity key to the values found under it. Because the value type is ArrayList,
	 * callers must pass that concrete list class.
	 */
	private Map<String, ArrayList<String>> nameEntityMap;

	public ENLPResult() {}

	public String getOriginString() {
		return originString;
	}

	public void setOriginString(String originString) {
		this.originString = originString;
	}

	public String getNlpRewrite() {
		return nlpRewrite;
	}

	public void setNlpRewrite(String nlpRewrite) {
		this.nlpRewrite = nlpRewrite;
	}

	public List<String> getTokens() {
		return tokens;
	}

	public void setTokens(List<String> tokens) {
		this.tokens = tokens;
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
	}

	public String getPolarity() {
		return polarity;
	}

	public void setPolarity(String polarity) {
		this.polarity = polarity;
	}

	public String[] getPronouns() {
		return pronouns;
	}

	public void setPronouns(String[] pronouns) {
		this.pronouns = pronouns;
	}

	public Map<String, ArrayList<String>> getNameEntityMap() {
		return nameEntityMap;
	}

	public void setNameEntityMap(Map<String, ArrayList<String>> nameEntityMap) {
		this.nameEntityMap = nameEntityMap;
	}
}
