/*
 * Sends HMP application packets as requests or responses through a CommunicationHandle. doRequest
 * and doResponse set the response flag and addressing, then doSend stamps a new id from a
 * class-wide counter, stores the receive callback and hands the packet to handle.send. Each
 * instance allows one send at a time: sending is claimed before the send and released in the
 * timeout, exception and completion callbacks.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.communication.CommunicationConstants;
import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.SendCallbackHandler;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.SendCallback;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HMP有效数据处理类
 * 可实例化，发送请求时通过实例化HMPSender发送请求。请求接收时，通过获得HMPSender进行应答操作。
 */
public class HMPSender extends HMPAppPacket implements ResponseSender, RequestSender{
	/**
	 * Blocks a second doSend on the same instance until one of the three send callbacks fires.
	 */
	private AtomicBoolean sending = new AtomicBoolean(false);
	
	/**
	 * Shared by all instances; the first id is 1, and it wraps after Integer.MAX_VALUE.
	 */
	private static final AtomicInteger IDSEQ = new AtomicInteger(0);
	
	private Receiver receiver;
	
	private CommunicationHandle handle;
	
	public HMPSender(CommunicationHandle handle){
		this(handle, null);
	}
	
	public HMPSender(CommunicationHandle handle, Receiver receiver){
		this.handle = handle;
		this.receiver = receiver;
	}
	@Override
	public void setRequestActionName(String actionName) {
		this.setActionName(actionName);
	}
	@Override
	public String getRequestActionName() {
		return this.getActionName();
	}
	
	@Override
	public int doRequest(SendCallback sendCallback, ReceiveCallback receiveCallback) throws IOException {
		this.setResponse(false);
		// Requests need a non-empty action name; responses set their own in doResponse.
		if(this.getRequestActionName() == null || this.getRequestActionName().length() == 0){
			throw new IOException("ActionName is NULL!");
		}
		return doSend(sendCallback, receiveCallback);
	}
	@Override
	public int doResponse(SendCallback sendCallback, ReceiveCallback receiveCallback) throws IOException {
		//没有receiver时无法应答
		if(receiver != null){
			this.setResponse(true);
			// Responses use the fixed name "/RESPONSE" and take the remote send id and both
			// addresses from the receiver.
			this.setActionName("/RESPONSE");
			setRemoteSendId(receiver.getRemoteSendId());
			setRemoteAddress(receiver.getRemoteAddress());
			setLocalAddress(receiver.getLocalAddress());

			return doSend(sendCallback, receiveCallback);
		}else{
			throw new IOException("receiver is null! can not response!");
		}
	}
	
	protected int doSend(final SendCallback sendCallback, final ReceiveCallback receiveCallback) throws IOException{
		// compareAndSet makes the check and the claim one atomic step, so of two threads calling
		// at once, one gets an id and the other an IOException.
		if(sending.compareAndSet(false, true)){
			int id = IDSEQ.incrementAndGet();
			this.setSendId(id);
			this.setReceiveCallback(receiveCallback);
			
			SocketAddress address = this.getRemoteAddress();
			// Without a remote address, no target attribute is set.
			if(address != null){
				setAttribute(CommunicationConstants.CXT_SEND_TARGET_ADDRESS, address);
			}
			handle.send(this, new SendCallbackHandler(){
				@Override
				public void onSendTimeout(CommunicationHandle handle) {
					// Each outcome clears the flag before notifying the caller, so the instance
					// can send again from inside the callback.
					sending.set(false);
					if(sendCallback != null) sendCallback.onException(new TimeoutException("send timeout!"));
				}
				
				@Override
				public void onSendException(Throwable exception,
						CommunicationHandle handle) {
					sending.set(false);
					if(sendCallback != null) sendCallback.onException(exception);
				}
				
				@Override
				public void onSendCompleted(CommunicationHandle handle) {
					sending.set(false);
					if(sendCallback != null) sendCallback.onCompleted();
				}
			});
			// The id is returned as soon as handle.send returns, before completion is known.
			return id;
		}else{
			throw new IOException("发送未完成！请稍后再调用此方法，是否完成，可以通过SendCallback的onException()和onCompleted()来判断!");
		}
	}
}
