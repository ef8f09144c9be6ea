/*
 * Holds one static commons-logging Log for the communication package, which setLog can swap for
 * another.
 */
package com.brasavo.framework.communication;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommunicationLog {
	private static Log log = LogFactory
			.getLog("com.brasavo.framework.communication");

	public static Log getLog() {
		return log;
	}

	public static void setLog(Log log) {
		CommunicationLog.log = log;
	}
}
