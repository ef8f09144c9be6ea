package com.brasavo.framework.communication.protocol;

/**
 * 标记接口：实现该接口的Service将在Receiver专属的线程里执行
 */
public interface SyncRunAction {

}
