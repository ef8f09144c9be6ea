/*
 * Declares access to the MINA NioSocketConnector used for TCP connections.
 */
package com.brasavo.framework.communication.tcp;

import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * TCP连接上下文
 *
 */
public interface TcpConnectContext {
	public NioSocketConnector getNioSocketConnector();
}
