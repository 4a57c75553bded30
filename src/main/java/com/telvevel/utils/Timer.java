package com.telvevel.utils;

/**
 * Measures the time between the last start() and end() in milliseconds.
 */
public class Timer {
	private long startTime = 0;
	private long endTime = 0;

	public void start() {
		startTime = System.currentTimeMillis();
	}

	public void end() {
		endTime = System.currentTimeMillis();
	}

	public long getTotalTime() {
		return endTime - startTime;
	}
}
