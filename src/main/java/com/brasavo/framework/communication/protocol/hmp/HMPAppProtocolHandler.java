/*
 * Decodes and encodes application packets framed as a one-byte-length charset name, a
 * four-byte-length head holding an action name plus URL-encoded parameters, and an optional
 * four-byte-length body. On read, handleRead checks the buffer and request id, handleDataPacket
 * parses the frame into an HMPAppPacket, and the packet goes either to a ReceiveCallback waiting
 * under its D id (when R is "1") or to the ServiceAction named by its action. On write,
 * handleWrite adds R (and D for responses), builds the frame with toDataByteBuffer, and registers
 * any ReceiveCallback in the handle's timeout pool under getWaitKey of the send id, which the
 * later response removes.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.AbstractProtocolHandler;
import com.brasavo.framework.communication.CommunicationConstants;
import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.ServiceActionManager;

import java.io.UnsupportedEncodingException;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Packet layout:
 * <p>
 * CHARSET LENGTH:1B|CHARSET:VAR:var<br>
 * HEAD LENGTH:4B:int|HEAD:VAR:var<br>
 * BODY LENGTH:4B:int|BODY:VAR:var<br>
 */
public class HMPAppProtocolHandler extends AbstractProtocolHandler {

	private static final String DEFAULT_CHARSET = "UTF-8";
	private static final String ISO_8859_1 = "ISO-8859-1";

	private static final char QUESTION_CHAR = '?';
	private static final String PARAM_SEPARATOR = "&";
	private static final char EQUALS_CHAR = '=';
	private static final char AMPERSAND_CHAR = '&';
	private static final String HEAD_RESPONSE = "R";
	private static final String HEAD_RQUESTID = "D";
	private static final String HEAD_TRUE = "1";
	private static final String HEAD_FALSE = "0";

	/**
	 * Combined in XWaitKey with this handler's hashCode() and the send id, so pending callbacks of
	 * handlers with different hashes stay apart in a shared pool.
	 */
	private static final String WAIT_KEY_PREFIX = "parks-response@_*callbck%!-#";
	private HMPResponseSenderFactory senderFactory;
	private ServiceActionManager actionManager;
	public HMPAppProtocolHandler(HMPResponseSenderFactory senderFactory,
			ServiceActionManager actionManager) {
		this.senderFactory = senderFactory;
		this.actionManager = actionManager;
	}

	@Override
	protected boolean handleRead(ProtocolContext ctx) throws Exception {
		// The message must already be a ByteBuffer at this stage; any other type fails with
		// ClassCastException.
		ByteBuffer appBuf = (ByteBuffer) ctx.getMessage(); 
		if(appBuf==null|| appBuf.remaining()==0){
			ctx.getCommunicationHandle().getLogger().warning("数据为空!");
			return false;
		}
		Integer id = (Integer) ctx.getAttribute(CommunicationConstants.CXT_RECEIVE_RQUEST_ID);
		if(id==null){
			ctx.getCommunicationHandle().getLogger().warning("请求id为空!");
			return false;
		}
		HMPAppPacket appPacket = new HMPAppPacket();
		appPacket.setRemoteSendId(id);
		appPacket.setTransportProtocol(ctx.getCommunicationHandle().protocol());
		appPacket.setLocalAddress(ctx.getCommunicationHandle().getLocalAddress());
		SocketAddress receiveAddress = (SocketAddress) ctx.getAttribute(CommunicationConstants.CXT_RECEIVE_SOURCE_ADDRESS);
		appPacket.setRemoteAddress(receiveAddress);
		appPacket.setSenderFactory(senderFactory);
		if(handleDataPacket(appPacket,ctx,appBuf,receiveAddress)){
			// R is removed so it does not reach the callback or action; "1" marks a response, and
			// anything else, including a missing R, is treated as a request.
			String responseFlag = appPacket.removeFirstHeaderValue(HEAD_RESPONSE);
			if(HEAD_TRUE.equals(responseFlag)){
				 String requestIdText = appPacket.removeFirstHeaderValue(HEAD_RQUESTID);
				 int sendId;
				 try {
					 sendId = Integer.parseInt(requestIdText);
				 } catch (NumberFormatException e) {
					 ctx.getCommunicationHandle().getLogger().warning(receiveAddress+"解析协议错误,请求id非法:" + requestIdText);
					 return false;
				 }
				 // Removing the callback means a second response with the same id finds nothing;
				 // an unknown or already timed-out id leaves the response dropped.
				 ReceiveCallback callback = (ReceiveCallback)ctx.getCommunicationHandle().getTimeoutObjectPool()
						 .removeObject(getWaitKey(sendId));
				 if(callback!=null){
					 callback.doReceiver(appPacket,sendId);
				 }
			}else {
				// Requests whose action name has no registered action are dropped without a log.
				if(actionManager!=null){
					ServiceAction action = actionManager.getAction(appPacket.getActionName());
					if(action!=null){
						action.service(appPacket);
					}
				}
			}
		}
		return false;
	}

