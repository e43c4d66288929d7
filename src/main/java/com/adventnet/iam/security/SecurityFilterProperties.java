/*
 * Each getter reads a system property on every call through Long.getLong or Integer.getInteger, so
 * a change takes effect on the next call and a missing or unparsable value gives the default.
 */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

/** The filter-wide values, read from Java system properties on each call. */
public class SecurityFilterProperties {

	private static final SecurityFilterProperties INSTANCE = new SecurityFilterProperties();

	/**
	 * The request is ignored; every caller gets the same instance.
	 */
	public static SecurityFilterProperties getInstance(HttpServletRequest request) {
		return INSTANCE;
	}

	public long getRedisCacheUpdateTimeInterval() {
		// The default -1 means unset, the same convention ThrottlesRule uses.
		return Long.getLong("redis.cache.update.time.interval", -1l);
	}

	public long getRedisCacheUpdateCountLimit() {
		return Long.getLong("redis.cache.update.count.limit", -1l);
	}

	public int getRedisCacheUpdateTimeFactor() {
		return Integer.getInteger("redis.cache.update.time.factor", 10);
	}

	public int getRedisCacheUpdateCountFactor() {
		return Integer.getInteger("redis.cache.update.count.factor", 10);
	}

	public int getInitialThresholdPercent() {
		return Integer.getInteger("initial.threshold.percent", 50);
	}

	public int getSecondaryThresholdPercent() {
		return Integer.getInteger("secondary.threshold.percent", 90);
	}
}
