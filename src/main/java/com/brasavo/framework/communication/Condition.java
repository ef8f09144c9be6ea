/*
 * Declares only a three-valued Result enum: TRUE, FALSE or ERROR.
 */
package com.brasavo.framework.communication;

public interface Condition {
	enum Result {
		TRUE, FALSE, ERROR
	}
}
