/*
 * Keeps a process-wide map from MINA session to TCPClient, accessed through static methods.
 * Registration keeps the first client for a session, and a lookup or removal with null returns
 * null or does nothing.
 */
package com.brasavo.framework.communication.tcp;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.session.IoSession;

public class TCPClientManager {
    private static final ConcurrentHashMap<IoSession, TCPClient> clientMap = new ConcurrentHashMap<>();

    public static TCPClient getClient(IoSession session){
        if(session == null){
            return null;
        }
        return clientMap.get(session);
    }

    public static void registerRemoteClient(TCPClient client){
        clientMap.putIfAbsent(client.getIoSession(), client);
    }

    public static void removeClient(TCPClient client){
        if(client != null) {
            clientMap.remove(client.getIoSession());
        }
    }
}
