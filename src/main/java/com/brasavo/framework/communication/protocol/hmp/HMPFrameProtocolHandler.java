/*
 * Splits outgoing application buffers into frames with an 8-byte header and reassembles incoming
 * frames into whole messages, with optional encryption through a pluggable CryptoFactory.
 * handleWrite reads the send id, target address and encryption flag from the context, encrypts the
 * whole message if asked, then toSendBuffers cuts it into frames and puts the packet array back
 * into the context. handleRead turns the incoming message into a ByteBuffer and passes it with the
 * source address to handlePacket. handlePacket decodes the header and either returns a
 * single-frame message at once or parks partial messages in the handle's TimeoutObjectPool under a
 * WaitKey of source address and id. Frames of one message must arrive in index order, and each
 * cached frame restarts a 5-second wait.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.AbstractProtocolHandler;
import com.brasavo.framework.communication.ByteArrayPacket;
import com.brasavo.framework.communication.ByteBufferPacket;
import com.brasavo.framework.communication.CommunicationConstants;
import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.protocol.CryptoFactory;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * 帧协议处理类<br>
 * 上层消息通过此协议拆分成多帧发送完成，多帧接收时由此协议合并，并完成消息加解密等处理<br>
 * 此类为HMP的帧协议处理类<br>
 * 此协议将应用消息拆分成指定长度的多帧进行传输。并通过标示打上整条消息id以及当前帧索引<br>
 * <pre>
 *    3                   2                   1                   0
 *  1 0 9 8 7 6 5 4 3 2 1 0 9 8 7 6 5 4 3 2 1 0 9 8 7 6 5 4 3 2 1 0
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |                              ID                               |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |E|F|L| R R R R |                  INDEX                        |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * | DATA DATA DATA DATA DATA DATA DATA DATA DATA DATA DATA DATA   |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * E: 整条消息加密  F: 单帧加密  L: 末帧  R: 保留
 * </pre>
 */
public class HMPFrameProtocolHandler extends AbstractProtocolHandler{
	
	/**
	 * 默认帧长度
	 */
	public static final int DEFAULTLENTH = 1024;
	
	/**
	 * 多帧合并后消息的最大长度, 超过时丢弃该消息
	 */
	public static final int MAX_MESSAGE_LENGTH = 1024*1024*10;
	
	/**
	 * 帧长度
	 * （！此长度不包括两个整型ID与帧索引的长度！）
	 */
	private int maxFrameLength;
	
	/**
	 * 加解密处理
	 */
	private CryptoFactory cryptoFactory;
	
	/**
	 * 构造方法
	 */
	public HMPFrameProtocolHandler() {
		// Uses DEFAULTLENTH (1024 data bytes per frame) with the default pass-through crypto.
		this(DEFAULTLENTH);
	}
	/**
	 * 构造方法
	 * @param maxFrameLength
	 */
	public HMPFrameProtocolHandler(int maxFrameLength) {
		this(maxFrameLength, null);
	}
	/**
	 * 构造方法
	 * @param maxFrameLength
	 * @param cryptoFactory
	 */
	public HMPFrameProtocolHandler(int maxFrameLength, CryptoFactory cryptoFactory) {
		// Zero or negative lengths fall back to 1024, so toSendBuffers never divides by zero.
		if(maxFrameLength <= 0) maxFrameLength = DEFAULTLENTH;
		this.maxFrameLength = maxFrameLength;
		// A null factory is replaced by newDefaultCryptoFactory, so encrypt and decrypt can always
		// call cryptoFactory.
		if(cryptoFactory == null) cryptoFactory = newDefaultCryptoFactory();
		this.cryptoFactory = cryptoFactory;
	}
	
	/**
	 * 构造默认处理机
	 * @return
	 */
	protected CryptoFactory newDefaultCryptoFactory(){
		// Identity implementation: both methods return the same buffer unchanged, so the E flag
		// can still be set on frames while the bytes stay plain; subclasses override this to
		// supply real crypto.
		return new CryptoFactory(){
			@Override
			public ByteBuffer encrypt(ByteBuffer dataBuf) throws Exception {
				return dataBuf;
			}
			@Override
			public ByteBuffer decrypt(ByteBuffer encryptBuffer) throws Exception {
				return encryptBuffer;
			}
		};
	}

