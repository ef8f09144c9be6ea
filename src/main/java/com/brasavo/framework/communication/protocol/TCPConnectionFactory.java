/*
 * Supplies TCPConnection objects for a remote address, either opened fresh from a local address
 * with a timeout and a hosts map, or taken from a pool with a timeout. Each way has a blocking
 * form that returns the connection or throws IOException, and an asynchronous form that hands the
 * result to an ObjectCreateCallback.
 */
package com.brasavo.framework.communication.protocol;

import com.brasavo.framework.ObjectCreateCallback;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Map;

public interface TCPConnectionFactory {
    
    void create(SocketAddress remoteAddress, SocketAddress localAddress, ObjectCreateCallback<TCPConnection> callback, int timeout, Map<String, String> hosts);
    
    TCPConnection create(SocketAddress remoteAddress, SocketAddress localAddress, int timeout, Map<String, String> hosts) throws IOException;
    
    TCPConnection acquireConnectionFromPool(SocketAddress remoteAddress, int timeout) throws IOException;
    
    void acquireConnectionFromPool(SocketAddress remoteAddress, ObjectCreateCallback<TCPConnection> callback, int timeout);
}
