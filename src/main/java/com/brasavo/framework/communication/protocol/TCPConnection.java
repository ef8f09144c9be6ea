/*
 * A RemoteConnection that can also be closed explicitly, keeps its own table of service actions
 * through ServiceActionManager, and returns a hosts mapping. It notifies ConnectionCloseListener
 * instances, which receive the connection typed as RemoteConnection.
 */
package com.brasavo.framework.communication.protocol;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

public interface TCPConnection extends RemoteConnection, ServiceActionManager {
    
    void close() throws IOException;
    
    /**
     * 返回远程hosts中的配置
     * 映射IP<ip:port> => 域名 <domainName:port>
     */
    Map<String, String> getRemoteHostInfo();
    
    void addConnectionCloseListener(ConnectionCloseListener listener);
    
    void removeConnectionCloseListener(ConnectionCloseListener listener);
    
    Enumeration<ConnectionCloseListener> getConnectionCloseListeners();
    
    boolean containConnectionCloseListener(ConnectionCloseListener listener);
    
    public interface ConnectionCloseListener {

        public void onClosed(RemoteConnection connection);
    }
}
