/*
 * Extends MINA's IoHandler with the local bind address and port, a close hook and access to a
 * ClientManager.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.communication.protocol.ClientManager;

import java.net.InetSocketAddress;

import org.apache.mina.core.service.IoHandler;

public interface TcpNetworkHandler extends IoHandler{
	
	public InetSocketAddress getBindAddress();
	
	public int getBindPort();
	
	public void onClose();
	
	public ClientManager getClientManager();
	
}
