/*
 * A time window [startTime, endTime) with a credit count. The end is exclusive, so a time equal to
 * endTime belongs to the next window.
 */
package com.zoho.security.dos;

public class TimeFrame {

	protected final long startTime;
	protected final long endTime;
	protected int accessCount;

	public TimeFrame(long startTime, long endTime, int accessCount) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.accessCount = accessCount;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public int getAccessCount() {
		return accessCount;
	}

	public boolean isTimeInRange(long time) {
		return startTime <= time && time < endTime;
	}
}
