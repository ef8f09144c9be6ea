package com.brasavo.framework.communication.protocol;

/**
 * Handles incoming data for a request or response and is told when the wait runs out.
 */
public interface ReceiveCallback {
    
    /**
     * 处理响应体接收
     * @param receiver 接收数据体容器
     * @param readed 本次数据接收读到的数据长度
     */
    void doReceiver(Receiver receiver, int readed) throws Exception;
    
    void onWaitTimeout() throws Exception;
    
    /**
     * 数据接收等待超时时间，毫秒，超时后将调用onWaitTimeout方法
     */
    long getWaitTimeoutMills();
}
