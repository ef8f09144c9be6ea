package com.brasavo.nativetransport;

/**
 * 测试用驱动类: NativeTransportIT 把它打进放入 HOME/jar 的 jar 中
 */
public class ProbeDriver {
	static {
		// Runs once, when the class is first initialized, so the output shows the jar's driver
		// loaded.
		System.out.println("ProbeDriver 已初始化");
	}
}
