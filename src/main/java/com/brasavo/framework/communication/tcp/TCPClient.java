/*
 * Wraps one MINA session as a Client: it captures the session's addresses and id at creation,
 * keeps per-client attributes and close listeners, and closes the session at most once. It also
 * acts as a CryptoFactory that forwards to a separately set factory. This lets the protocol chain
 * be built against the client while the actual cipher is chosen or swapped later. The attribute
 * map and listener queue are created lazily on first write, so read methods return null or empty
 * results until then.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.communication.protocol.Client;
import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.hmp.HMPSender;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.mina.core.session.IoSession;

public class TCPClient implements Client, CryptoFactory {

    // 用于传输数据加解密
    private CryptoFactory cryptoFactory;
    private IoSession session;
    /**
     * Volatile so that a write from the I/O thread is seen by threads that read it later.
     */
    private volatile long lastReceivedTime;
    private volatile Map<String, Object> attributes;
    private volatile ConcurrentLinkedQueue<Client.ClientCloseListener> closeListeners;
    /**
     * A scheduled task tied to this connection; close cancels it if it is still pending.
     */
    private ScheduledFuture<?> connectedHandler;
    private TCPCommunicationHandle communicationHandle;
    private int use;
    /**
     * The addresses and id are copied at construction, so they stay readable after the session is
     * closed.
     */
    private SocketAddress remoteAddress;
    private SocketAddress localAddress;
    private long sessionId;
    private final AtomicBoolean closed;

    public TCPClient(IoSession session) {
        this.session = session;
        remoteAddress = session.getRemoteAddress();
        localAddress = session.getLocalAddress();
        sessionId = session.getId();
        closed = new AtomicBoolean(false);
    }

    public IoSession getIoSession() {
        return session;
    }

    public CryptoFactory getCryptoFactory() {
        return cryptoFactory;
    }

    public void setCryptoFactory(CryptoFactory cryptoFactory) {
        // Refuses to store the client itself, since encrypt and decrypt would then call back into
        // this object; passing it leaves the previous factory in place.
        if (cryptoFactory != (CryptoFactory) this) {
            this.cryptoFactory = cryptoFactory;
        }
    }

    public long getLastReceivedTime() {
        return lastReceivedTime;
    }

    public void setLastReceivedTime(long lastReceivedTime) {
        this.lastReceivedTime = lastReceivedTime;
    }

    /**
     * Double-checked creation on the volatile field means concurrent first writers share one map.
     */
    private Map<String, Object> getAttributes() {
        if (attributes == null) {
            synchronized (this) {
                if (attributes == null) {
                    attributes = new ConcurrentHashMap<>();
                }
            }
        }

        return attributes;
    }

    @Override
    public void setAttribute(String attrName, Object value) {
        // Null names or values are ignored, which also keeps them away from ConcurrentHashMap,
        // since it rejects nulls.
        if (attrName != null && value != null) {
            getAttributes().put(attrName, value);
        }
    }

    @Override
    public Object getAttribute(String attrName) {
        if (attributes != null && attrName != null) {
            return attributes.get(attrName);
        }
        return null;
    }

    @Override
    public Object removeAttribute(String attrName) {
        if (attributes != null && attrName != null) {
            return attributes.remove(attrName);
        }
        return null;
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        if (attributes == null) {
            return Collections.enumeration(new ArrayList<>(0));
        }
        return Collections.enumeration(attributes.keySet());
    }

    private Collection<Client.ClientCloseListener> getCloseListeners() {
        if (closeListeners == null) {
            synchronized (this) {
                if (closeListeners == null) {
                    closeListeners = new ConcurrentLinkedQueue<>();
                }
            }
        }
        return closeListeners;
    }

    /**
     * Package-private raw access for the network handler's close path. It returns null if no
     * listener was ever added and, unlike getCloseListeners, never creates the queue.
     */
    ConcurrentLinkedQueue<Client.ClientCloseListener> getCloseListeners0() {
        return closeListeners;
    }

    @Override
    public void addClientCloseListener(ClientCloseListener l) {
        // If the session is already closing, the listener is run at once instead of stored, so it
        // still hears about the close.
        if (session.isClosing()) {
            l.onClose(this);
        } else if (l != null) {
            getCloseListeners().add(l);
        }
    }

    @Override
    public void removeClientCloseListener(ClientCloseListener l) {
        if (closeListeners != null && l != null) {
            closeListeners.remove(l);
        }
    }

    @Override
    public Enumeration<ClientCloseListener> getClientCloseListeners() {
        if (closeListeners == null) {
            return Collections.enumeration(new ArrayList<>(0));
        }
        return Collections.enumeration(closeListeners);
    }

    @Override
    public boolean containClientCloseListener(ClientCloseListener l) {
        if (closeListeners != null && l != null) {
            return closeListeners.contains(l);
        }
        return false;
    }

    public ScheduledFuture<?> getConnectedHandler() {
        return connectedHandler;
    }

    public void setConnectedHandler(ScheduledFuture<?> connectedHandler) {
        this.connectedHandler = connectedHandler;
    }

    @Override
    public void close() {
        // compareAndSet lets only the first caller proceed, so repeated or concurrent close calls
        // do nothing.
        if (closed.compareAndSet(false, true)) {
            try {
                if (this.connectedHandler != null && !this.connectedHandler.isDone()) {
                    // cancel(false) lets a task that is already running finish rather than
                    // interrupting it.
                    this.connectedHandler.cancel(false);
                    this.connectedHandler = null;
                }
            } finally {
                // The finally block closes the session even if cancelling throws; close(true)
                // closes it immediately without waiting for pending writes.
                if (!session.isClosing() && session.isConnected()) {
                    session.close(true);
                }
            }
        }
    }

    @Override
    public boolean isClosing() {
        return session.isClosing();
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return this.remoteAddress;
    }

    @Override
    public SocketAddress getLocalAddress() {
        return this.localAddress;
    }

    @Override
    public RequestSender createClientRequest() {
        // Each call returns a new sender over the current communication handle.
        return new HMPSender(this.communicationHandle);
    }

    public TCPCommunicationHandle getCommunicationHandle() {
        return communicationHandle;
    }

    public void setCommunicationHandle(TCPCommunicationHandle communicationHandle) {
        this.communicationHandle = communicationHandle;
    }

    @Override
    public int getUse() {
        return use;
    }

    public void setUse(int use) {
        this.use = use;
    }

    @Override
    public boolean isConnected() {
        return session.isConnected();
    }

    @Override
    public ByteBuffer decrypt(ByteBuffer encryptBuffer) throws Exception {
        CryptoFactory c = cryptoFactory;
        // With no factory set, or with the client itself set, the buffer is returned as is.
        if (c != null && c != (CryptoFactory) this) {
            return c.decrypt(encryptBuffer);
        }
        return encryptBuffer;
    }

    @Override
    public ByteBuffer encrypt(ByteBuffer dataBuffer) throws Exception {
        CryptoFactory c = cryptoFactory;
        if (c != null && c != (CryptoFactory) this) {
            return c.encrypt(dataBuffer);
        }
        return dataBuffer;
    }

    @Override
    public long getId() {
        return this.sessionId;
    }
}
