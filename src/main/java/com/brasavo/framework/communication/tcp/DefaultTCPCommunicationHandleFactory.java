/*
 * Creates a TCP communication handle for a MINA session and wires it to a four-stage protocol
 * chain: application, frame, stream and root write handlers, appended in that order. The crypto
 * factory given at construction is kept as the fallback. It is also exposed so that callers, such
 * as the network handler, can hand it to new clients.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.ReadWriteProtocolHandlerChain;
import com.brasavo.framework.communication.RootWriteProtocolHandler;
import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.HMPAppProtocolHandler;
import com.brasavo.framework.communication.protocol.hmp.HMPFrameProtocolHandler;
import com.brasavo.framework.communication.protocol.hmp.HMPStreamProtocolHandler;

import org.apache.mina.core.session.IoSession;

public class DefaultTCPCommunicationHandleFactory implements TCPCommunicationHandleFactory {

    /**
     * Fallback crypto factory, read by create when the caller passes null, and by subclasses.
     */
    protected CryptoFactory defaultCryptoFactory;

    public DefaultTCPCommunicationHandleFactory(CryptoFactory defaultCryptoFactory) {
        this.defaultCryptoFactory = defaultCryptoFactory;
    }

    @Override
    public TCPCommunicationHandle create(TimeoutObjectPool timeoutObjectPool,
                                         IoSession session,
                                         ServiceActionManager actionManager,
                                         CryptoFactory cryptoFactory) {

        TCPCommunicationHandle instance = new TCPCommunicationHandle(session);
        instance.setTimeoutObjectPool(timeoutObjectPool);

        // The order of the append calls is the order of the chain, so moving a line reorders the
        // layers.
        ReadWriteProtocolHandlerChain rwchain = new ReadWriteProtocolHandlerChain();
        if(cryptoFactory == null) cryptoFactory = defaultCryptoFactory;
        rwchain.appendNextProtocolHandler(new HMPAppProtocolHandler(instance, actionManager));
        // Of the four stages, only the frame handler receives the crypto factory, so any change to
        // encryption wiring belongs here.
        rwchain.appendNextProtocolHandler(new HMPFrameProtocolHandler(0x1000, cryptoFactory));
        rwchain.appendNextProtocolHandler(new HMPStreamProtocolHandler());
        rwchain.appendNextProtocolHandler(new RootWriteProtocolHandler());
        instance.setProtocolHandlerChain(rwchain);

        return instance;
    }

    @Override
    public CryptoFactory getDefaultCryptoFactory() {
        return defaultCryptoFactory;
    }
}
