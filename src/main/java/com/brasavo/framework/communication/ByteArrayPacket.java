/*
 * Describes a packet as a slice of a byte array given by array, offset and length;
 * SimpleByteArrayPacket holds the three values as given, and its one-argument form covers the
 * whole array.
 */
package com.brasavo.framework.communication;

public interface ByteArrayPacket {
public byte[] getByteArray();
public int getByteArrayOffset();
public int getByteArrayLength();

public class SimpleByteArrayPacket implements ByteArrayPacket{
	private byte[] buf;
	private int offset;
	private int len;
	public SimpleByteArrayPacket(byte[] buf){
		this(buf, 0, buf.length);
	}
	public SimpleByteArrayPacket(byte[] buf,int offset,int length){
		this.buf=buf;
		this.offset=offset;
		this.len=length;
	}
	@Override
	public byte[] getByteArray() {
		return buf;
	}

	@Override
	public int getByteArrayOffset() {
		return offset;
	}

	@Override
	public int getByteArrayLength() {
		return len;
	}
	
}



}
