/*
 * Converts between a raw byte stream and HMP frames. handleRead pushes each incoming byte through
 * a state machine: it finds DLE STX, collects the escaped 4-byte length, the data and the 4-byte
 * CRC into one reusable buffer, and on DLE ETX with a matching CRC passes a fresh copy of the data
 * to the previous handler. toFrameBuffer builds an outgoing frame the same way in reverse, and
 * handleWrite applies it to every packet. The state, length, escape flag, CRC and buffer persist
 * across handleRead calls, so one frame may span several reads. Any malformed byte resets the
 * parser to wait for a start DLE and throws IllegalStateException.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.CRC;
import com.brasavo.framework.communication.AbstractProtocolHandler;
import com.brasavo.framework.communication.ByteBufferPacket;
import com.brasavo.framework.communication.ProtocolContext;

import java.nio.ByteBuffer;

/**
 * HMP流式协议处理器
 *	<p>一个机器间数据帧结构: {@code <0x11><0x22><data len><data> <crc><0x11><0x33>}</p>
 *	<p>data len:4字节,Big-Endian顺序,表示data字节长度</p>
 *	<p>crc:表示(datalen+data)的CRC校验码,crc由协议帧自动生成</p>
 *	<p>当帧数据中0x11转移为[0x11 0x00]<p>
 */
public class HMPStreamProtocolHandler extends AbstractProtocolHandler {

	private static final byte DLE = (byte) 0x11;

	private static final byte STX = (byte) 0x22;

	private static final byte ETX = (byte) 0x33;

	private static final byte ENC = (byte) 0x00;

	/**
	 * Parser states, in the order a well-formed frame passes through them; every error path
	 * returns to WAIT_BEGIN_DLE.
	 */
	private static final byte WAIT_BEGIN_DLE = 0;

	private static final byte WAIT_BEGIN_STX = 1;

	private static final byte WAIT_DATA_LEN = 2;

	private static final byte WAIT_DATA = 3;

	private static final byte WAIT_CRC = 4;

	private static final byte WAIT_END_DLE = 5;

	private static final byte WAIT_END_ETX = 6;

	public static final int MAX_DATA_LEN = 1 * 1024 * 1024;

	private byte state = WAIT_BEGIN_DLE;

	/**
	 * Decoded data length; in cacheBuf the data occupies positions 0 to len-1 and the received CRC
	 * occupies len to len+3.
	 */
	private int len = 0;

	private ByteBuffer cacheBuf;

	/**
	 * Set after a stored DLE: the next byte must be ENC, which is consumed but not stored.
	 */
	private boolean waitENC = false;

	/**
	 * Running CRC over the received length and data bytes, including the ENC escape bytes, which
	 * matches how toFrameBuffer computes it; the CRC bytes themselves are never fed in.
	 */
	private CRC crc = new CRC();

	private int maxBufLength;

	public HMPStreamProtocolHandler(){
		this(MAX_DATA_LEN);
	}

	/**
	 * A non-positive limit falls back to MAX_DATA_LEN (1 MiB).
	 */
	public HMPStreamProtocolHandler(int maxBufLength){
		if(maxBufLength<=0){
			maxBufLength = MAX_DATA_LEN;
		}
		this.maxBufLength = maxBufLength;
	}

	/**
	 * Grows the buffer only when it is too small, then sets the limit to size so that
	 * hasRemaining() marks the end of the field being collected.
	 */
	private void setSize(int size){
		if(cacheBuf==null || cacheBuf.capacity() < size){
			resize(size);
		}
		cacheBuf.limit(size);
	}

