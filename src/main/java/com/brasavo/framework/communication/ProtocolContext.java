/*
 * Per-operation context that can only be built through createContext with a fixed OpType. It
 * carries the handler chain, the communication handle and the current message, plus the attributes
 * inherited from SimpleAttributeHolder.
 */
package com.brasavo.framework.communication;

/**
 * 协议处理上下文,每次发送或每次收到数据时新建一个
 */
public class ProtocolContext extends SimpleAttributeHolder {

	/**
	 * Set only in the constructor and never changed afterwards, so a context keeps its read or
	 * write direction for its whole life.
	 */
	private OpType opType;
	private ProtocolHandlerChain protocolHandlerChain;
	private CommunicationHandle communicationHandle;
	private Object message;

	/**
	 * The constructor is private, so callers must go through createContext.
	 */
	private ProtocolContext(OpType opType) {
		this.opType = opType;
	}

	/**
	 * 创建一个新的上下文
	 * @param opType 读或写
	 */
	public static ProtocolContext createContext(OpType opType) {
		return new ProtocolContext(opType);
	}

	public OpType getOpType() {
		return opType;
	}

	public void setProtocolHandlerChain(ProtocolHandlerChain protocolHandlerChain) {
		this.protocolHandlerChain = protocolHandlerChain;
	}

	public CommunicationHandle getCommunicationHandle() {
		return communicationHandle;
	}

	public void setCommunicationHandle(CommunicationHandle communicationHandle) {
		this.communicationHandle = communicationHandle;
	}

	public Object getMessage() {
		return message;
	}

	public void setMessage(Object message) {
		this.message = message;
	}
}
