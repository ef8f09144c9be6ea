/*
 * A SocketAddress subclass that carries address, device, port and priority values plus a broadcast
 * flag, and can wrap a real SocketAddress; it only stores, prints and clones them. It defines no
 * equals or hashCode, so two instances with equal fields count as different keys in a map.
 */
package com.brasavo.framework.communication;

import java.net.SocketAddress;

public class ParkingSocketAddress extends SocketAddress implements Cloneable {
    /**
     * A fixed serialVersionUID, since SocketAddress is Serializable.
     */
    private static final long serialVersionUID = 3782392913427117174L;
    private short address;
    private byte device;
    private byte port;
    private byte priority;
    private boolean broadCastType;
    private SocketAddress socketAddress;
    
    public short getAddress() {
        return address;
    }
    
    public void setAddress(short address) {
        this.address = address;
    }
    
    public byte getPort() {
        return port;
    }
    public void setPort(byte port) {
        this.port = port;
    }
    public boolean isBroadCastType() {
        return broadCastType;
    }
    public void setBroadCastType(boolean broadCastType) {
        this.broadCastType = broadCastType;
    }
    
    public byte getDevice() {
        return device;
    }
    
    public void setDevice(byte device) {
        this.device = device;
    }
    
    public byte getPriority() {
        return priority;
    }
    
    public void setPriority(byte priority) {
        this.priority = priority;
    }
    public SocketAddress getSocketAddress() {
        return socketAddress;
    }
    public void setSocketAddress(SocketAddress socketAddress) {
        // Refusing this keeps the object from wrapping itself; otherwise toString, which appends
        // socketAddress, would recurse without end.
        if(socketAddress != this)  {
            this.socketAddress = socketAddress;
        }
    }
    
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ParkingSocketAddress [address=");
        builder.append(this.address);
        builder.append(", device=");
        builder.append(this.device);
        builder.append(", port=");
        builder.append(this.port);
        builder.append(", priority=");
        builder.append(this.priority);
        builder.append(", broadCastType=");
        builder.append(this.broadCastType);
        builder.append(", socketAddress=");
        builder.append(this.socketAddress);
        builder.append("]");
        return builder.toString();
    }
    
    /**
     * Object.clone makes a shallow copy, so the clone shares the same wrapped socketAddress.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
