package com.brasavo.framework;

/**
 * 处理事件
 * @param <P> 回调参数类型
 * @param <R> 回调结果类型
 */
public interface Callback<P, R> {

	/**
	 * 处理回调
	 * @param data CallbackData 
	 * @return 返回处理结果
	 */
	R callback(P data) throws Exception;

	/**
	 * 当回调出现异常时
	 * @param e 异常
	 */
	void onException(Throwable e);

}
