/*
 * Holds every setting for one direct send: the packet slice, callback, timeout pool, remaining
 * send count, ack wait key, per-send timeout and priority. The full constructor and set share one
 * code path, so an instance made with the empty constructor can be filled in, or refilled, later
 * through set. When the TimeoutObjectPool reports a timeout, onTimeout hands the task back to its
 * own communication handle through submit, so the same object can be sent again.
 */
package com.brasavo.framework.communication;

import com.brasavo.framework.TimeoutObjectPool;

import java.util.concurrent.TimeUnit;

public class DefaultDirectSendTask implements DirectSendTask {

    private ByteArrayPacket[] sendPackets;
    private int sendPacketsOffset;
    private int sendPacketsLength;
    private SendCallbackHandler sendCallbackHandler;
    private TimeoutObjectPool timeoutObjectPool;
    private int sendTimes;
    private Object waitAckKey;
    private long waitAckTimeout;
    private TimeUnit timeUnit;
    private CommunicationHandle communicationHandle;
    private Priority priority;

    public DefaultDirectSendTask(Priority priority,
            CommunicationHandle communicationHandle,
            ByteArrayPacket[] sendPackets, int sendPacketsOffset,
            int sendPacketsLength, SendCallbackHandler sendCallbackHandler,
            TimeoutObjectPool timeoutObjectPool, int sendTimes,
            Object waitAckKey, long waitAckTimeout, TimeUnit timeUnit) {
        set(priority, communicationHandle, sendPackets, sendPacketsOffset,
                sendPacketsLength, sendCallbackHandler, timeoutObjectPool,
                sendTimes, waitAckKey, waitAckTimeout, timeUnit);
    }

    public DefaultDirectSendTask() {
    }

    /**
     * Stores references as given, with no checks: the packet array is shared rather than copied,
     * and offset and length are not compared against its size. For example, offset 1 and length 2
     * over a four-element array name the packets at indices 1 and 2.
     */
    public void set(Priority priority,
            CommunicationHandle communicationHandle,
            ByteArrayPacket[] sendPackets, int sendPacketsOffset,
            int sendPacketsLength, SendCallbackHandler sendCallbackHandler,
            TimeoutObjectPool timeoutObjectPool, int sendTimes,
            Object waitAckKey, long waitAckTimeout, TimeUnit timeUnit) {
        this.priority = priority;
        this.communicationHandle = communicationHandle;
        this.sendPackets = sendPackets;
        this.sendPacketsOffset = sendPacketsOffset;
        this.sendPacketsLength = sendPacketsLength;
        this.sendCallbackHandler = sendCallbackHandler;
        this.timeoutObjectPool = timeoutObjectPool;
        this.sendTimes = sendTimes;
        this.waitAckKey = waitAckKey;
        this.waitAckTimeout = waitAckTimeout;
        this.timeUnit = timeUnit;
    }

    /**
     * The per-send wait is the value passed as waitAckTimeout, read in the unit returned by
     * getEachSendTimeoutTimeUnit.
     */
    @Override
    public long getEachSendTimeout() {
        return waitAckTimeout;
    }

    @Override
    public TimeUnit getEachSendTimeoutTimeUnit() {
        return timeUnit;
    }

    /**
     * @return the sendCallbackHandler
     */
    @Override
    public SendCallbackHandler getSendCallbackHandler() {
        return sendCallbackHandler;
    }

    /**
     * @return the sendTimes
     */
    @Override
    public int getSendTimes() {
        return sendTimes;
    }

    /**
     * @return the waitAckKey
     */
    @Override
    public Object getWaitAckKey() {
        return waitAckKey;
    }

    /**
     * @return the communicationHandle
     */
    @Override
    public CommunicationHandle getCommunicationHandle() {
        return communicationHandle;
    }

    /**
     * @return the timeoutObjectPool
     */
    @Override
    public TimeoutObjectPool getTimeoutObjectPool() {
        return timeoutObjectPool;
    }

    @Override
    public Priority getPriority() {
        // A task made with the empty constructor, or set with a null priority, reports
        // NORM_PRIORITY instead of null.
        if (priority == null) {
            return Priority.NORM_PRIORITY;
        }
        return priority;
    }

    @Override
    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    public void setSendTimes(int sendTimes) {
        this.sendTimes = sendTimes;
    }

    /**
     * Both arguments are ignored; with no handle set, the timeout is dropped and nothing is
     * resent.
     */
    @Override
    public void onTimeout(Object key, Object object) throws Exception {
        if (communicationHandle != null) {
            communicationHandle.submit(this);
        }
    }

    @Override
    public ByteArrayPacket[] getDirectSendPackets() {
        return sendPackets;
    }

    @Override
    public int getDirectSendPacketsOffset() {
        return sendPacketsOffset;
    }

    @Override
    public int getDirectSendPacketsLength() {
        return sendPacketsLength;
    }
}
