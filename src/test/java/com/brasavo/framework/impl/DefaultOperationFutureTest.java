package com.brasavo.framework.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.brasavo.framework.OperationFuture;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class DefaultOperationFutureTest {

	private final MappedTimeoutObjectPool pool = new MappedTimeoutObjectPool();
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	private OperationFuture.CompleteListener<String> listener() {
		return new OperationFuture.CompleteListener<String>() {
			@Override
			public void operationComplete(OperationFuture<String> future) {
				events.add("complete:" + future.getResult() + ":" + future.getException());
			}

			@Override
			public void waitCompleteTimeout() {
				events.add("timeout");
			}
		};
	}

	@Test
	public void resultAndExceptionReachGetAndListeners() throws Exception {
		final DefaultOperationFuture<String> ok = new DefaultOperationFuture<String>(pool);
		ok.addCompleteListener(listener());
		new Thread(new Runnable() {
			@Override
			public void run() {
				ok.setResult("r");
			}
		}).start();
		assertEquals("r", ok.get());
		assertEquals("complete:r:null", events.poll(1, TimeUnit.SECONDS));
		ok.setException(new IOException("late"));
		assertEquals("r", ok.get());

		DefaultOperationFuture<String> failed = new DefaultOperationFuture<String>(pool);
		IOException e = new IOException("x");
		failed.addCompleteListener(listener(), 1, TimeUnit.SECONDS);
		failed.setException(e);
		assertEquals("complete:null:" + e, events.poll(1, TimeUnit.SECONDS));
		try {
			failed.get(1, TimeUnit.SECONDS);
			fail();
		} catch (ExecutionException ex) {
			assertSame(e, ex.getCause());
		}
	}

	@Test(expected = TimeoutException.class)
	public void timedGetOfAPendingOperationTimesOut() throws Exception {
		new DefaultOperationFuture<String>(pool).get(100, TimeUnit.MILLISECONDS);
	}

	@Test
	public void listenerWaitTimesOut() throws Exception {
		DefaultOperationFuture<String> future = new DefaultOperationFuture<String>(pool);
		future.addCompleteListener(listener(), 100, TimeUnit.MILLISECONDS);
		assertEquals("timeout", events.poll(2, TimeUnit.SECONDS));
		future.setResult("r");
		assertEquals(null, events.poll(200, TimeUnit.MILLISECONDS));
	}
}