	/**
	 * Rounds up to the next power of two strictly above newCapacity, with a minimum of 8: 100
	 * smears to 127 and becomes 128, while exactly 128 becomes 256. If the rounding overflows to a
	 * negative value, halving gives 2^30. Bytes from 0 up to the old limit are copied, and the old
	 * position is kept.
	 */
	protected void resize(int newCapacity){
		int newSize = 8;
		if(newCapacity>=newSize){
			newSize = newCapacity;
			newSize |= newSize >>> 1;
			newSize |= newSize >>> 2;
			newSize |= newSize >>> 4;
			newSize |= newSize >>> 8;
			newSize |= newSize >>> 16;
			newSize++;
			if(newSize<0){
				newSize >>>= 1;
			}
		}
		ByteBuffer bb = ByteBuffer.allocate(newSize);
		if(cacheBuf!=null){
			int pos = cacheBuf.position();
			cacheBuf.position(0);
			bb.put(cacheBuf);
			bb.position(pos);
		}
		cacheBuf = bb;
	}

	@Override
	synchronized protected boolean handleRead(ProtocolContext ctx) throws Exception{
		Object msg = ctx.getMessage();
		if(msg==null){
			throw new IllegalStateException("receive bytebuffer is null!");
		}
		ByteBuffer byteBuffer = (ByteBuffer)msg;
		int pos = byteBuffer.position();
		// The first call sizes the buffer to the size of the input.
		if(cacheBuf==null){
			setSize(byteBuffer.remaining());
		}
		while(byteBuffer.hasRemaining()){
			byte current = byteBuffer.get();
			switch(state){
			case WAIT_BEGIN_DLE:
				// Bytes before a DLE are skipped. At a frame start the buffer is cleared and given
				// at least 128 bytes, so the length field always fits.
				if(current==DLE){
					cacheBuf.clear();
					if(cacheBuf.remaining()<128){
						setSize(128);
					}
					len = 0;
					state = WAIT_BEGIN_STX;
					waitENC = false;
					crc.init();
				}
				break;
			case WAIT_BEGIN_STX:
				if(current==STX){
					state = WAIT_DATA_LEN;
				}else{
					state = WAIT_BEGIN_DLE;
					throw new IllegalStateException("parse data error! invalid byte:0x"+Integer.toHexString(current&0xff));
				}
				break;
			case WAIT_DATA_LEN:
				crc.updateByte(current);
				// An ENC after a stored DLE is consumed. If it follows the fourth length byte,
				// control falls through to decode the length.
				if(waitENC){
					if(current==ENC){
						waitENC = false;
						// the escape byte itself is not stored
						if(cacheBuf.position()<4){
							break;
						}
					}else{
						state = WAIT_BEGIN_DLE;
						throw new IllegalStateException("parse data error! invalid byte:0x"+Integer.toHexString(current&0xff)+" 0x11 not escape! Discarded!");
					}
				}
				if(cacheBuf.position()<4){
					if(cacheBuf.hasRemaining()){
						cacheBuf.put(current);
						waitENC = current == DLE ? true : false;
					}else{
						state = WAIT_BEGIN_DLE;
						throw new IllegalStateException("parse data error! invalid byte:0x"+Integer.toHexString(current&0xff));
					}
				}
				if(!waitENC ){
					if(cacheBuf.position() ==4){
						cacheBuf.rewind();
						// The length is read big-endian: 00 00 01 00 gives len 256, and
						// setSize(260) then reserves room for the data plus the CRC.
						len = cacheBuf.getInt();
						if(len>getMaxLength()){
							state = WAIT_BEGIN_DLE;
							throw new IllegalStateException("parse data error! data len:" + len + " A data frame is too long! Discarded");
						}
						cacheBuf.rewind();
						// A zero length skips straight to the CRC; a negative length is rejected.
						if(len==0){
							setSize(len + 4);
							state = WAIT_CRC;
						}else if(len >0){
							setSize(len + 4);
							state = WAIT_DATA;
						}else{
							state = WAIT_BEGIN_DLE;
							throw new IllegalStateException("parse data error! invalid byte:0x"+Integer.toHexString(current&0xff));
						}
					}else if(cacheBuf.position()>4){
						state = WAIT_BEGIN_DLE;
						throw new IllegalStateException("parse data error! invalid byte:0x"+Integer.toHexString(current&0xff) + " A data frame is too long! Discarded");
					}
				}
				break;
			case WAIT_DATA:
				crc.updateByte(current);
				if(waitENC){
					if(current==ENC){
						waitENC = false;
						if(cacheBuf.position() <len){
							break;
						}
					}else{
						state = WAIT_BEGIN_DLE;
						throw new IllegalStateException("parse data error! invalid byte:0x"+Integer.toHexString(current&0xff)+" 0x11 not escape! Discarded!");
					}
				}
				if(cacheBuf.position() <len){
					if(cacheBuf.hasRemaining()){
						cacheBuf.put(current);
						waitENC = current == DLE ? true : false;
					}else{
						state = WAIT_BEGIN_DLE;
						throw new IllegalStateException("parse data error! invalid byte:0x"+Integer.toHexString(current&0xff));
					}
				}
				// The parser moves on to WAIT_CRC only after any escape that follows the last data
				// byte has been consumed.
				if(!waitENC){
					if(cacheBuf.position() == len){
						state = WAIT_CRC;
					}else if(cacheBuf.position() > len){
						state = WAIT_BEGIN_DLE;
						throw new IllegalStateException("parse data error! invalid byte:0x"+Integer.toHexString(current&0xff));
					}
				}
				break;
			// The CRC bytes are unescaped the same way but are not added to crc; they are stored
			// at len to len+3.
			case WAIT_CRC:
				if(waitENC){
					if(current==ENC){
						waitENC = false;
						if(cacheBuf.position() - len < 4){
							break;
						}
					}else{
						state = WAIT_BEGIN_DLE;
						throw new IllegalStateException("parse data error! invalid byte:0x"+Integer.toHexString(current&0xff));
					}
				}
				if(cacheBuf.position() - len < 4){
					if(cacheBuf.hasRemaining()){
						cacheBuf.put(current);
						waitENC = current == DLE ? true : false;
					}else{
						state = WAIT_BEGIN_DLE;
						throw new IllegalStateException("parse data error! invalid byte:0x"+Integer.toHexString(current&0xff));
					}
				}
				if(!waitENC){
					if(cacheBuf.position() - len == 4){
						state = WAIT_END_DLE;
					}else if(cacheBuf.position() - len  > 4){
						state = WAIT_BEGIN_DLE;
						throw new IllegalStateException("parse data error! invalid byte:0x"+Integer.toHexString(current&0xff));
					}
				}
				break;
			case WAIT_END_DLE:
				if(current==DLE){
					state = WAIT_END_ETX;
				}else{
					state = WAIT_BEGIN_DLE;
					throw new IllegalStateException("parse data error! invalid byte:0x"+Integer.toHexString(current&0xff));
				}
			break;
			case WAIT_END_ETX:
				try{
					if(current==ETX){
						// Reads the received CRC stored after the data. It then copies only
						// positions 0 to len-1 into a new buffer, so the downstream message does
						// not share cacheBuf, which the next frame reuses.
						cacheBuf.position(len);
						if(cacheBuf.remaining()>=4){
							int actualCRC = cacheBuf.getInt();
							if(crc.getDigest() == actualCRC){
								cacheBuf.position(len);
								cacheBuf.flip();
								ByteBuffer eb = ByteBuffer.allocate(cacheBuf.remaining());
								eb.put(cacheBuf);
								cacheBuf.flip();
								eb.flip();
								ctx.setMessage(eb);
								if(getPreviousProtocolHandler() != null){
									getPreviousProtocolHandler().protocolHandle(ctx);
								}
								state = WAIT_BEGIN_DLE;
							} else{
								state = WAIT_BEGIN_DLE;
								throw new IllegalStateException("parse data error! invalid byte:0x"+Integer.toHexString(current&0xff) + "CRC check fails! expect:" + crc.getDigest() + " actual:" + actualCRC);
							}
						}else{
							state = WAIT_BEGIN_DLE;
							throw new IllegalStateException("parse data error! invalid byte:0x"+Integer.toHexString(current&0xff));
						}
					}else{
						state = WAIT_BEGIN_DLE;
						throw new IllegalStateException("parse data error! invalid byte:0x"+Integer.toHexString(current&0xff));
					}
				} finally{
					state = WAIT_BEGIN_DLE;
				}
				break;
			default:
				state = WAIT_BEGIN_DLE;
				break;
			}
		}
		// Restores the input position after a full pass. A thrown error skips this step and leaves
		// the rest of the input unread.
		byteBuffer.position(pos);
		return false;
	}

