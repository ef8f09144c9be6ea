/*
 * Provides the shared lifecycle and outbound send path for a communication handle, and leaves the
 * transport to subclasses through localStart, localShutdown and localSend0. When useSendThread is
 * true, start launches a dedicated send thread and creates fresh queues; it also registers the
 * handle with CommunicationHandleManger and creates a timeout pool if none was injected. shutdown
 * reverses these steps and reports a closed-handle exception to the callbacks of queued tasks.
 * Application packets go through send into the protocol handler chain, while DirectSendTasks go
 * through submit onto sendDeque, which the send thread drains into handleDirectSendTask.
 * Multi-packet sends are chained one packet at a time by SendCallbackHandle0, and received data
 * enters the chain through handleLocalReceivedPacket.
 */
package com.brasavo.framework.communication;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.impl.MappedTimeoutObjectPool;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BasicCommunicationHandle implements CommunicationHandle{
	protected String name;
	protected ProtocolHandlerChain protocolChain;
	protected Map<String, String> config;
	protected Logger logger;
	
	/**
	 * Holds either single DirectSendTask objects or references to maxPriorityTaskQueue used as
	 * markers; both queues are recreated on each start, so they are null before the first start.
	 */
	protected LinkedBlockingDeque<Object> sendDeque;
	/**
	 * Each max-priority task offered here is paired with pushing this queue onto the front of
	 * sendDeque, so the send thread takes one task from it per marker it dequeues.
	 */
	protected ConcurrentLinkedQueue<DirectSendTask> maxPriorityTaskQueue;
	
	/**
	 * True means stopped; it starts true so the first start() flips it and launches the thread. It
	 * is also the lock for the start/stop transitions.
	 */
	private AtomicBoolean stopThread = new AtomicBoolean(true);
	protected Thread sendThread;
	/**
	 * Defaults are 2 attempts and 300 ms; setAttemptsToSend ignores values below 1 and
	 * setWaitAckTimeoutTimeUnit ignores null.
	 */
	protected int attemptsToSend=2;
	protected long waitAckTimeout=300;
	protected TimeUnit WaitAckTimeoutUnit=TimeUnit.MILLISECONDS;
	protected Collection<ExceptionEventHandler> exceptionEventhandlers;
	private TimeoutObjectPool timeoutObjectPool;
	/**
	 * True only when start() created the pool itself; only such a pool is closed by shutdown or by
	 * injecting a different pool, and an injected pool is left open.
	 */
	private boolean localcreatePool;
	
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public Thread getSendThread() {
		return sendThread;
	}
	
	@Override
	public TimeoutObjectPool getTimeoutObjectPool() {
		return timeoutObjectPool;  
	}

	/**
	 * Null or the same pool is ignored; a different pool first closes the current one if this
	 * handle created it, and the check is repeated under the lock so two callers cannot close it
	 * twice.
	 */
	public void setTimeoutObjectPool(TimeoutObjectPool timeoutObjectPool) {
		if(timeoutObjectPool!=null && this.timeoutObjectPool!=timeoutObjectPool){
			if(localcreatePool){
			if(this.timeoutObjectPool!=null){
				synchronized (this) {
					if(localcreatePool){
					if(this.timeoutObjectPool!=null){
						((MappedTimeoutObjectPool)this.timeoutObjectPool).close();
						this.timeoutObjectPool=null;
						localcreatePool=false;
					}
					}
				}
			}
			}
			this.timeoutObjectPool=timeoutObjectPool;
		}
	}
	
	@Override
	public Object start() throws IOException {
		if(useSendThread()){
		synchronized (stopThread) {
			if(stopThread.compareAndSet(true, false)){
				maxPriorityTaskQueue = new ConcurrentLinkedQueue<DirectSendTask>();
				sendDeque = new LinkedBlockingDeque<Object>();
				String n = getName();
				// A null name gives the thread name " send thread".
				if(n==null)n="";
				sendThread = new Thread(newSendThreadTask(),new StringBuilder(n).append(" send thread").toString());
				sendThread.start();
			}
		}
		}
		Object startObj = localStart();
		CommunicationHandleManger.addCommunicationHandle(this);
		if(timeoutObjectPool==null){
			timeoutObjectPool = new MappedTimeoutObjectPool();
			localcreatePool=true;
		}
		return startObj;
	}
	
	protected abstract Object localStart() throws IOException;

	@Override
	public Object shutdown() throws IOException {
		CommunicationHandleManger.removeCommunicationHandle(this);
		Object shutdownobj = localShutdown();
		if(useSendThread()){
		synchronized (stopThread) {
			if(stopThread.compareAndSet(false, true)){
				if(sendDeque!=null)
					sendDeque.offerFirst(maxPriorityTaskQueue);
				if(sendThread!=null){
					sendThread.interrupt();
					sendThread=null;
				}
				if(maxPriorityTaskQueue!=null){
					DirectSendTask t;
					while((t=maxPriorityTaskQueue.poll())!=null){
						if(t.getSendCallbackHandler()!=null){
							try {
								t.getSendCallbackHandler().onSendException(new Exception(new StringBuilder("CommunicationHandle: ").append(t.getCommunicationHandle().getName()).append(" has been closed!").toString()), t.getCommunicationHandle());
							} catch (Exception e) {
								notifyException("onSendException error!", OpType.OP_WRITE, e);
							}
						}
					}
				}
				// Entries that are not tasks, such as max-priority queue markers, are discarded
				// here.
				if(sendDeque!=null){
					Object obj;
					while((obj=sendDeque.poll())!=null)
					if(obj instanceof DirectSendTask){
						DirectSendTask t = (DirectSendTask)obj;
						if(t.getSendCallbackHandler()!=null){
							try {
								t.getSendCallbackHandler().onSendException(new Exception(new StringBuilder("CommunicationHandle: ").append(t.getCommunicationHandle().getName()).append(" has been closed!").toString()), t.getCommunicationHandle());
							} catch (Exception e) {
								notifyException("onSendException error!", OpType.OP_WRITE, e);
							}
						}
					}
				}
			}
		}
		}
		// An injected pool stays set and open; only a pool this handle created is closed and
		// cleared.
		if(timeoutObjectPool!=null && localcreatePool){
			((MappedTimeoutObjectPool)timeoutObjectPool).close();
			localcreatePool = false;
			timeoutObjectPool = null;
		}
		return shutdownobj;
	}
	
	protected abstract Object localShutdown() throws IOException;
	
	/**
	 * Subclasses return false to send on the caller's thread: submit then calls
	 * handleDirectSendTask directly, and start/shutdown skip the thread and queues.
	 */
	protected boolean useSendThread(){
		return true;
	}
	
	protected Runnable newSendThreadTask() {
		return new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				Object obj;
				DirectSendTask task;
				// The one-second poll lets the loop see stopThread within about a second even
				// without an interrupt.
				while(!stopThread.get()){
					try {
						obj = sendDeque.poll(1, TimeUnit.SECONDS);
						// the deque holds either single tasks or the max-priority queue itself
						if(obj!=null){
							if(obj instanceof DirectSendTask)
								task=(DirectSendTask)obj;
							else if(obj instanceof Queue)
							{
								// A marker yields one task from the max-priority queue; this is
								// null if the queue was already drained.
								task=((Queue<DirectSendTask>) obj).poll();
							}
							else{
								task=null;
								if(logger!=null){
									logger.warning(new StringBuilder("unknown task object:")
									.append(obj).toString());
								}
							}
						}
						else task=null;
						if(task!=null){
						// A task dequeued after stop is not sent, and its callback gets a
						// closed-handle exception instead.
						if(!stopThread.get()){
							handleDirectSendTask(task);
						}
						else {
							if(task.getSendCallbackHandler()!=null)
				    			  task.getSendCallbackHandler().onSendException(new Exception(new StringBuilder("CommunicationHandle: ").append(task.getCommunicationHandle().getName()).append(" has been closed!").toString()), task.getCommunicationHandle());
							
						}			
					}			
						
				} catch (Throwable e) {
						// An interrupt during stop is logged at INFO; any other throwable goes to
						// notifyException and the loop keeps running.
						if(stopThread.get() && e instanceof InterruptedException){
							if(logger!=null && logger.isLoggable(Level.INFO))
								logger.info("Stopping Send Thread!");
						}
						else notifyException("send data error!", OpType.OP_WRITE, e);
					}
					finally{
						task=null;
						obj=null;
					}
				}
			}
		};
	}

	@Override
	public void notifyException(String msg, OpType opType,Throwable e) {
		Collection<CommunicationHandle.ExceptionEventHandler> exceptionEventhandlers = this.exceptionEventhandlers;
		if(exceptionEventhandlers!=null && !exceptionEventhandlers.isEmpty())
		{
			for(CommunicationHandle.ExceptionEventHandler handler : exceptionEventhandlers){
				try {
					handler.onException(msg, opType, e);
				} catch (Throwable e1) {
					if(getLogger()!=null){
						getLogger().log(Level.SEVERE, "call ExceptionEventHandler error!",e1);
						getLogger().log(Level.SEVERE, opType==null ? msg : new StringBuilder(opType.toString()).append(":").append(msg).toString(),e);
					}
				}
			}
		}
		else if(getLogger()!=null)
			getLogger().log(Level.SEVERE, opType==null ? msg : new StringBuilder(opType.toString()).append(":").append(msg).toString(),e);
	}

	/**
	 * Tasks with null packets or zero length are ignored. A task with a wait-ack key is registered
	 * in its timeout pool under that key before each send. A task without a key is sent once with
	 * its own callback. Failures go to the task callback and are rethrown, so they also reach
	 * notifyException in the caller.
	 */
	protected void handleDirectSendTask(final DirectSendTask task)
			throws Throwable {
		ByteArrayPacket[] sendDatas;
		if(task!=null && (sendDatas=task.getDirectSendPackets())!=null && task.getDirectSendPacketsLength()>0){
		if(task.getWaitAckKey()!=null){
			boolean b;
			if(task.getSendTimes()>0){
				if(logger!=null && logger.isLoggable(Level.FINEST)){
					logger.finest(new StringBuilder("remain SendTimes()").append(task.getSendTimes())
							.append(" WaitAckKey=").append(task.getWaitAckKey()).toString());
				}
				// Each call uses one attempt before adding to the pool, so a failed add still
				// counts; with sendTimes 2, two calls send and a third reports onSendTimeout.
				task.setSendTimes(task.getSendTimes()-1);
				try {
					b = task.getTimeoutObjectPool().addObject(task.getWaitAckKey(), task, task, task.getEachSendTimeout(), task.getEachSendTimeoutTimeUnit());
					if(b){
						// Marks the task max priority, so a later submit of the same task goes
						// through the max-priority queue.
						task.setPriority(DirectSendTask.Priority.MAX_PRIORITY);
						localSend(sendDatas, task.getDirectSendPacketsOffset(), task.getDirectSendPacketsLength(), new SendCallbackHandler() {
							// Captured as the wrapper is built, just before localSend, so
							// sendMillis measures how long sending took.
							long currentNanoTime = System.nanoTime();
							@Override
							public void onSendCompleted(
									CommunicationHandle handle) {
								long sendMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime()-currentNanoTime);
								// Restarts the ack wait from send completion so slow sending does
								// not eat into it; if the reset fails and sending took longer than
								// the ack timeout, a warning is logged.
								boolean b = task.getTimeoutObjectPool().restTimeout(task.getWaitAckKey(), task.getEachSendTimeout(), task.getEachSendTimeoutTimeUnit());
								if(!b){
									long ackTimeoutMillis = task.getEachSendTimeoutTimeUnit().toMillis(task.getEachSendTimeout());
									if(ackTimeoutMillis<sendMillis && logger!=null && logger.isLoggable(Level.WARNING))
										logger.warning(new StringBuilder("重新设置ACK等待超时时间:").append(ackTimeoutMillis)
											.append("毫秒失败!").append("数据发送完成，耗时:").append(sendMillis)
											.append("毫秒!建议增大等待ACK的超时时间!").toString());
								}
								if(logger!=null && logger.isLoggable(Level.FINEST)){
									logger.finest(new StringBuilder("数据发送完成，耗时:").append(sendMillis)
											.append("毫秒!").toString());
								}
								// Also warns whenever sending alone outlasted the ack timeout,
								// e.g. 450 ms of sending against a 300 ms timeout.
								if(task.getEachSendTimeoutTimeUnit()!=null && task.getEachSendTimeout()>0){
									long ackTimeoutMillis = task.getEachSendTimeoutTimeUnit().toMillis(task.getEachSendTimeout());
									if(ackTimeoutMillis<sendMillis){
										if(logger!=null && logger.isLoggable(Level.WARNING)){
											logger.warning(new StringBuilder("等待ACK超时时间设置为:").append(ackTimeoutMillis)
												.append("毫秒! 而发送耗时：").append(sendMillis)
												.append("毫秒! 建议增大等待ACK的超时时间!").toString());
										}
									}
								}
							}
							
							// Only exceptions and timeouts are forwarded to the task callback;
							// completion is handled above without forwarding.
							@Override
							public void onSendException(Throwable exception,
									CommunicationHandle handle) {
								if(task.getSendCallbackHandler()!=null)
									task.getSendCallbackHandler().onSendException(exception, task.getCommunicationHandle());
							}
							
							@Override
							public void onSendTimeout(CommunicationHandle handle) {
								if(task.getSendCallbackHandler()!=null)
									task.getSendCallbackHandler().onSendTimeout(task.getCommunicationHandle());
							}
						});
					}
					else throw new Exception("timeoutObjectPool.addObject return false!");
					
				} catch (Throwable e) {
					// Reports to the task callback, then rethrows so the send thread or submit
					// also passes it to notifyException.
					if(task.getSendCallbackHandler()!=null)
		    			task.getSendCallbackHandler().onSendException(e, task.getCommunicationHandle());
					throw e;
				}
			}
			else{
				if(logger!=null && logger.isLoggable(Level.WARNING)){
					logger.warning("发送数据等待ACK超时！");
				}
				// Sending stops when sendTimes has reached zero, and the task callback gets a
				// timeout instead.
				if(task.getSendCallbackHandler()!=null)
	    			task.getSendCallbackHandler().onSendTimeout(task.getCommunicationHandle());
			}
		}
		else{
			try {
				localSend(sendDatas, task.getDirectSendPacketsOffset(), task.getDirectSendPacketsLength(), task.getSendCallbackHandler());
			} catch (Throwable e) {
				if(task.getSendCallbackHandler()!=null)
		    			task.getSendCallbackHandler().onSendException(e, task.getCommunicationHandle());
				throw e;
			}
		}
		}
	}
	
	@Override
	public Map<String, String> getConfig() {
		return config;
	}
	public void setConfig(Map<String, String> config) {
		this.config = config;
	}
	
	@Override
	public ProtocolContext pollContext(OpType opType) {
		// Builds a fresh context on each call, bound to the current chain and to this handle.
		ProtocolContext context = ProtocolContext.createContext(opType);
		context.setProtocolHandlerChain(protocolChain);
		context.setCommunicationHandle(this);
		return context;
	}
	
	@Override
	public void send(final AppProtocolPacket sendAppPacket, final SendCallbackHandler hanler) {
		if(sendAppPacket==null)return;
		final ProtocolContext context = pollContext(OpType.OP_WRITE);
		try {
			if(!isStart())throw new Exception("not start yet!");
			
			Enumeration<String> atrrNames = sendAppPacket.getAttributeNames();
			if(atrrNames!=null)while(atrrNames.hasMoreElements()){
				String name = atrrNames.nextElement();
				context.setAttribute(name, sendAppPacket.getAttribute(name));
			}
			if(hanler!=null)
				context.setAttribute(CommunicationConstants.CXT_SEND_CALLBACK_HANDLER, hanler);
			context.setMessage(sendAppPacket);
			getProtocolHandlerChain().execute(context);
		} catch (Exception e) {
			if(hanler!=null)
				hanler.onSendException(e, this);
			notifyException("send data error!", OpType.OP_WRITE, e);
		}
	}
	
	@Override
	public void submit(DirectSendTask task) {
		if(useSendThread()){
		if(!stopThread.get()){
		if(task.getPriority()==DirectSendTask.Priority.MAX_PRIORITY){
			maxPriorityTaskQueue.offer(task);
			sendDeque.offerFirst(maxPriorityTaskQueue);
		}
		else sendDeque.offerLast(task);
		}
		else{
			Exception e = new Exception(new StringBuilder("CommunicationHandle: ").append(getName()).append(" has been closed!").toString());
			if(task.getSendCallbackHandler()!=null)
    			task.getSendCallbackHandler().onSendException(e, task.getCommunicationHandle());
			notifyException("send Data error!", OpType.OP_WRITE, e);
		}
		}
		else{
			try {
				handleDirectSendTask(task);
			} catch (Throwable e) {
				notifyException("send Data error!", OpType.OP_WRITE, e);
			}
		}
	}

	/**
	 * Sends only packets[offset]; SendCallbackHandle0 sends the rest as each packet completes.
	 * Zero length completes at once. With offset 2 and length 3, end is 5, so the array needs at
	 * least 5 elements. An existing SendCallbackHandle0 is reused, so the chain does not nest
	 * another wrapper per packet.
	 */
	protected void localSend(ByteArrayPacket[] packets,int offset,int length,SendCallbackHandler handler) throws IOException{
		if(length==0){
			if(handler!=null)
				handler.onSendCompleted(this);
			return;
		}
		int end=offset+length;
		if(packets!=null && offset>=0 && length>=0 && end<=packets.length){
			SendCallbackHandle0 handle0;
			if(handler==null || !(handler instanceof SendCallbackHandle0))
				handle0 = new SendCallbackHandle0(packets, offset, length, handler);
			else handle0 = (SendCallbackHandle0)handler;
			localSend0(packets[offset], handle0);
		}
		else throw new IOException(new StringBuilder("invalid offset:").append(offset)
				.append(" length:").append(length).append(" packets.length:")
				.append(packets==null ? 0 : packets.length).toString());
	}

	/**
	 * Writes one packet; the next packet of a multi-packet send goes out only after this calls
	 * hanlder.onSendCompleted.
	 */
	protected abstract void localSend0(Object packet,SendCallbackHandler hanlder) throws IOException;
	
	@Override
	public ProtocolHandlerChain getProtocolHandlerChain() {
		return protocolChain;
	}

	@Override
	public void setProtocolHandlerChain(ProtocolHandlerChain handlerChain) {
		protocolChain = handlerChain;
	}

	@Override
	public Logger getLogger() {
		// Falls back lazily to a logger named after the concrete class; code that reads the logger
		// field directly sees null until this runs or setLogger is called.
		if(logger==null){
			logger=Logger.getLogger(getClass().getName());
		}
		return logger;
	}
	
	public void setLogger(Logger logger){
		this.logger=logger;
	}

	@Override
	public int getAttemptsToSend() {
		return attemptsToSend;
	}

	@Override
	public void setAttemptsToSend(int attemptsToSend) {
		if(attemptsToSend>0) this.attemptsToSend=attemptsToSend;
	}

	@Override
	public long getWaitAckTimeout() {
		return waitAckTimeout;
	}

	@Override
	public void setWaitAckTimeout(long timeout) {
		waitAckTimeout=timeout;
	}

	@Override
	public TimeUnit getWaitAckTimeoutTimeUnit() {
		return WaitAckTimeoutUnit;
	}

	@Override
	public void setWaitAckTimeoutTimeUnit(TimeUnit timeoutUnit) {
		if(timeoutUnit!=null)
			WaitAckTimeoutUnit=timeoutUnit;
	}

	@Override
	public void addExceptionEventHandler(ExceptionEventHandler eventHandler) {
		if(exceptionEventhandlers==null){
			synchronized (this) {
				if(exceptionEventhandlers==null)
					exceptionEventhandlers = new CopyOnWriteArrayList<ExceptionEventHandler>();
			}
		}
		exceptionEventhandlers.add(eventHandler);
	}

	@Override
	public void removeExceptionEventHandler(ExceptionEventHandler eventHandler) {
		Collection<ExceptionEventHandler> h = exceptionEventhandlers;
		if(h!=null)
			h.remove(eventHandler);
	}

	@Override
	public Enumeration<ExceptionEventHandler> getExceptionEventHandlers() {
		// Returns an empty enumeration when no handler was ever added.
		Collection<ExceptionEventHandler> h = exceptionEventhandlers;
		if(h==null)h=new LinkedList<ExceptionEventHandler>();
		return Collections.enumeration(h);
	}


	@Override
	public void restart() throws IOException {
		shutdown();
		start();
	}
	
	protected void handleLocalReceivedPacket(Object receivedMessage, SocketAddress socketAddress) throws Exception{
		// Null messages are dropped. The sender address is stored under
		// CXT_RECEIVE_SOURCE_ADDRESS, and beforeExeReadChanin lets subclasses adjust the context
		// before the chain runs.
		if(receivedMessage==null)return;
		ProtocolContext context = pollContext(OpType.OP_READ);
		context.setMessage(receivedMessage);
		context.setAttribute(CommunicationConstants.CXT_RECEIVE_SOURCE_ADDRESS, socketAddress);
		beforeExeReadChanin(context);
		getProtocolHandlerChain().execute(context);
	}
	
	protected void beforeExeReadChanin(ProtocolContext context){
		
	}
	
	/**
	 * Walks a packet array one element at a time. Each completion advances offset, decrements
	 * length and sends the next packet, until length reaches zero and the wrapped callback gets a
	 * single completion. With offset 0 and length 3 there are three localSend0 calls, then one
	 * writeCallback.onSendCompleted.
	 */
	protected class SendCallbackHandle0 implements SendCallbackHandler{
		ByteArrayPacket[] packets;
		int offset;
		int length;
		SendCallbackHandler writeCallback;
		SendCallbackHandle0(ByteArrayPacket[] packets,int offset,int length,SendCallbackHandler writeCallback){
			this.packets = packets;
			this.offset=offset;
			this.length=length;
			this.writeCallback=writeCallback;
		}
		@Override
		public void onSendCompleted(CommunicationHandle handle) {
			offset++;
			length--;
			if(length<=0)
				if(writeCallback!=null)
					writeCallback.onSendCompleted(handle);
				else ;
			else{
				try {
					localSend(packets, offset, length, this);
				} catch (Throwable e) {
					// A failure while starting the next packet is reported like a send failure;
					// with no wrapped callback it is logged through the handle.
					onSendException(e, handle);
				}
			}
		}
		@Override
		public void onSendException(Throwable e, CommunicationHandle handle) {
			if(writeCallback!=null)
				writeCallback.onSendException(e, handle);
			else if(handle.getLogger()!=null){
				handle.getLogger().log(Level.SEVERE, "Send data error!", e);
			}
		}
		@Override
		public void onSendTimeout(CommunicationHandle handle) {
			if(writeCallback!=null)
				writeCallback.onSendTimeout(handle);
		}
		
	}

}
