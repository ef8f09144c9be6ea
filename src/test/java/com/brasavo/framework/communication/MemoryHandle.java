package com.brasavo.framework.communication;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Arrays;

/**
 * 测试用的内存通信句柄: 发送的每一帧复制一份交给对端的读链, peer 为 null 时丢弃
 */
public class MemoryHandle extends BasicCommunicationHandle {

	MemoryHandle peer;
	private boolean started;

	/** 按 [应用处理者, 协议处理者, RootWriteProtocolHandler] 组成链并启动 */
	MemoryHandle(ProtocolHandler... handlers) throws IOException {
		ReadWriteProtocolHandlerChain chain = new ReadWriteProtocolHandlerChain();
		for (ProtocolHandler h : handlers) {
			chain.appendNextProtocolHandler(h);
		}
		setProtocolHandlerChain(chain.appendNextProtocolHandler(new RootWriteProtocolHandler()));
		setName(toString());
		start();
	}

	@Override
	protected Object localStart() {
		started = true;
		return null;
	}

	@Override
	protected Object localShutdown() {
		started = false;
		return null;
	}

	@Override
	protected void localSend0(Object packet, SendCallbackHandler hanlder) throws IOException {
		ByteArrayPacket p = (ByteArrayPacket) packet;
		byte[] bytes = Arrays.copyOfRange(p.getByteArray(), p.getByteArrayOffset(), p.getByteArrayOffset() + p.getByteArrayLength());
		if (peer != null) {
			try {
				peer.handleLocalReceivedPacket(new ByteArrayPacket.SimpleByteArrayPacket(bytes), null);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		hanlder.onSendCompleted(this);
	}

	@Override
	public boolean isStart() {
		return started;
	}

	@Override
	public TransportProtocol protocol() {
		return TransportProtocol.CAN;
	}

	@Override
	public State getState() {
		return started ? State.STARTED : State.STOPPED;
	}

	@Override
	public SocketAddress getLocalAddress() {
		return null;
	}
}
