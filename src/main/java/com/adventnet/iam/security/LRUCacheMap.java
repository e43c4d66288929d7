package com.adventnet.iam.security;

import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ForwardingConcurrentMap;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/** At most maximumSize entries, the least recently used dropped first; an entry unused for expireAfterAccess is dropped. */
public class LRUCacheMap<K, V> extends ForwardingConcurrentMap<K, V> {

	private final ConcurrentMap<K, V> delegate;

	public LRUCacheMap(long maximumSize, int initialCapacity, long expireAfterAccess, TimeUnit timeUnit) {
		this.delegate = CacheBuilder.newBuilder().maximumSize(maximumSize).initialCapacity(initialCapacity).expireAfterAccess(expireAfterAccess, timeUnit).<K, V>build().asMap();
	}

	@Override
	protected ConcurrentMap<K, V> delegate() {
		return delegate;
	}
}
