/*
 * Forms a chain of protocol handlers that pass one context along: each step's direction comes from
 * the context's op type. A read is handled by handleRead and then passed to the previous handler;
 * a write is handled by handleWrite and then passed to the next handler. The two links are set
 * through setters and either may be null, which ends the chain there. Subclasses decide per step
 * whether the context goes on by returning true or false.
 */
package com.brasavo.framework.communication;

public abstract class AbstractProtocolHandler implements ProtocolHandler {
	
	private ProtocolHandler nextProtocolHandler;
	private ProtocolHandler previousProtocolHandler;
	
	public AbstractProtocolHandler(){
		
	}

	/**
	 * 协议处理
	 * @param protocolContext 协议处理上下文
	 * @throws Exception
	 */
	@Override
	public void protocolHandle(ProtocolContext protocolContext) throws Exception {
		// The op type is read once here, so a handler that changes it in the context only affects
		// handlers further along the chain.
		OpType opType = protocolContext.getOpType();
		
		// Reads travel backward through the chain: a true from handleRead hands the context to the
		// previous handler, and false stops it.
		if (opType == OpType.OP_READ) {
			if(this.handleRead(protocolContext)){
				if(this.previousProtocolHandler != null){//执行下一个处理任务
					this.previousProtocolHandler.protocolHandle(protocolContext);
				}
			}
		}else if (opType == OpType.OP_WRITE) {
			// Writes travel forward to the next handler, so read and write data move through the
			// same handlers in opposite order.
			if(this.handleWrite(protocolContext)){
				if(this.nextProtocolHandler !=null){
					this.nextProtocolHandler.protocolHandle(protocolContext);
				}
			}
		}else {
			// Any op type other than read or write, including null, fails here before either hook
			// runs.
			throw new Exception("Unknown OpType!");
		}
	}

	/**
	 * 接收读协议进行处理。
	 * @param protocolContext 协议处理上下文
	 * @return 处理结果,true表示允许向下传递.
	 */
	protected abstract boolean handleRead(ProtocolContext protocolContext) throws Exception;
	/**
	 * 接收写协议进行处理。
	 * @param protocolContext 协议处理上下文
	 * @return 处理结果,true表示允许写入下一个Handler.
	 */
	protected abstract boolean handleWrite(ProtocolContext protocolContext) throws Exception;
	
	/**
	 * 获取下一个ProtocolHandler
	 */
	public ProtocolHandler getNextProtocolHandler(){
		return nextProtocolHandler;
	}
	/**
	 * 设置下一个ProtocolHandler
	 * @param nextProtocolHandler
	 */
	public void setNextProtocolHandler(ProtocolHandler nextProtocolHandler){
		this.nextProtocolHandler = nextProtocolHandler;
	}

	/**
	 * @return the previousProtocolHandler
	 */
	public ProtocolHandler getPreviousProtocolHandler() {
		return previousProtocolHandler;
	}

	/**
	 * @param previousProtocolHandler the previousProtocolHandler to set
	 */
	public void setPreviousProtocolHandler(ProtocolHandler previousProtocolHandler) {
		this.previousProtocolHandler = previousProtocolHandler;
	}

}
