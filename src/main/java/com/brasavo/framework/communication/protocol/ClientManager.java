/*
 * Registry of Client instances that can be enumerated, added, removed, or looked up by the peer's
 * remote socket address.
 */
package com.brasavo.framework.communication.protocol;

import java.net.SocketAddress;
import java.util.Enumeration;

/**
 * 管理 {@link com.brasavo.framework.communication.protocol.Client}
 */
public interface ClientManager {
    
    Enumeration<Client> getClients();
    
    Client getClient(SocketAddress remoteAddress);
    
    void addClient(Client client);
    
    void removeClient(Client client);
}
