/*
 * Sender for a reply, tied to the id of the remote request it answers and sent through doResponse.
 */
package com.brasavo.framework.communication.protocol;

import java.io.IOException;

public interface ResponseSender extends Sender {
    
    int getRemoteRequestId();
    
    int doResponse(SendCallback sendCallback, ReceiveCallback receiveCallback) throws IOException;
}
