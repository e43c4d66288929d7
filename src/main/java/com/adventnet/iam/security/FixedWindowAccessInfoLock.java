/*
 * A fixed-window lock that also keeps the time frame that broke the rule; its end time tells when
 * the lock stops applying.
 */
package com.adventnet.iam.security;

import com.zoho.security.dos.TimeFrame;

public class FixedWindowAccessInfoLock extends AccessInfoLock {

	protected final TimeFrame violatedTimeFrame;

	FixedWindowAccessInfoLock(ThrottlesRule throttlesRule, ThrottleRule violatedThrottle, long violatedTimeInMillis, TimeFrame violatedTimeFrame) {
		super(throttlesRule, violatedThrottle, violatedTimeInMillis);
		this.violatedTimeFrame = violatedTimeFrame;
	}

	public TimeFrame getViolatedTimeFrame() {
		return violatedTimeFrame;
	}
}
