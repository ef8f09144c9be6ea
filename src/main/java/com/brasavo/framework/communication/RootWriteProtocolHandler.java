/*
 * Turns an outgoing array of byte packets into one direct-send task and submits it to the
 * context's communication handle; the read direction passes through untouched and returns true.
 * The attempt count, ack timeout and priority each come from a context attribute when one is set,
 * and otherwise from the handle's defaults. The caller's send callback is wrapped so that only the
 * first outcome is delivered. The wrapper is stored back in the context before the task is built,
 * and the write path returns false once the task is submitted.
 */
package com.brasavo.framework.communication;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * 写方向的根处理者，将待发送的数据包封装为直接发送任务并提交给通信句柄。
 */
public class RootWriteProtocolHandler extends AbstractProtocolHandler {
	
	public RootWriteProtocolHandler() {
	}

	@Override
	protected boolean handleRead(ProtocolContext ctx) throws Exception {
		// do nothing
		return true;
	}

	@Override
	protected boolean handleWrite(ProtocolContext ctx) throws Exception {
		
		// The cast fails with ClassCastException if the message is not a ByteArrayPacket array; a
		// null message is rejected explicitly below.
		ByteArrayPacket[] sendPackets = (ByteArrayPacket[] )ctx.getMessage();
		if(sendPackets == null) {
			throw new Exception("Send packet is null!");
		}
		
		//获取通信关键参数
		Object ackKey = ctx.getAttribute(CommunicationConstants.CXT_SEND_ACK_KEY);
		// 对callbackHandler进行包装，保证只回调一次，并在没有回调处理者时记录异常日志。
		SendCallbackHandler callbackHandler = (SendCallbackHandler)ctx.getAttribute(CommunicationConstants.CXT_SEND_CALLBACK_HANDLER);
		// The AtomicBoolean is shared by all three callbacks, so whichever outcome fires first
		// wins and later ones are ignored, even across threads. With no caller handler, an
		// exception is still logged every time it is reported.
		SendCallbackHandler wrapperHandler = new SendCallbackHandler() {
			AtomicBoolean recall = new AtomicBoolean(false); 
			public void onSendCompleted(CommunicationHandle communicationHandle) {
				if(recall.compareAndSet(false, true) && callbackHandler != null) {
					callbackHandler.onSendCompleted(communicationHandle);
				}
			}
			public void onSendException(Throwable ex,
					CommunicationHandle communicationHandle) {
				if(recall.compareAndSet(false, true) && callbackHandler != null) {
					callbackHandler.onSendException(ex,communicationHandle);
				}
				if(callbackHandler == null) {
					communicationHandle.getLogger().log(Level.SEVERE, "", ex);
				}
			}

			public void onSendTimeout(CommunicationHandle communicationHandle) {
				if(recall.compareAndSet(false, true) && callbackHandler != null) {
					callbackHandler.onSendTimeout(communicationHandle);
				}
			}
			
		};
		
		CommunicationHandle communicationHandle = ctx.getCommunicationHandle();
		// The context attribute is replaced so that anything reading it later gets the once-only
		// wrapper rather than the raw handler.
		ctx.setAttribute(CommunicationConstants.CXT_SEND_CALLBACK_HANDLER, wrapperHandler);
		
		//最大尝试次数
		int attemptTimes;
		Integer attemptsAttr = (Integer)ctx.getAttribute(CommunicationConstants.CXT_SEND_ATTEMPT_TIMES);
		if(attemptsAttr != null) {
			attemptTimes = attemptsAttr;
		}else {
			attemptTimes = communicationHandle.getAttemptsToSend();
		}
		// Values below 1, such as 0 or -3, become 1 so the task always sends at least once.
		if(attemptTimes < 1) {
			attemptTimes = 1;
		}
		
		//等待回执超时时间
		long timeout;
		TimeUnit timeunit;
		Long timeoutAttr = (Long)ctx.getAttribute(CommunicationConstants.CXT_SEND_WAIT_ACK_TIMEOUT);
		if(timeoutAttr != null) {
			timeout = timeoutAttr;
			// A context override is always read as milliseconds, whatever unit the handle uses.
			timeunit = TimeUnit.MILLISECONDS;
		}else {
			timeout = communicationHandle.getWaitAckTimeout();
			timeunit = communicationHandle.getWaitAckTimeoutTimeUnit();
		}
		// Only negative values fall back, for example -1 becomes 200 ms; zero is kept as is.
		if(timeout < 0) {
			timeout = 200L;
			timeunit = TimeUnit.MILLISECONDS;
		}
		
		// 创建任务对象
		DirectSendTask.Priority priority;
		Integer priorityValue = (Integer)ctx.getAttribute(CommunicationConstants.CXT_SEND_DIRECT_PRIORITY);
		if(priorityValue == null) {
			priorityValue = new Integer(0);
		}
		// An absent, zero or negative value gives NORM_PRIORITY and any positive value gives
		// MAX_PRIORITY; for example 5 becomes MAX.
		if(priorityValue <=0) {
			priority = DirectSendTask.Priority.NORM_PRIORITY;
		}else {
			priority = DirectSendTask.Priority.MAX_PRIORITY;
		}
		
		// The whole packet array, from index 0 for its full length, goes into a single task
		// together with the wrapper and the resolved attempts and timeout.
		DirectSendTask task = new DefaultDirectSendTask(priority, communicationHandle, sendPackets, 0, sendPackets.length, wrapperHandler, communicationHandle.getTimeoutObjectPool(), attemptTimes, ackKey, timeout, timeunit);
		// 提交任务
		communicationHandle.submit(task);
		return false;
	}

}
