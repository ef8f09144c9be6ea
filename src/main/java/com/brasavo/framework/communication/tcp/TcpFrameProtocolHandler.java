/*
 * Frames byte buffers for TCP and reassembles them. Each frame is 0xFA 0x01, a four-byte length,
 * the payload, a two-byte CRC16 of the payload, then 0xFA 0x02. Inside the length, payload and
 * CRC, every 0xFA is followed by an escape 0x00, so an unescaped 0xFA marker appears only at the
 * frame edges. parse feeds bytes one at a time into a state machine whose fields persist between
 * calls, so a frame may span several buffers, and the bytes of one stream must reach one instance
 * in order; toSendBuf does the reverse encoding.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CRC16;

import java.nio.ByteBuffer;

/**
 * TCP帧解析器
 */
public class TcpFrameProtocolHandler {
	
	private static final byte ESCAPE 			= (byte)0x0;	
	
	private static final byte HEAD_TAIL 		= (byte)0xFA;			//包头标志前一位及包尾标志前一位(FA)
	private static final byte HEAD_FLAG 		= (byte)01;				//包头标志后一位(01)
	private static final byte TAIL_FLAG 		= (byte)02;				//包尾标志后一位(02)
	
	
	
	  
	private static final int WAIT_HEAD 			= 0;					//包头
	private static final int WAIT_HEAD_FLAG 	= 1;					//包头标志
	
	
	private static final int WAIT_DATALEN 		= 2;					//数据长度域
	private static final int WAIT_DATA 			= 3;
	private static final int WAIT_CRC 			= 4;					//crc域
	
	
	private static final int WAIT_TAIL 			= 5;					//包尾
	private static final int WAIT_TAIL_FLAG 	= 6;					//包尾标志
	
	
	private static final int MAXLEN 			= 1024*1024*10;
	
	
	
	/**
	 * Current step of the frame state machine; it starts at WAIT_HEAD and returns there after each
	 * completed or rejected frame.
	 */
	private volatile int state = WAIT_HEAD;
	
	/*dataLenBytes 存放 数据长度字节*/
	private byte dataLenBytes[] = new byte[4];	
	private int dataLenIndex = 0;
	private byte data[];
	private int dataIndex = 0;
	
	private byte crc[] = new byte[2];
	private int crcIndex = 0;
	
	
	/**
	 * True after a 0xFA inside the length, data or CRC, meaning the next byte must be the 0x00
	 * escape; the 0xFA itself has already been stored.
	 */
	private boolean waitEscape = false;

	/**
	 * Drops any partial frame and resets every index, so the next byte must be a frame head.
	 */
	private void clear() {
		waitEscape = false;
		dataLenIndex = 0;
		dataIndex = 0;
		crcIndex = 0;
		data = null;
		state = WAIT_HEAD;
	}
	
	
	
	
	/**
	 * Consumes bytes until one completes or breaks a frame, leaving the rest of buf for the next
	 * call. Result code 1 carries the payload, 2 carries an error text, and 0 means buf ran out
	 * mid-frame or between frames.
	 */
	public synchronized ParseDataResult parse(ByteBuffer buf){
		while(buf.hasRemaining()){
			byte value = buf.get();
			ParseDataResult result = parseRevByte(value);
			if(result != null){
				return result;
			}
		}
		return new ParseDataResult(0, null);
	}
	