	protected Object getWaitKey(int id) {
		return new XWaitKey(WAIT_KEY_PREFIX, hashCode(), id);
	}

	private static final class XWaitKey { 
		private String name;
		private int ownerHash;
		private int id;

		public XWaitKey(String name, int ownerHash, int id) {
			super();
			this.name = name;
			this.ownerHash = ownerHash;
			this.id = id;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + id;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + ownerHash;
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
			XWaitKey other = (XWaitKey) obj;
			if (id != other.id)
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			if (ownerHash != other.ownerHash)
				return false;
			return true;
		}

	}
	/**
	 * Heap buffers are decoded in place from the backing array, with arrayOffset added so sliced
	 * buffers work, and position is advanced by len; other buffers are copied. Callers must check
	 * len against remaining first.
	 */
	private String getString(ByteBuffer packet, int len, String charset)
			throws UnsupportedEncodingException {
		byte[] array;
		int offset;
		if (packet.hasArray()) {
			array = packet.array();
			offset = packet.arrayOffset() + packet.position();
			packet.position(packet.position() + len);
		} else {
			array = new byte[len];
			packet.get(array);
			offset = 0;
		}
		return new String(array, offset, len, charset);
	}

	protected boolean handleDataPacket(HMPAppPacket appPacket,ProtocolContext ctx ,ByteBuffer packet,SocketAddress receiveAddress) throws Exception {
		
		/** 解码CHARSET域 **/
		if (!packet.hasRemaining()) {
			ctx.getCommunicationHandle().getLogger().warning(receiveAddress+"解析协议错误,缺少域CHARSET长度");
			return false;
		}
		// Masking with 0xff reads the byte unsigned, giving 0 to 255, the same limit
		// toDataByteBuffer keeps; ISO-8859-1 maps each byte to one char.
		int len = packet.get() & 0xff;
		if (len > packet.remaining()) {
			ctx.getCommunicationHandle().getLogger().warning(receiveAddress+"解析协议错误,CHARSET长度非法:" + len);
			return false;
		}
		String charset = getString(packet, len, ISO_8859_1);

		if (packet.remaining() < 4) {
			ctx.getCommunicationHandle().getLogger().warning(receiveAddress+"解析协议错误,缺少域HEAD长度");
			return false;
		}

		// Read in the buffer's byte order; a negative or over-long length rejects the packet.
		len = packet.getInt();
		if (len < 0 || len > packet.remaining()) {
			ctx.getCommunicationHandle().getLogger().warning(receiveAddress+"解析协议错误,HEAD长度非法:" + len);
			return false;
		}
		// An unknown charset name throws UnsupportedEncodingException out of handleRead.
		String url = getString(packet, len, charset);
		// Example: head "login?u=a%20b&x" gives action "login" and header u="a b"; "x" has no '='
		// and is skipped.
		int gindex = url.indexOf(QUESTION_CHAR);
		String actionName;
		if (gindex != -1) {
			actionName = url.substring(0, gindex);
		} else {
			actionName = url;
		}

		appPacket.setCharset(charset);
		appPacket.setActionName(actionName);

		// True only if at least one character follows '?', so "login?" yields no headers.
		if (url.length() > actionName.length() + 1) {
			String param = url.substring(actionName.length() + 1);
			StringTokenizer tokens = new StringTokenizer(param, PARAM_SEPARATOR);
			while (tokens.hasMoreTokens()) {
				String entry = tokens.nextToken();
				if (entry.length() <= 0) {
					continue;
				}
				int eqIndex = entry.indexOf(EQUALS_CHAR);
				if (eqIndex == -1) {
					continue;
				}
				// Split at the first '=', so "k=a=b" gives value "a=b".
				String key = URLDecoder.decode(entry.substring(0, eqIndex), charset);
				String value = URLDecoder.decode(entry.substring(eqIndex + 1, entry.length()), charset);
				appPacket.addHeader(key, value);
			}
		}
		// A body is read only when more than 4 bytes remain; an invalid body length is ignored and
		// the packet is still accepted without data.
		if (packet.remaining() > 4) {
			int plen = packet.getInt();
			if (plen >= 0 && plen <= packet.remaining()) {
				byte[] data;
				int offset;
				if (!packet.hasArray()) {
					data = new byte[plen];
					packet.get(data);
					offset = 0;
				} else {
					// Heap buffers are shared without copying and position is not advanced, so the
					// packet's data refers to the received bytes.
					data = packet.array();
					offset = packet.arrayOffset() + packet.position();
				}
				appPacket.setData(data, offset, plen);
			}
		}
		
		ctx.setMessage(appPacket);
		return true;
	}

