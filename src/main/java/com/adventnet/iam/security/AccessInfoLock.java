/*
 * Records which throttle rule of a rule set was exceeded, and when, for a key that is now locked;
 * subclasses add details about the broken window.
 */
package com.adventnet.iam.security;

public abstract class AccessInfoLock {

	protected final ThrottlesRule throttlesRule;
	protected final ThrottleRule violatedThrottle;
	protected final long violatedTimeInMillis;

	AccessInfoLock(ThrottlesRule throttlesRule, ThrottleRule violatedThrottle, long violatedTimeInMillis) {
		this.throttlesRule = throttlesRule;
		this.violatedThrottle = violatedThrottle;
		this.violatedTimeInMillis = violatedTimeInMillis;
	}

	public ThrottleRule getViolatedThrottle() {
		return violatedThrottle;
	}
}