	/**
	 *  处理读数据
	 */
	@Override
	protected boolean handleRead(ProtocolContext ctx)
			throws Exception {
		// buf stays null when the message is null, which the check below turns into a logged
		// false.
		ByteBuffer buf = null;
		Object message = ctx.getMessage();
		if(message != null){
			if(message instanceof ByteArrayPacket){
				ByteArrayPacket packet = (ByteArrayPacket)message;
				// A ByteBufferPacket's own buffer is used directly; other packets are wrapped over
				// their array slice without copying.
				if(packet instanceof ByteBufferPacket){
					buf = ((ByteBufferPacket)packet).getByteBuffer();
				}else{
					buf = ByteBuffer.wrap(packet.getByteArray(), packet.getByteArrayOffset(), packet.getByteArrayLength());
				}
			}else if(message instanceof ByteBuffer){
				buf =  (ByteBuffer)message;
			}else{
				ctx.getCommunicationHandle().getLogger().warning(new StringBuilder(" unknown receive message type!")
											.append(message.getClass()).toString());
				return false;
			}
		}
		if(buf == null) {
			ctx.getCommunicationHandle().getLogger().warning("receive bytebuffer is null!");
			return false;
		}
		
		// The source address is half of the reassembly key, so frames from different peers that
		// use equal ids are kept apart.
		SocketAddress receiveAddress = (SocketAddress)ctx.getAttribute(CommunicationConstants.CXT_RECEIVE_SOURCE_ADDRESS);
		if(receiveAddress == null){
			ctx.getCommunicationHandle().getLogger().warning("receive source address is null!");
			return false;
		}

		return handlePacket(ctx.getCommunicationHandle().getLogger(), buf, receiveAddress, ctx);
	}

	/**
	 * 处理写数据
	 */
	@Override
	protected boolean handleWrite(ProtocolContext ctx)
			throws Exception {
		// May be null; it is passed unchanged into every frame packet.
		SocketAddress communicationAddress = (SocketAddress)ctx.getAttribute(CommunicationConstants.CXT_SEND_TARGET_ADDRESS);
		Integer sendId = (Integer)ctx.getAttribute(CommunicationConstants.CXT_SEND_ID);
		if(sendId == null){
			ctx.getCommunicationHandle().getLogger().warning("send id is null!");
			return false;
		}
		
		ByteBuffer appByteBuf = (ByteBuffer)ctx.getMessage();
		if(appByteBuf == null){
			ctx.getCommunicationHandle().getLogger().warning("send appByteBuf is null!");
			return false;
		}
		
		Boolean isNeedEncrypt  = (Boolean)ctx.getAttribute(CommunicationConstants.CXT_SEND_NEED_ENCRYPT);
		// With no per-send attribute, getDefaultNeedEncrypt decides, and it returns false here.
		if(isNeedEncrypt == null) isNeedEncrypt = getDefaultNeedEncrypt();
		if(isNeedEncrypt){
			// Encryption covers the whole message before splitting, matching the whole-message E
			// flag that toSendBuffers sets; this path never sets the F bit.
			appByteBuf = encrypt(appByteBuf);
		}
		
		ByteBufferPacket[] packets = toSendBuffers(appByteBuf, sendId, isNeedEncrypt, getMaxFrameLength(), communicationAddress);
		
		// An empty application buffer yields zero frames, so the write is rejected.
		if(packets == null || packets.length <= 0){
			return false;
		}
		// The message is replaced by the frame array, so later handlers see ByteBufferPacket[]
		// rather than the application buffer.
		ctx.setMessage(packets);
		return true;
	}
	
