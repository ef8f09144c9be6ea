/*
 * Holds one MINA NIO connector preset with a 6000 ms connect timeout and a handler that forwards
 * each session's events to a handler stored on that session; destory disposes the connector.
 */
package com.brasavo.framework.communication.tcp;

import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class DefaultTcpConnectContext implements TcpConnectContext {
    private NioSocketConnector connector = new NioSocketConnector();
    public DefaultTcpConnectContext() {
        connector.setConnectTimeoutMillis(6000);
        connector.setHandler(new DispathConnectIoHandler());
    }
    @Override
    public NioSocketConnector getNioSocketConnector() {
        return connector;
    }

    public void destory() {
        connector.dispose();
    }
}
