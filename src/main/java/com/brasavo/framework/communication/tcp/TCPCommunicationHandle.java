/*
 * Wraps one MINA IoSession as a communication handle. Outgoing packets are turned into a
 * ByteBuffer, wrapped in an IoBuffer and written to the session, and the write future's outcome is
 * reported to the caller's SendCallbackHandler. Incoming buffers come in through handleRead and go
 * to handleLocalReceivedPacket together with the session's remote address. Started and stopped
 * state comes only from whether the session is set and connected, so start has nothing to do and
 * shutdown closes the session. The handle also builds HMP response senders that reply over this
 * same handle.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.BytesTool;
import com.brasavo.framework.communication.BasicCommunicationHandle;
import com.brasavo.framework.communication.ByteArrayPacket;
import com.brasavo.framework.communication.ByteBufferPacket;
import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.SendCallbackHandler;
import com.brasavo.framework.communication.TransportProtocol;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.hmp.HMPAppPacket;
import com.brasavo.framework.communication.protocol.hmp.HMPResponseSenderFactory;
import com.brasavo.framework.communication.protocol.hmp.HMPSender;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;

/**
 * TCP 通信 handle
 */
public class TCPCommunicationHandle extends BasicCommunicationHandle implements HMPResponseSenderFactory {

	/**
	 * May be null until set. localSend0 checks it for null, but shutdown, handleRead and
	 * getLocalAddress use it directly.
	 */
	private IoSession session;
	/**
	 * @return the session
	 */
	public IoSession getIoSession() {
		return this.session;
	}

	/**
	 * @param session
	 *            the session to set
	 */
	public void setSession(IoSession session) {
		this.session = session;
	}

	/**
	 * Shared by every instance and used only to build default names; nextSequence is synchronized
	 * so handles created at the same time still get distinct numbers.
	 */
	private static int sequence;

	private static synchronized int nextSequence() {
		return ++sequence;
	}

	/**
	 * @param session
	 */
	public TCPCommunicationHandle(IoSession session) {
		this(session, null);
	}

	/**
	 * One logger for all TCP handles, installed by the constructor; its FINEST level decides
	 * whether localSend0 builds a hex dump of each send.
	 */
	private static Logger tcpLogger = Logger.getLogger("MinaTCP");

	/**
	 * @param session
	 * @param name
	 */
	public TCPCommunicationHandle(IoSession session, String name) {
		super();
		this.session = session;
		if (name == null) {
			// The number comes from the shared counter, so the third handle created without a name
			// is called "MinaTCP.3".
			name = new StringBuilder("MinaTCP.").append(nextSequence()).toString();
		}
		this.setName(name);
		setLogger(tcpLogger);
	}

	@Override
	protected boolean useSendThread() {
		return false;
	}

	@Override
	public boolean isStart() {
		// Reads the field once so the null check and isConnected act on the same session even if
		// setSession replaces it meanwhile.
		IoSession session = this.session;
		if (session == null || !session.isConnected()) {
			return false;
		}
		return true;
	}

	@Override
	public TransportProtocol protocol() {
		return TransportProtocol.TCP;
	}

	@Override
	public State getState() {
		return isStart() ? State.STARTED : State.STOPPED;
	}

	@Override
	public Object start() throws IOException {
		// nothing to start, just return the IoSession as state
		return session;
	}

	@Override
	public Object shutdown() throws IOException {
		// close the session immediately
		return session.close(true);
	}

	@Override
	protected void localSend0(Object message, final SendCallbackHandler callback) throws IOException {
		final IoSession session = this.session;
		if (session == null) {
			throw new IOException("not start yet!");
		}
		final CommunicationHandle handle = this;
		final StringBuilder logBuf;
		ByteBuffer buf;
		// ByteBufferPacket gives its buffer as is, and ByteArrayPacket's array is wrapped over its
		// offset and length without copying. Any other message must already be a ByteBuffer, or
		// the cast fails.
		if (message instanceof ByteBufferPacket) {
			ByteBufferPacket bufferPacket = (ByteBufferPacket) message;
			buf = bufferPacket.getByteBuffer();
		} else if (message instanceof ByteArrayPacket) {
			ByteArrayPacket arrayPacket = (ByteArrayPacket) message;
			buf = ByteBuffer.wrap(arrayPacket.getByteArray(), arrayPacket.getByteArrayOffset(),
					arrayPacket.getByteArrayLength());
		} else {
			buf = (ByteBuffer) message;
		}
		// The dump is built before the write, while the buffer still holds the unsent bytes.
		// Capacity is two hex characters per byte plus 64, so a 100-byte send reserves 264
		// characters.
		if(logger != null && logger.isLoggable(Level.FINEST)){
			logBuf = new StringBuilder((buf.remaining() << 1) + 64).append("TCP send data finish: ").append(session.getRemoteAddress()).append(", data:").append(
			BytesTool.byteBufferToHexString(buf));
		}else{
			logBuf = null;
		}
		IoBuffer ioBuffer = IoBuffer.getAllocator().wrap(buf);
		final WriteFuture writeFuture = session.write(ioBuffer);
		// The listener runs when the write finishes. An exception is passed to the callback, and a
		// completed write logs the prepared dump and reports success. A future that is neither
		// failed nor written gets a generic exception.
		writeFuture.addListener(new IoFutureListener<IoFuture>() {
			@Override
			public void operationComplete(IoFuture future) {
				Throwable ex = writeFuture.getException();
				if (ex != null) {
					callback.onSendException(ex, handle);
				} else if (writeFuture.isWritten()) {
					if(logger != null 
							&& logger.isLoggable(Level.FINEST)
							&& logBuf != null){
						logger.finest(logBuf.toString());
					}
					callback.onSendCompleted(handle);
				} else {
					callback.onSendException(new Exception("can not write complete!"), handle);
				}
			}
		});
	}

	/**
	 * Any non-IOException from packet handling is wrapped, so callers only ever see IOException.
	 */
	public void handleRead(IoBuffer receiveMessage) throws IOException {
		ByteBuffer buf = receiveMessage.buf();
		try {
			handleLocalReceivedPacket(buf, session.getRemoteAddress());
		} catch (Exception e) {
			if (e instanceof IOException) {
				throw ((IOException) e);
			}
			throw new IOException(e);
		}
	}

	@Override
	public SocketAddress getLocalAddress() {
		return session.getLocalAddress();
	}

	/**
	 * Both local hooks return null because this handle's lifecycle follows the session, through
	 * start and shutdown above.
	 */
	@Override
	protected Object localStart() throws IOException {
		return null;
	}

	@Override
	protected Object localShutdown() throws IOException {
		return null;
	}

	@Override
	public ResponseSender createResponseSender(HMPAppPacket receiverPacket) {
		// The reply carries the received packet's remote send id, so the peer can match the
		// response to its request.
		HMPSender sender = new HMPSender(this, receiverPacket);
		sender.setRemoteSendId(receiverPacket.getRemoteSendId());
		return sender;
	}

	@Override
	public int getAttemptsToSend() {
		return 1;
	}
}
