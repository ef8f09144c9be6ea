/*
 * Two operation kinds; ReadWriteProtocolHandlerChain picks its starting handler from this value.
 */
package com.brasavo.framework.communication;

public enum OpType {
	OP_READ, OP_WRITE
}
