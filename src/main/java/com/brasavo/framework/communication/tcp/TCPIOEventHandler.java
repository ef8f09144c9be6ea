package com.brasavo.framework.communication.tcp;

import org.apache.mina.core.session.IoSession;

/**
 * @see TcpNetworkHandler
 */
@Deprecated
public interface TCPIOEventHandler {
	/**
	 * Invoked from an I/O processor thread when a connection is closed. This
	 * method is invoked on manual close (via {@link IoSession#close()} or on
	 * peer initiated close.
	 *
	 * @param session
	 *            The associated {@link IoSession}
	 */
	public void sessionClosed(IoSession session) throws Exception;

	/**
	 * Invoked from an I/O processor thread when a new message is received.
	 *
	 * @param session
	 *            The associated {@link IoSession}
	 * @param message
	 *            The received message (filtered)
	 */
	public void messageReceived(IoSession session, Object message) throws Exception;

	/**
	 * Invoked after a message has been written to the peer. This is the outgoing counterpart of
	 * messageReceived.
	 */
	public void messageSent(IoSession session, Object message) throws Exception;
}
