/*
 * Describes a send that carries its own packets, send count, ack wait key, timeout and priority.
 * Extending TimeoutCallback lets the task itself be the callback that a TimeoutObjectPool fires on
 * timeout.
 */
package com.brasavo.framework.communication;

import com.brasavo.framework.TimeoutObjectPool;

import java.util.concurrent.TimeUnit;

public interface DirectSendTask extends TimeoutObjectPool.TimeoutCallback {
	/**
	 * Two levels; MAX_PRIORITY is declared first, so it has the lower ordinal.
	 */
	public enum Priority {
		MAX_PRIORITY, NORM_PRIORITY
	}

	CommunicationHandle getCommunicationHandle();

	/**
	 * @return the sendCallbackHandler
	 */
	SendCallbackHandler getSendCallbackHandler();

	Object getWaitAckKey();

	TimeoutObjectPool getTimeoutObjectPool();

	int getSendTimes();

	void setSendTimes(int sendTimes);

	long getEachSendTimeout();

	TimeUnit getEachSendTimeoutTimeUnit();

	ByteArrayPacket[] getDirectSendPackets();
	
	/**
	 * The first package starting position
	 */
	int getDirectSendPacketsOffset();
	
	/**
	 * the number of sending package
	 */
	int getDirectSendPacketsLength();

	Priority getPriority();
	
	void setPriority(Priority priority);
}
