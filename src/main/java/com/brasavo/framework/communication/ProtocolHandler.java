/*
 * One link of a handler chain: protocolHandle processes a context, and a chain such as
 * ReadWriteProtocolHandlerChain fills in the next and previous links.
 */
package com.brasavo.framework.communication;

public interface ProtocolHandler {
	void protocolHandle(ProtocolContext ctx) throws Exception;

	void setNextProtocolHandler(ProtocolHandler nextProtocolHandler);

	void setPreviousProtocolHandler(ProtocolHandler previousProtocolHandler);

	ProtocolHandler getPreviousProtocolHandler();

	ProtocolHandler getNextProtocolHandler();
}
