/*
 * Handles "loadClassIfNeed" requests by loading a named class once with Class.forName, which also
 * runs its static initializers. The class is cached so later requests for the same name are
 * answered at once. Any other op value, null included, gets an error response.
 */
package com.brasavo.nativetransport;

import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.ServiceAction;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public class NativeClassLoadAction implements ServiceAction {

	public static final String PATH = "/NativeClassLoadAction";

	// value = Class
	// value = Object
	private static final ConcurrentHashMap<String, Object> loadClassMap = new ConcurrentHashMap<String, Object>();

	@Override
	public void service(Receiver request) throws Exception {

		String op = request.getHeaderValue("op");

		if ("loadClassIfNeed".equals(op)) {

			String className = request.getHeaderValue("className");
			if (className == null) {
				responseError(request, "缺少className参数!", null);
				return;
			}

			// 如果还没有加载，则加载
			if (!loadClassMap.containsKey(className)) {

				// 这里需要将类名锁起来，保证只加载一次
				final String lockKey = className + "+lock";

				Object lock = loadClassMap.get(lockKey);
				if (lock == null) {
					final Object l = new Object();
					Object old = loadClassMap.putIfAbsent(lockKey, l);
					// 设置成功
					if (old == null) {
						lock = l;
					} else {
						lock = old;
					}
				}

				synchronized (lock) {

					// Checked again under the lock so only the first waiting thread loads the
					// class. A failed load is not cached, so the next request tries again.
					if (!loadClassMap.containsKey(className)) {
						try {
							Class<?> cl = Class.forName(className);
							if (cl != null) {
								loadClassMap.put(className, cl);
							}
						} catch (ClassNotFoundException e) {
							responseError(request, new StringBuilder("无法找到类:").append(className).toString(), e);
							return;
						} catch (Throwable ex) {
							responseError(request, new StringBuilder("初始化驱动异常:").append(className).toString(), ex);
							return;
						}
					}
				}
			}

			// 结束响应
			ResponseSender response = request.createResponse();
			response.setHeader("op", op);
			response.setHeader("result", "true");
			response.doResponse(null, null);
			return;
		} else {
			responseError(request, new StringBuilder("无效操作").append(op).toString(), null);
			return;
		}
	}

	/**
	 * Error replies carry result=error, the message in msg when it is non-empty, and the
	 * exception's own message in msg1 when present.
	 */
	private void responseError(Receiver request, String message, Throwable e) throws IOException {

		ResponseSender response = request.createResponse();
		response.setHeader("result", "error");
		if (message != null && message.length() > 0) {
			response.setHeader("msg", message);
		}
		if (e != null) {
			String detail = e.getMessage();
			if (detail != null && detail.length() > 0) {
				response.setHeader("msg1", detail);
			}
		}

		response.doResponse(null, null);
	}
}
