/*
 * Drives DbCacheFixedAccessInfo against a live Redis with fixed times, checking locking, counts
 * per window, the fallback of an unset factor, expiry, and the total shared by two instances of
 * one key. Each test takes a fresh key, so Redis state from other tests or earlier runs never adds
 * to its counts.
 */
package com.adventnet.iam.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zoho.security.cache.CacheConfiguration;

import org.junit.Test;

/** Needs Redis on localhost:6379. */
public class DbCacheFixedAccessInfoTest {

	private static final CacheConfiguration CACHE_CONFIGURATION = new CacheConfiguration("localhost", 6379);
	/** the start of an hour, and so of every minute window in it */
	private static final long WINDOW_START = 3600000l * 490000;
	/**
	 * One second into the window, so flooring NOW by either 60000 or 3600000 ms gives
	 * WINDOW_START.
	 */
	private static final long NOW = WINDOW_START + 1000;
	private static final ThrottleRule MINUTE_RULE = new ThrottleRule(60000l, 3);

	private static DbCacheFixedAccessInfo newAccessInfo(String key, ThrottleRule... throttleRules) {
		// Redis update settings are disabled and every one is left unset as -1.
		return new DbCacheFixedAccessInfo(key, new ThrottlesRule(false, -1l, -1l, -1, -1, throttleRules), CACHE_CONFIGURATION);
	}

	private static String uniqueKey() {
		return "test_" + System.nanoTime();
	}

	/**
	 * Returns only the lock from the last call. Null means that last access was let through, and
	 * times 0 also gives null.
	 */
	private static AccessInfoLock access(DbCacheFixedAccessInfo accessInfo, int times) {
		AccessInfoLock lock = null;
		for (int i = 0; i < times; i++) {
			lock = accessInfo.tryLock(NOW, 1);
		}
		return lock;
	}

	@Test
	public void locksOverThresholdUntilWindowEnds() {
		DbCacheFixedAccessInfo accessInfo = newAccessInfo(uniqueKey(), MINUTE_RULE);
		// Three credits reach the threshold of 3 without locking. The fourth locks, and the
		// rejected credit is not counted, so the count stays 3.
		assertNull(access(accessInfo, 3));
		AccessInfoLock lock = accessInfo.tryLock(NOW, 1);
		assertSame(MINUTE_RULE, lock.getViolatedThrottle());
		assertEquals(WINDOW_START + 60000, ((FixedWindowAccessInfoLock) lock).getViolatedTimeFrame().getEndTime());
		assertEquals(3, accessInfo.getAccessCount(60000l));

		// The same lock comes back up to the last millisecond of the window. At WINDOW_START +
		// 60000 the next window starts with this access as its only credit.
		assertSame(lock, accessInfo.tryLock(WINDOW_START + 59999, 1));
		assertNull(accessInfo.tryLock(WINDOW_START + 60000, 1));
		assertEquals(1, accessInfo.getAccessCount(60000l));
	}

	@Test
	public void countsEachRuleWindowAndUpdateAccessAddsToAll() {
		DbCacheFixedAccessInfo accessInfo = newAccessInfo(uniqueKey(), new ThrottleRule(60000l, 10), new ThrottleRule(3600000l, 100));
		access(accessInfo, 2);
		// The first two credits fall in the first minute and this one in the second, while the
		// hour window holds all three.
		accessInfo.tryLock(WINDOW_START + 60000, 1);
		assertEquals(1, accessInfo.getAccessCount(60000l));
		assertEquals(3, accessInfo.getAccessCount(3600000l));

		// updateAccess adds one credit to the current window of every rule.
		accessInfo.updateAccess(WINDOW_START + 60000);
		assertEquals(2, accessInfo.getAccessCount(60000l));
		assertEquals(4, accessInfo.getAccessCount(3600000l));
	}

	@Test
	public void unsetRuleFactorTakesFilterWideFactor() {
		System.setProperty("redis.cache.update.time.factor", "4");
		try {
			// The rule leaves the time factor unset, so the expected interval 15000 is the 60000
			// ms window divided by the property's 4. The count limit 20 is the threshold 100
			// divided by the rule's own factor 5.
			DbCacheFixedAccessInfo accessInfo = new DbCacheFixedAccessInfo(uniqueKey(), new ThrottlesRule(true, -1l, -1l, -1, 5, new ThrottleRule(60000l, 100)), CACHE_CONFIGURATION);
			access(accessInfo, 1);
			assertEquals(15000l, accessInfo.redisTimeIntervalInMillis);
			assertEquals(20l, accessInfo.redisCountLimit);
		} finally {
			// Cleared so that later tests get the default factor 10 again.
			System.clearProperty("redis.cache.update.time.factor");
		}
	}

	@Test
	public void expiresAfterLastWindowEnds() {
		DbCacheFixedAccessInfo accessInfo = newAccessInfo(uniqueKey(), MINUTE_RULE, new ThrottleRule(3600000l, 100));
		assertFalse(accessInfo.isExpired(NOW));
		access(accessInfo, 1);
		// Expiry follows the longest window: just past the minute window the access info is still
		// live, and it counts as expired only after the hour window ends.
		assertFalse(accessInfo.isExpired(WINDOW_START + 60001));
		assertTrue(accessInfo.isExpired(WINDOW_START + 3600001));
	}

	@Test
	public void serversLockOnSharedTotal() {
		String key = uniqueKey();
		// The per-rule key from constructThrottleUniqueKey, followed by the window start.
		String redisThrottleKey = key + "_60000_" + WINDOW_START;
		DbCacheFixedAccessInfo firstServer = newAccessInfo(key, new ThrottleRule(60000l, 10));
		DbCacheFixedAccessInfo secondServer = newAccessInfo(key, new ThrottleRule(60000l, 10));
		access(firstServer, 3);
		access(secondServer, 3);
		// Three credits on each instance stay local, so nothing is in Redis yet.
		assertFalse(CACHE_CONFIGURATION.getRedisClient().exists(redisThrottleKey));

		assertNull(access(firstServer, 2));
		assertNull(access(secondServer, 2));
		// Two more credits on each instance push their unshared credits, and Redis holds all ten.
		// The next access on the second instance sees that total and locks.
		assertEquals("10", CACHE_CONFIGURATION.getRedisClient().get(redisThrottleKey));
		assertNotNull(secondServer.tryLock(NOW, 1));
	}
}
