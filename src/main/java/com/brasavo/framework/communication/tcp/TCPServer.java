/*
 * Runs one MINA NioSocketAcceptor that can listen on several ports, with this class as its only
 * IoHandler. Each session event is routed to the TcpNetworkHandler registered for the session's
 * local port, and events for ports with no registered handler are dropped. Handlers are added with
 * bind, and unBind or close removes them and calls their onClose.
 */
package com.brasavo.framework.communication.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * TCP 服务
 */
public class TCPServer implements IoHandler {

	/**
	 * 通道
	 */
	private NioSocketAcceptor nioaccept;

	/**
	 * 绑定的所有端口号及对应tcphandle映射
	 */
	private ConcurrentHashMap<Integer, TcpNetworkHandler> handlersMap = new ConcurrentHashMap<Integer, TcpNetworkHandler>();

	/**
	 * 默认线程数创建
	 */
	public TCPServer() {
		// Zero selects MINA's default processor count in the constructor below.
		this(0);
	}

	/**
	 * @param processorCount
	 *            处理线程数量
	 */
	public TCPServer(int processorCount) {
		if (processorCount <= 0) {
			nioaccept = new NioSocketAcceptor();
		} else {
			nioaccept = new NioSocketAcceptor(processorCount);
		}
		// The acceptor delivers every event to this object, which then dispatches by port.
		nioaccept.setHandler(this);
	}

	/**
	 * 绑定处理发送接收的监听器 {@linkplain TcpNetworkHandler}
	 * 
	 * @param handler
	 * @throws IOException
	 */
	public void bind(TcpNetworkHandler handler) throws IOException {
		// The acceptor is bound before the handler is recorded, so a failed bind leaves the map
		// unchanged. The map is keyed by port alone, so a later handler on the same port replaces
		// the earlier entry.
		nioaccept.bind(handler.getBindAddress());
		handlersMap.put(handler.getBindPort(), handler);
	}

	/**
	 * 关闭对应"ip+端口"的连接
	 * 
	 * @param bindAddress
	 */
	public void unBind(InetSocketAddress bindAddress) {
		nioaccept.unbind(bindAddress);
		// The lookup uses only the port, so the address's IP part does not select the handler.
		TcpNetworkHandler handler = handlersMap.remove(bindAddress.getPort());
		if (handler != null) {
			handler.onClose();
		}
	}

	public void close() {
		try {
			// Each entry is removed before its onClose, so no later events reach a closed handler.
			// Exceptions from onClose are ignored so the other handlers still close, and dispose
			// runs in finally.
			Iterator<Map.Entry<Integer, TcpNetworkHandler>> its = handlersMap.entrySet().iterator();
			while (its.hasNext()) {
				Map.Entry<Integer, TcpNetworkHandler> en = its.next();
				its.remove();
				try {
					en.getValue().onClose();
				} catch (Exception eex) {
				}
			}
		} finally {
			nioaccept.dispose();
		}
	}

	protected TcpNetworkHandler getTcpNetworkHandler(IoSession session) {
		// The local address is the accepting socket's, so a session accepted on port 9000 finds
		// the handler bound for 9000.
		Integer port = ((InetSocketAddress) session.getLocalAddress()).getPort();
		return handlersMap.get(port);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.apache.mina.core.service.IoHandler#exceptionCaught(org.apache.mina.core.session.IoSession, java.lang.Throwable)
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		// Every event method below follows this pattern: find the handler by local port and skip
		// the event when none is registered.
		TcpNetworkHandler handler = getTcpNetworkHandler(session);
		if (handler != null) {
			handler.exceptionCaught(session, cause);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.apache.mina.core.service.IoHandler#messageReceived(org.apache.mina.core.session.IoSession, java.lang.Object)
	 */
	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		TcpNetworkHandler handler = getTcpNetworkHandler(session);
		if (handler != null) {
			handler.messageReceived(session, message);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.apache.mina.core.service.IoHandler#messageSent(org.apache.mina.core.session.IoSession, java.lang.Object)
	 */
	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		TcpNetworkHandler handler = getTcpNetworkHandler(session);
		if (handler != null) {
			handler.messageSent(session, message);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.apache.mina.core.service.IoHandler#sessionClosed(org.apache.mina.core.session.IoSession)
	 */
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		TcpNetworkHandler handler = getTcpNetworkHandler(session);
		if (handler != null) {
			handler.sessionClosed(session);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.apache.mina.core.service.IoHandler#sessionCreated(org.apache.mina.core.session.IoSession)
	 */
	@Override
	public void sessionCreated(IoSession session) throws Exception {
		TcpNetworkHandler handler = getTcpNetworkHandler(session);
		if (handler != null) {
			handler.sessionCreated(session);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.apache.mina.core.service.IoHandler#sessionIdle(org.apache.mina.core.session.IoSession, org.apache.mina.core.session.IdleStatus)
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		TcpNetworkHandler handler = getTcpNetworkHandler(session);
		if (handler != null) {
			handler.sessionIdle(session, status);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.apache.mina.core.service.IoHandler#sessionOpened(org.apache.mina.core.session.IoSession)
	 */
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		TcpNetworkHandler handler = getTcpNetworkHandler(session);
		if (handler != null) {
			handler.sessionOpened(session);
		}
	}
}
