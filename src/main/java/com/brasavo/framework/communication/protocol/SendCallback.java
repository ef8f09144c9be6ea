/*
 * Notified when a send either fails with an error or completes.
 */
package com.brasavo.framework.communication.protocol;

public interface SendCallback {

    void onException(Throwable error);
    
    void onCompleted();
}
