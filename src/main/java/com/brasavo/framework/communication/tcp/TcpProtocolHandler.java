/*
 * Connects the frame layer and the action layer for TCP. Reads run bytes through one
 * TcpFrameProtocolHandler and pass each complete payload to TcpActionProtocolHandler.handleRead
 * with the connection's logger and timeout pool. Writes go the other way: an HMPAppPacket is
 * encoded, then wrapped in a frame. Because the frame parser is a field, a frame split across
 * reads continues where the previous call stopped.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.communication.AbstractProtocolHandler;
import com.brasavo.framework.communication.ByteArrayPacket;
import com.brasavo.framework.communication.ByteBufferPacket;
import com.brasavo.framework.communication.CommunicationConstants;
import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.HMPAppPacket;
import com.brasavo.framework.communication.protocol.hmp.HMPResponseSenderFactory;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

public class TcpProtocolHandler extends AbstractProtocolHandler{
	
	private TcpFrameProtocolHandler protocol = new TcpFrameProtocolHandler();
	
	private TcpActionProtocolHandler actionProtocolHandler;
	
	private static final Integer ATTTIMES = 1;
	
	public TcpProtocolHandler(HMPResponseSenderFactory senderFactory,
			ServiceActionManager actionManager,CryptoFactory crypto) {
		actionProtocolHandler = new TcpActionProtocolHandler(senderFactory,actionManager,crypto);
	}

	@Override
	protected boolean handleRead(ProtocolContext ctx) throws Exception {
		ByteBuffer buf = (ByteBuffer)ctx.getMessage();
		if(buf == null || !buf.hasRemaining()){
			return false;
		}
		SocketAddress receiveAddress = (SocketAddress)ctx.getAttribute(CommunicationConstants.CXT_RECEIVE_SOURCE_ADDRESS);
		// parse stops after each frame, so the loop continues while bytes remain. Code 0 means the
		// rest is a partial frame kept in the parser, and code 2 throws IOException.
		while(buf.hasRemaining()){
			ParseDataResult result = protocol.parse(buf);
			if(result.getResult() == 0){
				break;
			}else if(result.getResult() == 1){
				byte[] data = (byte[])result.getMessage();
				actionProtocolHandler.handleRead(data, receiveAddress, ctx.getCommunicationHandle().getLocalAddress(), ctx.getCommunicationHandle().getLogger(),ctx.getCommunicationHandle().getTimeoutObjectPool());
			}else{
				throw new IOException(receiveAddress+"-->解析错误! "+result.getMessage());
			}
		}
		return false;
	}

	@Override
	protected boolean handleWrite(ProtocolContext ctx) throws Exception {
		Object mess = ctx.getMessage();
		if(mess == null){
			return false;
		}
		// Messages that are not HMPAppPacket pass through unchanged, returning true.
		if(!(mess instanceof HMPAppPacket)){
			return true;
		}
		HMPAppPacket appPacket = (HMPAppPacket)ctx.getMessage();
		ByteBuffer buffer = actionProtocolHandler.handleWrite(appPacket, ctx.getCommunicationHandle().getTimeoutObjectPool());
    	buffer = protocol.handleWrite(buffer);
		// The send is marked as one attempt and any ack key is removed before the framed buffer
		// replaces the message as a one-element packet array.
		ctx.setAttribute(CommunicationConstants.CXT_SEND_ATTEMPT_TIMES, ATTTIMES);
		if(ctx.getAttribute(CommunicationConstants.CXT_SEND_ACK_KEY) != null){
			ctx.removeAttribute(CommunicationConstants.CXT_SEND_ACK_KEY);
		}
		ByteArrayPacket sendPackets[] = new ByteArrayPacket[]{new ByteBufferPacket(buffer)};
		ctx.setMessage(sendPackets);
		return true;
	}

}