	/**
	 * 将应用层消息转换成多个帧
	 * @param dataBuf
	 * @param id
	 * @param isEncrypted
	 * @param multiLen
	 * @param socketAddress
	 * @return
	 */
	private ByteBufferPacket[] toSendBuffers(ByteBuffer dataBuf, int id, boolean isEncrypted, int multiLen, SocketAddress socketAddress){  
		// Frames are cut from position to limit, and both are restored before returning, so the
		// caller's buffer ends where it began.
		int originalPos = dataBuf.position();
		int flags; 
		
		//消息加密
		if (isEncrypted){
			// 0x80 becomes bit 31 (E) after the shift by 24 below.
			flags = 0x80;
		}else{
			flags = 0x0;//default
		}
	
        //剩余数据长度，按每帧multiLen字节拆分
        int len = dataBuf.remaining();
        // Example: 2500 remaining bytes with multiLen 1024 give count 3, with frames of 1024, 1024
        // and 452 bytes; exactly 2048 bytes give 2.
        int originalLimit = dataBuf.limit();
        
        //不能整除时多加一帧
        int count = len % multiLen == 0 ? len / multiLen : len / multiLen + 1;            
        
        //分配足够的数据保存单元格
        ByteBufferPacket[] bufs = new ByteBufferPacket[count];            
        
        int offset = originalPos;
        
        for (int i = 0; i < count; i++){      
        	// Each pass narrows the window to [offset, limit), so frame.put copies exactly one
        	// frame's bytes.
        	dataBuf.position(offset);
        	// Only the last frame gets L (0x20, which becomes bit 29), and it runs to the original
        	// limit, taking the short remainder.
        	if (i == count - 1){
                //加上末索引标识 2进制 0x20000000
                flags = flags | 0x20;
                
                //将原有限制返回去
                dataBuf.limit(originalLimit);
            }else
            {
                offset += multiLen;
                dataBuf.limit(offset);
                //不是末索引不设置标示            
            }
        	
        	// Shifts bind tighter than |, so i is cut to its low 24 bits and the flags byte fills
        	// the top 8. For example, the encrypted last frame 2 gives 0xA0000002, and indexes
        	// above 0xFFFFFF wrap.
        	int frameIndex = (flags<<24) | (i<<8) >>> 8;
        	
            // The 8 extra bytes hold the id and index ints in big-endian order, the ByteBuffer
            // default.
            ByteBuffer frame = ByteBuffer.allocate(dataBuf.remaining() + 8);
            frame.putInt(id);
            frame.putInt(frameIndex);
            frame.put(dataBuf);
            // flip leaves each frame ready to read from the id onward.
            frame.flip();
            bufs[i] = new ByteBufferPacket(frame, socketAddress);
        }
        //位置返回去
        dataBuf.position(originalPos);
        return bufs;
    }
	
	/**
	 * 长度辅助类，可变长度byte流
	 */
	protected static class BufferInputStream{
		/**
		 * Counts bytes handed out by read().
		 */
		int pos;
		ByteBuffer currentBuffer;
		/**
		 * Total remaining bytes of all appended buffers, counted at append time.
		 */
		int limit;
		/**
		 * Appended frames in arrival order; its size doubles as the count of cached frames, which
		 * handlePacket compares with the next expected index.
		 */
		LinkedList<ByteBuffer> list = new LinkedList<ByteBuffer>();
		
		public int read(byte[] b) {
	        return read(b, 0, b.length);
	    }
		
		public int read(byte[] b, int off, int len) {
			if (b == null) {
		        throw new NullPointerException();
		    } else if ((off < 0) || (off > b.length) || (len < 0) ||
		               ((off + len) < 0)|| ((off + len) > b.length)) {
		        throw new IndexOutOfBoundsException();
		    }
		    if (len == 0) {
		        return 0;
		    }
			
			// Reads byte by byte and returns -1 only when nothing could be read; otherwise it
			// returns the number copied, which can be below len at the end of the data.
			int c = read();
			if (c == -1) {
			    return -1;
			}
			b[off] = (byte)c;
			int i = 1;
			for (; i < len ; i++) {
			    c = read();
			    if (c == -1) {
			        break;
			    }
				b[off + i] = (byte)c;
			}
			return i;
		}
		
		public int read() {
			// Polls buffers off the list and skips empty ones, so reading removes them from
			// getBufferSize and toByteBuffer.
			while(currentBuffer == null || !currentBuffer.hasRemaining()){
				currentBuffer = list.poll();
				if(currentBuffer == null) return -1;
				if(currentBuffer.hasRemaining()) break;
			}
			// Masked to 0..255, so a data byte never collides with the -1 end marker.
			int value = currentBuffer.get() & 0xff ;
			pos++;
			return value;
		}

		public int available() throws IOException {
			// With no reads, this is the total cached byte count used for the size cap.
			return limit - pos;
		}
		
		public BufferInputStream append(ByteBuffer buffer){
			list.offer(buffer);
			// Counts bytes from the buffer's current position; later changes to the buffer are not
			// reflected.
			limit += buffer.remaining();
			return this;
		}
		
