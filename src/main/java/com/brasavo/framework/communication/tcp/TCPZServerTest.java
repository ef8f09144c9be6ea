/*
 * Starts a TCP server by hand for testing. main builds an action manager, client manager, timeout
 * pool and default handle factory, binds a network handler on the default accept port, then
 * registers this class as the "/serverTest" action. The action echoes the request back: every
 * header, plus an "xx" header and the request body, sent with encryption requested, and send
 * failures are logged.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.CommunicationConstants;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.hmp.HMPClientManager;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;
import com.brasavo.framework.impl.MappedTimeoutObjectPool;

import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TCP ZServer TEST
 */
public class TCPZServerTest implements ServiceAction {

	static final Logger logger = Logger.getLogger(TCPZServerTest.class.getName());

	public static void main(String[] args) throws Exception {
		HMPServiceActionManager serviceActionManager = new HMPServiceActionManager();
		HMPClientManager clientManager = new HMPClientManager();
		TimeoutObjectPool timeoutObjectPool = new MappedTimeoutObjectPool();
		TCPCommunicationHandleFactory fac = new DefaultTCPCommunicationHandleFactory(null);
		final TcpNetworkHandler tcpNetworkHandler = new DefaultTcpNetworkHandler(CommunicationConstants.DEFAULT_ACCEPT_TCP_PORT, clientManager, timeoutObjectPool, fac, serviceActionManager);
		TCPServer server = new TCPServer();
		server.bind(tcpNetworkHandler);
		// Registration runs after bind, so a "/serverTest" request arriving before this line finds
		// no action.
		serviceActionManager.register("/serverTest", new TCPZServerTest());
	}

	@Override
	public void service(Receiver request) throws Exception {
		ResponseSender response = request.createResponse();
		response.addHeader("xx", "servrResponse");
		Enumeration<String> res = request.getHeaderNames();
		while (res.hasMoreElements()) {
			String name = res.nextElement();
			response.addHeader(name, request.getHeaderValue(name));
		}
		// Unlike the heartbeat reply, this response asks for encryption.
		response.setNeedEncrypt(true);
		// The request's data is sent back using the request's own offset and length.
		response.setSendData(request.getData(), request.getDataOffset(), request.getDataLength());
		// Only failures are acted on; a completed send is ignored.
		response.doResponse(new SendCallback() {
			@Override
			public void onException(Throwable exception) {
				logger.log(Level.SEVERE, "发送服务器端响应客户端数据失败!", exception);
			}

			@Override
			public void onCompleted() {
			}
		}, null);
	}
}
