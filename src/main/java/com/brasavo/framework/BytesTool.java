/*
 * Packs and unpacks big-endian ints and renders bytes as uppercase hex. bytesToInt delegates to
 * makeInt, and byteBufferToHexString copies the readable bytes before passing them to
 * byteArrayToHexString.
 */
package com.brasavo.framework;

import java.nio.ByteBuffer;

/**
 * 字节工具,多字节数值均为Big-Endian(高位在前)
 */
public class BytesTool {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * 由4个字节组成int
	 * @param b3 最高位字节
	 * @param b2
	 * @param b1
	 * @param b0 最低位字节
	 */
	public static int makeInt(byte b3, byte b2, byte b1, byte b0) {
		// Masking with 0xff stops sign extension, so byte 0x80 contributes 128 rather than -128;
		// for example, bytes 01 02 03 04 give 0x01020304.
		return ((b3 & 0xff) << 24) | ((b2 & 0xff) << 16) | ((b1 & 0xff) << 8) | (b0 & 0xff);
	}

	/**
	 * 从offset开始读取4个字节组成int
	 */
	public static int bytesToInt(byte[] b, int offset) {
		return makeInt(b[offset], b[offset + 1], b[offset + 2], b[offset + 3]);
	}

	/**
	 * int转为4个字节
	 */
	public static byte[] intToBytes(int value) {
		// The unsigned shifts and byte casts keep the low 8 bits of each shift; for example, -1
		// gives FF FF FF FF.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/**
	 * 字节数组转十六进制字符串,每个字节两位,无分隔符
	 */
	public static String byteArrayToHexString(byte[] b, int offset, int length) {
		StringBuilder s = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			// The high nibble is written before the low nibble, and masking after the shift keeps
			// the index in 0..15, so byte -1 yields "FF".
			s.append(HEX_DIGITS[(b[i] >> 4) & 0x0f]).append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return s.toString();
	}

	/**
	 * 缓冲区position到limit之间的数据转十六进制字符串,不改变缓冲区的position
	 */
	public static String byteBufferToHexString(ByteBuffer buf) {
		// Reading through a duplicate advances only the copy's position, which leaves the caller's
		// buffer position unchanged.
		ByteBuffer b = buf.duplicate();
		byte[] bs = new byte[b.remaining()];
		b.get(bs);
		return byteArrayToHexString(bs, 0, bs.length);
	}
}
