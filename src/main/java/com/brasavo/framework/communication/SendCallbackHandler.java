/*
 * Receives the outcome of a send (completed, timed out or failed), each with the communication
 * handle involved.
 */
package com.brasavo.framework.communication;

/**
 * 数据发送结果回调处理者接口
 * 可以在数据发送完成后，发生异常以及发送超时的时候，对发生的事件进行处理。
 */
public interface SendCallbackHandler {
	void onSendCompleted(CommunicationHandle communicationHandle);
	void onSendTimeout(CommunicationHandle communicationHandle);
	void onSendException(Throwable ex, CommunicationHandle communicationHandle);
}
