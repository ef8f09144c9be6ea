package com.brasavo.nativetransport;

/**
 * Notified by NativeTransport.close before the server and pools stop. Exceptions are logged, not
 * propagated.
 */
public interface TransportCloseListener {

	public void onClose() throws Exception;
}
