package com.brasavo.framework.communication.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brasavo.framework.communication.AbstractProtocolHandler;
import com.brasavo.framework.communication.OpType;
import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.ReadWriteProtocolHandlerChain;
import com.brasavo.framework.communication.protocol.hmp.HMPStreamProtocolHandler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * TCP帧(0xFA转义, CRC16)与HMP流帧(0x11转义, CRC-32)
 */
public class FrameProtocolTest {

	private static final byte[] PAYLOAD = { (byte) 0xFA, 1, (byte) 0xFA, (byte) 0xFA, 0x11, 2, 0x11, 0, (byte) 0xFA };

	@Test
	public void tcpFramePayloadWithEscapesSurvivesWriteAndParse() {
		ByteBuffer frame = TcpFrameProtocolHandler.toSendBuf(ByteBuffer.wrap(PAYLOAD));
		ParseDataResult r = new TcpFrameProtocolHandler().parse(frame.duplicate());
		assertEquals(1, r.getResult());
		assertArrayEquals(PAYLOAD, (byte[]) r.getMessage());

		TcpFrameProtocolHandler parser = new TcpFrameProtocolHandler();
		for (int i = 0; i < frame.limit() - 1; i++) {
			assertEquals(0, parser.parse(ByteBuffer.wrap(new byte[] { frame.get(i) })).getResult());
		}
		r = parser.parse(ByteBuffer.wrap(new byte[] { frame.get(frame.limit() - 1) }));
		assertArrayEquals(PAYLOAD, (byte[]) r.getMessage());
	}

	@Test
	public void tcpFrameWithWrongCrcOrTailIsAnError() {
		byte[] frame = TcpFrameProtocolHandler.toSendBuf(ByteBuffer.wrap(new byte[] { 1, 2, 3 })).array();
		byte[] badCrc = frame.clone();
		badCrc[badCrc.length - 3]++;
		ParseDataResult r = new TcpFrameProtocolHandler().parse(ByteBuffer.wrap(badCrc));
		assertEquals(2, r.getResult());
		assertEquals("parse error! crc check error! ", r.getMessage());
		byte[] badTail = frame.clone();
		badTail[badTail.length - 1] = 3;
		r = new TcpFrameProtocolHandler().parse(ByteBuffer.wrap(badTail));
		assertEquals(2, r.getResult());
		assertTrue((String) r.getMessage(), ((String) r.getMessage()).startsWith("parse error! not TAIL_FLAG"));
	}

	@Test
	public void hmpStreamRefusesACorruptedFrame() throws Exception {
		final List<ByteBuffer> received = new ArrayList<ByteBuffer>();
		HMPStreamProtocolHandler stream = new HMPStreamProtocolHandler();
		ReadWriteProtocolHandlerChain chain = new ReadWriteProtocolHandlerChain().appendNextProtocolHandler(new AbstractProtocolHandler() {
			@Override
			protected boolean handleRead(ProtocolContext ctx) {
				received.add((ByteBuffer) ctx.getMessage());
				return false;
			}

			@Override
			protected boolean handleWrite(ProtocolContext ctx) {
				return true;
			}
		}).appendNextProtocolHandler(stream);
		ByteBuffer frame = stream.toFrameBuffer(ByteBuffer.wrap(PAYLOAD));

		ProtocolContext ctx = ProtocolContext.createContext(OpType.OP_READ);
		ctx.setMessage(frame.duplicate());
		chain.execute(ctx);
		assertEquals(ByteBuffer.wrap(PAYLOAD), received.get(0));

		frame.put(8, (byte) 3);
		ctx = ProtocolContext.createContext(OpType.OP_READ);
		ctx.setMessage(frame);
		try {
			chain.execute(ctx);
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("CRC check fails"));
		}
		assertEquals(1, received.size());
	}
}
