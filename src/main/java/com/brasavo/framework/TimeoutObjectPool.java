package com.brasavo.framework;

import java.util.concurrent.TimeUnit;

/**
 * 超时对象池
 */
public interface TimeoutObjectPool {

	/**
	 * 注册对象, 当对象到期自动移除, 支持退回对象设置
	 * @param key 对象关键字
	 * @param object 注册对象
	 * @param callback 等待对象超时回调
	 * @param duration 持续时间
	 * @param timeUnit 持续时间单位
	 */
	boolean addObject(Object key, Object object, TimeoutCallback callback, long duration, TimeUnit timeUnit);

	/**
	 * 重置等待超时时间： 自动定时器会在 剩余时间后发送一次触发
	 * @param key 对象关键字
	 * @param duration 持续时间
	 * @param timeUnit 持续时间单位
	 * @return 重置是否成功
	 */
	boolean restTimeout(Object key, long duration, TimeUnit timeUnit);

	/**
	 * 取消等待对象
	 * @param key 对象关键字
	 * @return 被取消的对象
	 */
	Object removeObject(Object key);

	/**
	 * 根据key值返回注册对象
	 * @param key 注册关键字
	 * @return 注册对象
	 */
	Object getObject(Object key);

	/**
	 * 返回注册对象数量
	 * @return 注册对象数量
	 */
	int getObjectsSize();

	/**
	 * 超时回调
	 */
	public interface TimeoutCallback {

		/**
		 * 对象超时或被清理
		 * @param waitKey 等待关键字
		 * @param waitData 等待对象
		 * @throws Exception 抛出异常
		 */
		void onTimeout(Object waitKey, Object waitData) throws Exception;
	}

}
