package com.brasavo.framework;

import java.nio.ByteBuffer;

/**
 * 计算与可计算字节CRC 16值的实用程序类.
 */
public class CRC16 {
	/** 多项式 */
	final static int POLY = 0x8005;

	private static int[] ushCrcTab = new int[256];
	private int crcValue;

	static {
		// 高位优先的查找表
		for (int i = 0; i < ushCrcTab.length; i++) {
			int cbyte = i << 8;
			for (int j = 0; j < 8; j++) {
				cbyte = ((cbyte & 0x8000) != 0) ? (cbyte << 1) ^ POLY
						: (cbyte << 1);
			}

			// Shifts carry past bit 15, so each table entry is masked to 16 bits.
			ushCrcTab[i] = cbyte & 0xFFFF;
		}
	}

	/**
	 * 创建一个新的CRC16。
	 */
	public CRC16() {
		// Table entry 0 is always 0, so the default start value is 0.
		this(ushCrcTab[0]);
	}

	/**
	 * 创建一个CRC16个具有初始CRC值的CRC16。
	 * @param initValue 初始CRC值
	 */
	public CRC16(int initValue) {
		crcValue = initValue;
	}

	/**
	 * 使用字节数组更新CRC16检验。
	 * @param buf 需要计算校验值的缓冲区
	 * @param off 缓冲区起始索引
	 * @param len 参与校验的缓冲区有效数据长度
	 */
	public void update(byte[] buf, int off, int len) {
		crcValue = calculate(crcValue, buf, off, len);
	}

	/**
	 * 使用字节数组更新CRC16检验
	 * @param buf 可参与计算的缓冲区
	 */
	public void update(byte[] buf) {
		update(buf, 0, buf.length);
	}

	/**
	 * 使用字节更新CRC16检验。
	 * @param b 计算CRC的字节
	 */
	public void update(byte b) {
		crcValue = calculate(crcValue, b);
	}

	/**
	 * 返回当前校验和值。
	 * @return 校验和值
	 */
	public int getCRCValue() {
		return crcValue;
	}

	/**
	 * 计算数据块的校验和。
	 * @param buf 缓冲区数据
	 * @param off 缓冲区起始索引
	 * @param len 参与校验的缓冲区有效数据长度
	 * @return 缓冲区的校验和
	 */
	public static int calculate(byte[] buf, int off, int len) {
		return calculate(ushCrcTab[0], buf, off, len);
	}

	/**
	 * 使用先前计算的校验和值计算数据的校验和。
	 * @param crcValue 先前计算的校验和值
	 * @param buf 缓冲区数据
	 * @param off 缓冲区起始索引
	 * @param len 参与校验的缓冲区有效数据长度
	 * @return 缓冲区的校验和
	 */
	public static int calculate(int crcValue, byte[] buf, int off, int len) {
		final int len2 = off + len;
		for (int i = off; i < len2; i++) {
			crcValue = calculate(crcValue, buf[i]);
		}
		return crcValue;
	}

	/**
	 * 计算缓冲区剩余数据的校验和, 计算后恢复缓冲区的位置和限制。
	 * @param buffer 缓冲区数据
	 * @return 缓冲区的校验和
	 */
	public static int calculate(ByteBuffer buffer) {
		int crcValue = ushCrcTab[0];
		if (buffer.hasRemaining()) {
			int pos = buffer.position();
			int lmit = buffer.limit();
			while (buffer.hasRemaining()) {
				crcValue = calculate(crcValue, buffer.get());
			}
			// Restored so the caller can read the same bytes again.
			buffer.position(pos);
			buffer.limit(lmit);
		}
		return crcValue;
	}

	/**
	 * 计算字节值的校验和。
	 * @param crcValue 初始 CRC值
	 * @param b 计算CRC的字节
	 */
	public static int calculate(int crcValue, byte b) {
		// The low byte moves up to the high byte, masked to 16 bits; the table index is the old
		// high byte XOR the unsigned data byte. crcValue must stay within 0..0xFFFF, or the index
		// exceeds 255.
		return ((crcValue << 24) >>> 16)
				^ ushCrcTab[(crcValue >>> 8) ^ ((b << 24) >>> 24)];
	}

}
