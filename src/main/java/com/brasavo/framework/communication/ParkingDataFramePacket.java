/*
 * Groups a ParkingSocketAddress, a one-byte sequence number and a list of ParkingDataFrame
 * entries; it only stores what callers set.
 */
package com.brasavo.framework.communication;

import java.util.ArrayList;
import java.util.List;

public class ParkingDataFramePacket {
    private ParkingSocketAddress socketAddress;
    private byte sequence;
    private List<ParkingDataFrame> frameList;
    
    /**
     * Leaves frameList null until setFrameList is called.
     */
    public ParkingDataFramePacket() {}
    
    /**
     * size only sets the list's initial capacity; the list starts empty.
     */
    public ParkingDataFramePacket(int size) {
        frameList = new ArrayList<ParkingDataFrame>(size);
    }
    
    public ParkingSocketAddress getSocketAddress() {
        return socketAddress;
    }
    public void setSocketAddress(ParkingSocketAddress socketAddress) {
        this.socketAddress = socketAddress;
    }
    public byte getSequence() {
        return sequence;
    }
    public void setSequence(byte sequence) {
        this.sequence = sequence;
    }
    public List<ParkingDataFrame> getFrameList() {
        return frameList;
    }
    public void setFrameList(List<ParkingDataFrame> frameList) {
        this.frameList = frameList;
    }
}
