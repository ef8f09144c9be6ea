/*
 * Represents one remote peer on top of a TCPCommunicationHandle. Service-action registration goes
 * to an HMPServiceActionManager, and request senders are HMP senders over the handle. It is its
 * own CryptoFactory: encrypt and decrypt go to a configured factory, or the buffer passes through
 * unchanged. Closing happens once, guarded by an AtomicBoolean: the first close shuts the handle
 * down if it is started, then drains the close listeners. The handle must be set before close,
 * isConnected, getLocalAddress or createRequest, since these use it without a null check.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.TCPConnection;
import com.brasavo.framework.communication.protocol.hmp.HMPSender;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * 远程连接
 */
public class TCPRemoteConnection implements TCPConnection, CryptoFactory {

	protected HMPServiceActionManager serviceActionManger;
	protected TCPCommunicationHandle communicationHandle;
	/**
	 * Created lazily on the first listener; volatile so the double-checked creation in
	 * addConnectionCloseListener publishes a fully built queue.
	 */
	protected volatile ConcurrentLinkedQueue<ConnectionCloseListener> closeListeners;
	protected SocketAddress remoteAddress;
	/**
	 * Both times are only stored here; other code sets and reads them.
	 */
	protected long lastReceiveTime;
	protected long lastSentTime;
	protected CryptoFactory cryptoFactory;
	protected Map<String, String> remoteHostInfo;
	protected AtomicBoolean closed = new AtomicBoolean(false);

	public TCPRemoteConnection(HMPServiceActionManager serviceActionManger, SocketAddress remoteAddress) {
		super();
		this.serviceActionManger = serviceActionManger;
		this.remoteAddress = remoteAddress;
	}

	void resetActionManager(HMPServiceActionManager serviceActionManger) {
		// A null manager is ignored and the current one is kept.
		if (serviceActionManger != null) {
			this.serviceActionManger = serviceActionManger;
		}
	}

	public void setTCPCommunicationHandle(TCPCommunicationHandle communicationHandle) {
		this.communicationHandle = communicationHandle;
	}

	TCPCommunicationHandle getTCPCommunicationHandle() {
		return this.communicationHandle;
	}

	/**
	 * @return the cryptoFactory
	 */
	public CryptoFactory getCryptoFactory() {
		return this.cryptoFactory;
	}

	/**
	 * @param cryptoFactory
	 *            the cryptoFactory to set
	 */
	public void setCryptoFactory(CryptoFactory cryptoFactory) {
		// Storing this would make encrypt and decrypt delegate to themselves, so that value is
		// ignored and the previous factory stays.
		if (cryptoFactory != this) {
			this.cryptoFactory = cryptoFactory;
		}
	}

	public void clearActions() {
		serviceActionManger.clear();
	}

	public void register(ServiceAction action) {
		serviceActionManger.register(action);
	}

	public void unRegister(Class<?> actionClass) {
		serviceActionManger.unRegister(actionClass);
	}

	public ServiceAction getAction(String actionName) {
		return serviceActionManger.getAction(actionName);
	}

	public Enumeration<String> getActionNames() {
		return serviceActionManger.getActionNames();
	}

	public RequestSender createRequest() throws IOException {
		return new HMPSender(communicationHandle);
	}

	public SocketAddress getRemoteAddress() {
		return remoteAddress;
	}

	public SocketAddress getLocalAddress() {
		return this.communicationHandle.getLocalAddress();
	}

	public boolean isClosed() {
		return closed.get();
	}

	protected void fireColseListener() {
		if (closeListeners != null) {
			ConnectionCloseListener l;
			// poll removes each listener before calling it, so each fires at most once even if
			// close and a late add run at the same time. A listener that throws is logged through
			// the handle's logger, and the rest still run.
			while ((l = closeListeners.poll()) != null) {
				try {
					l.onClosed(this);
				} catch (Exception ex) {
					this.communicationHandle.getLogger().log(Level.SEVERE, "callback ConnectionColseListener error!", ex);
				}
			}
		}
	}

	public void addConnectionCloseListener(ConnectionCloseListener l) {
		if (l != null) {
			if (closeListeners == null) {
				synchronized (this) {
					if (closeListeners == null) {
						closeListeners = new ConcurrentLinkedQueue<ConnectionCloseListener>();
					}
				}
			}
			closeListeners.add(l);
		}
		// On a connection that is already closed, the new listener is fired at once, along with
		// any others still queued. This also happens when l is null.
		if (isClosed()) {
			fireColseListener();
		}
	}

	public void removeConnectionCloseListener(ConnectionCloseListener l) {
		if (closeListeners != null) {
			closeListeners.remove(l);
		}
	}

	public Enumeration<ConnectionCloseListener> getConnectionCloseListeners() {
		// A null queue gives an empty enumeration rather than null.
		return Collections.enumeration(this.closeListeners == null ? new ArrayList<ConnectionCloseListener>(0) : this.closeListeners);
	}

	public boolean containConnectionCloseListener(ConnectionCloseListener l) {
		return this.closeListeners == null ? false : this.closeListeners.contains(l);
	}

	public long getLastReceiveTime() {
		return lastReceiveTime;
	}

	public void setLastReceiveTime(long lastReceiveTime) {
		this.lastReceiveTime = lastReceiveTime;
	}

	public long getLastSentTime() {
		return lastSentTime;
	}

	public void setLastSentTime(long lastSentTime) {
		this.lastSentTime = lastSentTime;
	}

	public boolean isConnected() {
		return this.communicationHandle.isStart();
	}

	public void close() throws IOException {
		// Only the caller that flips the flag from false to true runs doClose. The finally block
		// means listeners still fire when shutdown throws.
		if (closed.compareAndSet(false, true)) {
			try {
				doClose();
			} finally {
				fireColseListener();
			}
		}
	}

	protected void doClose() throws IOException {
		// The handle is shut down only while its session is connected, so closing an already
		// disconnected peer does no I/O.
		if (this.communicationHandle.isStart()) {
			this.communicationHandle.shutdown();
		}
	}

	public void register(String actionName, ServiceAction action) {
		serviceActionManger.register(actionName, action);
	}

	public void unRegister(String actionName) {
		serviceActionManger.unRegister(actionName);
	}

	@Override
	public Map<String, String> getRemoteHostInfo() {
		return remoteHostInfo;
	}

	public void setRemoteHostInfo(Map<String, String> info) {
		this.remoteHostInfo = info;
	}

	/**
	 *
	 * 默认不加密解码
	 */
	@Override
	public ByteBuffer decrypt(ByteBuffer encryptBuffer) throws Exception {
		// Reads the field once so the check and the call use the same factory. Null or this means
		// the buffer is returned untouched.
		CryptoFactory c = cryptoFactory;
		if (c != null && c != this) {
			return c.decrypt(encryptBuffer);
		}
		return encryptBuffer;
	}

	/**
	 *
	 * 默认不加密
	 */
	@Override
	public ByteBuffer encrypt(ByteBuffer dataBuf) throws Exception {
		CryptoFactory c = cryptoFactory;
		if (c != null && c != this) {
			return c.encrypt(dataBuf);
		}
		return dataBuf;
	}
}
