package com.brasavo.framework;

/**
 * Told either the created object or the exception raised creating it.
 */
public interface ObjectCreateCallback<E> {

	/**
	 * 对象创建成功
	 * @param object 创建好的对象
	 */
	void createSuccess(final E object);

	/**
	 * 对象创建出现异常
	 * @param e 异常
	 */
	void onException(final Throwable e);

}
