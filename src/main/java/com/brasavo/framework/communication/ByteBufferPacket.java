/*
 * Exposes a ByteBuffer as a ByteArrayPacket, optionally tagged with a socket address. The array
 * view is computed lazily on the first getter call. A heap buffer's own array is shared at the
 * matching offset, while other buffers have their bytes copied into a new array. setByteBuffer
 * with a different buffer resets the view, so the next getter recomputes it.
 */
package com.brasavo.framework.communication;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

public class ByteBufferPacket implements ByteArrayPacket {
	private ByteBuffer byteBuffer;
	private SocketAddress socketAddress;
	private byte[] data;
	private int offset;
	private int length;
	private boolean isinit;

	public ByteBufferPacket(ByteBuffer byteBuffer) {
		this(byteBuffer, null);
	}

	public ByteBufferPacket(ByteBuffer byteBuffer, SocketAddress socketAddress) {
		// until init() runs, offset/length hold the buffer's position/limit
		if (byteBuffer != null) {
			offset = byteBuffer.position();
			length = byteBuffer.limit();
		}
		this.byteBuffer = byteBuffer;
		this.socketAddress = socketAddress;
	}

	/**
	 * Temporarily applies the position and limit captured earlier, then restores them, so the
	 * caller's buffer state ends unchanged. For example, a heap buffer with arrayOffset 4,
	 * position 2 and limit 10 gives offset 6 and length 8.
	 */
	private void init() {
		if (!isinit) {
			if (byteBuffer != null) {
				int pos = byteBuffer.position();
				int limit = byteBuffer.limit();
				byteBuffer.position(offset);
				byteBuffer.limit(length);
				if (byteBuffer.hasArray()) {
					data = byteBuffer.array();
					offset = byteBuffer.arrayOffset() + byteBuffer.position();
					length = byteBuffer.remaining();
				} else {
					data = new byte[byteBuffer.remaining()];
					byteBuffer.get(data);
					offset = 0;
					length = data.length;
				}
				byteBuffer.position(pos);
				byteBuffer.limit(limit);
			} else {
				data = null;
				offset = 0;
				length = 0;
			}
			isinit = true;
		}
	}

	@Override
	public byte[] getByteArray() {
		init();
		return data;
	}

	@Override
	public int getByteArrayOffset() {
		init();
		return offset;
	}

	@Override
	public int getByteArrayLength() {
		init();
		return length;
	}

	public ByteBuffer getByteBuffer() {
		return byteBuffer;
	}

	public SocketAddress getSocketAddress() {
		return socketAddress;
	}

	public void setSocketAddress(SocketAddress socketAddress) {
		this.socketAddress = socketAddress;
	}

	public void setByteBuffer(ByteBuffer byteBuffer) {
		// Passing the same buffer keeps the computed view; passing null keeps the old values, but
		// init then sets data to null and offset and length to 0.
		if (this.byteBuffer != byteBuffer) {
			this.byteBuffer = byteBuffer;
			if (byteBuffer != null) {
				offset = byteBuffer.position();
				length = byteBuffer.limit();
			}
			isinit = false;
		}
	}

}
