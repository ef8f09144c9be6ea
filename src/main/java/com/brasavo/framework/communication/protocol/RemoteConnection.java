/*
 * Handle on a connection to a remote endpoint that reports its addresses and state and creates
 * request senders over it.
 */
package com.brasavo.framework.communication.protocol;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * 代表一个远程连接
 */
public interface RemoteConnection {
    
    /**
     * 创建一个客户端请求
     */
    RequestSender createRequest() throws IOException;
    
    SocketAddress getRemoteAddress();
    
    SocketAddress getLocalAddress();
    
    boolean isConnected();
}
