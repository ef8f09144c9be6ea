package com.brasavo.framework;

/**
 * 异步操作: 提供操作.
 * @param <R> 结果类型
 */
public interface OperationFutureHandler<R> extends OperationFuture<R> {

	/**
	 * 设置操作结果
	 * @param result 操作结果
	 * @return 操作是否成功
	 */
	boolean setResult(R result);

	/**
	 * 设置操作抛出的异常
	 * @param ex 操作抛出的异常
	 */
	void setException(Throwable ex);

	/**
	 * 设置Future取消任务
	 * @param cancelAdvice 取消任务
	 */
	void setCancelAdvice(CancelAdvice cancelAdvice);

}
