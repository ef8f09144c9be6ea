/*
 * Single entry point that runs a protocol context through its handlers.
 */
package com.brasavo.framework.communication;

public interface ProtocolHandlerChain {
	public void execute(ProtocolContext ctx) throws Exception;
}
