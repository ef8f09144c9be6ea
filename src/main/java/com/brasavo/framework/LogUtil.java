/*
 * Holds one shared commons-logging Log named after this class, which getLog returns.
 */
package com.brasavo.framework;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 框架日志
 */
public class LogUtil {

	private static Log log = LogFactory.getLog(LogUtil.class);

	public static Log getLog() {
		return log;
	}
}
