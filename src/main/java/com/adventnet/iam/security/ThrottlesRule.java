/*
 * Holds the throttle rules for one key, each with a window duration and a threshold, plus Redis
 * update settings that apply only when enabled. The rules go into a map keyed by duration. A later
 * rule with the same duration replaces the earlier one but keeps the earlier one's position.
 * getThrottleRuleMap returns that map itself, not a copy.
 */
package com.adventnet.iam.security;

import java.util.LinkedHashMap;
import java.util.Map;

public class ThrottlesRule {

	/** rules keyed by duration, in the order given */
	private final Map<Long, ThrottleRule> throttleRuleMap = new LinkedHashMap<Long, ThrottleRule>();
	private final boolean enableRedisUpdateConfig;
	private final long redisCacheUpdateTimeInterval;
	private final long redisCacheUpdateCountLimit;
	private final int redisCacheUpdateTimeFactor;
	private final int redisCacheUpdateCountFactor;

	/** the four Redis update values apply when enableRedisUpdateConfig is set; -1 means unset */
	public ThrottlesRule(boolean enableRedisUpdateConfig, long redisCacheUpdateTimeInterval, long redisCacheUpdateCountLimit, int redisCacheUpdateTimeFactor, int redisCacheUpdateCountFactor, ThrottleRule... throttleRules) {
		this.enableRedisUpdateConfig = enableRedisUpdateConfig;
		this.redisCacheUpdateTimeInterval = redisCacheUpdateTimeInterval;
		this.redisCacheUpdateCountLimit = redisCacheUpdateCountLimit;
		this.redisCacheUpdateTimeFactor = redisCacheUpdateTimeFactor;
		this.redisCacheUpdateCountFactor = redisCacheUpdateCountFactor;
		// With no rules passed, the map stays empty.
		for (ThrottleRule throttleRule: throttleRules) {
			throttleRuleMap.put(throttleRule.getDuration(), throttleRule);
		}
	}

	public Map<Long, ThrottleRule> getThrottleRuleMap() {
		return throttleRuleMap;
	}

	public boolean isEnableRedisUpdateConfig() {
		return enableRedisUpdateConfig;
	}

	public long getRedisCacheUpdateTimeInterval() {
		return redisCacheUpdateTimeInterval;
	}

	public long getRedisCacheUpdateCountLimit() {
		return redisCacheUpdateCountLimit;
	}

	public int getRedisCacheUpdateTimeFactor() {
		return redisCacheUpdateTimeFactor;
	}

	public int getRedisCacheUpdateCountFactor() {
		return redisCacheUpdateCountFactor;
	}
}
