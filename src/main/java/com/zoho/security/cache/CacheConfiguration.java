/*
 * Creates one Redis client for a host and port at construction and gives that same client to every
 * caller.
 */
package com.zoho.security.cache;

import redis.clients.jedis.RedisClient;

/** Where the DB cache, Redis, is. */
public class CacheConfiguration {

	private final RedisClient redisClient;

	public CacheConfiguration(String host, int port) {
		this.redisClient = RedisClient.create(host, port);
	}

	public RedisClient getRedisClient() {
		return redisClient;
	}
}
