/*
 * Contract for one connected peer: a numeric id, a per-client attribute store, close listeners,
 * connection state and both socket addresses, and a factory for requests sent to this peer.
 */
package com.brasavo.framework.communication.protocol;

import java.net.SocketAddress;
import java.util.Enumeration;

public interface Client {
    
    long getId();
    
    void setAttribute(String name, Object value);
    
    Object getAttribute(String name);
    
    Object removeAttribute(String name);
    
    Enumeration<String> getAttributeNames();
    
    void addClientCloseListener(ClientCloseListener listener);
    
    void removeClientCloseListener(ClientCloseListener listener);
    
    Enumeration<ClientCloseListener> getClientCloseListeners();
    
    boolean containClientCloseListener(ClientCloseListener listener);
    
    void close();
    
    boolean isClosing();
    
    boolean isConnected();
    
    SocketAddress getRemoteAddress();
    
    SocketAddress getLocalAddress();
    
    RequestSender createClientRequest();
    
    /**
     * use大于0表示有正在处理的客户端请求或已分配给其他请求块
     * @return 正在使用数量
     */
    int getUse();
    
    /**
     * Listener type taken by the add, remove and contain methods above; onClose receives a Client.
     */
    interface ClientCloseListener {
        
        void onClose(Client client);
    }
}
