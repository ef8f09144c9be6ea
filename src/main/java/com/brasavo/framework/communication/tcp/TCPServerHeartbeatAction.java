/*
 * Answers heartbeat requests with an unencrypted response that has no body, copies every request
 * header and the charset, and adds "sst", the server time in milliseconds when the reply is built.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.ServiceAction;

import java.util.Enumeration;

/**
 * TCP 连接心跳处理 {@link ServiceAction}
 */
public class TCPServerHeartbeatAction implements ServiceAction {

	/** heartbeat service action name */
	public static final String ACTION_NAME = "/TCPServerHeartbeat";

	@Override
	public void service(Receiver request) throws Exception {
		ResponseSender response = request.createResponse();
		response.setNeedEncrypt(false);
		response.addHeader("sst", String.valueOf(System.currentTimeMillis()));// server send timestamp
		Enumeration<String> res = request.getHeaderNames();
		while (res.hasMoreElements()) {
			String name = res.nextElement();
			response.addHeader(name, request.getHeaderValue(name));
		}
		response.setCharset(request.getCharset());
		// Both arguments are null, so no completion or failure callback is registered for the
		// reply.
		response.doResponse(null, null);
	}

}
