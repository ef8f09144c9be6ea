package com.brasavo.framework;

import static org.junit.Assert.assertEquals;

import java.util.zip.CRC32;

import org.junit.Test;

public class CRCTest {

	private static final byte[] CHECK = "123456789".getBytes();

	@Test
	public void crc16GivesTheCheckValue() {
		assertEquals(0xFEE8, CRC16.calculate(CHECK, 0, CHECK.length));
	}

	@Test
	public void crcMatchesCrc32() {
		CRC crc = new CRC();
		crc.updateByte((byte) 1);
		crc.init();
		for (byte b : CHECK) {
			crc.updateByte(b);
		}
		CRC32 expected = new CRC32();
		expected.update(CHECK);
		assertEquals((int) expected.getValue(), crc.getDigest());
	}
}
