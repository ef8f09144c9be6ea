package com.brasavo.framework;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 异步操作 
 */
public interface OperationFuture<R> extends Future<R> {

	/**
	 * 返回操作结果
	 * @return 操作结果
	 */
	R getResult();

	/**
	 * 返回执行Future之后抛出的异常
	 * @return Future中抛出的异常
	 */
	Throwable getException();

	/**
	 * 添加结果完成监听
	 * @param listener 监听
	 * @param timeout 超时时间
	 * @param unit 超时时间单位
	 * @throws IllegalStateException 如果Future没有完成
	 */
	void addCompleteListener(CompleteListener<R> listener, long timeout,
			TimeUnit unit) throws IllegalStateException;

	/**
	 * 添加结果完成监听
	 * @param listener 操作结果完成监听
	 */
	void addCompleteListener(CompleteListener<R> listener);

	/**
	 * 移除结果完成监听
	 * @param listener 操作结果完成监听
	 */
	void removeCompleteListener(CompleteListener<R> listener);

	/**
	 * 操作结果完成监听
	 */
	public interface CompleteListener<R> {
		/**
		 * 操作完成时
		 * @param future 操作任务
		 */
		void operationComplete(OperationFuture<R> future);

		/**
		 * 当等待结果超时时
		 */
		void waitCompleteTimeout();
	}

}
