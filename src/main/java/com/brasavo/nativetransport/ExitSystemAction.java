/*
 * Serves the exit request by running NativeTransport.close() on a new thread, so service() returns
 * at once without sending any response.
 */
package com.brasavo.nativetransport;

import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ServiceAction;

public class ExitSystemAction implements ServiceAction, Runnable {

	public static final String PATH = "/ExitSystemAction";

	@Override
	public void service(Receiver request) throws Exception {

		new Thread(this).start();
	}

	@Override
	public void run() {
		NativeTransport.close();
	}
}
