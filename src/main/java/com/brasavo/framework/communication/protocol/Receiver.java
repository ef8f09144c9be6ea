/*
 * Read side of an incoming message. It exposes headers with one or many values, the action name, a
 * payload slice of a byte array, the endpoints and transport, and a per-message attribute store;
 * createResponse builds the ResponseSender used to answer it.
 */
package com.brasavo.framework.communication.protocol;

import com.brasavo.framework.communication.TransportProtocol;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Enumeration;

public interface Receiver {

    String getHeaderValue(String name);
    
    Enumeration<String> getHeaderNames();
    
    String[] getHeaderValues(String name);
    
    int getRemoteSendId();
    
    ResponseSender createResponse() throws IOException;
    
    String getCharset();
    
    String getActionName();
    
    /**
     * The payload runs from getDataOffset() for getDataLength() bytes, so callers should not
     * assume it spans the whole array.
     */
    byte[] getData();
    
    int getDataOffset();
    
    int getDataLength();
    
    SocketAddress getRemoteAddress();
    
    SocketAddress getLocalAddress();
    
    TransportProtocol getTransportProtocol();
    
    Object removeAttribute(String name);
    
    void setAttribute(String name, Object value);
    
    Object getAttribute(String name);
    
    Enumeration<String> getAttributeNames();
}