	@Override
	protected boolean handleWrite(ProtocolContext ctx) throws Exception { 
		Object mess = ctx.getMessage();
		if(mess==null)
			return false;
		// Messages of other types pass through unchanged; a null message stops the write.
		if(!(mess instanceof HMPAppPacket)){
			return true;
		}
		HMPAppPacket appPacket = (HMPAppPacket)ctx.getMessage();
		
		if(appPacket.getCharset()==null){
			appPacket.setCharset(DEFAULT_CHARSET);
		}
		if(appPacket.isResponse()){
			appPacket.addFirstHeader(HEAD_RESPONSE, HEAD_TRUE);
			appPacket.addFirstHeader(HEAD_RQUESTID, String.valueOf(appPacket.getRemoteRequestId()));
		}else{
			appPacket.addFirstHeader(HEAD_RESPONSE, HEAD_FALSE);
		}
		StringBuilder builder = new StringBuilder(128);
		// '?' is always appended and every pair ends with '&'; e.g. action "a" with R=0 and k=v
		// gives "a?R=0&k=v&", and the reader's tokenizer ignores the trailing '&'.
		builder.append(appPacket.getActionName()).append(QUESTION_CHAR);
		for(Map.Entry<String, Object>entry : appPacket.getHeaderMap().entrySet()){
			if(entry.getValue() instanceof String){
				builder.append(URLEncoder.encode(entry.getKey(),appPacket.getCharset())).append(EQUALS_CHAR)
				.append(URLEncoder.encode((String)entry.getValue(),appPacket.getCharset())).append(AMPERSAND_CHAR);
			}else if(entry.getValue() instanceof Collection){
				Collection<?> values =(Collection<?>) entry.getValue();
				for(Object value : values){
					builder.append(URLEncoder.encode(entry.getKey(),appPacket.getCharset())).append(EQUALS_CHAR)
					.append(URLEncoder.encode(value.toString(),appPacket.getCharset())).append(AMPERSAND_CHAR);
				}
			}
		} 
		ByteBuffer buf = toDataByteBuffer(builder.toString(),appPacket.getData(), 
				appPacket.getDataOffset(), appPacket.getDataLength(), appPacket.getCharset());
		ctx.setMessage(buf);
		// Send id and encryption flag are left in the context for later stages.
		ctx.setAttribute(CommunicationConstants.CXT_SEND_ID, appPacket.getSendId());
		ctx.setAttribute(CommunicationConstants.CXT_SEND_NEED_ENCRYPT, appPacket.isNeedEncrypt());
		final ReceiveCallback rcallback = appPacket.getReceiveCallback();
		if(rcallback!=null){
			// The key matches a response carrying this send id in its D header; if none arrives
			// within getWaitTimeoutMills, the pool's timeout calls onWaitTimeout.
			ctx.getCommunicationHandle().getTimeoutObjectPool().addObject(
					this.getWaitKey(appPacket.getSendId()),
					rcallback, 
					new TimeoutObjectPool.TimeoutCallback() {
						@Override
						public void onTimeout(Object key, Object object) throws Exception {
							rcallback.onWaitTimeout();
						}
					},rcallback.getWaitTimeoutMills(), TimeUnit.MILLISECONDS );
		}
		return true;
	}
	
	/**
	 * Example: charset "UTF-8" (5 bytes), head 10 bytes, body 3 bytes gives 1+5+4+10+4+3 = 27
	 * bytes. Without data the body length field is left out, which the reader accepts because 4 or
	 * fewer bytes remain. flip leaves position 0 and limit 27, ready to read.
	 */
	protected ByteBuffer toDataByteBuffer(String simpleUrl, byte[] data, int offset, int length, String charset) 
			throws IllegalArgumentException {
		if (simpleUrl == null)
			return null;
		if (charset == null) {
			charset = DEFAULT_CHARSET;
		}
		byte[] urlBytes;
		try {
			urlBytes = simpleUrl.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
		byte[]charsetb;
		try {
			// Encoded as ISO-8859-1 to match how handleDataPacket decodes the charset field.
			charsetb = charset.getBytes(ISO_8859_1);
		} catch (UnsupportedEncodingException e) {
			charsetb  = charset.getBytes();
		}
		if(charsetb.length>255){
			charsetb = DEFAULT_CHARSET.getBytes();
		}
		int len = 1/*域charset头长度字节*/ + charsetb.length/* 域charset*/ 
				+ 4/* 域HEAD头长度字节*/+ urlBytes.length/* 域HEAD*/ 
				+ (data == null? 0 : 4/**** 数据区头长度4字节*/ + length);/* 域body*/
		ByteBuffer buffer = ByteBuffer.allocate(len);
		buffer.put((byte) charsetb.length);
		buffer.put(charsetb);
		buffer.putInt(urlBytes.length);
		buffer.put(urlBytes);
		if (data != null) {
			buffer.putInt(length);
			buffer.put(data, offset, length);
		}

		buffer.flip();
		return buffer;
	}
	

}
