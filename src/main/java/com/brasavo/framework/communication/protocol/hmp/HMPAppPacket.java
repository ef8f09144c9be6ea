/*
 * Mutable message object that serves as both an inbound Receiver and an outbound Sender. It holds
 * headers, one payload slice, the action name, two ids, the endpoint addresses and an attribute
 * map that is created on first use. Headers live in an insertion-ordered map. A name maps to a
 * plain String while it has one value, and the value becomes a LinkedList once a second value is
 * added; every header reader accepts either shape. createResponse passes the packet to its
 * HMPResponseSenderFactory, so the factory must be set before a reply is built.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.communication.AppProtocolPacket;
import com.brasavo.framework.communication.TransportProtocol;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.Sender;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class HMPAppPacket implements AppProtocolPacket, Receiver, Sender {
    
    /**
     * Null until the first setAttribute; every reader treats null as an empty map.
     * newAttributesMap decides which map type is used.
     */
    protected Map<String, Object> attributes;
    
    /**
     * Each value is either a String or a LinkedList<String>; the LinkedHashMap keeps names in the
     * order they were first added.
     */
    private Map<String, Object> headerMap;
    
    private String charset;
    
    /**
     * The payload is data from dataOffset for dataLength bytes. Incoming and outgoing data share
     * these three fields.
     */
    private byte[] data;
    
    private int dataOffset;
    
    private int dataLength;
    
    private String actionName;
    
    private boolean needEncrypt = false;
    
    private int sendId;
    
    /**
     * Also returned by getRemoteRequestId.
     */
    private int remoteSendId;
    
    private TransportProtocol transportProtocol;
    
    private SocketAddress remoteAddress;
    
    private SocketAddress localAddress;
    
    private HMPResponseSenderFactory senderFactory;
    
    private boolean response;
    
    private ReceiveCallback receiveCallback;
    

    /**
     * Only the header map is allocated up front; the attribute map waits until an attribute is
     * set.
     */
    public HMPAppPacket() {
        this.headerMap = new LinkedHashMap<String, Object>();
    }
    
    /**
     * Override to choose another map type; setAttribute calls this whenever attributes is still
     * null.
     */
    protected Map<String, Object> newAttributesMap () {
        return new HashMap<String, Object>();
    }
    
    /**
     * Package-private and returns the live map, so callers in this package read and change the
     * stored String or LinkedList values directly.
     */
    Map<String, Object> getHeaderMap() {
        return headerMap;
    }

    @Override
    public Object getAttribute(String name) {
        if (attributes == null) {
            return null;
        }
        return attributes.get(name);
    }

    @Override
    public Object removeAttribute(String name) {
        if (attributes == null) {
            return null;
        }
        return attributes.remove(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        if (attributes == null) {
            attributes = newAttributesMap();
        }
        attributes.put(name, value);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        // With no map yet, this returns an empty enumeration rather than null.
        if (attributes == null) {
            return Collections.enumeration(new ArrayList<String>(0));
        }
        return Collections.enumeration(attributes.keySet());
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        return Collections.enumeration(headerMap.keySet());
    }

    /**
     * Returns only the first value. A String is returned as is, a Queue (which includes the
     * LinkedList built by addHeader) gives its head through peek, and any other type falls back to
     * the first element of getHeaderValues. Example: after addHeader("a","x") and
     * addHeader("a","y") the stored list is [x, y], and this returns x.
     */
    @Override
    public String getHeaderValue(String name) {
        Object obj = headerMap.get(name);
        if (obj != null) {
            if (obj instanceof String) {
                return (String) obj;
            } else if (obj instanceof Queue<?>) {
                Queue<?> c = (Queue<?>) obj;
                Object xo = c.peek();
                if (xo != null) {
                    if (xo instanceof String) {
                        return (String) xo;
                    } else {
                        // A non-String element is turned into text with toString.
                        return xo.toString();
                    }
                } else {
                    return null;
                }
            } else {
                String[] s = getHeaderValues(name);
                if (s != null && s.length != 0) {
                    return s[0];
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * A stored String[] is returned as is, a Collection is copied into a new array, and anything
     * else, including a lone String, becomes a one-element array; an absent name gives null.
     */
    @Override
    public String[] getHeaderValues(String name) {
        Object obj = headerMap.get(name);
        if (obj != null) {
            if (obj instanceof String[]) {
                return (String[])obj;
            } else if (obj instanceof Collection<?>) {
                @SuppressWarnings("unchecked")
                Collection<String> c = (Collection<String>) obj;
                return c.toArray(new String[c.size()]);
            } else {
                return new String[]{obj.toString()};
            }
        }
        
        return null;
    }

    @Override
    public void addHeader(String name, String value) {
        addHeader(name, value, true);
    }

    /**
     * Ignores a null name or value. The first value is stored as a plain String. A second value
     * replaces it with a LinkedList that holds the old value, and each new value then goes at the
     * end when last is true or at the front otherwise. Example: add "a", then addFirstHeader "b",
     * gives [b, a].
     */
    public void addHeader(String name, String value, boolean last) {
        if (name == null || value == null) {
            return;
        }
        Object obj = headerMap.get(name);
        if (obj == null) {
            headerMap.put(name, value);
        } else {
            LinkedList<String> list;
            if (obj instanceof String) {
                list = new LinkedList<String>();
                headerMap.put(name, list);
                list.addLast((String)obj);
            } else {
                // Any value that is not a String is cast to LinkedList here, so anything written
                // through getHeaderMap must keep to those two shapes or this cast throws
                // ClassCastException.
                @SuppressWarnings("unchecked")
                LinkedList<String> tt = (LinkedList<String>)obj;
                list = tt;
            }
            if (last) {
                list.addLast(value);
            } else {
                list.addFirst(value);
            }
        }
    }

    public void addFirstHeader(String name, String value) {
        addHeader(name, value, false);
    }
    
    /**
     * Replaces all values for the name with a single String and drops any list; a null name or
     * value leaves the map untouched.
     */
    @Override
    public void setHeader(String name, String value) {
        if (name == null || value == null) {
            return;
        }
        headerMap.put(name, value);
    }
    
    /**
     * Removes and returns one value. A lone String removes the whole entry; otherwise the last or
     * first list element is taken. Example: [x, y] with last false returns x and leaves [y] stored
     * as a one-element list, not turned back into a String. Because emptied lists are removed
     * below, removeFirst and removeLast never see an empty list.
     */
    public String removeHeaderValue (String name, boolean last) {
        if (name == null) {
            return null;
        }
        
        Object obj = headerMap.get(name);
        if (obj == null) {
            return null;
        }
        if (obj instanceof String) {
            return (String)headerMap.remove(name);
        }
        
        @SuppressWarnings("unchecked")
        LinkedList<String> list = (LinkedList<String>)obj;
        if (last) {
            obj = list.removeLast();
        } else {
            obj = list.removeFirst();
        }
        
        if (list.isEmpty()) {
            // 为空时，也代表已经移除了 name对应的value
            // 则 header中不需要继续保留 name，否则value将为空
            headerMap.remove(name);
        }
        return (String)obj;
    }
    
    public String removeFirstHeaderValue (String name) {
        return removeHeaderValue(name, false);
    }
    
    public String removeLastHeaderValue (String name) {
        return removeHeaderValue(name, true);
    }

    @Override
    public void resetHeader() {
        headerMap.clear();
    }

    @Override
    public void setSendData(byte[] data) {
        // A null array is stored with offset 0 and length 0.
        setSendData(data, 0, data == null ? 0 : data.length);
    }

    @Override
    public void setSendData(byte[] data, int offset, int length) {
        // This overwrites the same fields that hold received data, so it replaces any incoming
        // payload on this packet.
        setData(data, offset, length);
    }
    
    @Override
    public void setCharset(String charset) {
        this.charset = charset;
    }

    @Override
    public void setNeedEncrypt(boolean needEncrypt) {
        this.needEncrypt = needEncrypt;
    }

    @Override
    public boolean isNeedEncrypt() {
        return needEncrypt;
    }

    public int getSendId() {
        return sendId;
    }

    public void setSendId(int sendId) {
        this.sendId = sendId;
    }

    @Override
    public ResponseSender createResponse() throws IOException {
        // senderFactory must be set beforehand; otherwise this throws NullPointerException.
        return senderFactory.createResponseSender(this);
    }

    @Override
    public String getCharset() {
        return charset;
    }

    @Override
    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    /**
     * Keeps the array by reference and does not check offset or length against its size.
     */
    public void setData(byte[] data, int offset, int length) {
        this.data = data;
        this.dataOffset = offset;
        this.dataLength = length;
    }

    @Override
    public int getDataOffset() {
        return dataOffset;
    }

    @Override
    public int getDataLength() {
        return dataLength;
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(SocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    @Override
    public SocketAddress getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(SocketAddress localAddress) {
        this.localAddress = localAddress;
    }

    @Override
    public TransportProtocol getTransportProtocol() {
        return transportProtocol;
    }

    public void setTransportProtocol(TransportProtocol transportProtocol) {
        this.transportProtocol = transportProtocol;
    }

    @Override
    public int getRemoteSendId() {
        return remoteSendId;
    }

    public void setRemoteSendId(int remoteSendId) {
        this.remoteSendId = remoteSendId;
    }
    
    /**
     * Same value as getRemoteSendId, exposed under the name that ResponseSender declares.
     */
    public int getRemoteRequestId () {
        return getRemoteSendId();
    }

    public HMPResponseSenderFactory getSenderFactory() {
        return senderFactory;
    }

    public void setSenderFactory(HMPResponseSenderFactory senderFactory) {
        this.senderFactory = senderFactory;
    }

    public boolean isResponse() {
        return response;
    }

    public void setResponse(boolean response) {
        this.response = response;
    }

    /**
     * Only stored here; no method in this class invokes the callback.
     */
    public ReceiveCallback getReceiveCallback() {
        return receiveCallback;
    }

    public void setReceiveCallback(ReceiveCallback receiveCallback) {
        this.receiveCallback = receiveCallback;
    }
    

}
