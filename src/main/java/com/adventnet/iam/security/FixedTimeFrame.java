/*
 * Counts credits in one fixed window of a ThrottleRule and batches them into a counter shared
 * through Redis. increment adds credits locally and, once the count nears the threshold or the
 * update interval has passed, pushes the unshared sum with incrBy. The reply then replaces the
 * local count, so after each push it includes credits from every server.
 */
package com.adventnet.iam.security;

import com.zoho.security.cache.CacheConfiguration;
import com.zoho.security.dos.TimeFrame;

/** A fixed window that counts locally and shares its count with the other servers through its Redis key. */
public class FixedTimeFrame extends TimeFrame {

	protected final ThrottleRule throttleRule;
	protected final int initialThresholdPercent;
	protected final int secondaryThresholdPercent;
	protected final long redisCountLimit;
	protected final long redisTimeIntervalInMillis;
	protected final String redisThrottleKey;
	protected final CacheConfiguration cacheConfiguration;

	/** credits counted here and not yet added in Redis */
	protected int unsharedCount;
	/** time by which the unshared credits are due in Redis */
	protected long expireTime;

	FixedTimeFrame(long startTime, long endTime, ThrottleRule throttleRule, int initialThresholdPercent, int secondaryThresholdPercent, long redisCountLimit, long redisTimeIntervalInMillis, String redisThrottleKey, CacheConfiguration cacheConfiguration) {
		super(startTime, endTime, 0);
		this.throttleRule = throttleRule;
		this.initialThresholdPercent = initialThresholdPercent;
		this.secondaryThresholdPercent = secondaryThresholdPercent;
		this.redisCountLimit = redisCountLimit;
		this.redisTimeIntervalInMillis = redisTimeIntervalInMillis;
		this.redisThrottleKey = redisThrottleKey;
		this.cacheConfiguration = cacheConfiguration;
	}

	public void setExpireTime(long time) {
		// Sets when the next push becomes due, counted from the given time; for example, time 1000
		// with a 15000 ms interval gives 16000.
		this.expireTime = time + redisTimeIntervalInMillis;
	}

	public void increment(long time, int score) {
		accessCount += score;
		unsharedCount += score;
		// Uses long arithmetic so that percent times threshold cannot overflow int. With threshold
		// 10 and an initial percent of 50, 100 * count >= 500 holds from the fifth credit on.
		long hundredTimesCount = 100l * accessCount;
		// Pushes when the count reaches the secondary percent, when the interval has run out, or
		// when it reaches the initial percent and the unshared credits reach redisCountLimit.
		if (hundredTimesCount >= (long) secondaryThresholdPercent * throttleRule.getThreshold() || time >= expireTime
				|| (hundredTimesCount >= (long) initialThresholdPercent * throttleRule.getThreshold() && unsharedCount >= redisCountLimit)) {
			// incrBy returns the new shared total, and that total replaces the local count.
			accessCount = (int) cacheConfiguration.getRedisClient().incrBy(redisThrottleKey, unsharedCount);
			// The Redis key lives only for the rest of this window, so the shared counter
			// disappears when the window ends.
			cacheConfiguration.getRedisClient().pexpire(redisThrottleKey, endTime - time);
			unsharedCount = 0;
			setExpireTime(time);
		}
	}

	/**
	 * Adds credits without checking whether to push; they stay in unsharedCount until a later
	 * increment pushes them.
	 */
	public int incrementAndGetAccessCount(int score) {
		unsharedCount += score;
		accessCount += score;
		return accessCount;
	}
}
