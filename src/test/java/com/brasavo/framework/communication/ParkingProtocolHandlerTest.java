package com.brasavo.framework.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brasavo.framework.KeyManager;
import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.hmp.SymmetricCryptoFactory;
import com.brasavo.framework.impl.DefaultKeyManager;

import java.nio.ByteBuffer;
import java.security.Key;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * 调用方的 ParkingProtocolHandler 子类, 经 TLVProtocolHandler 在两个内存句柄之间收发
 */
public class ParkingProtocolHandlerTest {

	/** 调用方的策略: 帧头为4字节id, 一帧最多64字节, 可选AES加密 */
	static class CallerParkingHandler extends ParkingProtocolHandler {
		final CryptoFactory crypto;

		CallerParkingHandler(CryptoFactory crypto) {
			this.crypto = crypto;
		}

		@Override
		protected Object getUniqueFrameKey(ParkingSocketAddress destAddress, int id) {
			return "frame:" + destAddress.getAddress() + ":" + destAddress.getDevice() + ":" + destAddress.getPort();
		}

		@Override
		protected Object getAckKey(ParkingSocketAddress sourceAddress, byte seq) {
			return "ack:" + sourceAddress.getAddress() + ":" + (seq & 0xff);
		}

		@Override
		protected int getSingleMaxDataLength() {
			return 64;
		}

		@Override
		protected int getFrameHeadLength() {
			return 4;
		}

		@Override
		protected void handleFramePacket(ParkingDataFramePacket packet, ProtocolContext ctx) {
			ctx.setMessage(packet.getFrameList().toArray(new ByteArrayPacket[0]));
		}

		@Override
		protected boolean getDefaultNeedEncrypt() {
			return crypto != null;
		}

		@Override
		protected ByteBuffer encrypt(ByteBuffer buffer) throws Exception {
			return crypto.encrypt(buffer);
		}

		@Override
		protected ByteBuffer decrypt(ByteBuffer buffer) throws Exception {
			return crypto.decrypt(buffer);
		}
	}

	/** 读链最前端: 记下收到的 TLV 包 */
	static class Sink extends AbstractProtocolHandler {
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

		@Override
		protected boolean handleRead(ProtocolContext ctx) {
			received.add(ctx.getMessage());
			return false;
		}

		@Override
		protected boolean handleWrite(ProtocolContext ctx) {
			return true;
		}
	}

	/** 发送结果: completed / timeout / 异常 */
	static class Result implements SendCallbackHandler {
		final BlockingQueue<Object> result = new LinkedBlockingQueue<Object>();

		@Override
		public void onSendCompleted(CommunicationHandle handle) {
			result.add("completed");
		}

		@Override
		public void onSendException(Throwable exception, CommunicationHandle handle) {
			result.add(exception);
		}

		@Override
		public void onSendTimeout(CommunicationHandle handle) {
			result.add("timeout");
		}
	}

	private final Sink sink = new Sink();

	/** 发送一个数据TLV, 返回发送结果 */
	private Object send(MemoryHandle sender, byte[] data) throws Exception {
		AppTLVPacket packet = new AppTLVPacket((byte) 0x05, (byte) 0, data);
		ParkingSocketAddress target = new ParkingSocketAddress();
		target.setAddress((short) 0x12);
		target.setDevice((byte) 3);
		target.setPort((byte) 1);
		packet.setAttribute("send.target.address", target);
		Result result = new Result();
		sender.send(packet, result);
		return result.result.poll(5, TimeUnit.SECONDS);
	}

	private byte[] receivedData() throws Exception {
		AppTLVPacket p = (AppTLVPacket) sink.received.poll(5, TimeUnit.SECONDS);
		byte[] out = new byte[p.getDataValueLength()];
		System.arraycopy(p.getDataValue(), p.getDataValueOffset(), out, 0, out.length);
		return out;
	}

	private void pair(CryptoFactory crypto, byte[]... messages) throws Exception {
		MemoryHandle a = new MemoryHandle(new TLVProtocolHandler(), new CallerParkingHandler(crypto));
		MemoryHandle b = new MemoryHandle(sink, new TLVProtocolHandler(), new CallerParkingHandler(crypto));
		a.peer = b;
		b.peer = a;
		for (byte[] m : messages) {
			assertEquals("completed", send(a, m));
			assertArrayEquals(m, receivedData());
		}
		a.shutdown();
		b.shutdown();
	}

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (i * 31 + 7);
		}
		return b;
	}

	@Test
	public void singleAndMultiFrameMessagesArriveWholeAndAreAcked() throws Exception {
		pair(null, bytes(20), bytes(1000));
	}

	@Test
	public void encryptedMessagesArriveDecrypted() throws Exception {
		final Key key = new DefaultKeyManager().getKey(KeyManager.KEY_NAME_CONN);
		pair(new SymmetricCryptoFactory(new SymmetricKeyGetter() {
			@Override
			public Key getKey() {
				return key;
			}
		}), bytes(20), bytes(1000));
	}

	@Test
	public void lostAckEndsInSendTimeout() throws Exception {
		MemoryHandle a = new MemoryHandle(new TLVProtocolHandler(), new CallerParkingHandler(null));
		assertEquals("timeout", send(a, bytes(10)));
		assertNull(sink.received.poll());
		a.shutdown();
	}
}
