/*
 * Turns decrypted frame payloads into HMPAppPacket requests or responses, and turns outgoing
 * packets back into bytes. On read, handleRead decrypts and handleDataPacket parses a charset, an
 * action URL whose query becomes headers, and an optional body. The S, R and D headers then decide
 * whether the packet answers an earlier request or goes to a ServiceAction. On write, handleWrite
 * adds those headers, serialises through toDataByteBuffer, encrypts, and stores any
 * ReceiveCallback in the TimeoutObjectPool under an XWaitKey built from the send id. A response
 * carries that id in its D header, which rebuilds the same key and takes the callback back out of
 * the pool.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.TransportProtocol;
import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.protocol.SyncRunAction;
import com.brasavo.framework.communication.protocol.hmp.HMPAppPacket;
import com.brasavo.framework.communication.protocol.hmp.HMPResponseSenderFactory;

import java.io.UnsupportedEncodingException;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TcpActionProtocolHandler{
	
	private static final String DEFAULT_CHARSET = "UTF-8";
	
	private static final String ISO_8859_1 = "ISO-8859-1";
	
	private static final char QUERY_SEPARATOR = '?';
	
	private static final String PARAM_SEPARATOR = "&";
	
	private static final char KEY_VALUE_SEPARATOR = '=';
	
	private static final char PARAM_SEPARATOR_CHAR = '&';
	
	private static final String HEAD_SEND_ID = "S";
	private static final String HEAD_RESPONSE = "R";
	private static final String HEAD_RQUESTID = "D";
	
	private static final String HEAD_TRUE = "1";
	private static final String HEAD_FALSE = "0";
	
	private HMPResponseSenderFactory senderFactory;
	private ServiceActionManager actionManager;
	private CryptoFactory crypto;
	
	/**
	 * Random 32-character string made once per handler; it and this object's hashCode go into
	 * every XWaitKey, so keys made by other handler instances sharing a pool do not match these.
	 */
	private final String waitKeyPrefix;
	
	private static final Logger logger = Logger.getLogger(TcpActionProtocolHandler.class.getName());
	
	
	public TcpActionProtocolHandler(HMPResponseSenderFactory senderFactory,
			ServiceActionManager actionManager,CryptoFactory crypto) {
		this.senderFactory = senderFactory;
		this.actionManager = actionManager;
		waitKeyPrefix = RandomStringGenerator.getDefaultInstance().getNewString(32);
		
		// A null crypto is replaced by a pass-through implementation, so decrypt and encrypt can
		// be called below without null checks.
		if(crypto == null){
			crypto = new CryptoFactory() {
				@Override
				public ByteBuffer decrypt(ByteBuffer encryptBuffer) throws Exception {
					return encryptBuffer;
				}

				@Override
				public ByteBuffer encrypt(ByteBuffer dataBuf) throws Exception {
					return dataBuf;
				}
			};
		}
		
		this.crypto = crypto;
	}


	/**
	 * Decodes one frame payload and dispatches it on the calling thread; it returns false on every
	 * path, including success. A null logger falls back to the class logger, and empty data or a
	 * decryption failure is logged and dropped.
	 */
	public boolean handleRead(byte data[], SocketAddress srcAddress,SocketAddress localAddress,Logger logger,TimeoutObjectPool pool)throws Exception{
		
		if(logger == null){
			logger = TcpActionProtocolHandler.logger;
		}
		if(data == null || data.length == 0){
			logger.warning("数据为空!");
			return false;
		}

		
		ByteBuffer appBuf = ByteBuffer.wrap(data);
		try{
			appBuf = crypto.decrypt(appBuf);
		}catch(Exception ex){
			logger.warning("解密错误!");
			return false;
		}
		HMPAppPacket appPacket = new HMPAppPacket();
		appPacket.setTransportProtocol(TransportProtocol.TCP);
		appPacket.setLocalAddress(localAddress);
		appPacket.setRemoteAddress(srcAddress);
		appPacket.setSenderFactory(senderFactory);
		if(handleDataPacket(appPacket,appBuf,srcAddress,logger)){
			// The S header is required: if it is absent or not numeric, Integer.parseInt throws
			// out of this method.
			String remoteSendId = appPacket.removeFirstHeaderValue(HEAD_SEND_ID);
			
			appPacket.setRemoteSendId(Integer.parseInt(remoteSendId));
			
			String responseFlag = appPacket.removeFirstHeaderValue(HEAD_RESPONSE);
			
			// R=1 marks a response; its D header holds the send id of our earlier request, which
			// rebuilds the wait key used when that request was written. If no callback is stored
			// under that key, the response is dropped.
			if(HEAD_TRUE.equals(responseFlag)){
				//获取响应的ID
				String requestIdText = appPacket.removeFirstHeaderValue(HEAD_RQUESTID);
				Integer sendId = Integer.valueOf(requestIdText);
				ReceiveCallback callback = (ReceiveCallback)pool.removeObject(getWaitKey(sendId));
				if(callback != null){
					Runnable r = newTask(logger,callback,sendId,null, appPacket);
					
					r.run();
				}
				return false;
			}
			
			// Anything that is not a response is a request routed by action name; with no manager
			// or no matching action it is ignored.
			if(actionManager != null){
				ServiceAction action = actionManager.getAction(appPacket.getActionName());
				if(action != null){
					Runnable r = newTask(logger,null,null,action, appPacket);
					
					if(action instanceof SyncRunAction){
						r.run();
					}else{
						r.run();
					}
				}
			}
		}
		return false;
	}

	

	/**
	 * Wraps the callback or action in a Runnable that catches every Throwable and logs it at
	 * SEVERE, so a failing handler never escapes handleRead. The callback wins when both it and
	 * sendId are set.
	 */
	private static Runnable newTask(final Logger logger,final ReceiveCallback callback,final Integer sendId,final ServiceAction action, final HMPAppPacket appPacket) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					if(callback != null && sendId != null){
						callback.doReceiver(appPacket,sendId);
					}else if(action != null){
						action.service(appPacket);
					}
				} catch (Throwable ex) {
					if(logger != null){
						logger.log(Level.SEVERE, "", ex);
					}
				}
			}
		};
	}
	
	/**
	 * Builds a new key object on each call; pool lookups still match because XWaitKey compares by
	 * value.
	 */
	protected Object getWaitKey(int id){
		return new XWaitKey(waitKeyPrefix,hashCode(), id);
	}
	
	/**
	 * Value key for the pool: equals and hashCode both use name, ownerHash and id, so two keys
	 * built by the same handler for the same send id are interchangeable.
	 */
	private static final class XWaitKey{
		
		private String name;
		private int ownerHash;
		private int id;
		
		public XWaitKey(String name,int ownerHash,int id){
			this.name = name;this.ownerHash = ownerHash;this.id = id;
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
	 * Reads len bytes as text and moves the position past them. Array-backed buffers are decoded
	 * in place; other buffers are copied first.
	 */
	private String getString(ByteBuffer packet,int len,String charset) throws UnsupportedEncodingException{
		byte array[];
		
		int offset;
		if(packet.hasArray()){
			array = packet.array();
			offset = packet.arrayOffset() + packet.position();
			packet.position(packet.position()+len);
		}else{
			array = new byte[len];
			packet.get(array);
			offset = 0;
		}
		
		return new String(array,offset,len,charset);
	}
	
	
	/**
	 * Parses the wire layout: one unsigned byte giving the charset-name length, the name in
	 * ISO-8859-1, a big-endian int URL length, the URL in that charset, then an optional int body
	 * length and body. It returns false only when the charset or URL fields are short; a missing
	 * or oversize body still returns true.
	 */
	protected boolean handleDataPacket(HMPAppPacket appPacket,ByteBuffer packet,SocketAddress receiveAddress,Logger logger) throws Exception{
		if(logger == null){
			logger = TcpActionProtocolHandler.logger;
		}
		// 解析域
		// CHARSET域
		if (!packet.hasRemaining()) {
			logger.warning(receiveAddress + "解析协议错误,缺少域CHARSET长度");
			return false;
		}
		// Masked with 0xFF so lengths from 128 to 255 read as positive.
		int len = packet.get() & 0xFF;

		if (len > packet.remaining()) {
			logger.warning(receiveAddress + "解析协议错误,CHARSET长度非法:" + len);
			return false;
		}
		
		String charset = getString(packet,len,ISO_8859_1);
		
		// HEAD域
		if (packet.remaining() < 4) {
			logger.warning(receiveAddress + "解析协议错误,缺少域HEAD长度");
			return false;
		}
		len = packet.getInt();

		if (len > packet.remaining()) {
			logger.warning(receiveAddress + "解析协议错误,HEAD长度非法:" + len);
			return false;
		}

		String url = getString(packet,len,charset);

		int gindex = url.indexOf(QUERY_SEPARATOR);

		String actionName;
		if (gindex != -1) {
			actionName = url.substring(0, gindex);
		} else {
			actionName = url;
		}

		appPacket.setCharset(charset);
		appPacket.setActionName(actionName);

		// Requires text after the '?': for "login?" the length 6 is not above 5 + 1, so no
		// parameters are parsed. With no '?' the URL equals the action name and is skipped too.
		if (url.length() > (actionName.length() + 1)) {
			String param = url.substring(actionName.length() + 1);

			StringTokenizer tokens = new StringTokenizer(param, PARAM_SEPARATOR);
			while (tokens.hasMoreTokens()) {
				String entry = tokens.nextToken();
				if (entry.length() <= 0) {
					continue;
				}
				// Entries without '=' are dropped; key and value are URL-decoded in the packet
				// charset, and each repeated key makes its own addHeader call.
				int separatorIndex = entry.indexOf(KEY_VALUE_SEPARATOR);
				if (separatorIndex == -1) {
					continue;
				}
				String key = URLDecoder.decode(entry.substring(0, separatorIndex), charset);
				String value = URLDecoder.decode(entry.substring(separatorIndex + 1, entry.length()), charset);
				appPacket.addHeader(key, value);
			}
		}

		// BOD域
		if (packet.remaining() > 4) {
			int plen = packet.getInt();
			if (plen <= packet.remaining()) {
				byte[] data;
				int offset;
				if (!packet.hasArray()) {
					data = new byte[plen];
					packet.get(data);
					offset = 0;
				} else {
					data = packet.array();

					offset = packet.arrayOffset() + packet.position();
				}
				appPacket.setData(data,offset,plen);
			}
		}
		
		return true;
	}
	
	/**
	 * Serialises a packet for sending. The charset defaults to UTF-8; S carries this packet's send
	 * id, and R is 1 for a response (with D set to the id of the request being answered) or 0
	 * otherwise. Every non-null header value is URL-encoded as name=value& after "action?", so the
	 * query ends with '&'.
	 */
	public ByteBuffer handleWrite(HMPAppPacket appPacket,TimeoutObjectPool pool) throws Exception {
		if (appPacket.getCharset() == null) {
			appPacket.setCharset(DEFAULT_CHARSET);
		}
		
		String sendId = String.valueOf(appPacket.getSendId());
		
		appPacket.addFirstHeader(HEAD_SEND_ID, sendId);
		
		if(appPacket.isResponse()){
			appPacket.addFirstHeader(HEAD_RESPONSE, HEAD_TRUE);
			appPacket.addFirstHeader(HEAD_RQUESTID, String.valueOf(appPacket.getRemoteRequestId()));
		}else{
			appPacket.addFirstHeader(HEAD_RESPONSE, HEAD_FALSE);
		}

		StringBuilder bu = new StringBuilder(128);
		bu.append(appPacket.getActionName()).append(QUERY_SEPARATOR);

		Enumeration<String> headNames = appPacket.getHeaderNames();

		while (headNames.hasMoreElements()) {
			String name = headNames.nextElement();
			String[] strs = appPacket.getHeaderValues(name);
			if (strs != null && strs.length > 0) {
				for (String str : strs) {
					if(str != null){
						bu.append(URLEncoder.encode(name, appPacket.getCharset()))
						.append(KEY_VALUE_SEPARATOR)
						.append(URLEncoder.encode(str, appPacket.getCharset()))
						.append(PARAM_SEPARATOR_CHAR);
					}
				}
			}
		}

		ByteBuffer buf = toDataByteBuffer(bu.toString(),appPacket.getData(),appPacket.getDataOffset(),appPacket.getDataLength(), appPacket.getCharset());
		
		buf = crypto.encrypt(buf);
		
		// When the caller expects an answer, its callback is stored under the send-id key with its
		// own timeout, and onWaitTimeout runs if no response removes it first. Registration comes
		// after encryption, so a failing encrypt leaves nothing in the pool.
		final ReceiveCallback rcallback = appPacket.getReceiveCallback();
		if(rcallback != null){ 
			pool.addObject(getWaitKey(appPacket.getSendId()), rcallback, new TimeoutObjectPool.TimeoutCallback() {
				@Override
				public void onTimeout(Object key, Object object) throws Exception {
					rcallback.onWaitTimeout();
				}
			}, rcallback.getWaitTimeoutMills(), TimeUnit.MILLISECONDS);
		}
		
		return buf;
	}
	
	
	/**
	 * Builds the layout that handleDataPacket reads. It returns null for a null URL, and an
	 * unsupported charset becomes IllegalArgumentException.
	 */
	protected ByteBuffer toDataByteBuffer(String simpleUrl, byte[] data,int offset,int length,String charset) throws IllegalArgumentException{
		if(simpleUrl == null){
			return null;
		}
		if(charset == null){
			charset = DEFAULT_CHARSET;
		}
		byte urlBytes[];
		try {
			urlBytes = simpleUrl.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
		
		byte charsetb[];
		try {
			charsetb = charset.getBytes(ISO_8859_1);
		} catch (UnsupportedEncodingException e) {
			charsetb = charset.getBytes();
		}
		// The length prefix is one byte, so a charset name longer than 255 bytes is replaced by
		// UTF-8.
		if (charsetb.length > 255) {
			charsetb = DEFAULT_CHARSET.getBytes();
		}
		
		// Example: charset "UTF-8" (5 bytes), a 20-byte URL and a 10-byte body give 1 + 5 + 24 +
		// 14 = 44 bytes; with a null body the last term is 0.
		int len = 1 + charsetb.length + (urlBytes.length + 4) + (data == null ? 0 : (length + 4 + 0));

		ByteBuffer result = ByteBuffer.allocate(len);
		result.put((byte) charsetb.length);
		result.put(charsetb);
		result.putInt(urlBytes.length);
		result.put(urlBytes);
		if(data != null){
			result.putInt(length);
			result.put(data,offset,length);
		}
		// flip sets the limit to the written size and the position to 0, so the caller reads from
		// the start.
		result.flip();

		return result;
	}
	
}
