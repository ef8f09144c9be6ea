/*
 * Holds keyed objects with deadlines and runs a callback for each one whose deadline passes. Under
 * one ReentrantLock, pool maps keys to tasks and queue orders tasks by trigger time in
 * nanoseconds; tasks with the same time are chained through pre and next from the one stored in
 * queue. A dedicated check thread waits on the available condition until the earliest deadline,
 * removes every expired task from both maps, and after unlocking dispatches each one to the
 * callback executor, created lazily as a single daemon thread when none was given. Adds and resets
 * with an earlier deadline than the head signal that thread.
 */
package com.brasavo.framework.impl;

import com.brasavo.framework.LogUtil;
import com.brasavo.framework.TimeoutObjectPool;

import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 通过HashMap映射到队列、定时器<br>
 * 统一添加入队<br>
 * 检查加入HashMap<br>
 * 调用execute执行超时回调<br>
 */
public class MappedTimeoutObjectPool implements TimeoutObjectPool {

	/**
	 * Only differences between System.nanoTime readings are meaningful, so every deadline must be
	 * computed from now().
	 */
	private static final long NANO_ORIGIN = System.nanoTime();

	final static long now() {
		return System.nanoTime() - NANO_ORIGIN;
	}

	private HashMap<Object, Task> pool = new HashMap<Object, Task>();
	/**
	 * A time can be a key only once, so each value is the head of a chain: a newer task with the
	 * same time takes the key and links the older one as its next.
	 */
	private TreeMap<Long, Task> queue = new TreeMap<Long, Task>();

	private final transient ReentrantLock lock = new ReentrantLock();
	private final transient Condition available = lock.newCondition();

	private AtomicBoolean stop = new AtomicBoolean(false);

	/**
	 * Started by the constructor; its number comes from the static sequence, which also numbers
	 * executor threads.
	 */
	private Thread checkThread = new Thread(newRunnable(),
			new StringBuilder(64).append("Check-Object-Timeout-Thread-").append(sequence.incrementAndGet()).toString());

	private static AtomicLong sequence = new AtomicLong(0);

	protected class Task implements Runnable {

		/**
		 * Absolute deadline on the now() scale; pre is null only for the chain head, the task
		 * stored in queue.
		 */
		private long nonTriggerTime; // nano
		private Task next;
		private Task pre;
		private Object key;
		private Object value;
		private TimeoutCallback callback;

		/**
		 * Fields are cleared after the callback, so a task cannot be run again once it has run.
		 */
		@Override
		public void run() {

			try {
				TimeoutCallback callable = this.callback;
				if (callable != null) {
					callable.onTimeout(key, value);
				}
			} catch (Exception ex) {
				LogUtil.getLog().error(ex.getMessage(), ex);
			} finally {
				recycle();
			}
		}

		private void docall() {
			doRun(this.callback, this);
		}

		/**
		 * Callers recycle a removed task only after releasing the lock, once its value has been
		 * read.
		 */
		private void recycle() {

			this.nonTriggerTime = 0;
			this.next = null;
			this.pre = null;
			this.key = null;
			this.value = null;
			this.callback = null;
		}

	}

	/**
	 * With no executor, which only happens once the pool is stopping, a new thread runs the task
	 * unless stop is set. A ScheduledExecutorService gets a zero-delay schedule, any other
	 * executor a plain execute; a null callback runs inline and only recycles the task.
	 */
	protected void doRun(TimeoutCallback callback, Task task) {

		if (callback != null) {
			Executor e = getTimeoutCallbackExecutor();
			if (e == null) {
				// double check
				if (stop.get()) {
					return;
				}
				new Thread(task).start();
			} else {

				if (e instanceof ScheduledExecutorService)
					((ScheduledExecutorService) e).schedule(task, 0, TimeUnit.MILLISECONDS);
				else
					e.execute(task);
			}

		} else {
			task.run();
		}

	}

	/**
	 * Double-checked lazy creation under the instance monitor, the same monitor close uses to set
	 * stop, so no executor is created once stopped. isLocalCreate tells close to shut down only
	 * executors made here.
	 */
	public Executor getTimeoutCallbackExecutor() {
		if (timeoutCallbackExecutor == null)
			synchronized (this) {
				if (stop.get()) {
					return null;
				}
				if (timeoutCallbackExecutor == null) {
					ExecutorService created = Executors.newSingleThreadExecutor(new ThreadFactory() {
						@Override
						public Thread newThread(Runnable r) {
							Thread thread = new Thread(r, new StringBuilder(64)
									.append("Thread-single-daemon-useTimeoutCallback-")
									.append(sequence.incrementAndGet()).toString());
							// A daemon thread does not keep the JVM running.
							if (!thread.isDaemon()) {
								thread.setDaemon(true);
							}
							return thread;
						}
					});
					timeoutCallbackExecutor = created;
					isLocalCreate = true;
				}
			}
		return timeoutCallbackExecutor;
	}

