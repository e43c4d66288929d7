/*
 * Keeps in-memory fixed-window throttle counts for one throttles key, with one window per throttle
 * rule, and decides whether an access must be locked. tryLock is the entry point. It keeps an
 * existing lock while the violated window still covers the current time. Otherwise
 * lockAccessWhenViolatesThreshold rolls each rule's window forward through getTimeFrame and
 * createTimeFrame, then either counts the access or records a violation lock, and the entry's
 * expiry is extended. The window array and the unique-key list are indexed by position in the rule
 * map's value order, so that order must stay the same between calls.
 */
package com.adventnet.iam.security;

import com.zoho.security.cache.CacheConfiguration;
import com.zoho.security.dos.TimeFrame;
import com.zoho.security.dos.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DbCacheFixedAccessInfo extends DbCacheAccessInfo {

	/** max number of access info entries to be maintained */
	public static final LRUCacheMap<String, DbCacheFixedAccessInfo> ACCESSINFO_CACHE = new LRUCacheMap<String, DbCacheFixedAccessInfo>(1000000, 100000, 1, TimeUnit.HOURS);

	/** individual throttle based access time frame info */
	protected final FixedTimeFrame throttleTimeFrameArray[] = new FixedTimeFrame[throttlesRule.getThrottleRuleMap().size()];

	/** accessinfo weight */
	protected final int weight = 12 + (32 * throttleTimeFrameArray.length);

	/**
	 * A value of -1 means unset; createTimeFrame derives the interval and the count limit from the
	 * first rule it handles when they are still -1.
	 */
	protected int countFactor = -1;
	protected int timeFactor = -1;
	protected long redisCountLimit = -1l;
	protected long redisTimeIntervalInMillis = -1l;
	protected int initialThresholdPercent = -1;
	protected int secondaryThresholdPercent = -1;

	protected long expireUnixTimeInMillis = -1;
	protected List<String> throttleUniquekeyList = null;
	protected String key;

	DbCacheFixedAccessInfo(String throttlesKey, ThrottlesRule throttlesRule, CacheConfiguration cacheConfiguration) {
		super(throttlesKey, throttlesRule, cacheConfiguration);
		// Runs after super, so throttlesRule is already available for building one key per rule in
		// rule-map order.
		this.throttleUniquekeyList = constructAndGetKeys();
		SecurityFilterProperties securityFilterProperties = SecurityFilterProperties.getInstance(SecurityUtil.getCurrentRequest());
		// Values from the rule take precedence, and only the two factors fall back to the filter
		// properties when the rule gives -1. The interval and the count limit can therefore stay
		// -1 here and be derived later.
		if(throttlesRule.isEnableRedisUpdateConfig()) {
			this.redisTimeIntervalInMillis = throttlesRule.getRedisCacheUpdateTimeInterval();
			this.redisCountLimit = throttlesRule.getRedisCacheUpdateCountLimit();
			this.timeFactor = throttlesRule.getRedisCacheUpdateTimeFactor();
			if(timeFactor == -1) {
				this.timeFactor = securityFilterProperties.getRedisCacheUpdateTimeFactor();
			}
			this.countFactor = throttlesRule.getRedisCacheUpdateCountFactor();
			if(countFactor == -1) {
				this.countFactor = securityFilterProperties.getRedisCacheUpdateCountFactor();
			}
		}else {
			this.redisTimeIntervalInMillis = securityFilterProperties.getRedisCacheUpdateTimeInterval();
			this.redisCountLimit = securityFilterProperties.getRedisCacheUpdateCountLimit();
			this.timeFactor = securityFilterProperties.getRedisCacheUpdateTimeFactor();
			this.countFactor = securityFilterProperties.getRedisCacheUpdateCountFactor();
		}
		this.initialThresholdPercent = securityFilterProperties.getInitialThresholdPercent();
		this.secondaryThresholdPercent = securityFilterProperties.getSecondaryThresholdPercent();
	}

	@Override
	public synchronized AccessInfoLock tryLock(long currentAccessTimeInMillis, int throttleCreditScore) {
		// Stored first because lockAccessWhenViolatesThreshold and updateAccess use it as the
		// increment.
		this.throttleCreditScore = throttleCreditScore;
		if (isLocked()) {
			// While the violated window still covers this time, the same lock is returned and the
			// access is not counted in any window.
			if (!isLockReleasedNow(currentAccessTimeInMillis)) {
				return lock;
			}
			//release lock
			unLock();
		}

		// A null result means no rule was violated, so assigning it also clears any released lock.
		AccessInfoLock lock = lockAccessWhenViolatesThreshold(currentAccessTimeInMillis);
		this.lock = lock;

		//set access expire time
		setAccessInfoExpireTime(currentAccessTimeInMillis);
		return lock;
	}

	@Override
	public void unLock() {
		lock = null;
	}

	@Override
	protected Map<String, String> fetchInfoFromRedis(long currentAccessTimeInMillis, boolean validateAndLock) {
		return null;
	}

	@Override
	public int getAccessCount(long throttleDuration) {
		// Returns 0 for a duration that no call has recorded yet.
		Integer accessCount = throttleDurationVsAccessCount.get(throttleDuration);
		return accessCount != null ? accessCount : 0;
	}

	@Override
	public AccessInfoLock getLock() {
		return lock;
	}

	private List<String> constructAndGetKeys() {
		List<String> keys = new ArrayList<String>();
		for (ThrottleRule throttleRule: throttlesRule.getThrottleRuleMap().values()){
			keys.add(constructThrottleUniqueKey(throttleRule));
		}
		return keys;
	}

	@Override
	protected void setLockInfo(Map<String, String> info, boolean isLockedNow) {
	}

	@Override
	protected boolean isLockPeriodExpired(long currentAccessTimeInMillis, AccessInfoLock lock) {
		// The cast holds only for locks built by lock(...) in this class.
		return !((FixedWindowAccessInfoLock) lock).getViolatedTimeFrame().isTimeInRange(currentAccessTimeInMillis);
	}

	protected boolean isLockReleasedNow(long currentAccessTimeInMillis) {
		if (!isLockPeriodExpired(currentAccessTimeInMillis, lock)) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean isLocked() {
		return lock != null;
	}

	private AccessInfoLock lock(ThrottleRule violatedThrottle, long violatedTimeInMillis, TimeFrame violatedTimeFrame) {
		return new FixedWindowAccessInfoLock(throttlesRule, violatedThrottle, violatedTimeInMillis, violatedTimeFrame);
	}

	protected AccessInfoLock lockAccessWhenViolatesThreshold(final long currentAccessTimeInMillis) {
		FixedTimeFrame throttleTimeFrame;
		String throttleUniqueKey;
		AccessInfoLock lock = null;
		Calendar currentCalendar = Calendar.getInstance();
		currentCalendar.setTimeInMillis(currentAccessTimeInMillis);
		int throttleRuleIndex = -1;

		// Every rule is visited, even after a violation, so each window stays current. If several
		// rules are violated, the lock from the last one in iteration order is kept.
		for (ThrottleRule throttleRule: throttlesRule.getThrottleRuleMap().values()){
			throttleRuleIndex ++;
			throttleUniqueKey = throttleUniquekeyList.get(throttleRuleIndex);
			throttleTimeFrame = getTimeFrame(throttleRule, currentCalendar, throttleUniqueKey, throttleRuleIndex, currentAccessTimeInMillis);

			int accesscount = throttleTimeFrame.getAccessCount();
			// Example: threshold 100, count 98, credit 3 gives 101 > 100, so a lock is recorded
			// and that window is not incremented. With credit 2 the sum is 100, which is not over
			// the threshold, so the count rises to 100.
			if ((!isLocked()) && accesscount + throttleCreditScore > throttleRule.getThreshold()) {
				// The lock gets its own TimeFrame copy of the window's bounds and count at the
				// moment of violation.
				lock = lock(throttleRule, currentAccessTimeInMillis, new TimeFrame(throttleTimeFrame.getStartTime(), throttleTimeFrame.getEndTime(),throttleTimeFrame.getAccessCount()));
			} else {
				throttleTimeFrame.increment(currentAccessTimeInMillis, throttleCreditScore);
			}
			throttleDurationVsAccessCount.put(throttleRule.getDuration(), throttleTimeFrame.getAccessCount());
		}
		return lock;
	}

	private FixedTimeFrame getTimeFrame(ThrottleRule throttleRule, Calendar currentCalendar, String throttleUniqueKey, int throttleRuleIndex, long currentAccessTimeInMillis){
		FixedTimeFrame throttleTimeFrame;
		throttleTimeFrame = throttleTimeFrameArray[throttleRuleIndex];
		// A fresh window replaces the stored one when the slot is empty or the current time has
		// left its range, so counts reset at each period boundary.
		if(throttleTimeFrame == null || !throttleTimeFrame.isTimeInRange(currentCalendar.getTimeInMillis())) {
			throttleTimeFrame = throttleTimeFrameArray[throttleRuleIndex] = createTimeFrame(throttleRule, currentCalendar, throttleUniqueKey, currentAccessTimeInMillis);
		}
		return throttleTimeFrame;
	}

	protected FixedTimeFrame createTimeFrame(ThrottleRule throttleRule, Calendar currentCalendar, String throttleUniqueKey, long currentAccessTimeInMillis) {
		long floorTimeInMillis = Util.getFloorTimeInMillis(throttleRule.getDuration(), currentCalendar);
		// Cached in the field, so the first rule to create a window fixes these values for all
		// rules. Example: a duration of 60000 and a timeFactor of 10 give 6000, and a threshold of
		// 100 with a countFactor of 4 gives 25.
		if(redisTimeIntervalInMillis == -1l) {
			redisTimeIntervalInMillis = throttleRule.getDuration() / timeFactor;
		}
		if(redisCountLimit == -1l) {
			redisCountLimit = throttleRule.getThreshold() / countFactor;
		}
		// Appending the window's floor start gives each period of a rule a distinct key.
		String redisThrottleKey = throttleUniqueKey+"_"+ floorTimeInMillis;
		FixedTimeFrame timeFrame = new FixedTimeFrame(floorTimeInMillis,
				floorTimeInMillis + throttleRule.getDuration(), throttleRule,initialThresholdPercent,secondaryThresholdPercent, redisCountLimit, redisTimeIntervalInMillis, redisThrottleKey, cacheConfiguration);
		timeFrame.setExpireTime(currentAccessTimeInMillis);
		return timeFrame;
	}

	protected void updateAccess(long currentAccessTimeInMillis) {
		int throttleTimeFrameIndex = 0;
		for (Map.Entry<Long, Integer> entry: throttleDurationVsAccessCount.entrySet()){
			// Relies on the map's entries coming in the same order as the window array. Each array
			// slot must be non-null by this point.
			int accessCount = throttleTimeFrameArray[throttleTimeFrameIndex++].incrementAndGetAccessCount(throttleCreditScore);
			throttleDurationVsAccessCount.put(entry.getKey(), accessCount);
		}
	}

	protected void setAccessInfoExpireTime(long currentAccessTimeInMillis) {
		// Keeps the latest end time across all windows, and the value only ever grows. This needs
		// every slot filled, which holds after lockAccessWhenViolatesThreshold has run.
		for(int i=0; i<throttlesRule.getThrottleRuleMap().size(); i++) {
			long expireTime = throttleTimeFrameArray[i].getEndTime();
			if(expireTime > expireUnixTimeInMillis) {
				expireUnixTimeInMillis = expireTime;
			}
		}
	}

	public boolean isExpired(long accessTimeInMillis) {
		// The value -1 means no expiry has been set yet, so a new entry never counts as expired.
		if(expireUnixTimeInMillis != -1 && accessTimeInMillis > expireUnixTimeInMillis ) {
			return true;
		}
		return false;
	}

	public long getWeight() {
		return weight;
	}
}
