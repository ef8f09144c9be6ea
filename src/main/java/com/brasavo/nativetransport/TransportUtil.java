/*
 * Holds process-wide shared services (a pool, executors, and key, action and client managers) in
 * static fields that NativeTransport sets during startup and other code reads. It also keeps the
 * close listeners run by NativeTransport.close(), and provides logging, time and file-copy
 * helpers.
 */
package com.brasavo.nativetransport;

import com.brasavo.framework.FrameworkUtil;
import com.brasavo.framework.KeyManager;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.protocol.ClientManager;
import com.brasavo.framework.communication.protocol.ServiceActionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransportUtil {

	public static final String PUSH_NAME = "/NativeTrasportPushAction";

	private static ExecutorService workThreadPool;
	private static ScheduledExecutorService scheduledExecutorService;
	private static TimeoutObjectPool timeoutObjectPool;

	private static KeyManager keyManager;
	private static ServiceActionManager serviceActionManager;
	private static ClientManager tcpClientManager;
	
	/**
	 * Logger that NativeTransport uses for listener errors and the shutdown watchdog message.
	 */
	private static Log log = LogFactory.getLog(TransportUtil.class);
	
	//关闭事件监听
	private static ConcurrentLinkedQueue<TransportCloseListener> transportCloseListeners = new ConcurrentLinkedQueue<TransportCloseListener>();
	
	/**
	 * Null listeners are ignored. Duplicates are kept, and each copy runs on close.
	 */
	public static void addTransportCloseListener(TransportCloseListener l) {
		if (l != null) {
			transportCloseListeners.add(l);
		}
	}

	public static void removeTransportCloseListener(TransportCloseListener l) {
		if (l != null) {
			transportCloseListeners.remove(l);
		}
	}

	public static Enumeration<TransportCloseListener> getTransportCloseListeners() {
		// Wraps the queue's weakly consistent iterator. Listeners added or removed while close()
		// iterates may or may not be seen, and no ConcurrentModificationException is thrown.
		return Collections.enumeration(transportCloseListeners);
	}
	
	

	/**
	 * Getters return null until NativeTransport has called the matching package-private setter,
	 * which it does in init() or main().
	 */
	public static ExecutorService getWorkThreadPool() {
		return workThreadPool;
	}

	static void setWorkThreadPool(ExecutorService workThreadPool0) {
		workThreadPool = workThreadPool0;
	}

	public static ScheduledExecutorService getScheduledExecutorService() {
		return scheduledExecutorService;
	}

	static void setScheduledExecutorService(ScheduledExecutorService scheduledExecutorService0) {
		scheduledExecutorService = scheduledExecutorService0;
	}

	public static TimeoutObjectPool getTimeoutObjectPool() {
		return timeoutObjectPool;
	}

	static void setTimeoutObjectPool(TimeoutObjectPool timeoutObjectPool0) {
		timeoutObjectPool = timeoutObjectPool0;
	}

	public static KeyManager getKeyManager() {
		return keyManager;
	}

	static void setKeyManager(KeyManager keyManager0) {
		keyManager = keyManager0;
	}

	public static ServiceActionManager getServiceActionManager() {
		return serviceActionManager;
	}

	static void setServiceActionManager(ServiceActionManager serviceActionManager0) {
		serviceActionManager = serviceActionManager0;
	}

	public static ClientManager getTCPClientManager() {
		return tcpClientManager;
	}

	static void setTCPClientManager(ClientManager tcpClientManager0) {
		tcpClientManager = tcpClientManager0;
	}

	
	public static File findHomeDir(){
		return PathFinder.findHomeDir(); 
	}
	
	public static Log getLog() {
		return log;
	}

	public static long currentTimeMillis() {
		return FrameworkUtil.currentTimeMillis();
	}

	public static long currentTimeNanos() {
		return FrameworkUtil.currentTimeNanos();
	}
	
	/**
	 * Overwrites dst, copying in 1024-byte chunks with a flush after each. read returns -1 at end
	 * of file, which ends the loop.
	 */
	public static void copyFile(final File src, final File dst) throws IOException {

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
				out.flush();
			}
		} catch (IOException ex) {
			throw ex;
		} finally {
			// Both streams are closed even when opening or copying fails. A null stream is
			// skipped, for example out when src cannot be opened.
			closeInputStream(in);
			closeOutputStream(out);
		}

	}
	
	/**
	 * Close failures are logged rather than thrown, so a finally block calling this cannot replace
	 * the original exception.
	 */
	public static void closeInputStream(InputStream in) {

		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
			getLog().error("", e);
		}
	}

	public static void closeOutputStream(OutputStream out) {
		try {
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			getLog().error("", e);
		}
	}
}
