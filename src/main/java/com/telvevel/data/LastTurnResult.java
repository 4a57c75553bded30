/*
 * Records the module that produced the previous turn's answer, the answer text and optionally the
 * input that led to it.
 */
package com.telvevel.data;

public class LastTurnResult {

	private String module = null;
	
	private String inputString = null;
	
	private String answer = null;
	
	/**
	 * inputString stays null when this constructor is used.
	 */
	public LastTurnResult(String module, String answer) {
		this.module = module;
		this.answer = answer;
	}
	
	public LastTurnResult(String module, String inputString, String answer) {
		this.module = module;
		this.inputString = inputString;
		this.answer = answer;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getInputString() {
		return inputString;
	}

	public void setInputString(String inputString) {
		this.inputString = inputString;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}
}
