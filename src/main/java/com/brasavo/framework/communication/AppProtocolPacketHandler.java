package com.brasavo.framework.communication;

/**
 * 应用协议包处理器。
 */
public interface AppProtocolPacketHandler {
	/**
	 * 处理数据包。
	 * @param packet 数据包。
	 */
	public void handleAppProtocolPacket(final AppProtocolPacket packet) throws Exception;
}
