package com.brasavo.framework.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brasavo.framework.BytesTool;

import java.nio.ByteBuffer;

import org.junit.Test;

public class TLVProtocolTest {

	private final TLVProtocol tlv = TLVProtocol.getInstance();

	private static String hex(ByteBuffer buf) {
		return BytesTool.byteBufferToHexString(buf);
	}

	@Test
	public void nestedTreeEncodesDecodesAndReencodesTheSame() throws Exception {
		AppTLVPacket root = new AppTLVPacket(tlv.generateMainTag((byte) 1, true, true), (byte) 9, null);
		root.appendChild(new AppTLVPacket((byte) 2, (byte) 0, new byte[] { 1, 2, 3 }));
		AppTLVPacket inner = new AppTLVPacket(tlv.generateMainTag((byte) 3, false, true), (byte) 0, null);
		inner.appendChild(new AppTLVPacket(tlv.generateMainTag((byte) 4, true, false), (byte) 7, new byte[200]));
		root.appendChild(inner);

		ByteBuffer encoded = tlv.parseTLVPacketToByteBuffer(root);
		String bytes = hex(encoded);
		assertTrue(bytes, bytes.startsWith("C10980D4" + "0203010203" + "4380CC" + "840780C8"));
		AppTLVPacket decoded = tlv.parseByteBufferToTLVPacket(encoded);
		assertEquals(2, decoded.getChildren().size());
		assertEquals(bytes, hex(tlv.parseTLVPacketToByteBuffer(decoded)));
	}

	@Test
	public void packetWithOffsetEncodesOnlyItsSlice() {
		AppTLVPacket p = new AppTLVPacket((byte) 5, (byte) 0, new byte[] { 0x55, 0x66, 0x77, 0x11, 0x22 }, 3, 2);
		assertEquals("05021122", hex(tlv.parseTLVPacketToByteBuffer(p)));
	}

	@Test
	public void truncatedStreamIsRefused() {
		try {
			tlv.parseByteBufferToTLVPacket(ByteBuffer.wrap(new byte[] { 0x05, 0x04, 0x11, 0x22 }));
			fail();
		} catch (Exception e) {
			assertEquals("错误解析TLV,数据:05041122", e.getMessage());
		}
	}
}
