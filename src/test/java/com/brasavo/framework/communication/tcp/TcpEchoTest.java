package com.brasavo.framework.communication.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brasavo.framework.KeyManager;
import com.brasavo.framework.communication.SymmetricKeyGetter;
import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.TCPConnection;
import com.brasavo.framework.communication.protocol.hmp.HMPClientManager;
import com.brasavo.framework.communication.protocol.hmp.HMPFrameProtocolHandler;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.SymmetricCryptoFactory;
import com.brasavo.framework.impl.DefaultKeyManager;
import com.brasavo.framework.impl.MappedTimeoutObjectPool;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HMP回显: 服务端与客户端按 TCPZServerTest / TcpZClientTest 的方式组装
 */
public class TcpEchoTest {

	private static final List<TCPServer> servers = new ArrayList<TCPServer>();
	private static final List<TCPConnectionFactoryCreator> creators = new ArrayList<TCPConnectionFactoryCreator>();
	private static TCPConnectionFactoryCreator creator;

	/** 在空闲端口启动回显服务端, 返回连到它的客户端; 两端使用同一个 CryptoFactory */
	static TCPConnectionFactoryCreator startPair(CryptoFactory crypto) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		HMPServiceActionManager serviceActionManager = new HMPServiceActionManager();
		TCPServer server = new TCPServer();
		server.bind(new DefaultTcpNetworkHandler(port, new HMPClientManager(), new MappedTimeoutObjectPool(),
				new DefaultTCPCommunicationHandleFactory(crypto), serviceActionManager));
		serviceActionManager.register("/serverTest", new TCPZServerTest());
		servers.add(server);
		TCPConnectionFactoryCreator c = new TCPConnectionFactoryCreator(new DefaultTcpConnectContext(), new InetSocketAddress("127.0.0.1", port),
				new MappedTimeoutObjectPool(), new DefaultTCPCommunicationHandleFactory(crypto));
		creators.add(c);
		return c;
	}

	@BeforeClass
	public static void startServer() throws Exception {
		creator = startPair(null);
	}

	@AfterClass
	public static void stopServers() {
		for (TCPConnectionFactoryCreator c : creators) {
			c.close();
		}
		for (TCPServer s : servers) {
			s.close();
		}
	}

	/** 发送一个请求(headers 为成对的名与值), 返回收到的响应, 等待超时则返回 "timeout" */
	public static Object request(TCPConnectionFactoryCreator creator, String action, byte[] data, int offset, int length, String... headers) throws Exception {
		final BlockingQueue<Object> answer = new LinkedBlockingQueue<Object>();
		TCPConnection conn = creator.acquireConnectionFromPool(null, 3000);
		RequestSender sender = conn.createRequest();
		sender.setRequestActionName(action);
		for (int i = 0; i < headers.length; i += 2) {
			sender.setHeader(headers[i], headers[i + 1]);
		}
		sender.setSendData(data, offset, length);
		sender.setNeedEncrypt(true);
		sender.doRequest(null, new ReceiveCallback() {
			@Override
			public void doReceiver(Receiver receiver, int sendId) {
				answer.add(receiver);
			}

			@Override
			public void onWaitTimeout() {
				answer.add("timeout");
			}

			@Override
			public long getWaitTimeoutMills() {
				return 2000;
			}
		});
		Object o = answer.poll(5, TimeUnit.SECONDS);
		conn.close();
		return o;
	}

	static void assertEcho(TCPConnectionFactoryCreator creator) throws Exception {
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		Receiver r = (Receiver) request(creator, "/serverTest", data, 3, 4000, "clientNano", "n42");
		assertArrayEquals(Arrays.copyOfRange(data, 3, 4003), Arrays.copyOfRange(r.getData(), r.getDataOffset(), r.getDataOffset() + r.getDataLength()));
		assertEquals("servrResponse", r.getHeaderValue("xx"));
		assertEquals("n42", r.getHeaderValue("clientNano"));
	}

	@Test
	public void serverEchoesDataAndHeaders() throws Exception {
		assertEcho(creator);
	}

	@Test
	public void encryptedRequestIsEchoedIntact() throws Exception {
		final Key key = new DefaultKeyManager().getKey(KeyManager.KEY_NAME_CONN);
		assertEcho(startPair(new SymmetricCryptoFactory(new SymmetricKeyGetter() {
			@Override
			public Key getKey() {
				return key;
			}
		})));
	}

	@Test
	public void messageOverTheLimitIsDropped() throws Exception {
		byte[] data = new byte[HMPFrameProtocolHandler.MAX_MESSAGE_LENGTH];
		assertEquals("timeout", request(creator, "/serverTest", data, 0, data.length));
		assertEcho(creator);
	}

	@Test
	public void unknownActionGetsNoAnswer() throws Exception {
		long t = System.nanoTime();
		assertEquals("timeout", request(creator, "/nobody", new byte[] { 1 }, 0, 1));
		assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t) >= 1900);
	}
}
