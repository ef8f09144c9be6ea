package com.brasavo.framework.communication.protocol.hmp;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brasavo.framework.communication.protocol.Client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HMPClientManagerTest {

	private final List<Client> closed = new ArrayList<Client>();

	/** 只回答 getRemoteAddress / isClosing / close 的客户端 */
	private Client client(final SocketAddress address) {
		return (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] { Client.class }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("getRemoteAddress")) {
					return address;
				}
				if (method.getName().equals("isClosing")) {
					return closed.contains(proxy);
				}
				if (method.getName().equals("close")) {
					closed.add((Client) proxy);
				}
				return method.getName().equals("equals") ? proxy == args[0] : null;
			}
		});
	}

	@Test
	public void aNewClientReplacesTheOldOneOfItsAddress() {
		HMPClientManager manager = new HMPClientManager();
		SocketAddress address = new InetSocketAddress("127.0.0.1", 5521);
		Client old = client(address);
		Client replacing = client(address);
		manager.addClient(old);
		manager.addClient(replacing);
		assertTrue(closed.contains(old));
		assertSame(replacing, manager.getClient(address));
		// 旧连接随后关闭时移除它自己, 不移除新客户端
		manager.removeClient(old);
		assertSame(replacing, manager.getClient(address));
	}
}
