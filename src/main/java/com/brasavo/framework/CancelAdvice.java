package com.brasavo.framework;

/**
 * 取消策略
 */
public interface CancelAdvice {

	/**
	 * 取消当前任务
	 * @param mayInterruptIfRunning 是否可以中断任务的执行
	 */
	void cancel(boolean mayInterruptIfRunning);

}
