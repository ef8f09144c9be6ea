/*
 * Converts between ByteBuffer and TLV packets through the shared TLVProtocol instance. On read,
 * incoming bytes become an AppTLVPacket tagged with the source address from the context. On write,
 * a root AppTLVPacket is serialized into a ByteBuffer that replaces the context message.
 */
package com.brasavo.framework.communication;

import java.nio.ByteBuffer;

/*
 * 应用自定义的TLV应用协议处理者，将应用数据放置到上下文中，或者从上下文中获取数据解析为ByteBuffer，以便通信层将数据发送出去。
 */
public class TLVProtocolHandler extends AbstractProtocolHandler {
	public TLVProtocolHandler() {
	}

	@Override
	protected boolean handleRead(ProtocolContext ctx) throws Exception {
		ByteBuffer buf = (ByteBuffer)ctx.getMessage();
		if(buf !=null) {
			//获取来源地址
			ParkingSocketAddress address = (ParkingSocketAddress)ctx.getAttribute(CommunicationConstants.CXT_RECEIVE_SOURCE_ADDRESS);
			
			//解析为应用数据对象
			AppTLVPacket tlvPacket = TLVProtocol.getInstance().parseByteBufferToTLVPacket(buf);
			if(tlvPacket != null) {
				tlvPacket.setAttribute(CommunicationConstants.CXT_RECEIVE_SOURCE_ADDRESS, address);
			}
			// If parsing returns null (for example for an empty buffer), the message becomes null.
			ctx.setMessage(tlvPacket);
		}
		return true;
	}

	@Override
	protected boolean handleWrite(ProtocolContext ctx) throws Exception {
		AppProtocolPacket appPacket = (AppProtocolPacket)ctx.getMessage();
		// A null message returns false. Packets that are not TLV packets are left unchanged and
		// still return true.
		if(appPacket == null) {
			return false;
		}else if(appPacket instanceof AppTLVPacket) {
			AppTLVPacket rootTLV = (AppTLVPacket)appPacket;
			ByteBuffer tlvBuf = TLVProtocol.getInstance().parseTLVPacketToByteBuffer(rootTLV);
			ctx.setMessage(tlvBuf);
		}
		return true;
	}

}
