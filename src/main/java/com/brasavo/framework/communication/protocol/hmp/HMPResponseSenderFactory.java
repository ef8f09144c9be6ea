package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.communication.protocol.ResponseSender;

import java.io.IOException;

/**
 *  HMP响应处理工厂类
 */
public interface HMPResponseSenderFactory {
	
	/**
	 * 创建响应发送器
	 * @param appPacket
	 * @return
	 */
	public ResponseSender createResponseSender(HMPAppPacket appPacket) throws IOException;
}
