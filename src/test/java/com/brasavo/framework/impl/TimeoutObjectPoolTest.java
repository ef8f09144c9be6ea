package com.brasavo.framework.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brasavo.framework.TimeoutObjectPool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * MappedTimeoutObjectPool 与 HashTimeoutObjectPool
 */
public class TimeoutObjectPoolTest {

	private final BlockingQueue<String> timedOut = new LinkedBlockingQueue<String>();

	private final TimeoutObjectPool.TimeoutCallback callback = new TimeoutObjectPool.TimeoutCallback() {
		@Override
		public void onTimeout(Object key, Object object) {
			timedOut.add(key + "=" + object);
		}
	};

	private static TimeoutObjectPool[] pools() {
		return new TimeoutObjectPool[] { new MappedTimeoutObjectPool(), new HashTimeoutObjectPool(3) };
	}

	@Test
	public void objectTimesOutAndItsCallbackRuns() throws Exception {
		for (TimeoutObjectPool pool : pools()) {
			assertTrue(pool.addObject("k", "v", callback, 100, TimeUnit.MILLISECONDS));
			assertEquals("v", pool.getObject("k"));
			assertEquals("k=v", timedOut.poll(2, TimeUnit.SECONDS));
			assertNull(pool.getObject("k"));
			assertEquals(0, pool.getObjectsSize());
		}
	}

	@Test
	public void restTimeoutPushesTheTimeoutBack() throws Exception {
		for (TimeoutObjectPool pool : pools()) {
			long t = System.nanoTime();
			pool.addObject("k", "v", callback, 200, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
			assertTrue(pool.restTimeout("k", 500, TimeUnit.MILLISECONDS));
			assertEquals("k=v", timedOut.poll(2, TimeUnit.SECONDS));
			assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t) >= 550);
		}
	}

	@Test
	public void removeObjectCancelsTheTimeout() throws Exception {
		for (TimeoutObjectPool pool : pools()) {
			pool.addObject("k", "v", callback, 100, TimeUnit.MILLISECONDS);
			assertEquals("v", pool.removeObject("k"));
			assertNull(timedOut.poll(300, TimeUnit.MILLISECONDS));
			assertNull(pool.removeObject("k"));
		}
	}
}
