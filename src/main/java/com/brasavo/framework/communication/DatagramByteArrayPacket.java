/*
 * Adapts a java.net.DatagramPacket to the ByteArrayPacket view of buffer, offset and length, so
 * byte-level code reads the datagram's data range directly. clear, and recycle through it, resets
 * the wrapped packet for reuse.
 */
package com.brasavo.framework.communication;

import com.brasavo.framework.BytesTool;

import java.net.DatagramPacket;

public class DatagramByteArrayPacket implements ByteArrayPacket {

    private DatagramPacket packet;

    public DatagramByteArrayPacket(DatagramPacket packet) {
        super();
        this.packet = packet;
    }

    public DatagramByteArrayPacket(byte[] buf, int offsetInBuf, int length) {
        packet = new DatagramPacket(buf, offsetInBuf, length);
    }

    /**
     * Allocates a fresh buffer and exposes all maxSize bytes as the data range, ready for a
     * receive.
     */
    public DatagramByteArrayPacket(int maxSize) {
        packet = new DatagramPacket(new byte[maxSize], 0, maxSize);
    }

    public void setByteArray(byte[] buf, int offsetInBuf, int length) {
        packet.setData(buf, offsetInBuf, length);
    }

    @Override
    public byte[] getByteArray() {
        return packet.getData();
    }

    @Override
    public int getByteArrayLength() {
        return packet.getLength();
    }

    @Override
    public int getByteArrayOffset() {
        return packet.getOffset();
    }

    public void recycle() {
        clear();
    }

    /**
     * @return the packet
     */
    public DatagramPacket getDatagramPacket() {
        return packet;
    }

    /**
     * @param packet
     *            the packet to set
     */
    public void setDatagramPacket(DatagramPacket packet) {
        this.packet = packet;
    }

    /**
     * Restores the data range to the whole buffer, because a receive shrinks the length to the
     * received size; without this a reused packet would cut off later, longer datagrams. Address
     * and port are dropped as well.
     */
    public void clear() {
        packet.setAddress(null);
        packet.setPort(0);
        packet.setData(packet.getData(), 0, packet.getData().length);
    }

    @Override
    public String toString() {
        // Reserves two characters per data byte plus 64 for the label text.
        StringBuilder sbr = new StringBuilder((getByteArrayLength() << 1) + 64);
        sbr.append("socket address:").append(
                packet == null ? "null" : packet.getSocketAddress());
        sbr.append(
                ", data:")
                .append(packet == null ? "null" :BytesTool.byteArrayToHexString(
                                getByteArray(), getByteArrayOffset(),
                                getByteArrayLength()));
        return sbr.toString();
    }

}
