package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.ServiceActionManager;

import org.apache.mina.core.session.IoSession;

/**
 * @see TCPCommunicationHandle 通信工厂
 */
public interface TCPCommunicationHandleFactory {

	/**
	 * 创建 {@code TCPCommunicationHandle}
	 *
	 * @param timeoutObjectPool
	 *            超时处理器
	 * @param session
	 *            连接session
	 * @param actionManager
	 *            服务管理器
	 * @param cryptoFactory
	 *            加密机制
	 * @return {@code TCPCommunicationHandle}
	 */
	public TCPCommunicationHandle create(TimeoutObjectPool timeoutObjectPool, IoSession session, ServiceActionManager actionManager,
			CryptoFactory cryptoFactory);

	/**
	 * 获取默认加密机制 {@code CryptoFactory}, 允许返回<code>null</code> 或 this 表示不加密
	 *
	 */
	public CryptoFactory getDefaultCryptoFactory();
}