	@Override
	protected boolean handleWrite(ProtocolContext ctx) throws Exception{
		Object msg = ctx.getMessage();
		ByteBufferPacket[] sendPackets = (ByteBufferPacket[]) msg;
		if(sendPackets==null || sendPackets.length <=0){
			return false;
		}
		int count = sendPackets.length;
		for(int i=0;i<count;i++){
			ByteBuffer dataBuf = sendPackets[i].getByteBuffer();
			sendPackets[i].setByteBuffer(toFrameBuffer(dataBuf));
		}
		return true;
	}

	public ByteBuffer toFrameBuffer(ByteBuffer dataBuf)throws IllegalArgumentException{
		int startPos = dataBuf.position();
		int len = dataBuf.remaining();
		if (len > getMaxFrameDataLength()) {
			throw new IllegalArgumentException("data is to long! max length:" + getMaxFrameDataLength());
		}
		// Worst case, every length, data and CRC byte is a DLE and doubles, plus DLE STX and DLE
		// ETX: 10 data bytes need 2*18+4 = 40.
		ByteBuffer frame = ByteBuffer.allocate(2 * (len + 8) + 4);
		frame.put(DLE);
		frame.put(STX);
		byte[] headerBytes = new byte[4];

		// putInt followed by get pulls out the big-endian length bytes, which are then rewritten
		// over themselves with escapes inserted.
		int markPos = frame.position();
		frame.putInt(len);
		frame.position(markPos);
		frame.get(headerBytes);

		frame.position(markPos);

		CRC crc = new CRC();
		for(int i=0;i<headerBytes.length;i++){
			byte headerByte = headerBytes[i];
			frame.put(headerByte);
			crc.updateByte(headerByte);
			if (headerByte == DLE) {
				frame.put(ENC);
				crc.updateByte(ENC);
			}
		}

		while(dataBuf.hasRemaining()){
			byte b = dataBuf.get();
			frame.put(b);
			crc.updateByte(b);
			if (b == DLE) {
				frame.put(ENC);
				crc.updateByte(ENC);
			}
		}

		// The CRC is split into bytes and escaped in the same way, but those bytes and their ENC
		// never enter the CRC.
		markPos = frame.position();
		frame.putInt(crc.getDigest());
		frame.position(markPos);
		frame.get(headerBytes, 0, 4);

		frame.position(markPos);

		for (int i = 0; i < 4; i++) {
			frame.put(headerBytes[i]);
			if (headerBytes[i] == DLE) {
				frame.put(ENC);
			}
		}

		frame.put(DLE);
		frame.put(ETX);
		frame.flip();
		// The source position is restored, and the returned frame is flipped, ready for reading.
		dataBuf.position(startPos);
		return frame;
	}

	/**
	 * Guards against an override of getMaxFrameDataLength returning a non-positive limit.
	 */
	private int getMaxLength(){
		int maxLength = getMaxFrameDataLength();
		if(maxLength<=0){
			maxLength = MAX_DATA_LEN;
		}
		return maxLength;
	}

	protected int getMaxFrameDataLength(){
		return maxBufLength;
	}
}
