package com.brasavo.framework.communication;

import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.util.concurrent.TimeUnit;

/**
 * 应用响应监听器。
 * @param <V> 结果值对象。
 */
public abstract class AppResponseListener<V> implements AppReceiveCondition {
	/**
	 * Default wait of 5 seconds, stored in nanoseconds like every value set through
	 * setWaitTimeout.
	 */
	private static final long defaultTimeOut = TimeUnit.SECONDS.toNanos(5L);
	private long timeout = defaultTimeOut;
	
	protected V result ;
	
	private OperationFutureHandler<V> responseFuture;
	private Object waitkey;
	protected AppResponseListener(){
		
	}
	protected void setResult(V result){
		this.result = result;
	}
	protected AppResponseListener(final OperationFutureHandler<V> responseFuture) {
		this();
		this.setResponseFuture(responseFuture);
	}
	
	/**
	 * 设置结果异步任务。
	 * @param responseFuture
	 */
	public void setResponseFuture(final OperationFutureHandler<V> responseFuture) {
		this.responseFuture = responseFuture;
	}
	/**
	 * 获取结果异步任务。
	 * @return 结果异步任务。
	 */
	public OperationFuture<V> getResponseFuture(){
		return responseFuture;
	}
	

	/**
	 * 获取等待接收时超时时间(单位:纳秒)。
	 * @return 超时时间
	 */
	public long getWaitTimeout() {
		return timeout;
	}

	/**
	 * 设置等待接收时超时时间。
	 * @param timeout 超时时间,<=0时保持原超时时间不变
	 * @param unit 时间单位
	 */
	public void setWaitTimeout(long timeout,TimeUnit unit){
		// Zero or negative values are ignored, so the previous timeout stays in effect.
		if(timeout > 0){
			this.timeout = unit.toNanos(timeout);
		}
	}

	/**
	 * 处理返回结果
	 */
	public void handleResponse(AppProtocolPacket receivePacket){
		// Without a future the response is discarded; handleException behaves the same way.
		if(responseFuture != null){
			responseFuture.setResult(this.getResponseValue(receivePacket));
		}
		
	}
	/**
	 * 处理异常
	 * @param exception
	 */
	public void handleException(Throwable exception){
		if(responseFuture != null){
			responseFuture.setException(exception);
		}
	}
	/**
	 * @return the waitkey
	 */
	public Object getWaitkey() {
		return waitkey;
	}
	/**
	 * @param waitkey the waitkey to set
	 */
	public void setWaitkey(Object waitkey) {
		this.waitkey = waitkey;
	}
	/**
	 * 检查接收是否完成。
	 * @param receivePacket 接收到的数据包。
	 * @return 接收完成的检查结果，默认返回TRUE。
	 */
	@Override
	public Condition.Result checkReceiveCompleted(final AppProtocolPacket receivePacket) {
		// By default every packet completes the receive; override to require multi-packet replies.
		return Condition.Result.TRUE;
	}
	/**
	 * 获取返回结果值。
	 * @param receivePacket
	 * @return 返回结果值。
	 */
	public V getResponseValue(final AppProtocolPacket receivePacket) {
		// By default returns whatever setResult stored and ignores the packet; subclasses decode
		// receivePacket here.
		return result;
	}
	
}
