/*
 * Turns outgoing application ByteBuffers, or empty acknowledgement packets, into one or more
 * frames and rebuilds received frames into application data. Each frame carries a 32-bit id built
 * by ParkingProtocol, then an index byte, then a sequence byte on single frames and on frame 0 of
 * a multi-frame packet. Sending fills a ParkingDataFramePacket and hands it to the subclass
 * through handleFramePacket. Receiving decodes the id, writes the source address into the context
 * and filters PC and broadcast frames. It then either delivers a single frame's payload or
 * collects multi-frame pieces in a FrameArrayQueue held for 5 seconds in the handle's
 * TimeoutObjectPool. Finished payloads are decrypted, set as the context message and acknowledged
 * when the id asks for it; incoming acks settle pending sends through the key from getAckKey.
 */
package com.brasavo.framework.communication;

import com.brasavo.framework.BytesTool;
import com.brasavo.framework.TimeoutObjectPool;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**<p>一个{@code ProtocolHandler}实现抽象类</p>
 * <p>支持广播和单播，数据超出单帧最大数据量时进行分帧发送.
 * 支持发送确认和多帧收发
 *  
 */
public abstract class ParkingProtocolHandler extends AbstractProtocolHandler {
	
	/**
	 * Serializes the check-then-add of a new reassembly queue, so that a second first frame
	 * arriving for the same key at the same moment reuses the queue the other thread just stored
	 * instead of adding another.
	 */
	private final Object lockPool = new Object();
	/**
	 * Shared by every destination unless getNextSendSequence(ParkingSocketAddress) is overridden;
	 * it is created lazily and holds values from -1 up to getMaxSeqNum().
	 */
	private AtomicInteger sequenceCouter;
	
	/**
	 * Reads the target address and message from the context, applies encryption, builds the frame
	 * id, picks a sequence and splits the payload into frames. The message must be an AckPacket,
	 * which sends no data, or a ByteBuffer; any other type fails the cast. It always returns true,
	 * and failures surface as exceptions.
	 */
	@Override
	protected boolean handleWrite(ProtocolContext ctx) throws Exception {
		ParkingDataFramePacket framesPacket = null;
		ParkingSocketAddress communicationAddress = (ParkingSocketAddress) ctx
				.getAttribute(CommunicationConstants.CXT_SEND_TARGET_ADDRESS);
		// A send cannot proceed without a target, because the address supplies the id's address,
		// device, port, priority and broadcast fields.
		if(communicationAddress == null) {
			throw new IllegalStateException("Unknown ParkingSocketAddress!");
		}
		Object message = ctx.getMessage();
		ByteBuffer appByteBuf = null;
		Boolean isAckFrame;
		if(message instanceof AckPacket) {
			isAckFrame = Boolean.TRUE;
		}else {
			isAckFrame = Boolean.FALSE;
			appByteBuf = (ByteBuffer)message;
		}
		
		// Ack frames carry no application bytes, so a zero-length buffer stands in for the
		// payload; a null data message is rejected.
		if(appByteBuf == null) {
			if(isAckFrame) {
				appByteBuf = ByteBuffer.allocate(0);
			}else {
				throw new IllegalStateException("Unknown send message!");
			}
		}
		// rem counts payload bytes still to send. messageBuf keeps the caller's buffer even after
		// encrypt replaces appByteBuf, so the finally block can rewind the buffer the caller
		// passed in.
		int rem = appByteBuf.remaining();
		int oldPosition = appByteBuf.position();
		ByteBuffer messageBuf = appByteBuf;
		try {
			//start encrypt
			Boolean isNeedEncrypt = (Boolean) ctx.getAttribute(CommunicationConstants.CXT_SEND_NEED_ENCRYPT);
			// Each per-send context attribute takes precedence over the matching subclass default;
			// the same pattern applies to needACK, head, tag and dir.
			if(isNeedEncrypt == null) {
				isNeedEncrypt = getDefaultNeedEncrypt();
			}
			int id_crypt;
			if(isNeedEncrypt) {
				appByteBuf = encrypt(appByteBuf);
				// Encryption can change the payload size, so the length is taken again from the
				// buffer encrypt returned.
				rem = appByteBuf.remaining();
				id_crypt = 1;
			}else {
				id_crypt = 0;
			}
			
			//generate id
			Integer id_head = (Integer) ctx.getAttribute(CommunicationConstants.CXT_SEND_ID_HEAD);
			Integer id_tag = (Integer) ctx.getAttribute(CommunicationConstants.CXT_SEND_ID_TAG);
			Integer id_dir = (Integer) ctx.getAttribute(CommunicationConstants.CXT_SEND_ID_DIR);
			
			Boolean needACK = (Boolean)ctx.getAttribute(CommunicationConstants.CXT_SEND_NEED_ACK);
			if(needACK == null) {
				needACK = getDefaultNeedACK(communicationAddress);
			}
			int id_needAck;
			if(needACK) {
				id_needAck = 1;
			}else {
				id_needAck = 0;
			}
			
			// Type 0 marks an ack frame; data frames use 4 for broadcast targets and 1 for
			// unicast.
			int id_type;
			if(isAckFrame) {
				id_type = 0;
			}else {
				id_type = communicationAddress.isBroadCastType() ? 4 : 1;
				id_type &= 0xff;
			}
			
			ParkingProtocol protocol = ParkingProtocol.getInstance();
			// Byte-sized address fields are masked with 0xff so that negative Java bytes reach
			// generateId as values from 0 to 255.
			int sendId = protocol.generateId(
						id_head == null ? getDefaultHead() : id_head, 
						id_tag == null ? getDefaultTag() : id_tag, 
						id_dir == null ? getDefaultDir() : id_dir, 
						communicationAddress.getPriority() & 0xff, 
						communicationAddress.getAddress(), 
						communicationAddress.getDevice() & 0xff, 
						communicationAddress.getPort() & 0xff, 
						id_needAck, id_type, id_crypt);
			
			//add sequence
			Integer sendSeq = (Integer)ctx.getAttribute(CommunicationConstants.CXT_SEND_SEQUENCE);
			// A sequence taken from the context, as sendACK sets it to echo the received sequence,
			// wins over the counter. handleSeq may still adjust it, and only its low byte is
			// written because of the (byte) casts below.
			int seq;
			if(sendSeq == null) {
				seq = getNextSendSequence(communicationAddress);
			}else {
				seq = sendSeq;
			}
			seq = handleSeq(seq, ctx, sendId);
			// The sequence byte is counted with the payload because it travels in the data area of
			// the first frame.
			rem++; //added seq byte
			int maxLen = getSingleMaxDataLength();
			// maxLen covers the index byte, the optional sequence byte and the data, but not the
			// head. A single frame needs rem + 1 <= maxLen. Example: with maxLen 8, up to 6
			// payload bytes fit one frame, since rem = 7 gives 7 + 1 = 8.
			if(rem > maxLen - 1) {
				//多帧发送
				if(!isSuportMutiFrame()) {
					throw new Exception(new StringBuilder("不支持多帧发送！发送数据量过大，已经超过一帧最大数据量限制，一帧最大为:")
							.append(maxLen - 1).append("，但实际:").append(appByteBuf.remaining()).toString());
				}
				// Every frame spends one byte on its index, leaving multiLen bytes for the
				// sequence and data. Example: maxLen 8 and a 20-byte payload give rem 21, multiLen
				// 7 and n = 3 frames carrying 6, 7 and 7 data bytes.
				int multiLen = maxLen - 1;
				int n = rem % multiLen;
				n = n == 0 ? (rem / multiLen) : (rem / multiLen + 1);
				// The frame index is written as one byte, so indices 0 to 255 allow at most 256
				// frames.
				if(n > 256) {
					//帧索引只有一个字节
					throw new Exception(new StringBuilder("发送数据量过大，已经超过256帧，实际帧数:").append(n).toString());
				}
				
				framesPacket = new ParkingDataFramePacket(n);
				framesPacket.setSequence((byte)seq);
				ParkingDataFrame frame = null;
				for(int i = 0;i < n;i++) {
					// Frame 0 gives up one data byte to hold the sequence, while middle frames are
					// full. Because rem > multiLen, n is at least 2, so the last frame never has
					// index 0 and never carries a sequence.
					if(i != n - 1) {
						frame = poll(maxLen);
						frame.setId(protocol.setNonendMultiFrameBit(sendId));
						if(i == 0) {
							frame.setDataLength(multiLen - 1);
						}else {
							frame.setDataLength(multiLen);
						}
					}else {
						// The last frame is sized to what earlier frames left unread, since each
						// parse call advances appByteBuf's position. That remainder is at least
						// one byte, because n is the smallest count that covers rem.
						frame = poll(appByteBuf.remaining() + 1);
						frame.setId(protocol.setEndMultiFrameBit(sendId));
						frame.setDataLength(appByteBuf.remaining());
					}
					// The index must be set before parsing, because parseToParkingDataFrame copies
					// it into the frame bytes.
					frame.setIndex((byte)i);
					framesPacket.getFrameList().add(frame);
					parseToParkingDataFrame(appByteBuf, frame.getDataLength(), framesPacket.getSequence(), frame, protocol);
				}
				
			}else {
				// rem already includes the sequence byte, and the extra one makes room for the
				// index byte.
				framesPacket = new ParkingDataFramePacket(1);
				framesPacket.setSequence((byte)seq);
				ParkingDataFrame frame = poll(rem + 1);
				frame.setId(protocol.setSingleFrame(sendId));
				framesPacket.getFrameList().add(frame);
				frame.setIndex((byte)0);
				parseToParkingDataFrame(appByteBuf, appByteBuf.remaining(), framesPacket.getSequence(), frame, protocol);
			}
			framesPacket.setSocketAddress(communicationAddress);
			// The key is built from the target address and the sequence byte that was actually
			// sent. handleACK builds the same key from an incoming ack's source and sequence, so
			// the two can be matched.
			if(needACK) {
				Object ackkey = getAckKey(communicationAddress, framesPacket.getSequence());
				ctx.setAttribute(CommunicationConstants.CXT_SEND_ACK_KEY, ackkey);
			}
			handleFramePacket(framesPacket, ctx);
		}finally {
			// Runs even when splitting or handleFramePacket throws, so the caller's buffer always
			// returns to its original position; a buffer returned by encrypt is not rewound.
			messageBuf.position(oldPosition);
		}
		
		return true;
	}

