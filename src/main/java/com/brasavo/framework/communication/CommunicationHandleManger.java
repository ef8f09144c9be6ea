/*
 * Keeps a static, process-wide registry of communication handles keyed by each handle's getName().
 * It is backed by a ConcurrentHashMap, so threads may add, look up and remove handles
 * concurrently.
 */
package com.brasavo.framework.communication;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommunicationHandleManger {
	private static Map<String, CommunicationHandle> communicationHandles = new ConcurrentHashMap<String, CommunicationHandle>();

	public static CommunicationHandle addCommunicationHandle(
			final CommunicationHandle handle) {
		// Replaces any handle already registered under the same name and returns the replaced one,
		// or null; a null name throws NullPointerException.
		return communicationHandles.put(handle.getName(), handle);
	}

	public static CommunicationHandle getCommunicationHandle(String handleName) {
		if (handleName != null) {
			return communicationHandles.get(handleName);
		}
		return null;
	}

	public static Enumeration<CommunicationHandle> getCommunicationHandles() {
		return Collections.enumeration(communicationHandles.values());
	}

	public static CommunicationHandle removeCommunicationHandle(
			String handleName) {
		if (handleName != null) {
			return communicationHandles.remove(handleName);
		}

		return null;
	}

	public static CommunicationHandle removeCommunicationHandle(
			CommunicationHandle commHandle) {
		if (commHandle != null) {
			// Removes whatever is registered under that name, even when it is a different
			// instance.
			return communicationHandles.remove(commHandle.getName());
		}

		return null;
	}
}
