/*
 * Spreads keys over a fixed array of MappedTimeoutObjectPool instances, each with its own lock and
 * checking thread. A key always maps to the same sub-pool, so add, reset, get and remove for one
 * key all reach the sub-pool that holds it. The size is summed over all sub-pools, and close shuts
 * each of them down.
 */
package com.brasavo.framework.impl;

import com.brasavo.framework.TimeoutObjectPool;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class HashTimeoutObjectPool implements TimeoutObjectPool {

	private MappedTimeoutObjectPool[] pool;
	private AtomicBoolean stop = new AtomicBoolean(false);

	public HashTimeoutObjectPool() {
		this(-1); // 至少一个
	}

	public HashTimeoutObjectPool(int roundRobinSize) {
		this(roundRobinSize, null);
	}

	public HashTimeoutObjectPool(Executor timeoutCallbackExecutor) {
		this(-1, timeoutCallbackExecutor);

	}

	/**
	 * A size of zero or below, which the shorter constructors pass, becomes one sub-pool. Each
	 * sub-pool gets the given callback executor, or creates its own when it is null.
	 */
	public HashTimeoutObjectPool(int roundRobinSize, Executor timeoutCallbackExecutor) {
		if (roundRobinSize <= 0) {
			roundRobinSize = 1;
		}
		pool = new MappedTimeoutObjectPool[roundRobinSize];
		for (int i = 0; i < roundRobinSize; i++) {
			pool[i] = new MappedTimeoutObjectPool(false, timeoutCallbackExecutor);
		}
	}

	@Override
	public boolean addObject(Object key, Object object, TimeoutCallback callback, long timeout, TimeUnit timeoutUnit) {

		if (key == null) {
			return false;
		}
		return getMappedTimeoutObjectPool(key).addObject(key, object, callback, timeout, timeoutUnit);

	}

	private MappedTimeoutObjectPool getMappedTimeoutObjectPool(Object key) {
		// hash mixes high bits into low ones before the modulo; a negative hash gives a negative
		// remainder, hence abs. E.g. with 4 sub-pools a mixed hash of -7 gives -7 % 4 = -3, so
		// index 3.
		return pool[Math.abs(hash(key.hashCode()) % pool.length)];
	}

	@Override
	public boolean restTimeout(Object key, long timeout, TimeUnit timeoutUnit) {

		if (key == null) {
			return false;
		}
		return getMappedTimeoutObjectPool(key).restTimeout(key, timeout, timeoutUnit);
	}

	@Override
	public Object removeObject(Object key) {
		if (key == null) {
			return null;
		}
		return getMappedTimeoutObjectPool(key).removeObject(key);
	}

	private static int hash(int h) {
		h ^= (h >>> 20) ^ (h >>> 12);
		return h ^ (h >>> 7) ^ (h >>> 4);
	}

	public boolean isClosed() {
		return this.stop.get();
	}

	@Override
	public Object getObject(Object key) {
		if (key == null) {
			return null;
		}
		return getMappedTimeoutObjectPool(key).getObject(key);
	}

	@Override
	public int getObjectsSize() {
		int size = 0;
		for (MappedTimeoutObjectPool p : pool) {
			size += p.getObjectsSize();
		}
		return size;
	}

	public void close() {

		// compareAndSet lets the shutdown loop run only once, even with repeated or concurrent
		// calls.
		if (stop.compareAndSet(false, true)) {
			for (MappedTimeoutObjectPool p : pool) {
				p.close();
			}

		}
	}

}
