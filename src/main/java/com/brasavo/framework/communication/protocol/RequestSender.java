/*
 * Sender for outgoing requests: the action name selects the remote handler, and doRequest sends
 * with one callback for the send and one for the reply.
 */
package com.brasavo.framework.communication.protocol;

import java.io.IOException;

public interface RequestSender extends Sender {

    void setRequestActionName(String actionName);
    
    String getRequestActionName();
    
    int doRequest(SendCallback sendCallback, ReceiveCallback receiveCallback) throws IOException;

}