		public int getBufferSize(){
			return list.size();
		}
		
		/**
		 * Concatenates every listed buffer from its own position into one buffer of size limit,
		 * restoring each position so a repeat call gives the same result.
		 */
		public ByteBuffer toByteBuffer(){
			ByteBuffer result = ByteBuffer.allocate(limit);
			int pos;
			for(ByteBuffer buffer : list){
				pos = buffer.position();
				result.put(buffer);
				buffer.position(pos);
			}
			result.flip();
			return result;
		}
	}
	
	/**
	 * 缓存已收到的帧，按来源地址与消息id区分，5秒内未收到下一帧则丢弃
	 */
	private void cachePacket(final Logger logger, 
										  ByteBuffer packet, 
										  WaitKey key,  
										  TimeoutObjectPool pool, 
										  BufferInputStream bi,
										  boolean needCopy){
		// The copy takes only the remaining bytes, so the cache no longer shares the caller's
		// buffer; every call here passes false and stores the buffer as is.
		ByteBuffer copyPacket;
		if(needCopy){
			int pos = packet.position();
			copyPacket = ByteBuffer.allocate(packet.remaining());
			copyPacket.put(packet);
			copyPacket.flip();
			packet.position(pos);//还原packet
		}else{
			copyPacket = packet;
		}
		bi.append(copyPacket);
		// Stores the stream under the key with a fresh 5-second timeout; the callback only logs
		// the discard of the expired stream.
		pool.addObject(key, bi,new TimeoutObjectPool.TimeoutCallback(){
			@Override
			public void onTimeout(Object key, Object object) throws Exception {
				BufferInputStream stream = (BufferInputStream)object;
				if(logger != null) logger.warning(key + "等待多帧中的下一帧超时5秒，期待下一帧索引:" + stream.getBufferSize() + "，这将丢弃之前的数据。已经收到"+stream.getBufferSize()+"帧数据。");
			}
		},5L,TimeUnit.SECONDS);
	}