	@Override
	public boolean addObject(Object key, Object object, TimeoutCallback callback, long timeout,
			TimeUnit timeoutUnit) {
		if (isClosed()) {
			return false;
		}
		if (key == null || object == null || timeoutUnit == null) {
			return false;
		}
		// A non-positive timeout runs the callback at once on the caller's thread, stores nothing
		// and returns true; a checked exception from the callback is rethrown wrapped in a
		// RuntimeException.
		if (timeout <= 0) {
			if (callback != null) {
				try {
					callback.onTimeout(key, object);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			return true;
		}

		Map.Entry<Long, Task> first;
		Task newTask;
		final ReentrantLock lock = this.lock;
		Task hold = null;
		lock.lock();
		try {
			if (isClosed()) {
				return false;
			}
			// A key already present makes the add fail; restTimeout is the way to change an
			// existing deadline.
			if (pool.get(key) != null) {
				return false;
			}
			// Read before inserting so the check below can tell whether the new task moved the
			// earliest deadline forward.
			first = queue.firstEntry();

			newTask = new Task();
			newTask.next = null;
			newTask.pre = null;
			newTask.key = key;
			newTask.value = object;
			newTask.callback = callback;
			newTask.nonTriggerTime = now() + timeoutUnit.toNanos(timeout);
			hold = pool.put(key, newTask);
			removeFromQueue(hold);

			// If a task already has this exact deadline, the new task becomes the chain head and
			// points at it.
			Task told = queue.put(newTask.nonTriggerTime, newTask);
			if (told != null) {
				newTask.next = told;
				told.pre = newTask;
			}

			// Only a first task or an earlier deadline needs to wake the check thread, which may
			// be waiting for a later one.
			if (first == null || newTask.nonTriggerTime < first.getKey()) {
				available.signalAll();
			}

		} finally {
			lock.unlock();
			if (hold != null) {
				hold.recycle();
			}
		}

		return true;
	}

	private Executor timeoutCallbackExecutor;
	private boolean isLocalCreate;

	public MappedTimeoutObjectPool() {
		this(false, null);
	}

	public MappedTimeoutObjectPool(boolean daemon, Executor timeoutCallbackExecutor) {
		if (daemon) {
			checkThread.setDaemon(true);
		}
		checkThread.start();
		this.timeoutCallbackExecutor = timeoutCallbackExecutor;
		isLocalCreate = false;
	}

	public MappedTimeoutObjectPool(Executor timeoutCallbackExecutor) {
		this(false, timeoutCallbackExecutor);
	}

	/**
	 * For a head, the queue entry is removed and its next, if any, is stored under the same time
	 * as the new head; otherwise the task is spliced out. E.g. chain C to B to A at time t:
	 * removing C leaves B to A at t, removing B links C to A.
	 */
	private void removeFromQueue(Task task) {
		if (task == null) {
			return;
		}
		if (task.pre == null) {
			Task head = queue.remove(task.nonTriggerTime);
			assert (head == task);
			if (head.next != null) {
				head.next.pre = null;
				Task rest = queue.put(head.next.nonTriggerTime, head.next);
				head.next = null;
				assert (rest == null);
			}
		} else {
			Task next = task.next;
			if (next != null) {
				next.pre = task.pre;
				task.next = null;
			}
			task.pre.next = next;
			task.pre = null;
		}
	}

	@Override
	public Object removeObject(Object key) {
		if (isClosed()) {
			return null;
		}
		if (key == null) {
			return null;
		}

		final ReentrantLock lock = this.lock;
		lock.lock();
		Task hold = null;
		try {
			hold = pool.remove(key);
			removeFromQueue(hold);
			Object v = null;
			if (hold == null) {
				return v;
			}
			v = hold.value;
			return v;
		} finally {
			lock.unlock();
			if (hold != null) {
				hold.recycle();
			}
		}

	}

	private Runnable newRunnable() {

		return new Runnable() {
			@Override
			public void run() {

				Deque<Task> expired = new LinkedList<Task>();

				while (!stop.get()) {
					try {
						expired.clear();
						Task task = null;

						// One lock pass waits at most 12 hours; if that budget runs out with
						// nothing due, the lock is released and a new pass begins.
						long nanos = TimeUnit.HOURS.toNanos(12);
						final ReentrantLock lock = MappedTimeoutObjectPool.this.lock;
						lock.lockInterruptibly();
						try {
							for (;;) {

								Map.Entry<Long, Task> first = queue.firstEntry();
								if (first == null) {
									if (nanos <= 0) {
										break;
									}
									nanos = available.awaitNanos(nanos);
								} else {
									long delay = first.getKey() - now();

									if (delay <= 0) {
										// 取出所有已到期的任务
										Iterator<Map.Entry<Long, Task>> iterator = queue.entrySet().iterator();
										// Entries come in time order, so the walk stops at the
										// first deadline still in the future; each expired entry's
										// whole chain is removed from pool and collected.
										while (iterator.hasNext()) {
											Map.Entry<Long, Task> entry = iterator.next();
											delay = entry.getKey() - now();
											if (delay > 0) {
												break;
											}

											task = entry.getValue();
											while (task != null) {
												task.pre = null;
												pool.remove(task.key);
												expired.offer(task);
												task = task.next;
											}

											iterator.remove();
										}

										assert (!expired.isEmpty());
										break;
									} else if (nanos <= 0) {
										break;
									} else if (delay > nanos) {
										delay = nanos;
									}
									// awaitNanos returns early when an add signals, and the budget
									// shrinks by the time actually waited. E.g. nanos 100, delay
									// 30, woken with 10 left: nanos becomes 100 - (30 - 10) = 80.
									long timeLeft = available.awaitNanos(delay);
									nanos -= delay - timeLeft;
								}
							}
						} finally {
							MappedTimeoutObjectPool.this.lock.unlock();
						}

						// 执行
						while ((task = expired.poll()) != null) {
							try {
								// Dispatch happens after the lock is released, so callbacks run
								// without holding it.
								task.docall();
							} catch (Throwable ex) {
								LogUtil.getLog().error("回调错误", ex);
							}
						}
					} catch (Throwable t) {
						// An interrupt, as sent by close, returns to the loop test, which ends the
						// thread once stop is set.
						if (t instanceof InterruptedException) {
							continue;
						}
						// Other errors are logged and followed by a short pause before the next
						// pass; an interrupt during that pause ends the thread.
						LogUtil.getLog().error("理论不应该出现的异常!", t);
						try {
							Thread.sleep(300L);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			}
		};
	}

	/**
	 * After stop is set, the check thread is interrupted, both maps are emptied without running
	 * any callback, and an executor created by this pool is shut down; an executor passed in is
	 * left running.
	 */
	public void close() {
		if (stop.get()) {
			return;
		}
		boolean stopped = false;
		synchronized (this) {
			stopped = stop.compareAndSet(false, true);
		}

		if (stopped) {
			final ReentrantLock lock = this.lock;
			lock.lock();
			try {
				checkThread.interrupt();
				checkThread = null;
				pool.clear();
				queue.clear();
				if (timeoutCallbackExecutor != null && isLocalCreate) {
					ExecutorService service = (ExecutorService) timeoutCallbackExecutor;
					service.shutdown();
					service.shutdownNow();
					timeoutCallbackExecutor = null;
				}
				if (checkThread != null) {

					checkThread.interrupt();
					checkThread = null;
				}
			} finally {
				lock.unlock();
			}
		}
	}

	@Override
	public int getObjectsSize() {
		if (isClosed()) {
			return 0;
		}

		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			return pool.size();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Object getObject(Object key) {
		// Unlike the other lookups, this also runs after close, and then finds nothing because
		// close cleared the map.
		if (key == null) {
			return null;
		}

		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			Task hold = pool.get(key);
			if (hold == null) {
				return null;
			}
			return hold.value;
		} finally {
			lock.unlock();
		}
	}

	public boolean isClosed() {
		return this.stop.get();
	}

	/**
	 * Moves the key's deadline to the given timeout from now, keeping its value and callback; an
	 * absent key gives false. A non-positive timeout instead removes the entry and runs its
	 * callback on the caller's thread after unlocking, wrapping a checked exception in a
	 * RuntimeException.
	 */
	@Override
	public boolean restTimeout(Object key, long timeout, TimeUnit timeoutUnit) {

		if (isClosed()) {
			return false;
		}
		if (timeoutUnit == null) {
			return false;
		}
		if (key == null) {
			return false;
		}

		Object v = null;
		TimeoutCallback callback = null;
		boolean runCallback = timeout <= 0;
		final ReentrantLock lock = this.lock;
		lock.lock();
		Task hold = null;
		try {
			hold = pool.remove(key);
			removeFromQueue(hold);
			if (hold == null) {
				return false;
			}

			v = hold.value;
			callback = hold.callback;

			if (!runCallback) {
				// Read before inserting, for the same wake-up check as in addObject.
				Map.Entry<Long, Task> first = queue.firstEntry();
				Task newTask = new Task();
				newTask.next = null;
				newTask.pre = null;
				newTask.key = key;
				newTask.value = v;
				newTask.callback = callback;
				newTask.nonTriggerTime = now() + timeoutUnit.toNanos(timeout);
				Task hold1 = pool.put(key, newTask);
				try {
					removeFromQueue(hold1);

					Task told = queue.put(newTask.nonTriggerTime, newTask);
					if (told != null) {
						newTask.next = told;
						told.pre = newTask;
					}

					if (first == null || newTask.nonTriggerTime < first.getKey()) {
						available.signalAll();
					}
				} finally {
					if (hold1 != null) {
						hold1.recycle();
					}
				}
			}

		} finally {
			lock.unlock();
			if (hold != null) {
				hold.recycle();
			}
		}

		if (runCallback) {
			if (callback != null) {
				try {
					callback.onTimeout(key, v);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			return true;
		}

		return true;
	}

}
