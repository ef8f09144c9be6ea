/*
 * Keeps one Client per remote address in a concurrent map; lookups read it unlocked while add and
 * remove are synchronized.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.communication.protocol.Client;
import com.brasavo.framework.communication.protocol.ClientManager;

import java.net.SocketAddress;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class HMPClientManager implements ClientManager{ 
	protected ConcurrentHashMap<SocketAddress,Client>map = new ConcurrentHashMap<SocketAddress,Client>();
	public Enumeration<Client>getClients(){
		return Collections.enumeration(map.values());
	}
	public Client getClient(SocketAddress address) {
		if(address==null)
			return null;
		return map.get(address);
	}
	/**
	 * 加入一个客户端, 同地址的旧客户端会被移除并关闭
	 * @param client
	 */
	public synchronized void addClient(Client client) { 
		if(client==null)
			return;
		// If another client already holds the address, it is removed and closed before the new one
		// is stored.
		Client existing = map.putIfAbsent(client.getRemoteAddress(), client);
        if (existing != null) { 
            if (existing == client) {
                return; 
            } 
            removeClient(existing);
            existing.close();  
            map.put(client.getRemoteAddress(), client);
        } 
        // A client already closing is dropped right after insertion.
        if(client.isClosing()){
        	removeClient(client);
        }
	}
	
	/**
	 * 丢弃一个客户端
	 * @param cl
	 */
	public synchronized void removeClient(Client cl) {
		if(cl==null)
			return;
		// Two-argument remove deletes only if the address still maps to cl, so removing a replaced
		// client keeps its successor.
		map.remove(cl.getRemoteAddress(), cl);
	}
}
