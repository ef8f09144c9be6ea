package com.brasavo.framework.communication;

import com.brasavo.framework.TimeoutObjectPool;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * A named transport endpoint with a start, shutdown and restart lifecycle, packet sending, and
 * exception fan-out to registered handlers. getName is the key CommunicationHandleManger registers
 * it under, so the name must not change while the handle is registered.
 */
public interface CommunicationHandle {

	/**
	 * Receives the exceptions that a handle reports through notifyException. opType tells whether
	 * the failure happened while reading or writing.
	 */
	public interface ExceptionEventHandler {
		void onException(String message, OpType opType, Throwable throwable);
	}

	/**
	 * add exception event handler, which is notified of each exception
	 * 
	 * @param exceptionEventHandler
	 *            the handler to add
	 */
	void addExceptionEventHandler(ExceptionEventHandler exceptionEventHandler);

	/**
	 * remove exception event handler
	 * 
	 * @param exceptionEventHandler
	 *            the handler to remove
	 */
	void removeExceptionEventHandler(ExceptionEventHandler exceptionEventHandler);

	Enumeration<ExceptionEventHandler> getExceptionEventHandlers();

	String getName();

	void send(AppProtocolPacket appProtocolPacket, SendCallbackHandler sendCallbackHandler);

	void submit(DirectSendTask directSendTask);

	ProtocolHandlerChain getProtocolHandlerChain();

	void setProtocolHandlerChain(ProtocolHandlerChain protocolHandlerChain);

	/**
	 * start current communication
	 */
	Object start() throws IOException;

	/**
	 * determine the communication state is running
	 * 
	 * @return true:is running, otherwise is stop
	 */
	boolean isStart();

	/**
	 * stop current communication
	 */
	Object shutdown() throws IOException;

	/**
	 * restart current communication
	 */
	void restart() throws IOException;

	TransportProtocol protocol();

	Map<String, String> getConfig();

	ProtocolContext pollContext(OpType opType);

	public enum State {
		STOPPED, STARTED
	}

	State getState();

	/**
	 * use for get Log object
	 */
	Logger getLogger();

	/**
	 * The attempt count and the ack timeout with its unit set how many sends a packet gets and how
	 * long each one waits for an ack.
	 */
	int getAttemptsToSend();

	void setAttemptsToSend(int attemptsToSend);

	long getWaitAckTimeout();

	void setWaitAckTimeout(long waitAckTimeout);

	TimeUnit getWaitAckTimeoutTimeUnit();

	void setWaitAckTimeoutTimeUnit(TimeUnit waitAckTimeoutTimeUnit);

	/**
	 * notify the exception event handlers of the throwable
	 */
	void notifyException(String role, OpType opType, Throwable arg);

	TimeoutObjectPool getTimeoutObjectPool();
	
	SocketAddress getLocalAddress();
}
