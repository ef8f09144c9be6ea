/*
 * Encodes and decodes the tag-length-value format described below, where a nested TLV's value is a
 * sequence of child TLVs. Encoding sizes a buffer from the packet and writes headers and values
 * recursively, children in order. Decoding reads bytes through a small state machine and keeps the
 * open TLVs on a stack. Each finished leaf is attached to its parent, and a parent is closed once
 * its declared length is filled. The class keeps no per-call state, so one shared instance serves
 * both directions.
 */
package com.brasavo.framework.communication;

import com.brasavo.framework.BytesTool;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 自定义的应用层协议TLV协议处理者，采用<b>单例模式</b>实现。
 * 
 * <pre>
 *  +--------+--------+--------+--------+              
 *  | master tag byte | sub tag byte    |               
 *  +--------+--------+--------+--------+              
 *  | value length    | value field ... |
 *  +--------+--------+-----------------+
 * </pre>
  主标签说明：
 * 高1位：该值为1代表存在子标签，为0代表没有子标签。(用于标识该标签是否存在{@link #haveSubTag(byte)})
 * 高2位：该值为1代表value field是嵌套的TLV值，为0代表value field是数据值。（用于标识该字段是否嵌套了TLV数据，嵌套的TLV数据称为子TLV，该类的实例可以包含子TLV，该类的实例也可以被父TLV包含）(用于标识该标签是否为嵌套TLV值{@link #isNestedTag(byte)})
 * 高3~8位：这6位用于标识标签的类型。
 * 
 * <p>length长度说明：
 * 该长度是value的长度。不包括主Tag与子Tag与length字段所占用的字节数。
 * 当该字段的高1bit位为1的时候，说明字段的长度值是用2字节保存的，并且这两个字节采用的大端模式（big-endian），低15位可以保存正确的数值到32767；
 * 如果该字段的高1bit位为0的时候，说明字段的长度值是用1字节保存的，并可以保存正确的数值到127。
 * </p>
 */
public class TLVProtocol implements Protocol {
	
	/**
	 * Lazily created and not synchronized, so concurrent first calls may create more than one
	 * instance; the class holds no state.
	 */
	private static TLVProtocol protocol; 
	
	public static TLVProtocol getInstance() {
		//这里出现并发的多次创建TLVProtocol没有关系，因为TLVProtocol是无状态的，所以可以接受多线程下的多个实例。
		if(protocol == null) {
			protocol = new TLVProtocol();
		}
		return protocol;
	}
	
	protected TLVProtocol() {
	}
	
	/**
	 * 是否有子标签
	 * @param mainTag 主标签。
	 * @return
	 */
	public boolean haveSubTag(byte mainTag) {
		// The byte is sign-extended to int; shifting left 24 then unsigned right 31 isolates bit
		// 7. For example, 0x85 gives 1 and 0x05 gives 0.
		if((mainTag<<24>>>31) == 1) {
			return true;
		}else {
			return false;
		}
	}
	/**
	 * 是否为嵌套标签
	 * @param mainTag 主标签。
	 * @return
	 */
	public boolean isNestedTag(byte mainTag) {
		// The same trick, shifted left 25, isolates bit 6, the nested flag.
		if((mainTag<<25>>>31) == 1) {
			return true;
		}else {
			return false;
		}
	}
	/**
	 * 获得主标签值
	 * @param mainTag 主标签。
	 * @return 主标签的低六位，即主标签值。
	 */
	public byte getMainTagValue(byte mainTag) {
		// This keeps only the low six bits; for example, 0xC5 gives 0x05.
		return (byte)(mainTag<<26>>>26);
	}
	
	/**
	 * 生成主标签
	 * @param mainTagValue 主标签值。取值0~63.
	 * @param needSubTag 标签是否需要子标签。由于主标签的第一位用于表示该标签是否需要子标签，此处通过该参数设定。
	 * @param needNestedTag 标签是否需要嵌套标签。由于主标签的第二位用于表示该标签是否采用嵌套标签，此处通过该参数设定。
	 * @return 主标签。
	 */
	public byte generateMainTag(byte mainTagValue,boolean needSubTag,boolean needNestedTag) {
		// Bits above the sixth are dropped from the input value, so 70 (0x46) becomes 0x06 before
		// the flags are OR-ed in.
		byte mainTag = (byte)(mainTagValue<<26>>>26); //主标签值只占用主标签的最低六位。
		if(needSubTag && !needNestedTag) {
			mainTag =(byte) (0x80 | mainTag); //设置子标签标记位。
		}else if(!needSubTag && needNestedTag) {
			mainTag =(byte) (0x40 | mainTag);
		}else if(needSubTag && needNestedTag) {
			mainTag =(byte) (0xC0 | mainTag);
		}
		return mainTag;
	}
	
	/**
	 * 获得保存value字段的长度的字节数。
	 * <p>根据value字段的长度来决定length字段用一个字节保存，还是使用2个字节保存。
	 * 当该字段的高1bit位为1的时候，说明字段的长度值是用2字节保存的，并且这两个字节采用的大端模式（big-endian），低15位可以保存正确的数值到32767；
	 * 如果该字段的高1bit位为0的时候，说明字段的长度值是用1字节保存的，并可以保存正确的数值到127。
	 * </p>
	 * @param length 实际值的长度。
	 * @return
	 */
	public int getLengthBytesLength(int length) {
		// The boundary is 127 to 128: 127 needs one byte, 128 needs two.
		if(length > 0x7F) {
			return 2;
		}else {
			return 1;
		}
	}
	
	/**
	 * 获得保存Tag字段的长度的字节数。
	 * <p>
	 * 根据主Tag是否需要子标签判断需要1或2字节保存。
	 * </p>
	 * @param mainTag 主标签。
	 * @return
	 */
	public int getTagBytesLength(byte mainTag) {
		if(haveSubTag(mainTag)) {
			return 2;
		}else {
			return 1;
		}
	}
	
	/**
	 * 将一个TLV对象转换为一个ByteBuffer，用于传输发送。
	 * @param tlv TLV对象。
	 * @return TLV对象转换的ByteBuffer。
	 */
	public ByteBuffer parseTLVPacketToByteBuffer(AppTLVPacket tlv) {
		// The buffer is allocated to exactly this header-plus-value size. flip then makes the
		// written bytes readable from position 0.
		int size = tlv.calculateValueLength() + tlv.getTagBytesLength() +tlv.getLengthBytesLength();
		ByteBuffer buf = ByteBuffer.allocate(size);
		this.putBuffer(tlv, buf);
		buf.flip();
		return buf;
	}
	
	protected void putBuffer(AppTLVPacket packet, ByteBuffer buffer) {
		if(packet == null) return;
		if(buffer == null) return;
		
		buffer.put(packet.getMainTag());
		if(packet.haveSubTag()) {
			buffer.put(packet.getSubTag());
		}
		if(packet.getValueLength() > 0x7F) {
			// Only the low 15 bits of the length are kept, with the top bit set; for example, 300
			// (0x012C) is written as 0x812C, big-endian by ByteBuffer default.
			short lengthField = (short)(((packet.getValueLength() << 17) >>> 17) | 0x8000); //低15位为长度值，最高位置1表示长度占2字节。
			buffer.putShort(lengthField);
		}else {
			buffer.put((byte)packet.getValueLength());
		}
		
		// A leaf writes its value-length bytes from its data array starting at its data offset. A
		// nested packet instead writes each child in turn, under the header already written.
		if(!packet.isNestedTag()) {
			buffer.put(packet.getDataValue(), packet.getDataValueOffset(), packet.getValueLength());
			return;
		}
		if(!packet.haveChildren()) {
			return;
		}
		for(AppTLVPacket p:packet.getChildren()) {
			assert p != packet;
			putBuffer(p,buffer);
		}
	}
	
	public AppTLVPacket parseByteBufferToTLVPacket(byte [] buf, int offset, int length) throws Exception {
		final int end = offset+length; //buf中数据的结束位置。
		// A null array, zero length or a range that runs past the array yields null rather than an
		// exception.
		if(buf == null || length == 0 || buf.length < end) {
			return null;
		}
		
		int posi = offset; //当前操作的buf的位置（包括当前正在分析解析的字节）
		int nextType = MAIN_TAG_TYPE;
		
		AppTLVPacket tlv = null;
		Deque<AppTLVPacket> stack = new ArrayDeque<AppTLVPacket>();
		//解析未结束
		while(posi < end) {
			byte b = buf[posi];
			posi++;
			
			// Every new TLV is pushed, so the stack holds the chain of open ancestors down to the
			// TLV being read.
			if(nextType == MAIN_TAG_TYPE) {
				tlv = new AppTLVPacket();
				stack.push(tlv);
			}
			nextType = handleByte(nextType,tlv,b);
			
			if(nextType == DATA_TYPE) {
				// The declared data must fit in the bytes left before end. The packet keeps a
				// reference to the input array with an offset, so the bytes are not copied.
				if(tlv.getValueLength() < 0 || tlv.getValueLength() > end - posi) {
					throw new Exception("TLV字节流错误，无法解析！");
				}
				tlv.setDataValue(buf);
				tlv.setDataValueOffset(posi); //此时posi指向的是数据块的第一个字节值。
				tlv.setDataValueLength(tlv.getValueLength()); //设置数据块值长度。
				tlv.setCurrentValueLength(tlv.getValueLength());//对字节流进行解析，则读取的字节数=value长度。
				nextType = MAIN_TAG_TYPE;	//继续解析下一个Tlv
				posi += tlv.getDataValueLength();	//更新buf的位置的posi的值到下一个子tlv起始位置。
				// Unwinding: pop the finished TLV and add its full encoded size to its parent's
				// running count. If the parent still has room, stop and read its next child; if it
				// is exactly full, keep popping so the parent is attached to its own parent. For
				// example, a root with length 5 holding one leaf with 1 tag byte, 1 length byte
				// and 3 data bytes gets 0+1+1+3=5, so the root is popped too.
				while(!stack.isEmpty()) {
					tlv =stack.pop();
					AppTLVPacket p = stack.peek();
					if(p != null) {
						//当前的父tlv(即接下来的p)需要接收的总字节数
						int glength = p.getCurrentValueLength() + tlv.getTagBytesLength() + tlv.getLengthBytesLength() + tlv.getCurrentValueLength(); 
						if(p.getValueLength() >= glength) {
							p.appendChild(tlv);						
							tlv.setParent(p);
							p.setCurrentValueLength(glength);
							if(p.getValueLength() > glength) {
								break;
							}
						}else {
							throw new Exception("TLV字节流错误，无法解析！");
						}
					}
				}
			}
		}//解析结束。
		//解析后栈中应该没有值了。
		if(!stack.isEmpty()) {
			// A non-empty stack means the input ended inside an open TLV, for example after a
			// header whose data or children never arrived.
			throw new Exception("TLV字节流错误，无法解析！");
		}
		
		return tlv;
	}
	
	/**
	 * The parser states, in the order the bytes of one TLV header and value arrive.
	 */
	private static final int MAIN_TAG_TYPE = 0; //主Tag类型
	private static final int SUB_TAG_TYPE = 1; //子Tag类型
	private static final int VALUE_LEN1_TYPE = 2;//第1字节value的长度
	private static final int VALUE_LEN2_TYPE = 3; //第2字节value的长度
	private static final int DATA_TYPE = 4;		//值的数据
	/**
	 * 按照字节流的解析状态机判断当前字节所属类型并解析标签信息保存到tlv中。
	 * <br/>仅用于parseByteBufferToTLVPacket的辅助方法
	 * @param type
	 * @param tlv
	 * @param b
	 * @return
	 */
	private int handleByte(int type, AppTLVPacket tlv, byte b) {
		int nextType = type;
		switch(type) {
		case MAIN_TAG_TYPE:
			if(haveSubTag(b)) {
				nextType = SUB_TAG_TYPE;
			}else {
				nextType = VALUE_LEN1_TYPE;
			}
			tlv.setMainTag(b);
			break;
		case SUB_TAG_TYPE:
			tlv.setSubTag(b);
			nextType = VALUE_LEN1_TYPE ;
			break;
		case VALUE_LEN1_TYPE:
			// The low 7 bits form the length, or the high part of it when a second length byte
			// follows.
			tlv.setValueLength(b<<25>>>25); //低7位为长度值
			
			// Bit 7 set means a second length byte follows. For example, 0x81 0x2C gives 1 here,
			// then (1<<8)|0x2C = 300.
			if(((b<<24>>>31)&0xFF) == 1) {	//高一位是状态标记位，该位为1代表需要用VALUE_LEN2_TYPE表示长度，否则跟随的是value字段值
				nextType = VALUE_LEN2_TYPE;
			}else{
				//如果是嵌套的TLV，循环解析子tlv
				//如果不是嵌套的TLV，读取值域
				if(tlv.isNestedTag()) {
					nextType = MAIN_TAG_TYPE;
				}else {
					nextType = DATA_TYPE;
				}
			}
			break;
		case VALUE_LEN2_TYPE:
			// b<<24>>>24 reads the byte as unsigned 0 to 255 before it is OR-ed in.
			tlv.setValueLength((tlv.getValueLength()<<8)|(b<<24>>>24));
			//如果是嵌套的TLV，循环解析子tlv
			//如果不是嵌套的TLV，读取值域
			if(tlv.isNestedTag()) {
				nextType = MAIN_TAG_TYPE;
			}else {
				nextType = DATA_TYPE;
			}
			break;
		}
		return nextType;
	}

	public AppTLVPacket parseByteBufferToTLVPacket(ByteBuffer tlvByteBuffer) throws Exception {
		if(tlvByteBuffer ==null || !tlvByteBuffer.hasRemaining()) {
			return null;
		}
		
		byte[] buf;
		int offset;
		int length;
		// A heap buffer's backing array is used directly, with the offset covering arrayOffset
		// plus position. A buffer without an array is copied and its position restored. Neither
		// path leaves the buffer's position moved.
		if(tlvByteBuffer.hasArray()) {
			buf = tlvByteBuffer.array();
			offset = tlvByteBuffer.arrayOffset()+tlvByteBuffer.position();
			length = tlvByteBuffer.remaining();
		}else {
			offset = 0;
			length=tlvByteBuffer.remaining();
			buf = new byte[length];
			int pos = tlvByteBuffer.position();
			tlvByteBuffer.get(buf);
			//恢复原来的位置。
			tlvByteBuffer.position(pos);
		}
		// A failure is rethrown with the input bytes as hex in the message and the original error
		// as the cause.
		try {
			return parseByteBufferToTLVPacket(buf, offset, length);
		}catch(Exception ex) {
			Exception e = new Exception("错误解析TLV,数据:"+BytesTool.byteArrayToHexString(buf, offset, length));
			e.initCause(ex);
			throw e;
		}
	}


}
