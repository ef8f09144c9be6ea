/*
 * Builds a TCP communication handle whose protocol chain is a single TcpProtocolHandler followed
 * by the root write handler, instead of the layered chain the parent factory builds. When the
 * caller passes no crypto factory, the parent's default crypto factory is used.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.ReadWriteProtocolHandlerChain;
import com.brasavo.framework.communication.RootWriteProtocolHandler;
import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.ServiceActionManager;

import org.apache.mina.core.session.IoSession;

public class CommonTCPCommunicationHandleFactory extends DefaultTCPCommunicationHandleFactory {
    public CommonTCPCommunicationHandleFactory(CryptoFactory defaultCryptoFactory) {
        super(defaultCryptoFactory);
    }

    @Override
    public TCPCommunicationHandle create(TimeoutObjectPool timeoutObjectPool, IoSession session, ServiceActionManager actionManager, CryptoFactory cryptoFactory) {
        TCPCommunicationHandle instance = new TCPCommunicationHandle(session);
        instance.setTimeoutObjectPool(timeoutObjectPool);

        ReadWriteProtocolHandlerChain rwchain = new ReadWriteProtocolHandlerChain();
        // A null crypto factory falls back to the one given at construction, so the handler only
        // receives null here if that default is null too.
        if(cryptoFactory == null) cryptoFactory = defaultCryptoFactory;
        rwchain.appendNextProtocolHandler(new TcpProtocolHandler(instance, actionManager, cryptoFactory));
        rwchain.appendNextProtocolHandler(new RootWriteProtocolHandler());
        instance.setProtocolHandlerChain(rwchain);

        return instance;
    }
}
