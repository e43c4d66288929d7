/*
 * Base for the throttle state of one key backed by Redis. It holds the key, its rule set and the
 * Redis configuration, and subclasses supply locking, reading from Redis and counting for each
 * duration.
 */
package com.adventnet.iam.security;

import com.zoho.security.cache.CacheConfiguration;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class DbCacheAccessInfo {

	protected final String throttlesKey;
	protected final ThrottlesRule throttlesRule;
	protected final CacheConfiguration cacheConfiguration;
	protected int throttleCreditScore;
	protected AccessInfoLock lock;
	/**
	 * Counts keyed by rule duration; a LinkedHashMap keeps insertion order, so iteration follows
	 * the order in which durations were added.
	 */
	protected final Map<Long, Integer> throttleDurationVsAccessCount = new LinkedHashMap<Long, Integer>();

	DbCacheAccessInfo(String throttlesKey, ThrottlesRule throttlesRule, CacheConfiguration cacheConfiguration) {
		this.throttlesKey = throttlesKey;
		this.throttlesRule = throttlesRule;
		this.cacheConfiguration = cacheConfiguration;
	}

	public abstract AccessInfoLock tryLock(long currentAccessTimeInMillis, int throttleCreditScore);

	public abstract void unLock();

	protected abstract Map<String, String> fetchInfoFromRedis(long currentAccessTimeInMillis, boolean validateAndLock);

	public abstract int getAccessCount(long throttleDuration);

	public abstract AccessInfoLock getLock();

	protected abstract void setLockInfo(Map<String, String> info, boolean isLockedNow);

	protected abstract boolean isLockPeriodExpired(long currentAccessTimeInMillis, AccessInfoLock lock);

	protected abstract boolean isLocked();

	/**
	 * Builds the Redis key for one rule; for example, key test_1 with a 60000 ms rule gives
	 * test_1_60000. Two rules with equal durations would share this key.
	 */
	protected String constructThrottleUniqueKey(ThrottleRule throttleRule) {
		return throttlesKey + "_" + throttleRule.getDuration();
	}
}
