/*
 * Serves one listening port as a MINA IoHandler: each opened session becomes a TCPClient, which is
 * registered with the ClientManager and stored as a session attribute keyed by the TCPClient class
 * name. messageReceived and sessionClosed use that attribute to find the client again. Received
 * buffers go to the client's communication handle, and closing a session removes the client,
 * closes it and drains its close listeners. The constructor also ensures the heartbeat action is
 * registered.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.FrameworkUtil;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.protocol.Client;
import com.brasavo.framework.communication.protocol.ClientManager;
import com.brasavo.framework.communication.protocol.ServiceActionManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class DefaultTcpNetworkHandler extends IoHandlerAdapter implements TcpNetworkHandler {

    private InetSocketAddress bindAddress;
    private Logger logger;
    private ClientManager clientManager;
    // 超时回调
    private TimeoutObjectPool timeoutObjectPool;
    private TCPCommunicationHandleFactory tcpCommunicationHandleFactory;
    private ServiceActionManager actionManager;

    public DefaultTcpNetworkHandler(int port,
                                    ClientManager clientManager,
                                    TimeoutObjectPool timeoutObjectPool, TCPCommunicationHandleFactory tcpCommunicationHandleFactory,
                                    ServiceActionManager actionManager) {
        this(null, port, 0, clientManager, timeoutObjectPool, tcpCommunicationHandleFactory, actionManager);
    }

    public DefaultTcpNetworkHandler(String host,
                                    int port,
                                    int processorCount,
                                    ClientManager clientManager,
                                    TimeoutObjectPool timeoutObjectPool, TCPCommunicationHandleFactory tcpCommunicationHandleFactory,
                                    ServiceActionManager actionManager) {
        // The logger name includes the port, so port 9000 logs under "brasavo.tcp_9000".
        this.logger = Logger.getLogger("brasavo.tcp_" + port);
        this.clientManager = clientManager;
        this.actionManager = actionManager;
        this.timeoutObjectPool = timeoutObjectPool;
        this.tcpCommunicationHandleFactory = tcpCommunicationHandleFactory;

        if (host == null || host.length() == 0) {
            bindAddress = new InetSocketAddress(port);
        } else {
            bindAddress = new InetSocketAddress(host, port);
        }

        // Registers the heartbeat action only when no action exists under its name, so an existing
        // one is kept.
        if(this.actionManager.getAction(TCPServerHeartbeatAction.ACTION_NAME) == null) {
            this.actionManager.register(TCPServerHeartbeatAction.ACTION_NAME, new TCPServerHeartbeatAction());
        }
    }

    @Override
    public InetSocketAddress getBindAddress() {
        return bindAddress;
    }

    @Override
    public int getBindPort() {
        return getBindAddress().getPort();
    }

    @Override
    public void onClose() {
        // A failure while closing one client is logged and the loop moves on, so the remaining
        // clients are still closed.
        Enumeration<Client> enus = clientManager.getClients();
        while (enus.hasMoreElements()) {
            try {
                Client client = enus.nextElement();
                client.close();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            }
        }
    }

    @Override
    public ClientManager getClientManager() {
        return clientManager;
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        // Removing the attribute, not just reading it, means a second sessionClosed for the same
        // session finds null and does nothing.
        TCPClient client = (TCPClient) session.removeAttribute(TCPClient.class.getName());
        if (client != null) {
            // The nested finally blocks make sure removal from the manager and the listener calls
            // still happen if close or removeClient throws.
            try {
                client.close();
            } finally {
                try {
                    this.clientManager.removeClient(client);
                } finally {
                    ConcurrentLinkedQueue<Client.ClientCloseListener> c = client.getCloseListeners0();
                    if(c != null) {
                        Client.ClientCloseListener l;
                        // poll empties the queue, so each listener runs at most once; a listener
                        // that throws is logged and the rest still run.
                        while ((l = c.poll()) != null) {
                            try {
                                l.onClose(client);
                            } catch (Throwable th) {
                                logger.log(Level.SEVERE, "call ClientCloseListener.onClose error!", th);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        TCPClient client = new TCPClient(session);
        // The client holds the default crypto factory and is itself passed to create as the
        // CryptoFactory. The protocol chain therefore encrypts through the client, which delegates
        // to whatever factory it holds at call time.
        client.setCryptoFactory(this.tcpCommunicationHandleFactory.getDefaultCryptoFactory());
        client.setLastReceivedTime(FrameworkUtil.currentTimeMillis());
        client.setCommunicationHandle(
                this.tcpCommunicationHandleFactory.create(this.timeoutObjectPool, session, actionManager, client));
        session.setAttribute(TCPClient.class.getName(), client);
        // An earlier client from the same remote address is removed and closed before the new one
        // is added.
        Client c = clientManager.getClient(client.getRemoteAddress());
        if (c != null) {
            clientManager.removeClient(c);
            c.close();
        }
        clientManager.addClient(client);
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        // IOExceptions whose message contains the given text are not logged; every other exception
        // is logged as severe.
        if (!(cause instanceof IOException
                && cause.getMessage() != null
                && cause.getMessage().indexOf("远程主机强迫关闭了一个现有的连接") != -1)) {
            logger.log(Level.SEVERE, "出现一个TCP通信异常", cause);
        }
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        try {
            IoBuffer receiveMessage = (IoBuffer) message;
            TCPClient client = (TCPClient) session.getAttribute(TCPClient.class.getName());
            if (client != null) {
                // The receive time is stamped before handling, so it reflects traffic even when
                // handleRead fails.
                client.setLastReceivedTime(FrameworkUtil.currentTimeMillis());
                client
                        .getCommunicationHandle()
                        .handleRead(receiveMessage);
            }
        }catch(Exception ex) {
            // Any failure while handling closes the session at once and is rethrown, so MINA still
            // reports it through exceptionCaught.
            session.close(true);
            throw ex;
        }
    }
}
