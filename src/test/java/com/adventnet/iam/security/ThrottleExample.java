/*
 * Runs five accesses of one fresh key under a rule of 3 per minute and 100 per hour, reusing the
 * cached access info between accesses, and prints both counts and any lock. When all five fall in
 * one minute, accesses 4 and 5 print a lock by the 60000 ms rule, with the minute count held at 3.
 */
package com.adventnet.iam.security;

import com.zoho.security.cache.CacheConfiguration;

/** Throttles a few accesses of one key as the filter does; needs Redis on localhost:6379. */
public class ThrottleExample {

	public static void main(String[] args) {
		ThrottlesRule throttlesRule = new ThrottlesRule(false, -1l, -1l, -1, -1, new ThrottleRule(60000l, 3), new ThrottleRule(3600000l, 100));
		CacheConfiguration cacheConfiguration = new CacheConfiguration("localhost", 6379);
		String key = "example_" + System.currentTimeMillis();
		for (int access = 1; access <= 5; access++) {
			long now = System.currentTimeMillis();
			// A missing or expired entry is replaced, so counts carry over only while the cached
			// one is live.
			DbCacheFixedAccessInfo accessInfo = DbCacheFixedAccessInfo.ACCESSINFO_CACHE.get(key);
			if (accessInfo == null || accessInfo.isExpired(now)) {
				accessInfo = new DbCacheFixedAccessInfo(key, throttlesRule, cacheConfiguration);
				DbCacheFixedAccessInfo.ACCESSINFO_CACHE.put(key, accessInfo);
			}
			AccessInfoLock lock = accessInfo.tryLock(now, 1);
			System.out.println("access " + access + ": " + accessInfo.getAccessCount(60000l) + " in the minute, " + accessInfo.getAccessCount(3600000l) + " in the hour"
					+ (lock != null ? ", locked by the " + lock.getViolatedThrottle().getDuration() + " ms rule" : ""));
		}
		cacheConfiguration.getRedisClient().close();
	}
}
