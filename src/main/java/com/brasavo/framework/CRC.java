/*
 * Wraps a CRC32 that accumulates bytes one at a time: call init before each new sum, then
 * updateByte for each byte, then getDigest.
 */
package com.brasavo.framework;

import java.util.zip.CRC32;

/**
 * 逐字节计算CRC-32校验码
 */
public class CRC {

	private CRC32 crc32 = new CRC32();

	/**
	 * 重新开始计算
	 */
	public void init() {
		crc32.reset();
	}

	public void updateByte(byte b) {
		crc32.update(b);
	}

	/**
	 * 当前校验码,不改变状态
	 */
	public int getDigest() {
		// The unsigned 32-bit value is cast to int, so digests above 0x7FFFFFFF come out negative.
		return (int) crc32.getValue();
	}
}
