/*
 * Handles one received message, reading everything it needs through the Receiver passed in.
 */
package com.brasavo.framework.communication.protocol;

/**
 * 服务处理
 */
public interface ServiceAction {
    
    void service(Receiver receiver)  throws Exception;
}