	/**
	 * Returns true only when a complete application payload was placed in the context as the
	 * message. Rejected frames, ack frames and frames that only add to an unfinished multi-frame
	 * packet return false.
	 */
	@Override
	protected boolean handleRead(ProtocolContext ctx) throws Exception {
		Logger logger = ctx.getCommunicationHandle().getLogger();
		ByteArrayPacket byteArray = (ByteArrayPacket)ctx.getMessage();
		if(byteArray == null) {
			return false;
		}
		// Any frame must hold at least the head plus the index byte; shorter input is logged and
		// dropped.
		if(byteArray.getByteArrayLength() < (getFrameHeadLength() + 1)) {
			if(logger != null && logger.isLoggable(Level.FINEST)) {
				logger.finest(new StringBuilder("收到一帧非法数据,不作处理,data:")
					.append(BytesTool.byteArrayToHexString(byteArray.getByteArray(), byteArray.getByteArrayOffset(), byteArray.getByteArrayLength()))
					.append(" 数据长度:").append(byteArray.getByteArrayLength())
					.append(" 小于最小长度: ").append((getFrameHeadLength() + 1)).toString());
			}
			return false;
		}
		//解析出来源地址信息，包括地址，端口，设备，优先级和是否广播
		ParkingSocketAddress sourceAddress = (ParkingSocketAddress) ctx.getAttribute(CommunicationConstants.CXT_RECEIVE_SOURCE_ADDRESS);
		if(sourceAddress == null) {
			sourceAddress = new ParkingSocketAddress();
			ctx.setAttribute(CommunicationConstants.CXT_RECEIVE_SOURCE_ADDRESS, sourceAddress);
		}		
		ParkingProtocol protocol = ParkingProtocol.getInstance();
		int id = getIdFromByteArrayPacket(byteArray);
		sourceAddress.setAddress((short)protocol.getAddress(id));
		sourceAddress.setPort((byte)protocol.getPort(id));
		sourceAddress.setDevice((byte)protocol.getDevice(id));
		sourceAddress.setPriority((byte)protocol.getPriority(id));
		sourceAddress.setBroadCastType(protocol.isBroadcast(id));
		
		// Frames marked as coming from a PC pass only when isReceiveFromPcFrame agrees (true by
		// default), and broadcast frames only when isReceiveBroadcast agrees.
		if(protocol.isComeFromPC(id) && !isReceiveFromPcFrame(ctx, id, protocol, sourceAddress)) {
			if(logger != null && logger.isLoggable(Level.WARNING)) {
				logger.warning(new StringBuilder("收到一个来自pc的数据帧,不作处理,data:")
					.append(BytesTool.byteArrayToHexString(byteArray.getByteArray(), byteArray.getByteArrayOffset(), byteArray.getByteArrayLength()))
					.append(" source:").append(sourceAddress).toString());
			}
			return false;
		}else if(!sourceAddress.isBroadCastType() || isReceiveBroadcast(ctx, id, protocol, sourceAddress)) {
			if(protocol.isMutiFrame(id)) {
				if(logger != null && logger.isLoggable(Level.FINEST)) {
					logger.finest(new StringBuilder("收到一个多帧中的一帧,data：")
						.append(BytesTool.byteArrayToHexString(byteArray.getByteArray(), byteArray.getByteArrayOffset(), byteArray.getByteArrayLength()))
						.append(" source:").append(sourceAddress)
						.append(" dir:").append(protocol.getDir(id))
						.append(" index:").append(byteArray.getByteArray()[byteArray.getByteArrayOffset() + getFrameHeadLength()])
						.append(" isEnd:").append(protocol.isEndFrame(id)).toString());
				}
				// Multi-frame data is dropped here when the subclass disables multi-frame support,
				// before any reassembly state is created.
				if(!isSuportMutiFrame()) {
					if(logger != null && logger.isLoggable(Level.WARNING)) {
						logger.warning("不支持多帧，该帧被丢弃!");
					}
					return false;
				}
				return handleReceiveMultiFrame(ctx, byteArray, id, protocol);
			}
			// Single frames also need the sequence byte after the index, hence head + 2.
			if(byteArray.getByteArrayLength() < (getFrameHeadLength() + 2)) {
				if(logger != null && logger.isLoggable(Level.FINEST)) {
					logger.finest(new StringBuilder("收到一帧非法数据,不作处理,data:")
						.append(BytesTool.byteArrayToHexString(byteArray.getByteArray(), byteArray.getByteArrayOffset(), byteArray.getByteArrayLength()))
						.append(" 数据长度:").append(byteArray.getByteArrayLength())
						.append(" 小于最小长度: ").append((getFrameHeadLength() + 2)).toString());
				}
				return false;
			}
			//判断是否为ACK帧
			boolean isAck = protocol.isACK(id);
			if(logger != null && logger.isLoggable(Level.FINEST)) {
				logger.finest(new StringBuilder("收到一个数据帧,data:")
					.append(BytesTool.byteArrayToHexString(byteArray.getByteArray(), byteArray.getByteArrayOffset(), byteArray.getByteArrayLength()))
					.append(" source:").append(sourceAddress)
					.append(" dir:").append(protocol.getDir(id))
					.append(" ack:").append(isAck)
					.append(" need-reply-ack:").append(protocol.isNeedACK(id)).toString());
			}
			// An ack's sequence sits just after its index byte. Acks carry no application data, so
			// after handleACK they return false.
			if(isAck) {
				handleACK(ctx, sourceAddress, byteArray.getByteArray()[byteArray.getByteArrayOffset() + getFrameHeadLength() + 1], id);
				return false;
			}
			// Skips the head and the index byte, reads the sequence and wraps the rest of the same
			// array without copying. Example: offset 0, head 4, length 10 puts the sequence at
			// byte 5 and a 4-byte payload at bytes 6 to 9.
			int offset = byteArray.getByteArrayOffset() + getFrameHeadLength() + 1;
			int end = byteArray.getByteArrayOffset() + byteArray.getByteArrayLength();
			byte seq = byteArray.getByteArray()[offset++];
			ByteBuffer buf = ByteBuffer.wrap(byteArray.getByteArray(), offset, end - offset);
			return handleReceiveByteBuffer(buf, ctx, seq, protocol, id);
		}else {
			if(logger != null && logger.isLoggable(Level.WARNING)) {
				logger.warning(new StringBuilder("收到一个广播数据帧,不作处理,data:")
					.append(BytesTool.byteArrayToHexString(byteArray.getByteArray(), byteArray.getByteArrayOffset(), byteArray.getByteArrayLength()))
					.append(" source:").append(sourceAddress)
					.append(" dir:").append(protocol.getDir(id)).toString());
			}
		}
		return false;
	}
	
	
	/**
	 * Parses one multi-frame piece, stores it in the queue for its key and, once the end frame has
	 * arrived and no gap is recorded, removes the queue and rebuilds the payload. It returns true
	 * only when that rebuilt payload was delivered.
	 */
	private boolean handleReceiveMultiFrame(ProtocolContext ctx,ByteArrayPacket byteArrayPacket,int id,ParkingProtocol protocol) throws Exception {
		boolean returnValue = false;
		if(!protocol.isMutiFrame(id)) {
			return returnValue;
		}
		Logger logger = ctx.getCommunicationHandle().getLogger();
		boolean isEndMultiFrame = protocol.isEndFrame(id);
		ParkingSocketAddress communicationAddress = (ParkingSocketAddress) ctx.getAttribute(CommunicationConstants.CXT_RECEIVE_SOURCE_ADDRESS);
		ParkingDataFrame frame;
		// A plain packet is wrapped in a new frame that points at the same byte array instead of
		// copying it.
		if(byteArrayPacket instanceof ParkingDataFrame) {
			frame = (ParkingDataFrame)byteArrayPacket;
		}else {
			frame = new ParkingDataFrame();
			frame.setByteArray(byteArrayPacket.getByteArray());
			frame.setByteArrayOffset(byteArrayPacket.getByteArrayOffset());
			frame.setByteArrayLength(byteArrayPacket.getByteArrayLength());
		}
		frame.setId(id);
		int offset = byteArrayPacket.getByteArrayOffset();
		offset += getFrameHeadLength();
		// In multi-frame pieces the index byte follows the head, and everything after it is data.
		// On frame 0 that data still starts with the sequence byte.
		frame.setIndex(byteArrayPacket.getByteArray()[offset++]);//多帧额外多1个字节数据
		frame.setDataOffset(offset);
		frame.setDataLength(byteArrayPacket.getByteArrayOffset() + byteArrayPacket.getByteArrayLength() - offset);
		// Frame 0 must hold at least the sequence byte, which is stripped later.
		if((frame.getIndex() & 0xff) == 0 && frame.getDataLength() < 1) {
			if(logger != null && logger.isLoggable(Level.WARNING)) {
				logger.warning(new StringBuilder("收到一帧非法数据,缺少包序列,该帧将被丢弃! id=").append(id)
					.append(" source=").append(communicationAddress).append(" data=")
					.append(BytesTool.byteArrayToHexString(byteArrayPacket.getByteArray(), byteArrayPacket.getByteArrayOffset(), byteArrayPacket.getByteArrayLength())).toString());
			}
			return returnValue;
		}
		//取出多帧数据暂存池
		TimeoutObjectPool pool = ctx.getCommunicationHandle().getTimeoutObjectPool();
		Object key = getUniqueFrameKey(communicationAddress, id);
		FrameArrayQueue queue = (FrameArrayQueue)pool.getObject(key);
		int index = frame.getIndex() & 0xff;
		if(queue == null) {
			// A queue is created only for frame 0, so a later frame that arrives while no queue
			// exists is logged and dropped.
			if(index != 0) {
				if(logger != null && logger.isLoggable(Level.WARNING)) {
					StringBuilder bu = new StringBuilder(256);
					// 分帧包序列丢包,尚未收到第1帧
					bu.append("出现帧丢失,收到帧索引:").append(index);
					bu.append(", 但之前没有收到第1帧,该帧将被丢弃!");
					bu.append(" id=").append(id).append(" source=").append(communicationAddress).append(" data=")
						.append(BytesTool.byteArrayToHexString(frame.getByteArray(), frame.getByteArrayOffset(), frame.getByteArrayLength()));
					logger.warning(bu.toString());
				}
				return returnValue;
			}
			// The pool is checked again under lockPool. The queue gets a 5-second timeout whose
			// callback only logs what had arrived, using the frame at index 0 for detail.
			synchronized (lockPool) {
				queue = (FrameArrayQueue)pool.getObject(key);
				if(queue == null) {
					queue = new FrameArrayQueue();
					//设置5秒超时
					pool.addObject(key, queue, new TimeoutObjectPool.TimeoutCallback() {
						
						@Override
						public void onTimeout(Object key, Object object) throws Exception {
							if(logger != null && logger.isLoggable(Level.WARNING)) {
								FrameArrayQueue queue = (FrameArrayQueue)object;
								if(queue != null) {
									StringBuilder bu = new StringBuilder(256);
									bu.append("等待帧超时,超时时间为5秒！ ");
									bu.append("包序列:").append(queue.sequence);
									if(!queue.lostIndex.isEmpty()) {
										bu.append(" 丢失帧索引:").append(queue.lostIndex);
									}
									bu.append(" 是否已收到结束多帧:");
									if(queue.finishIndex == -1) {
										bu.append("否");
									}else {
										bu.append("是 ,结束多帧索引:").append(queue.finishIndex);
									}
									bu.append(" 超时等待一个多帧包! ").append(key);
									ParkingDataFrame e = queue.get(0);
									if(e != null) {
										bu.append(" 第一帧:");
										bu.append(" id=").append(e.getId()).append(" data=")
											.append(BytesTool.byteArrayToHexString(e.getByteArray(), e.getByteArrayOffset(), e.getByteArrayLength()));
									}
									logger.warning(bu.toString());
								}
							}
						}
					}, 5L, TimeUnit.SECONDS);
				}
			}
		}
		// All changes to one queue happen under its own monitor, which keeps dataCount, position
		// and lostIndex consistent across receiving threads.
		synchronized (queue) {
			//检查顺序，漏包马上重置队列，重复包丢弃
			if(index == 0) {
				// The sequence byte is read and then removed from the frame's data range, so the
				// rebuilt payload holds only application bytes.
				int seq = frame.getByteArray()[frame.getDataOffset()] & 0xff;
				//跳过包序列字节，仅保留数据
				frame.setDataOffset(frame.getDataOffset() + 1);
				frame.setDataLength(frame.getDataLength() - 1);
				// A sequence of -1 means the queue holds no first frame yet, so this frame starts
				// the packet.
				if(queue.sequence == -1) {
					queue.offer(index, frame);
					queue.sequence = seq;
					queue.currentIndex = index;
					if(isEndMultiFrame) {
						queue.finishIndex = index;
					}
				}else {
					// A repeated frame 0 with the same sequence is logged and not stored. A
					// different sequence means a new packet has started, so the old frames are
					// cleared and recycled and this frame takes over the queue.
					if(queue.sequence == seq) {
						if(logger != null && logger.isLoggable(Level.WARNING)) {
							StringBuilder bu = new StringBuilder(256);
							// 分帧包序列重复接收,丢弃该帧
							bu.append("包序列:").append(seq);
							bu.append(" 收到重复帧索引:").append(index).append(" 该帧将被丢弃!");
							if(!queue.lostIndex.isEmpty()) {
								bu.append(" 丢失帧索引:").append(queue.lostIndex);
							}
							bu.append(" 是否已收到结束多帧:");
							if(queue.finishIndex == -1) {
								bu.append("否");
							}else {
								bu.append("是 ,结束多帧索引:").append(queue.finishIndex);
							}
							bu.append(" id=").append(id).append(" source=").append(communicationAddress).append(" data=")
								.append(BytesTool.byteArrayToHexString(frame.getByteArray(), frame.getByteArrayOffset(), frame.getByteArrayLength()));
							logger.warning(bu.toString());
						}
					}else {
						if(logger != null && logger.isLoggable(Level.WARNING)) {
							StringBuilder bu = new StringBuilder(256);
							// 分帧包序列丢包重新接收,前面的包丢弃
							bu.append("出现帧丢失,包序列不正确,前面的包丢弃! 期待包序列:");
							bu.append(queue.sequence).append(" 当前包序列:").append(seq);
							bu.append(" 期待包 已经收到帧索引:").append(queue.position);
							if(!queue.lostIndex.isEmpty()) {
								bu.append(" 期待帧索引:").append(queue.lostIndex);
							}
							bu.append(" 是否已收到结束多帧:");
							if(queue.finishIndex == -1) {
								bu.append("否");
							}else {
								bu.append("是 ,结束多帧索引:").append(queue.finishIndex);
							}
							bu.append(" id=").append(id).append(" source=").append(communicationAddress).append(" data=")
								.append(BytesTool.byteArrayToHexString(frame.getByteArray(), frame.getByteArrayOffset(), frame.getByteArrayLength()));
							logger.warning(bu.toString());
						}
						queue.clear();
						queue.offer(index, frame);
						queue.sequence = seq;
						queue.currentIndex = index;
						if(isEndMultiFrame) {
							queue.finishIndex = index;
						}
					}
				}
			}else if(queue.sequence == -1) {
				//丢包
				if(logger != null && logger.isLoggable(Level.WARNING)) {
					StringBuilder bu = new StringBuilder(256);
					// 出现帧丢失,尚未收到第1帧
					bu.append("出现帧丢失,收到帧索引:").append(index);
					bu.append(", 但之前没有收到第1帧,该帧将被丢弃!");
					bu.append(" id=").append(id).append(" source=").append(communicationAddress).append(" data=")
						.append(BytesTool.byteArrayToHexString(frame.getByteArray(), frame.getByteArrayOffset(), frame.getByteArrayLength()));
					logger.warning(bu.toString());
				}
			}else {
				// An empty slot stores the frame. Each empty slot between currentIndex and this
				// index is added to lostIndex, and this index is then removed from it. Example:
				// holding 0 and 1, receiving 4 records {2, 3}; a later 2 leaves {3}.
				ParkingDataFrame e = queue.get(index);
				if(e == null) {
					int g = index - queue.currentIndex;
					if(g > 1) {
						boolean f = false;
						for(int i = queue.currentIndex + 1;i < index;i++) {
							if(queue.get(i) == null) {
								f = true;
								queue.lostIndex.add(i);
							}
						}
						if(f) {
							if(logger != null && logger.isLoggable(Level.WARNING)) {
								StringBuilder bu = new StringBuilder(256);
								// 出现帧丢失,发生跳包
								bu.append(" 出现帧丢失, 可能的包序列:").append(queue.sequence)
									.append(" 当前收到的帧索引:").append(index);
								bu.append(" 已经收到的帧索引:").append(queue.position)
									.append(" 丢失的帧索引:").append(queue.lostIndex);
								logger.warning(bu.toString());
							}
						}
					}
					queue.offer(index, frame);
					queue.lostIndex.remove(index);
					// currentIndex follows the last frame received, not the highest one, so it can
					// move backwards when a missing frame fills an earlier gap.
					queue.currentIndex = index;
					if(isEndMultiFrame) {
						queue.finishIndex = index;
					}
				}else {
					if(logger != null && logger.isLoggable(Level.WARNING)) {
						StringBuilder bu = new StringBuilder(256);
						// 分帧包序列重复接收,丢弃该帧
						bu.append(" 可能的包序列:").append(queue.sequence);
						bu.append(" 收到重复帧索引:").append(index).append(" 该帧将被丢弃!");
						if(!queue.lostIndex.isEmpty()) {
							bu.append(" 丢失帧索引:").append(queue.lostIndex);
						}
						bu.append(" 是否已收到结束多帧:");
						if(queue.finishIndex == -1) {
							bu.append("否");
						}else {
							bu.append("是 ,结束多帧索引:").append(queue.finishIndex);
						}
						bu.append(" id=").append(id).append(" source=").append(communicationAddress).append(" data=")
							.append(BytesTool.byteArrayToHexString(frame.getByteArray(), frame.getByteArrayOffset(), frame.getByteArrayLength()));
						logger.warning(bu.toString());
					}
				}
			}
			// The packet counts as complete once an end frame was seen and no gap is recorded. The
			// queue leaves the pool here in every case, but is delivered only when it holds
			// exactly finishIndex + 1 frames. Example: end index 3 needs four stored frames.
			if(queue.finishIndex != -1 && queue.lostIndex.isEmpty()) {
				//完整帧序列
				pool.removeObject(key);
				if(queue.size() == (queue.finishIndex + 1)) {
					returnValue = handleFrameArrayQueue(queue, id, ctx, protocol);
				}else {
					if(logger != null) {
						logger.severe(new StringBuilder("出错了,队列大小与结束多帧指定的索引不一致!全部已经收到的帧将丢弃!!!!!!!!!! queue.size()=")
							.append(queue.size()).append(" 结束帧索引+1:").append(queue.finishIndex + 1).toString());
					}
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * Drains slots 0 to size-1 in order into one buffer and requires contiguous indices starting
	 * at 0, so an end frame with no non-end frame before it is logged and not delivered. The id of
	 * frame 0 decides decryption and acking. It returns true only when the end frame's data was
	 * appended and handed on.
	 */
	private boolean handleFrameArrayQueue(FrameArrayQueue queue,int frameId,ProtocolContext ctx,ParkingProtocol protocol) throws Exception {
		int nextIndex = 0;
		Logger logger = ctx.getCommunicationHandle().getLogger();
		int len = queue.size();
		// dataCount is read before any poll lowers it, so the buffer fits the sum of all stored
		// data lengths, which already exclude frame 0's sequence byte.
		ByteBuffer buf = ByteBuffer.allocate(queue.dataCount);
		boolean retf = false;
		Integer zid = null;
		for(int i = 0;i < len;i++) {
			ParkingDataFrame xFrame = queue.poll(i);
			if(xFrame == null) {
				if(logger != null) {
					logger.severe("队列存取了空元素，致命错误，请检查队列结构!");
				}
				queue.clear();
				return false;
			}
			int id = xFrame.getId();
			if(i == 0) {
				zid = id;
			}
			int index = xFrame.getIndex() & 0xff;
			if(!protocol.isEndFrame(id)) {
				if(nextIndex != index) {
					StringBuilder bs = new StringBuilder(256);
					ParkingSocketAddress sourceAddress = (ParkingSocketAddress) ctx.getAttribute(CommunicationConstants.CXT_RECEIVE_SOURCE_ADDRESS);
					bs.append("出现一个帧丢失!当前是非结束多帧.期待帧索引为：").append(nextIndex).append(" 当前帧索引： ").append(xFrame.getIndex())
					.append(" id=").append(xFrame.getId()).append(" source=").append(sourceAddress).append(" data=")
					.append(BytesTool.byteArrayToHexString(xFrame.getByteArray(), xFrame.getByteArrayOffset(), xFrame.getByteArrayLength()));
					if(logger != null) {
						logger.warning(bs.toString());
					}
					// An out-of-order index restarts the expected index at 0, so frames after it
					// no longer match and are not appended.
					nextIndex = 0;
				}else {
					//write data
					buf.put(xFrame.getByteArray(), xFrame.getDataOffset(), xFrame.getDataLength());
					nextIndex++;
				}
			}else {
				if(nextIndex == 0) {
					StringBuilder bs = new StringBuilder(256);
					ParkingSocketAddress sourceAddress = (ParkingSocketAddress) ctx.getAttribute(CommunicationConstants.CXT_RECEIVE_SOURCE_ADDRESS);
					bs.append("出现一个帧丢失!当前是结束多帧：  但之前未收到非结束多帧的帧包，或者前面的帧包已经被丢弃.")
					.append(" 当前帧索引： ").append(xFrame.getIndex())
					.append(" id=").append(xFrame.getId()).append(" source=").append(sourceAddress).append(" data=")
					.append(BytesTool.byteArrayToHexString(xFrame.getByteArray(), xFrame.getByteArrayOffset(), xFrame.getByteArrayLength()));
					if(logger != null) {
						logger.warning(bs.toString());
					}
					nextIndex = 0;
				}else {
					if(nextIndex != index) {
						StringBuilder bs = new StringBuilder();
						ParkingSocketAddress sourceAddress = (ParkingSocketAddress) ctx.getAttribute(CommunicationConstants.CXT_RECEIVE_SOURCE_ADDRESS);
						bs.append("出现一个帧丢失!当前是结束多帧.期待帧索引为： ").append(nextIndex).append(" 当前帧索引： ").append(xFrame.getIndex())
						.append(" id=").append(xFrame.getId()).append(" source=").append(sourceAddress).append(" data=")
						.append(BytesTool.byteArrayToHexString(xFrame.getByteArray(), xFrame.getByteArrayOffset(), xFrame.getByteArrayLength()));
						if(logger != null) {
							logger.warning(bs.toString());
						}
						nextIndex = 0;
					}else {
						buf.put(xFrame.getByteArray(), xFrame.getDataOffset(), xFrame.getDataLength());
						// Flipping turns the written bytes into the readable range, from 0 to the
						// total copied.
						buf.flip();
						if(zid == null) {
							zid = id;
						}
						retf = handleReceiveByteBuffer(buf, ctx, queue.sequence, protocol, zid);
					}
				}
			}
		}
		return retf;
	}
	
	/**
	 * Delivers a complete payload. Decryption is applied when the id's crypt bit is set, and the
	 * result becomes the context message. An ack carrying the payload's sequence is sent back when
	 * the id asks for one. It always returns true.
	 */
	private boolean handleReceiveByteBuffer(ByteBuffer buf,ProtocolContext ctx,int seq,ParkingProtocol protocol,int frameId) throws Exception {
		Logger logger = ctx.getCommunicationHandle().getLogger();
		if(logger != null && logger.isLoggable(Level.FINEST)) {
			ParkingSocketAddress sourceAddress = (ParkingSocketAddress) ctx.getAttribute(CommunicationConstants.CXT_RECEIVE_SOURCE_ADDRESS);
			// The position is saved and restored around the hex dump, so the delivered buffer
			// starts where it did before logging.
			int position = buf.position();
			StringBuilder b = new StringBuilder(256);
			b.append("接收到完整应用数据包: source:").append(sourceAddress);
			b.append(" sequence:").append(seq);
			b.append(" data:").append(BytesTool.byteBufferToHexString(buf));
			logger.finest(b.toString());
			buf.position(position);
		}
		if(protocol.isCrypt(frameId)) {
			buf = decrypt(buf);
		}
		ctx.setMessage(buf);
		if(protocol.isNeedACK(frameId)) {
			ParkingSocketAddress sourceAddress = (ParkingSocketAddress) ctx.getAttribute(CommunicationConstants.CXT_RECEIVE_SOURCE_ADDRESS);
			sendACK(ctx, sourceAddress, (byte)seq, frameId, protocol);
		}
		return true;
	}
	
	/**多帧暂存队列
	 */
	private static class FrameArrayQueue {
		/**
		 * Frames are stored by their frame index. position records which slots hold a frame, and
		 * size() is its count. lostIndex records skipped indices, and currentIndex is the index
		 * stored last. sequence and finishIndex stay at -1 until frame 0 and the end frame arrive,
		 * and dataCount totals the stored data lengths.
		 */
		private ParkingDataFrame[] elementData;
		/**
		 * 256 slots match the one-byte frame index, which covers indices 0 to 255.
		 */
		private static int MAX_CAPACITY = 256;//最大256帧队列
		private Set<Integer> position;
		private Set<Integer> lostIndex;//丢失帧实际索引
		private int currentIndex = 0;
		private int sequence = -1;
		private int finishIndex = -1;
		private int dataCount = 0;
		
		private FrameArrayQueue(int initialCapacity) {
			// A negative capacity or one above 256 falls back to 20 slots.
			if(initialCapacity < 0 || initialCapacity > MAX_CAPACITY) {
				initialCapacity = 20;//默认20
			}
			this.elementData = new ParkingDataFrame[initialCapacity];
			position = new HashSet<Integer>();
			lostIndex = new HashSet<Integer>();
		}
		
		private FrameArrayQueue() {
			this(20);
		}
		
		/**
		 * Rejects indices outside 0 to 255 and clears the whole queue before throwing. It
		 * otherwise grows the array by doubling until the index fits, capped at 256. Example: 20
		 * slots and index 50 grow to 80, while index 200 would reach 320 and is capped at 256.
		 */
		private void RangeCheck(int index) {
			if(index >= MAX_CAPACITY || index < 0) {
				String v = new StringBuilder("Index: ").append(index).append(", MAX_CAPACITY: ")
						.append(MAX_CAPACITY).append(" size:").append(position.size()).toString();
				clear();
				throw new IndexOutOfBoundsException(v);
			}
			if(index >= elementData.length) {
				int newCapacity;
				if (elementData.length != 0) {
					for(newCapacity = elementData.length;newCapacity <= index;newCapacity <<= 1);
					if(newCapacity > MAX_CAPACITY) {
						newCapacity = MAX_CAPACITY;
					}
				}else {
					newCapacity = index + 1;
				}
				elementData = Arrays.copyOf(elementData, newCapacity);
			}
		}
		
		/**
		 * Keeps position in step with the array: storing into an empty slot adds the index, and
		 * clearing a filled slot removes it.
		 */
		private ParkingDataFrame set(int index,ParkingDataFrame element) {
			RangeCheck(index);
			ParkingDataFrame oldValue = elementData[index];
			elementData[index] = element;
			//有移除元素
			if(element == null && oldValue != null) {
				position.remove(index);
			}else if(element != null && oldValue == null) {
				position.add(index);
			}
			return oldValue;
		}
		
		private ParkingDataFrame get(int index) {
			RangeCheck(index);
			return elementData[index];
		}
		
		/**
		 * Empties the slot and subtracts the frame's data length from dataCount. The frame is
		 * returned to the caller and is not recycled here.
		 */
		private ParkingDataFrame poll(int index) {
			ParkingDataFrame e = get(index);
			set(index, null);
			//如果dataCount变成负数，证明逻辑错误；并发由对queue的锁控制
			if(e != null) {
				dataCount -= e.getDataLength();
			}
			return e;
		}
		
		/**
		 * The new frame's data length is added to dataCount before it is stored.
		 */
		private ParkingDataFrame offer(int index,ParkingDataFrame element) {
			if(element != null) {
				dataCount += element.getDataLength();
			}
			return set(index, element);
		}
		
		/**
		 * Recycles every stored frame and resets all fields to the state of a new queue, with
		 * sequence and finishIndex back at -1.
		 */
		private void clear(){
			if(!position.isEmpty()) {
				for(Iterator<Integer> it = position.iterator();it.hasNext();) {
					Integer intedx = it.next();
					ParkingDataFrame frame = elementData[intedx];
					elementData[intedx] = null;
					it.remove();
					if(frame != null) {
						frame.recycle();//回收
					}
				}
			}
			lostIndex.clear();
			currentIndex = 0;
			sequence = -1;
			finishIndex = -1;
			dataCount = 0;
		}
		
		private int size() {
			return position.size();
		}
	}
	
	/**
	 * Marks an outgoing acknowledgement, so that handleWrite sends an empty payload with frame
	 * type 0; its settings travel as attributes set by sendACK.
	 */
	protected static class AckPacket extends SimpleAttributeHolder implements AppProtocolPacket {
		
	}
	
	/**
	 * 可以由子类自定义需要接收ACK处理后的信息
	 * @param ctx
	 * @param sourceAddress
	 * @param seq
	 * @param id
	 */
	protected void handleACK(ProtocolContext ctx,ParkingSocketAddress sourceAddress,byte seq,int id) {
		// Looks up the pending send by the same key handleWrite stored for it. When found, the
		// task is removed from the pool, its send count is set to 0 and its callback is told the
		// send completed. An ack with no pending task, such as a late or repeated one, changes
		// nothing.
		TimeoutObjectPool timeoutObjectPool = ctx.getCommunicationHandle().getTimeoutObjectPool();
		Logger logger = ctx.getCommunicationHandle().getLogger();
		Object ackkey = getAckKey(sourceAddress, seq);
		DirectSendTask task = (DirectSendTask)timeoutObjectPool.removeObject(ackkey);
		if(task != null) {
			if(logger != null && logger.isLoggable(Level.FINEST)){
				logger.finest(new StringBuilder("成功收到ACK包,序列:").append(seq).toString());
			}
			task.setSendTimes(0);
			if(task.getSendCallbackHandler() != null) {
				task.getSendCallbackHandler().onSendCompleted(task.getCommunicationHandle());
			}
		}
	}
	
	/**
	 * Builds an ack that needs no ack itself, is not encrypted, is tried once and is sent with
	 * priority. It echoes the received sequence, masked to 0 to 255, which handleWrite then uses
	 * in place of the counter. The callbacks only log the outcome.
	 */
	protected void sendACK(final ProtocolContext ctx,ParkingSocketAddress sourceAddress,final byte seq,int id,ParkingProtocol protocol) throws Exception {
		AckPacket packet = new AckPacket();
		packet.setAttribute(CommunicationConstants.CXT_SEND_NEED_ACK, Boolean.FALSE);
		packet.setAttribute(CommunicationConstants.CXT_SEND_NEED_ENCRYPT, Boolean.FALSE);
		packet.setAttribute(CommunicationConstants.CXT_SEND_ATTEMPT_TIMES,1);
		packet.setAttribute(CommunicationConstants.CXT_SEND_DIRECT_PRIORITY, 1);//更优先发送
		packet.setAttribute(CommunicationConstants.CXT_SEND_SEQUENCE, seq&0xff);
		// Replies go to a copy of the source address with the broadcast flag cleared. A broadcast
		// frame is therefore still acknowledged by unicast, and the address held in the context is
		// not changed.
		ParkingSocketAddress communicationAddress = (ParkingSocketAddress)sourceAddress.clone();
		communicationAddress.setBroadCastType(false);
		packet.setAttribute(CommunicationConstants.CXT_SEND_TARGET_ADDRESS, communicationAddress);
		ctx.getCommunicationHandle().send(packet, new SendCallbackHandler() {
			
			@Override
			public void onSendTimeout(CommunicationHandle handle) {
				if(handle.getLogger() != null){
					handle.getLogger().log(Level.WARNING, 
							new StringBuilder("发送ACK超时失败! seq:").append(seq).append(" destAddress:").append(communicationAddress).toString());
				}
			}
			
			@Override
			public void onSendException(Throwable exception, CommunicationHandle handle) {
				if(handle.getLogger() != null){
					handle.getLogger().log(Level.SEVERE, 
							new StringBuilder("发送ACK失败! seq:").append(seq).append(" destAddress:").append(communicationAddress).toString(), exception);
				}
			}
			
			@Override
			public void onSendCompleted(CommunicationHandle handle) {
				if(handle.getLogger() != null && handle.getLogger().isLoggable(Level.FINEST)){
					handle.getLogger().log(Level.FINEST, 
							new StringBuilder("发送ACK成功! seq:").append(seq).append(" destAddress:").append(communicationAddress).toString());
				}
			}
		});
	}
	
	/**
	 * store reassemble fragment key
	 * @param destAddress
	 * @param id
	 * @return
	 */
	protected abstract Object getUniqueFrameKey(ParkingSocketAddress destAddress,int id);
	
	/**
	 * store send ack key
	 * @param sourceAddress
	 * @param seq
	 * @return
	 */
	protected abstract Object getAckKey(ParkingSocketAddress sourceAddress,byte seq);
	
	/**
	 * 获得下一个发送的包序列
	 * @return
	 */
	protected int getNextSendSequence() {
		// The counter starts at -1, so the first sequence handed out is 0.
		if(sequenceCouter == null) {
			synchronized (this) {
				if(sequenceCouter == null) {
					sequenceCouter = new AtomicInteger(-1);
				}
			}
		}
		int MaxSeq = getMaxSeqNum();
		int h;
		// A thread that increments past the maximum resets the counter to -1 under its lock and
		// then retries; the check inside the lock stops a second thread from resetting again after
		// a reset. With the default of 255 the values run from 0 to 255 and then start again at 0.
		while((h = sequenceCouter.incrementAndGet()) > MaxSeq) {
			synchronized (sequenceCouter) {
				int h1 = sequenceCouter.get();
				if(h1 > MaxSeq) {
					sequenceCouter.set(-1);
				}
			}
		}
		return h;
	}
	
	protected int getNextSendSequence(ParkingSocketAddress communicationAddress) {
		// By default every destination shares one counter, and the address is ignored.
		return getNextSendSequence();
	}
	
	protected int getMaxSeqNum() {
		// 255 is the largest value the one-byte sequence field can carry.
		return 255;
	}
	
	/**
	 * encrypt the buffer; subclasses that need encryption override encrypt and decrypt
	 * @param buffer
	 * @return
	 * @throws Exception 
	 */
	protected ByteBuffer encrypt(ByteBuffer buffer) throws Exception {
		// handleWrite takes the returned buffer's remaining() as the new payload length and reads
		// its bytes from its current position.
		return buffer;
	}
	
	/**
	 * decrypt the data
	 * @param buffer
	 * @return
	 * @throws Exception 
	 */
	protected ByteBuffer decrypt(ByteBuffer buffer) throws Exception {
		return buffer;
	}
	
	/**
	 * 默认为0x0, 用于指定每一帧的head属性区分域，子类可覆盖
	 * @return
	 */
	protected int getDefaultHead() {
		return 0;
	}
	
	/**
	 * 默认为0x0, 用于指定每一帧的tag属性区分域，子类可覆盖
	 * @return
	 */
	protected int getDefaultTag() {
		return 0;
	}
	
	/**
	 * 默认为0x0, 用于指定每一帧的dir属性区分域，子类可覆盖
	 * @return
	 */
	protected int getDefaultDir() {
		return 0;
	}
	
	/**
	 * 默认不加密
	 * @return
	 */
	protected boolean getDefaultNeedEncrypt() {
		return false;
	}
	
	/**
	 * 默认根据广播或非广播决定是否需要ACK
	 * @return
	 */
	protected boolean getDefaultNeedACK(ParkingSocketAddress communicationAddress) {
		return !communicationAddress.isBroadCastType();
	}
	
	/**
	 * 如果有需要修改最终发送包序列，该方法可以被覆盖
	 * @param seq
	 * @param ctx
	 * @param sendId
	 * @return
	 */
	protected int handleSeq(int seq,ProtocolContext ctx,int sendId) {
		return seq;
	}
	
	/**
	 * Gives maxLen for handleWrite: the bytes per frame for the index byte, the optional sequence
	 * byte and the data, not counting the frame head.
	 */
	protected abstract int getSingleMaxDataLength();
	
	/**
	 * 帧头固定长度
	 * @return
	 */
	protected abstract int getFrameHeadLength();

	/**
	 * 处理已分好帧的待发送帧包
	 * @param packet
	 * @param ctx
	 */
	protected abstract void handleFramePacket(
			ParkingDataFramePacket packet, ProtocolContext ctx);
	/**
	 * 是否支持多帧收发
	 * @return
	 */
	protected boolean isSuportMutiFrame() {
		return true;
	}
	/**
	 * 创建一个帧，其字节数组长度为数据长度加帧头长度
	 * @param dataLength
	 * @return
	 */
	protected ParkingDataFrame poll(int dataLength) {
		// Each call creates a new frame with a new array of the given length plus the head length;
		// nothing is reused.
		ParkingDataFrame frame = new ParkingDataFrame();
		byte[] bs = new byte[dataLength + getFrameHeadLength()];
		frame.setByteArray(bs);
		return frame;
	}
	/**
	 * 在写入帧数据之前调用，子类可覆盖以调整帧
	 * @param appByteBuf
	 * @param datalength
	 * @param seq
	 * @param frame
	 * @param protocol
	 */
	protected void preParseToParkingDataFrame(ByteBuffer appByteBuf,int datalength,
			byte seq,
			ParkingDataFrame frame,
			ParkingProtocol protocol) {}
	
	/**
	 * 将id、帧索引、包序列和数据写入帧
	 * @param appByteBuf
	 * @param datalength
	 * @param seq
	 * @param frame
	 * @param protocol
	 */
	protected void parseToParkingDataFrame(ByteBuffer appByteBuf,
			int datalength,
			byte seq,
			ParkingDataFrame frame,
			ParkingProtocol protocol) {
		// The offset is reset to 0 before the hook runs, so a subclass can move where the id is
		// written. Data then follows the index byte and, on single frames and frame 0, the
		// sequence byte. Reading datalength bytes advances appByteBuf's position; a shorter buffer
		// throws BufferUnderflowException.
		frame.setByteArrayOffset(0);
		preParseToParkingDataFrame(appByteBuf, datalength, seq, frame, protocol);
		int offset = frame.getByteArrayOffset();
		int id = frame.getId();
		byte[] array = frame.getByteArray();
		// Writes the id most significant byte first. Example: 0x12345678 becomes 0x12, 0x34, 0x56,
		// 0x78, which getIdFromByteArrayPacket reads back in the same order.
		array[offset++] = (byte) (((id << 0) >>> 24) & 0xFF);
		array[offset++] = (byte) (((id << 8) >>> 24) & 0xFF);
		array[offset++] = (byte)(((id << 16) >>> 24) & 0xFF);
		array[offset++] = (byte)(((id << 24) >>> 24) & 0xFF);
		if(!protocol.isMutiFrame(id)) {
			array[offset++] = frame.getIndex();
			array[offset++] = seq;
		}else {
			array[offset++] = frame.getIndex();
			if(frame.getIndex() == 0) {
				array[offset++] = seq;
			}
		}
		frame.setDataOffset(offset);
		frame.setDataLength(datalength);
		// The frame length covers everything from offset 0, including any bytes placed before the
		// id.
		frame.setByteArrayLength(offset + datalength);
		appByteBuf.get(array, offset, datalength);
	}
	
	/**
	 * Accepting every frame by default; a subclass returns false to drop frames marked as coming
	 * from a PC.
	 */
	protected boolean isReceiveFromPcFrame(ProtocolContext ctx,int id,ParkingProtocol protocol,ParkingSocketAddress sourceAddress) {
		return true;
	}
	
	/**
	 * Accepting every broadcast by default; a subclass returns false to drop broadcast frames.
	 */
	protected boolean isReceiveBroadcast(ProtocolContext ctx,int id,ParkingProtocol protocol,ParkingSocketAddress sourceAddress) {
		return true;
	}
	
	/**
	 * Reads four bytes big-endian starting getIdOffset() bytes into the packet, undoing the byte
	 * order parseToParkingDataFrame writes. Example: 0x12 0x34 0x56 0x78 gives 0x12345678.
	 */
	public int getIdFromByteArrayPacket(ByteArrayPacket byteArray) {
		int offset = byteArray.getByteArrayOffset() + getIdOffset();
		byte[] data = byteArray.getByteArray();
		return (data[offset++] & 0xff) << 24 | 
				(data[offset++] & 0xff) << 16 | 
				(data[offset++] & 0xff) << 8 | 
				( data[offset++] & 0xff );
	}
	
	protected int getIdOffset() {
		return 0;
	}
}
