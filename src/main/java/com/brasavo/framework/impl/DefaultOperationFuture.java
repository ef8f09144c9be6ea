/*
 * Implements a one-shot future whose completion is signalled by a latch with a count of one. Only
 * the first of setResult, setException or cancel takes effect: it checks and counts down under a
 * lock on the latch, then drains the listener queue after releasing that lock. Listeners added
 * after completion are called directly by the thread that adds them. Listeners given a timeout are
 * also registered in the shared TimeoutObjectPool, keyed by their proxy, and the proxy's flag lets
 * at most one of operationComplete or waitCompleteTimeout reach them.
 */
package com.brasavo.framework.impl;

import com.brasavo.framework.CancelAdvice;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.TimeoutObjectPool;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class DefaultOperationFuture<R> implements OperationFutureHandler<R> {

	/**
	 * Counted down only by the call that completes the future; isDone tests for a count below one,
	 * and the latch object is also the monitor for every completion and listener-registration
	 * step.
	 */
	private CountDownLatch latch = new CountDownLatch(1);
	private volatile R result;
	private volatile boolean cancelled;
	private volatile Throwable exception;
	private CancelAdvice cancelAdvice;

	/**
	 * Created lazily, under the latch lock, by the first listener added before completion; it
	 * stays null if there is none, which notifyListeners and removeCompleteListener check for.
	 */
	private Queue<CompleteListenerProxy<R>> listeners;
	private TimeoutObjectPool timeoutObjectPool;

	public DefaultOperationFuture(TimeoutObjectPool timeoutObjectPool) {
		super();
		this.timeoutObjectPool = timeoutObjectPool;
	}

	public TimeoutObjectPool getTimeoutObjectPool() {
		return timeoutObjectPool;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {

		// Unlocked fast path; the check is repeated under the lock because another thread may
		// complete the future in between.
		if (isDone()) {
			return this.cancelled;
		}
		synchronized (latch) {
			if (isDone()) {
				return this.cancelled;
			}
			this.cancelled = true;
			latch.countDown();
		}
		// Read into a local so the null check and the call see the same advice; the advice and the
		// listeners run after the lock is released.
		CancelAdvice cancelAdvice = this.cancelAdvice;
		if (cancelAdvice != null) {
			try {
				cancelAdvice.cancel(mayInterruptIfRunning);
			} catch (Throwable ex) {
				LogUtil.getLog().error("cancel operation error!", ex);
			}
		}
		notifyListeners();
		return true;

	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public boolean isDone() {
		if (latch.getCount() < 1) {
			return true;
		}
		return false;
	}

	@Override
	public boolean setResult(R result) {
		if (isDone()) {
			return false;
		}
		synchronized (latch) {
			if (isDone()) {
				return false;
			}
			this.result = result;
			latch.countDown();
		}
		notifyListeners();
		return true;
	}

	@Override
	public void setException(Throwable exception) {
		if (isDone()) {
			return;
		}
		synchronized (latch) {
			if (isDone()) {
				return;
			}
			this.exception = exception;
			latch.countDown();
		}
		notifyListeners();

	}

	/**
	 * poll hands each proxy to one draining thread only. For a timed proxy, a non-null result from
	 * removeObject means the pool still held it, so completion is delivered; a null means the pool
	 * no longer holds it, for example because its timeout already fired, and the listener is
	 * skipped.
	 */
	private void notifyListeners() {
		if (listeners != null) {
			CompleteListenerProxy<R> listener;
			while ((listener = listeners.poll()) != null) {
				if (!listener.removeFromPool) {
					notifyListener(listener);
				} else {
					Object temp = this.getTimeoutObjectPool().removeObject(listener);
					if (temp != null) {
						notifyListener(listener);
					}
				}
			}
		}
	}

	/**
	 * Any Throwable is logged, so one failing listener does not stop the rest of the drain or the
	 * completing call.
	 */
	private void notifyListener(final CompleteListener<R> listener) {

		try {
			listener.operationComplete(this);
		} catch (Throwable t) {
			LogUtil.getLog().error("notify Listener error!", t);
		}

	}

	@Override
	public R get() throws InterruptedException, ExecutionException {
		latch.await();
		// Cancellation is reported as InterruptedException here, not as CancellationException.
		if (cancelled) {
			throw new InterruptedException("cancel!");
		}
		if (exception != null) {
			// Stored interrupted and execution exceptions are rethrown as they are; anything else
			// is wrapped, e.g. an IOException becomes an ExecutionException whose cause is that
			// IOException.
			if (exception instanceof InterruptedException) {
				throw (InterruptedException) exception;
			} else if (exception instanceof ExecutionException) {
				throw (ExecutionException) exception;
			} else {
				throw new ExecutionException(exception.getMessage(), exception);
			}
		}
		return result;
	}

	@Override
	public R get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		// A false return means the count was still one when the wait ended, so the future did not
		// finish in time.
		if (!latch.await(timeout, unit)) {
			throw new TimeoutException("wait timeout!");
		}
		if (cancelled) {
			throw new InterruptedException("cancel!");
		}
		if (exception != null) {
			if (exception instanceof InterruptedException) {
				throw (InterruptedException) exception;
			} else if (exception instanceof ExecutionException) {
				throw (ExecutionException) exception;
			} else {
				throw new ExecutionException(exception.getMessage(), exception);
			}
		}
		return result;
	}

	@Override
	public Throwable getException() {
		return exception;
	}

	/**
	 * Wraps a listener with a one-shot flag: whichever of its two methods runs first forwards, and
	 * later calls on the same proxy do nothing. removeFromPool marks proxies that are also held in
	 * the timeout pool.
	 */
	private static class CompleteListenerProxy<R> implements CompleteListener<R> {
		private final CompleteListener<R> listener;
		private final AtomicBoolean invoked;
		private final boolean removeFromPool;

		CompleteListenerProxy(CompleteListener<R> listener, boolean removeFromPool) {
			this.listener = listener;
			this.invoked = new AtomicBoolean(false);
			this.removeFromPool = removeFromPool;
		}

		@Override
		public void operationComplete(OperationFuture<R> futrue) {
			if (invoked.compareAndSet(false, true)) {
				if (listener != null) {
					listener.operationComplete(futrue);
				}
			}
		}

		@Override
		public void waitCompleteTimeout() {
			if (invoked.compareAndSet(false, true)) {
				if (listener != null) {
					listener.waitCompleteTimeout();
				}
			}
		}

	}

	@Override
	public void addCompleteListener(CompleteListener<R> listener) {
		if (listener == null) {
			return;
		}
		// The choice is made under the latch lock, so a listener can only be queued before the
		// completing countDown and is then always seen by the drain; if already done, it is called
		// directly outside the lock.
		boolean invokeHere = false;
		synchronized (latch) {
			if (isDone()) {
				invokeHere = true;
			} else {
				if (listeners == null) {
					listeners = new ConcurrentLinkedQueue<DefaultOperationFuture.CompleteListenerProxy<R>>();
				}
				CompleteListenerProxy<R> proxy = new CompleteListenerProxy<R>(listener, false);

				listeners.offer(proxy);
			}
		}
		if (invokeHere) {
			notifyListener(listener);
		}

	}

	@Override
	public void addCompleteListener(final CompleteListener<R> listener, long timeout, TimeUnit unit)
			throws IllegalStateException {
		if (listener == null) {
			return;
		}
		boolean invokeHere = false;
		boolean invokeTimeout = false;
		synchronized (latch) {
			if (isDone()) {
				invokeHere = true;
			} else {
				if (listeners == null) {
					listeners = new ConcurrentLinkedQueue<DefaultOperationFuture.CompleteListenerProxy<R>>();
				}
				// A non-positive timeout counts as already expired: waitCompleteTimeout is called
				// at once, outside the lock, and nothing is queued.
				if (timeout <= 0) {
					invokeTimeout = true;
				} else {
					final CompleteListenerProxy<R> proxy = new CompleteListenerProxy<R>(listener, true);

					// The proxy is both key and value. On timeout it fires waitCompleteTimeout
					// through the proxy and then takes the proxy out of the queue, so a later
					// completion no longer finds it.
					boolean add = this.getTimeoutObjectPool().addObject(proxy, proxy,
							new TimeoutObjectPool.TimeoutCallback() {

						@Override
						public void onTimeout(Object key, Object object) throws Exception {
							try {
								proxy.waitCompleteTimeout();
							} catch (Throwable ex) {
								LogUtil.getLog().error("notify Listener timeout error!", ex);
							} finally {
								if (listeners != null) {
									listeners.remove(proxy);
								}
							}
						}
					}, timeout, unit);

					// The pool rejects the proxy, for example when it is closed; the listener is
					// then neither queued nor notified.
					if (!add) {
						throw new IllegalStateException("can not add linstener to the pool! ");
					}
					listeners.offer(proxy);
				}
			}
		}
		if (invokeHere) {
			notifyListener(listener);
		}
		if (invokeTimeout) {
			try {
				listener.waitCompleteTimeout();
			} catch (Throwable ex) {
				LogUtil.getLog().error("notify Listener timeout error!", ex);
			}
		}
	}

	public CancelAdvice getCancelAdvice() {
		return cancelAdvice;
	}

	@Override
	public void setCancelAdvice(CancelAdvice cancelAdvice) {
		this.cancelAdvice = cancelAdvice;
	}

	@Override
	public void removeCompleteListener(CompleteListener<R> listener) {
		if (listener == null) {
			return;
		}
		// Once done, the queue has been or is being drained, so nothing is left to remove.
		if (this.isDone()) {
			return;
		}
		if (listeners == null) {
			return;
		}

		CompleteListenerProxy<R> tempProxy = null;

		// Matches on equals of the wrapped listener and removes only the first match; a timed
		// proxy is also taken out of the pool so its timeout does not fire.
		for (CompleteListenerProxy<R> proxy : listeners) {
			if (proxy.listener.equals(listener)) {
				tempProxy = proxy;
				break;
			}
		}
		if (tempProxy != null) {
			listeners.remove(tempProxy);
			if (tempProxy.removeFromPool) {
				this.getTimeoutObjectPool().removeObject(tempProxy);
			}
		}
	}

	@Override
	public R getResult() {
		return result;
	}

}
