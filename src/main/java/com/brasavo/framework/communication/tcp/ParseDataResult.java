/*
 * Immutable pair of a status code and a message that describe the outcome of parsing TCP frame
 * data; both are fixed at construction.
 */
package com.brasavo.framework.communication.tcp;

/**
 * TCP帧解析结果
 * <p>0:还没有完整的帧; 1:一个完整的帧,message为数据byte[]; 2:解析错误,message为错误信息</p>
 */
public class ParseDataResult {

	private int result;
	private Object message;

	public ParseDataResult(int result, Object message) {
		this.result = result;
		this.message = message;
	}

	public int getResult() {
		return result;
	}

	public Object getMessage() {
		return message;
	}
}
