/*
 * Opens a RemoteConnection to a given remote address and reports failure through IOException.
 */
package com.brasavo.framework.communication.protocol;

import java.io.IOException;
import java.net.SocketAddress;

public interface ConnectionFactory {
    
    RemoteConnection createConnection(SocketAddress remoteAddress) throws IOException;
}
