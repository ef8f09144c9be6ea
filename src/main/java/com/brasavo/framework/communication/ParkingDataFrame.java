/*
 * Mutable holder for one frame: the backing byte array with the frame's offset and length, an id,
 * a one-byte index, and the payload's absolute offset and length within that array. recycle resets
 * every field so the object can be reused.
 */
package com.brasavo.framework.communication;

/**
 * 停车场协议的一个数据帧
 */
public class ParkingDataFrame implements ByteArrayPacket {

	private byte[] byteArray;
	private int byteArrayOffset;
	private int byteArrayLength;
	private int id;
	private byte index;
	/**
	 * Because this offset is absolute and not relative to byteArrayOffset, the payload is
	 * byteArray[dataOffset, dataOffset + dataLength).
	 */
	private int dataOffset;//数据在字节数组中的绝对位置
	private int dataLength;

	public ParkingDataFrame() {}

	@Override
	public byte[] getByteArray() {
		return byteArray;
	}

	public void setByteArray(byte[] byteArray) {
		this.byteArray = byteArray;
	}

	@Override
	public int getByteArrayOffset() {
		return byteArrayOffset;
	}

	public void setByteArrayOffset(int byteArrayOffset) {
		this.byteArrayOffset = byteArrayOffset;
	}

	@Override
	public int getByteArrayLength() {
		return byteArrayLength;
	}

	public void setByteArrayLength(int byteArrayLength) {
		this.byteArrayLength = byteArrayLength;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public byte getIndex() {
		return index;
	}

	public void setIndex(byte index) {
		this.index = index;
	}

	public int getDataOffset() {
		return dataOffset;
	}

	public void setDataOffset(int dataOffset) {
		this.dataOffset = dataOffset;
	}

	public int getDataLength() {
		return dataLength;
	}

	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	/**
	 * 回收,清空全部字段
	 */
	public void recycle() {
		// Dropping the array reference lets it be collected and keeps a reused frame from exposing
		// the previous frame's bytes.
		byteArray = null;
		byteArrayOffset = 0;
		byteArrayLength = 0;
		id = 0;
		index = 0;
		dataOffset = 0;
		dataLength = 0;
	}
}
