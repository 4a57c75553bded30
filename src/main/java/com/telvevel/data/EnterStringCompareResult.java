/*
 * Carries one comparison between a refined user input and a refined entry string, with a score, a
 * weight and the NLP results for both sides; all fields are public and mutable.
 */
package com.telvevel.data;

public class EnterStringCompareResult {

	public String key;
	
	public String refinedUserInput;
	
	public String refinedEnterString;
	
	public double score = 0;
	
	/**
	 * Defaults to 1.0 when the no-argument constructor is used.
	 */
	public double weight = 1.0;
	
	public ENLPResult inputNlpResult;
	
	public ENLPResult enterStringNlpResult;
	
	public EnterStringCompareResult() {}
	
	public EnterStringCompareResult(String key, String refinedUserInput,
			String refinedEnterString, double weight) {
		this.key = key;
		this.refinedUserInput = refinedUserInput;
		this.refinedEnterString = refinedEnterString;
		this.weight = weight;
	}
}
