/*
 * Routes every MINA event for a connector session to the IoHandler stored on that session under
 * TcpConnConstants.TCPCONNECTIOHANLER, so one shared connector can serve connections that each
 * have their own handler. Sessions without that attribute have their events silently dropped, so
 * the attribute must be set before the events it should receive.
 */
package com.brasavo.framework.communication.tcp;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class DispathConnectIoHandler implements IoHandler {
    /**
     * Returns null when the attribute is missing or is not an IoHandler, which every callback
     * treats as nothing to do.
     */
    private IoHandler getIoHandler(IoSession session) {
        // The lookup is repeated on every event, so replacing the attribute redirects later events
        // to the new handler.
        Object obj = session.getAttribute(TcpConnConstants.TCPCONNECTIOHANLER);
        if (obj != null && obj instanceof IoHandler) {
            return ((IoHandler) obj);
        }
        return null;
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        IoHandler handler = getIoHandler(session);
        if(handler != null) {
            handler.sessionCreated(session);
        }
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        IoHandler handler = getIoHandler(session);
        if(handler != null) {
            handler.sessionOpened(session);
        }
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        IoHandler handler = getIoHandler(session);
        if(handler != null) {
            handler.sessionClosed(session);
        }
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        IoHandler handler = getIoHandler(session);
        if(handler != null) {
            handler.sessionIdle(session, status);
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        IoHandler handler = getIoHandler(session);
        if(handler != null) {
            handler.exceptionCaught(session, cause);
        }
    }

    /**
     * Messages that arrive before a handler is attached are lost, not queued.
     */
    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        IoHandler handler = getIoHandler(session);
        if(handler != null) {
            handler.messageReceived(session, message);
        }
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        IoHandler handler = getIoHandler(session);
        if(handler != null) {
            handler.messageSent(session, message);
        }
    }
}
