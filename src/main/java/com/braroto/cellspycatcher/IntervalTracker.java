/*
 * Records sample timestamps to report the gap between the last two samples and the mean gap since
 * the first. name and enabled are public fields set by callers. The constructor does not keep its
 * context and state arguments.
 */
package com.braroto.cellspycatcher;

import android.content.Context;

//Object to collect detection intervals
public class IntervalTracker {

	public String name;
	private long startTime;
	private long previousTime;
	private long latestTime;
	private long lastInterval;
	private int sampleCount;
	public boolean enabled;

	public IntervalTracker(Context context, String state, String timerName) {
		this.name = timerName;

		this.startTime = 0;
		this.previousTime = 0;
		this.latestTime = 0;
		this.lastInterval = 0;
		this.sampleCount = 0;
		this.enabled = false;
	}

	/**
	 * The mean of the intervals between samples, e.g. samples at 0, 10 and 20 give (20 - 0) / 2 =
	 * 10; 0 until there are two samples.
	 */
	public long getAverageInterval() {
		long result = 0;
		if (this.sampleCount > 1) {
			result = (this.latestTime - this.startTime) /  (this.sampleCount - 1);
		}
		return result;
	}

	public long getLastInterval() {
		return this.lastInterval;
	}

	/**
	 * The first sample sets the start time and a last interval of 0; after that each sample
	 * measures from the one before it. For example, samples at 100 and 130 give a last interval of
	 * 30.
	 */
	public void addSample(long sampleTime) {
		this.latestTime = sampleTime;
		if (this.sampleCount == 0) {
			lastInterval = 0;
			this.startTime = this.latestTime;
		}
		else {
			this.lastInterval = this.latestTime - this.previousTime;
		}
		this.sampleCount++;
		this.previousTime = this.latestTime;
	}
}