	/**
	 * Decodes the 8-byte header, then routes by index and L flag. Index 0 with L is a whole
	 * message returned at once; index 0 without L starts a new cache entry; any higher index must
	 * equal the number of cached frames. Returns true only when ctx holds a complete message and
	 * the request id.
	 */
	protected boolean handlePacket(Logger logger,  //当发生错误时记录错误日志
								   ByteBuffer packet, 
								   SocketAddress receiveAddress,  //用来标识当前用户
								   ProtocolContext ctx
								   ) throws Exception{
		//最少也要有一个id和一个index，一共8个byte
		if (packet.remaining() < 8) {
            logger.warning("协议解析错误!缺少ID,INDEX!丢弃该包!");
            return false;
        }
		
		// getInt advances the position, so afterwards packet covers only the payload.
		int id = packet.getInt();
		int index = packet.getInt();
		// The shift pairs isolate one top bit each (bit 31 E, bit 30 F, bit 29 L); then index
		// keeps only the low 24 bits, dropping the reserved bits too.
		boolean isEncrypted = ((index>>>31)==1);
		boolean isFrameEncrypted = (((index<<1)>>>31)==1);
		boolean isEnd = (((index<<2)>>>31)==1);
		index = (index<<8) >>> 8;

		TimeoutObjectPool pool = ctx.getCommunicationHandle().getTimeoutObjectPool();
		
		if (index == 0){ //开始索引，启动了一个全新的请求
			if (!isEnd){
				// 缓存起来,并检查是否存在以前出现的数据
				WaitKey key = new WaitKey(receiveAddress,id);
				// A leftover entry for the same peer and id is removed and its frames dropped, so
				// a restarted message never mixes with the old one.
				Object obj = pool.removeObject(key);
				if(obj != null && obj instanceof BufferInputStream){
					BufferInputStream stream = (BufferInputStream)obj;
					logger.warning(key+"此时接收到非结束的帧索引:0,为头索引，但是之前已经收到帧索引"+(stream.getBufferSize() - 1)+" 期待帧索引："+stream.getBufferSize()+"，这将丢弃之前收到的"+stream.getBufferSize()+"帧数据!");
				}
				// Per-frame decryption runs only when both E and F are set; with E alone, the
				// assembled message is decrypted at the end.
				if (isEncrypted && isFrameEncrypted){
					packet = decrypt(packet); 
				}
				cachePacket(logger, packet, key, pool, new BufferInputStream(), false);
				return false;
			}else{
				//索引为0并且为结束，即请求为单帧
				if (isEncrypted){
					packet=decrypt(packet); 
				}
				
				ctx.setAttribute(CommunicationConstants.CXT_RECEIVE_RQUEST_ID, id);
				ctx.setMessage(packet);
				return true;
			}
		}else{
			WaitKey key = new WaitKey(receiveAddress,id);
			// removeObject both fetches the entry and takes it out of the timeout pool; on every
			// early return below it stays removed, so the whole message is dropped.
			Object obj = pool.removeObject(key);
			if (obj !=null && obj instanceof BufferInputStream){
				BufferInputStream stream = (BufferInputStream)obj;
				//正常情况下已缓存的帧数等于当前帧索引
				if (stream.getBufferSize() != index){
					logger.warning(key + "此时接收到错误的帧索引:"+index+", 期待帧索引："+stream.getBufferSize()+", 这将丢弃之前已经收到的:"+stream.getBufferSize()+"帧索引,以及以后帧！ ");
					return false;
				}
				// Counts payload bytes before decryption; the cap is 10,485,760 bytes.
				if (stream.available() + packet.remaining() > MAX_MESSAGE_LENGTH){
					logger.warning(key + "多帧消息长度超过" + MAX_MESSAGE_LENGTH + ", 这将丢弃之前已经收到的:" + stream.getBufferSize() + "帧索引,以及以后帧！ ");
					return false;
				}
				
				if (isEncrypted && isFrameEncrypted){
					packet = decrypt(packet);
				}
				
				if(isEnd)
				{	
					// 合并并解密最终包
					stream.append(packet);
					// The last frame is appended first, so toByteBuffer yields all payloads in
					// index order.
					packet = stream.toByteBuffer();
					// Whole-message mode: the joined ciphertext is decrypted as one buffer.
					if (isEncrypted && !isFrameEncrypted){
						packet = decrypt(stream.toByteBuffer());
					}
					ctx.setMessage(packet);
					ctx.setAttribute(CommunicationConstants.CXT_RECEIVE_RQUEST_ID, id);
					return true;
				}else{
					// Back into the pool with a new 5-second wait for index+1.
					cachePacket(logger, packet, key, pool, stream, false);
					return false;
				}
			}else{
				// Either frame 0 never arrived, or the entry already timed out or was dropped.
				logger.warning(key + "此时接收到错误的帧索引:"+index+",之前未收到任何索引帧，或者之前的帧已经丢弃!该帧也将丢弃!");
              	return false;
			}
		}
	}
	
	/**
	 * 加密
	 * @param packet
	 * @return
	 */
	protected ByteBuffer encrypt(ByteBuffer packet) throws Exception{
		// Delegates to the configured factory; subclasses may override this to change how messages
		// and frames are transformed.
		return cryptoFactory.encrypt(packet);
	}
	
	/**
	 * 解密
	 * @param packet
	 * @return
	 */
	protected ByteBuffer decrypt(ByteBuffer packet) throws Exception{
		return cryptoFactory.decrypt(packet);
	}
	
	/**
	 * 默认情况是否需要加密
	 * @return
	 */
	protected boolean getDefaultNeedEncrypt(){
		// Used only when the context has no CXT_SEND_NEED_ENCRYPT attribute.
		return false;
	}

	/**
	 * 获得帧最大长度
	 * @return
	 */
	protected int getMaxFrameLength(){
		return maxFrameLength;
	}
	
	/**
	 * Two keys are equal when the ids match and the addresses are equal or both null, and hashCode
	 * uses the same two fields, so pool lookups agree with equals.
	 */
	protected static class WaitKey{
		protected SocketAddress socketAddress;
		protected int id;
		
		protected WaitKey(SocketAddress socketAddress,  int id){
			this.socketAddress = socketAddress;
			this.id = id;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + id;
			result = prime * result
					+ ((socketAddress == null) ? 0 : socketAddress.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			WaitKey other = (WaitKey) obj;
			if (id != other.id)
				return false;
			if (socketAddress == null) {
				if (other.socketAddress != null)
					return false;
			} else if (!socketAddress.equals(other.socketAddress))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return socketAddress + "["+id+"]";
		}
	}
}