	private ParseDataResult parseRevByte(final byte value){
		if(state == WAIT_HEAD){
			if(value == HEAD_TAIL){
				state = WAIT_HEAD_FLAG;
			}else{
				// A stray byte before the head is an error; state is already WAIT_HEAD, so nothing
				// needs clearing.
				return new ParseDataResult(2,"parse error! not HEAD byte: "+value);
			}
			//datalen	int
			//data		byte[]
			//crc		crc(2byte)	对data crc校验
			//head		0xFA		对datalen/data/crc值是	0xFA需要转义  0xFA00
			//headflag	0x01		[]
			//taglflag	0x02		
			//tail		0xFA
			/*
				0xFA 0x01
				datalen---4字节
				data---length字节
				crc---2字节
				0xFA 0x02
			*/
		}else if(state ==WAIT_HEAD_FLAG){
			if(value == HEAD_FLAG){
				waitEscape = false;
				dataLenIndex = 0;
				state = WAIT_DATALEN;
			}else{
				clear();
				return new ParseDataResult(2,"parse error! not HEAD_FLAG byte: "+value);
			}
		}else if(state == WAIT_DATALEN){
			if(waitEscape){			//前一个字节是0xFA需要转义
				if(value == ESCAPE){
					//OK
					waitEscape = false;
				}else{
					clear();
					return new ParseDataResult(2,"parse error! not a escape "+value);	
				}
			}else{
				if(value == HEAD_TAIL){
					waitEscape = true;
				}
				// The escape is checked on the following byte: a 0xFA is stored now, and the 0x00
				// after it is skipped rather than stored.
				dataLenBytes[dataLenIndex++] = value;
			}
			// The length completes only after the fourth byte and its escape, if any. It must be
			// from 1 to MAXLEN (10 MiB) bytes, or the frame is dropped.
			if(!waitEscape && dataLenIndex == dataLenBytes.length){
				int len = BytesTool.bytesToInt(dataLenBytes, 0);
				if(len > MAXLEN){
					clear();
					return new ParseDataResult(2,"parse error! data length to long! "+len);
				}else if(len <= 0){
					clear();
					return new ParseDataResult(2,"parse error! data length invalid! "+len);
				}else{
					dataIndex = 0;
					data = new byte[len];
					state = WAIT_DATA;
				}
			}
		}else if(state == WAIT_DATA){
			if(waitEscape){			//前一个字节是0xFA需要转义
				if(value == ESCAPE){
					//OK
					waitEscape = false;
				}else{
					clear();
					return new ParseDataResult(2,"parse error! not a escape "+value);	
				}
			}else{
				if(value == HEAD_TAIL){
					waitEscape = true;
				}
				data[dataIndex++] = value;
			}
			// Waiting for !waitEscape ensures that a trailing 0xFA in the payload has its 0x00
			// consumed before any CRC bytes are read.
			if(!waitEscape && dataIndex == data.length){
				crcIndex = 0;
				state = WAIT_CRC;
			}
		}else if(state ==WAIT_CRC){
			if(waitEscape){			//前一个字节是0xFA需要转义
				if(value == ESCAPE){
					//OK
					waitEscape = false;
				}else{
					clear();
					return new ParseDataResult(2,"parse error! not a escape "+value);	
				}
			}else{
				if(value == HEAD_TAIL){
					waitEscape = true;
				}
				crc[crcIndex++] = value;
			}
			if(!waitEscape && crcIndex == crc.length){
				int checkcrc = CRC16.calculate(data, 0, data.length);
				// The CRC arrives high byte first, matching crcV in toSendBuf.
				int crcValue = ((crc[0] & 0xFF) << 8) | (crc[1] & 0xFF);
				if(checkcrc != crcValue){
					clear();
					return new ParseDataResult(2,"parse error! crc check error! ");
				}
				state = WAIT_TAIL;
			}
		}else if(state ==WAIT_TAIL){
			if(value == HEAD_TAIL){
				state = WAIT_TAIL_FLAG;
			}else{
				clear();
				return new ParseDataResult(2,"parse error! not TAIL byte: "+value);
			}
		}else if(state == WAIT_TAIL_FLAG){
			if(value == TAIL_FLAG){
				// The result keeps the data array; clear only drops this parser's reference to it.
				ParseDataResult result = new ParseDataResult(1,data);
				clear();
				return result;
			}else{
				clear();
				return new ParseDataResult(2,"parse error! not TAIL_FLAG byte: "+value);
			}
		}
		return null;
	}
	
	
	public ByteBuffer handleWrite(ByteBuffer buf) {
		return toSendBuf(buf);
	}
	
	public static ByteBuffer toSendBuf(ByteBuffer buf){
		
		byte data[]; 
		int length;
		int offset;
		if(buf.hasArray()){
			offset = buf.position() + buf.arrayOffset();
			length = buf.remaining();
			data = buf.array();
		}else{
			offset = 0;
			length = buf.remaining();
			data = new byte[length];
			buf.get(data);
		}
		
		return toSendBuf(data, offset, length);
	}
	
	/**
	 * Counts the escapes first so the buffer is sized exactly. Example: a 3-byte payload with one
	 * 0xFA, and no 0xFA in the length or CRC bytes, needs 4 framing bytes + the length bytes + 2 +
	 * 3 + 1 escape.
	 */
	public static ByteBuffer toSendBuf(byte data[],int offset,int length){
		//查找数据中是否存在HEAD_TAIL(0xFA),有的话后面补一个0转义字符
		int ecapLen = 0;
		int end = offset+length;
		for(int i=offset;i<end;i++){
			if(data[i] == HEAD_TAIL){
				ecapLen++;
			}
		}
		// The CRC covers only the unescaped payload, which is what parse checks after removing
		// escapes.
		int crcValue = CRC16.calculate(data,offset,length);
		byte crcV[] = new byte[2];
		crcV[0] = (byte)(crcValue >> 8);
		crcV[1] = (byte)(crcValue);
		for(int i=0;i<crcV.length;i++){
			if(crcV[i] == HEAD_TAIL){
				ecapLen++;
			}
		}
		byte dataLenBytes[] = BytesTool.intToBytes(length);
		for(int i=0;i<dataLenBytes.length;i++){
			if(dataLenBytes[i] == HEAD_TAIL){
				ecapLen++;
			}
		}
		
		//实际需要发送多长数据
		int len = 4	+ dataLenBytes.length + crcV.length + length + ecapLen;
		ByteBuffer buf = ByteBuffer.allocate(len);
		buf.put(HEAD_TAIL);
		buf.put(HEAD_FLAG);
		for(int i=0;i<dataLenBytes.length;i++){
			buf.put(dataLenBytes[i]);
			if(dataLenBytes[i] == HEAD_TAIL){
				buf.put(ESCAPE);
			}
		}
		for(int i=offset;i<end;i++){
			buf.put(data[i]);
			if(data[i] == HEAD_TAIL){
				//补转义字符0X0
				buf.put(ESCAPE);
			}
		}
		for(int i=0;i<crcV.length;i++){
			buf.put(crcV[i]);
			if(crcV[i] == HEAD_TAIL){
				buf.put(ESCAPE);
			}
		}
		
		buf.put(HEAD_TAIL);
		buf.put(TAIL_FLAG);
		buf.flip();
		return buf;
	}
	
	

}
