package com.adventnet.iam.security;

public class ThrottleRule {

	private final long duration;
	private final int threshold;

	/** duration of the window in milliseconds, threshold the credits allowed in one window */
	public ThrottleRule(long duration, int threshold) {
		this.duration = duration;
		this.threshold = threshold;
	}

	public long getDuration() {
		return duration;
	}

	public int getThreshold() {
		return threshold;
	}
}
