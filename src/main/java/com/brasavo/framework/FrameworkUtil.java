/*
 * Gives wall-clock time as the epoch time captured at class load plus the nanoTime elapsed since
 * then, so later system clock changes don't shift the results.
 */
package com.brasavo.framework;

import java.util.concurrent.TimeUnit;

public class FrameworkUtil {

	/** 类加载时的nanoTime值 */
	private static final long CPURUNTIME = System.nanoTime();

	/** 类加载时的系统时间(纳秒) */
	private static final long RUNTIMENANOS = TimeUnit.MILLISECONDS
			.toNanos(System.currentTimeMillis());

	/**
	 * 取当前系统的时间(毫秒) 通过时间的变化值计算得到系统毫秒数
	 * @return 返回当前系统的时间
	 */
	public static long currentTimeMillis() {
		return TimeUnit.NANOSECONDS.toMillis(currentTimeNanos());
	}

	/**
	 * 取当前系统的时间(纳秒) 通过时间的变化值计算得到系统纳秒数
	 * @return 返回当前系统的时间
	 */
	public static long currentTimeNanos() {
		// Example: loaded at 1000 ms (1e9 ns) with nanoTime 5e6; a later nanoTime of 7e6 gives
		// 1.002e9 ns, which currentTimeMillis truncates to 1002.
		return RUNTIMENANOS + (System.nanoTime() - CPURUNTIME);
	}

}
