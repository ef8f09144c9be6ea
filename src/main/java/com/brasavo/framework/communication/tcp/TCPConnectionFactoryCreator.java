/*
 * Opens TCP client connections through a MINA connector, tracks the connection for each session,
 * and keeps idle connections in pools keyed by remote address so they can be reused. The callback
 * form of create starts the connect, registers a timeout that cancels it, and on completion builds
 * a TCPRemoteConnection with a communication handle, stores it in connectionMap and runs a
 * handshake before reporting success. The blocking create waits on that same path through a
 * DefaultOperationFuture. As the session handler, the class passes received buffers to each
 * connection's handle and, when a session closes, removes its connection from the session map, its
 * pool and the timeout pool. acquireConnectionFromPool hands out a proxy whose close sends a
 * heartbeat and, if it is answered, puts the connection back at the head of its pool with a
 * five-minute idle timeout.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.Callback;
import com.brasavo.framework.FrameworkUtil;
import com.brasavo.framework.ObjectCreateCallback;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.CancelException;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RemoteConnection;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.TCPConnection;
import com.brasavo.framework.communication.protocol.TCPConnectionFactory;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;
import com.brasavo.framework.impl.DefaultOperationFuture;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

/**
 * Serves as the MINA IoHandler for the sessions it opens, storing itself on each session under the
 * TCPCONNECTIOHANLER attribute, and also as the connection factory and pool manager for those
 * sessions.
 */
public class TCPConnectionFactoryCreator extends IoHandlerAdapter implements TCPConnectionFactory
{
	private TcpConnectContext tcpConnectContext;
	/**
	 * Used whenever a caller passes a null remote address; if this is also null, the create and
	 * acquire methods throw NullPointerException.
	 */
	private SocketAddress defaultRemoteAddress;
	/**
	 * Shared pool for three kinds of entries: per-attempt connect timeouts, futures created here,
	 * and idle timeouts of pooled connections keyed by PoolKey.
	 */
	private TimeoutObjectPool timeoutObjectPool;
	private TCPCommunicationHandleFactory tcpCommunicationHandleFactory;
	private static final Logger logger = Logger.getLogger(TCPConnectionFactoryCreator.class.getName());
	public TCPConnectionFactoryCreator(TcpConnectContext tcpConnectContext, SocketAddress defaultRemoteAddress, TimeoutObjectPool timeoutObjectPool, TCPCommunicationHandleFactory tcpCommunicationHandleFactory)
	{

		this.tcpConnectContext = tcpConnectContext;
		this.defaultRemoteAddress = defaultRemoteAddress;
		this.timeoutObjectPool = timeoutObjectPool;
		this.tcpCommunicationHandleFactory = tcpCommunicationHandleFactory;
	}
	
	public TcpConnectContext getTcpConnectContext()
	{
		return tcpConnectContext;
	}

	/**
	 * Holds one entry per session whose connect succeeded, added before the handshake starts and
	 * removed in sessionClosed. Pooled, lent-out and still-handshaking connections are all counted
	 * here.
	 */
	private ConcurrentHashMap<IoSession, TCPRemoteConnection> connectionMap = new ConcurrentHashMap();
	/**
	 * Pools are created lazily in recyle with putIfAbsent and dropped only by
	 * checkConnectionPoolCount, so an address keeps an empty pool after its connections are taken.
	 */
	private ConcurrentHashMap<SocketAddress, ConnectionPool> connectionPoolMap = new ConcurrentHashMap();
	/**
	 * Idle connections for one address. recyle pushes at the head and acquire polls from the head,
	 * so the most recently returned connection is reused first.
	 */
	private static class ConnectionPool extends  LinkedBlockingDeque<TCPRemoteConnection>
	{
		private static final long serialVersionUID = 2804246165619411850L;
		/**
		 * Time the pool was last touched, read by checkConnectionPoolCount. It is volatile so
		 * updates made without locking are visible to other threads.
		 */
		private volatile long useTimeMills;
		ConnectionPool()
		{
			useTimeMills = FrameworkUtil.currentTimeMillis();
		}
		private void updateUseTimeMills()
		{
			this.useTimeMills = FrameworkUtil.currentTimeMillis();
		}
	}
	
	public int getAllSessionSize()
	{
		return connectionMap.size();
	}
	/**
	 * Counts only idle pooled connections for the address, not ones currently lent out through a
	 * proxy.
	 */
	public int getPoolConnectionSize(SocketAddress remoteAddress)
	{
		if(remoteAddress == null)
			return 0;
		ConnectionPool pool = connectionPoolMap.get(remoteAddress);
		if(pool == null)
			return 0;
		return pool.size();
	}
	/**
	 * Prunes only once more than 20 addresses have pools. A pool that is empty and untouched for
	 * more than 15 minutes (900000 ms) becomes a removal candidate; a non-empty pool instead has
	 * its use time set to now. Example: an empty pool last used 16 minutes ago is removed, one
	 * used 10 minutes ago stays.
	 */
	public void checkConnectionPoolCount()
	{
		if(this.connectionPoolMap.size() > 20)
		{
			long timout = 15*60*1000l;
			long currentTimeMillis = FrameworkUtil.currentTimeMillis();
			List<SocketAddress> removeList = null;
			for(Map.Entry<SocketAddress,ConnectionPool> entry : this.connectionPoolMap.entrySet())
			{
				ConnectionPool pool = entry.getValue();
				if(pool.peek() == null)
				{
					if((currentTimeMillis - pool.useTimeMills) > timout)
					{
						if(removeList == null)
							removeList = new LinkedList<SocketAddress>();
						removeList.add(entry.getKey());
					}
				}else
				{
					pool.useTimeMills = currentTimeMillis;
				}
			}
			// Each candidate is checked again because another thread may have offered a connection
			// or refreshed the pool between the two passes. Anything found in a pool after it is
			// removed from the map is closed, since no caller can reach it any more.
			if(removeList != null && !removeList.isEmpty())
			{
				ConnectionPool pool;
				for(SocketAddress address : removeList)
				{
					pool = this.connectionPoolMap.get(address);
					if(pool != null && pool.peek() == null && (currentTimeMillis - pool.useTimeMills) > timout)
					{
						pool = this.connectionPoolMap.remove(address);
						if(pool != null)
						{
							for(TCPRemoteConnection connection : pool)
							{
								try
								{
									connection.close();
								} catch (Exception ex)
								{
									logger.log(Level.SEVERE, "", ex);
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Closes every tracked connection. A failure on one is logged and the loop goes on to the
	 * next.
	 */
	public void close()
	{
		for(TCPRemoteConnection c : connectionMap.values())
		{
			try
			{
				c.close();
			} catch (IOException e)
			{
				logger.log(Level.SEVERE, "", e);
			}
		}
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
		// Removing the entry first means only one call gets the connection, so the cleanup below
		// runs at most once per session.
		TCPRemoteConnection conn = connectionMap.remove(session);
		if (conn != null)
		{
			try
			{
				ConnectionPool pool = connectionPoolMap.get(conn.getRemoteAddress());
				if(pool != null)
					pool.remove(conn);
				// Drops the idle-timeout entry so its callback cannot close this connection later.
				// The key must carry the same owner hash that recyle used, or equals would not
				// match.
				timeoutObjectPool.removeObject(new PoolKey(conn,getOwnerHash()));
			} finally
			{
				// The connection is closed even if the pool or timeout cleanup throws.
				conn.close();
			}
		}
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception
	{
		final TCPRemoteConnection conn = connectionMap.get(session);
		if (conn != null)
		{
			
			// Assumes each message is an IoBuffer; any other type raises ClassCastException.
			// Messages for sessions not in connectionMap are ignored.
			IoBuffer buffer = (IoBuffer) message;
			conn.setLastReceiveTime(FrameworkUtil.currentTimeMillis());
			conn.getTCPCommunicationHandle().handleRead(buffer);
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception
	{
		final TCPRemoteConnection conn = connectionMap.get(session);
		if (conn != null)
		{
			conn.setLastSentTime(FrameworkUtil.currentTimeMillis());
		}
	}

	@Override
	public void create(SocketAddress remoteAddress, SocketAddress localAddress, ObjectCreateCallback<TCPConnection> callback, int connectTimeoutMills, Map<String, String> conectParameter)
	{
		// Delegates with use 0 and no action manager.
		create(remoteAddress, localAddress, callback, 0, conectParameter, null, connectTimeoutMills);
	}

	/**
	 * Connect timeout defaults to 8000 ms. The handshake timeout is 500 ms less, but at least 5000
	 * ms: 8000 gives 7500, and 3000 gives 2500, which is raised to 5000. The callback receives
	 * exactly one outcome: createSuccess or onException.
	 */
	public void create(SocketAddress remoteAddress, SocketAddress localAddress, final ObjectCreateCallback<TCPConnection> callback, final int use, final Map<String, String> infoConfig, final HMPServiceActionManager manager, int connectTimeoutMills)
	{
		if(callback == null)
			throw new NullPointerException("callback is null!");
		if(remoteAddress == null)
		{
			remoteAddress = defaultRemoteAddress;
			if(remoteAddress == null)
				throw new NullPointerException("remoteAddress is null!");
		}
		// The connect is started before the timeout is registered and before the listener is
		// attached; MINA runs a listener at once if the future has already finished.
		final ConnectFuture connectFuture = tcpConnectContext.getNioSocketConnector().connect(remoteAddress, localAddress);
		final SocketAddress resolvedAddress = remoteAddress;
		// A fresh Object compares by identity, so this timeout entry belongs only to this attempt.
		final Object waitKey = new Object();
		if (connectTimeoutMills <= 0)
			connectTimeoutMills = 8000;
		final long connectTimeoutMills0 = connectTimeoutMills - 500;
		
		// If the timeout fires before the connect finishes, it cancels the connect future and logs
		// the elapsed time. The listener below then sees the cancellation and reports a
		// TimeoutException.
		this.timeoutObjectPool.addObject(waitKey, remoteAddress, new TimeoutObjectPool.TimeoutCallback()
		{
			long time1 = FrameworkUtil.currentTimeMillis();

			@Override
			public void onTimeout(Object key, Object object1) throws Exception
			{
				if(!connectFuture.isConnected())
				{
					connectFuture.cancel();
				}
				logger.severe( new StringBuilder("获取IoSession超时:").append(object1).append(" 超时时间：").append(FrameworkUtil.currentTimeMillis() - time1).append("毫秒!").toString());
			}
		}, connectTimeoutMills, TimeUnit.MILLISECONDS);

		connectFuture.addListener(new IoFutureListener<IoFuture>()
		{
			@Override
			public void operationComplete(IoFuture f)
			{
				try
				{
					// The connect has finished one way or another, so the pending timeout is
					// withdrawn first.
					timeoutObjectPool.removeObject(waitKey);
					
					// Outcomes are checked in order: connect exception, cancellation by the
					// timeout, then a session. A cancelled future may still have a session, so
					// that session is closed before the timeout is reported.
					if(connectFuture.getException() != null)
					{	
						try
						{	
							logger.severe(new StringBuilder().append("连接远程端异常，连接地址:").append(resolvedAddress).toString());
						}catch(Exception ex)
						{}
						callback.onException(connectFuture.getException());
						return;
					}
					if(connectFuture.isCanceled())
					{
						try
						{
							IoSession session = connectFuture.getSession();
							if(session != null)
								session.close(true);
						}catch(Throwable ex)
						{}
						callback.onException(new TimeoutException(new StringBuilder("Connect Timeout! RemosteAddress: ").append(resolvedAddress).toString()));
						return;
					}
					final IoSession session = connectFuture.getSession();
					if (session != null)
					{
						session.setAttribute(TcpConnConstants.TCPCONNECTIOHANLER, TCPConnectionFactoryCreator.this);
						// Each connection gets its own new HMPServiceActionManager. The manager
						// parameter reaches only doShakehand.
						final TCPRemoteConnection connection = new TCPRemoteConnection(new HMPServiceActionManager(), resolvedAddress);
						connection.setCryptoFactory(tcpCommunicationHandleFactory.getDefaultCryptoFactory());
						TCPCommunicationHandle handle = tcpCommunicationHandleFactory.create(timeoutObjectPool, session, connection, connection);
						connection.setTCPCommunicationHandle(handle);
						// Registered before the handshake so that replies arriving during the
						// handshake reach messageReceived and this connection's handle.
						connectionMap.put(session, connection);
						long maxTimout = connectTimeoutMills0 < 5000L?5000L:connectTimeoutMills0;
						OperationFuture<Boolean> future = doShakehand(connection, maxTimout ,  use,  infoConfig,  manager);
						// A timeout, an exception, a cancellation or a result that is not TRUE
						// each close the session and report an exception. Only a TRUE result hands
						// the connection to the callback.
						future.addCompleteListener(new OperationFuture.CompleteListener<Boolean>()
						{
							public void waitCompleteTimeout()
							{
								session.close(true);
								callback.onException(new TimeoutException("Shakehand timeout!"));
							}

							public void operationComplete(OperationFuture<Boolean> operation)
							{
								if (operation.getException() != null)
								{
									session.close(true);
									callback.onException(operation.getException());
								} else if (operation.isCancelled())
								{
									session.close(true);
									callback.onException(new CancelException("cancel!"));
								} else
								{
									Boolean result = operation.getResult();
									if (result != null && result.booleanValue())
									{
										callback.createSuccess(connection);
									} else
									{
										session.close(true);
										callback.onException(new Exception("create connection false!"));
									}
								}
							}
						}, maxTimout, TimeUnit.MILLISECONDS);
					} else
					{
						try
						{
							// A finished connect that has no session and no exception is reported
							// as a timeout, and the future is cancelled afterwards.
							callback.onException(new TimeoutException(new StringBuilder("Connect Timeout! RemosteAddress: ").append(resolvedAddress).toString()));
						} finally
						{
							connectFuture.cancel();
						}
					}
				} catch(Throwable ex)
				{
					// Any Throwable raised while handling the completion is passed to the callback
					// rather than thrown into MINA's thread.
					callback.onException(ex);
				}
			}
		});
	}
	/**
	 * This default handshake returns a future that already holds TRUE and ignores its parameters,
	 * so the connection is reported as created as soon as the session exists.
	 */
	protected OperationFuture<Boolean> doShakehand(TCPRemoteConnection connection, long MaxTimeout, int use, Map<String, String> infoConfig, HMPServiceActionManager manager)
	{
		DefaultOperationFuture<Boolean> future = new DefaultOperationFuture<Boolean>(timeoutObjectPool);
		future.setResult(Boolean.TRUE);
		return future;
	}

	@Override
	public TCPConnection create(SocketAddress remoteAddress, SocketAddress localAddress, int connectTimeoutMills, Map<String, String> conectParameter) throws IOException
	{
		if (connectTimeoutMills <= 0)
			connectTimeoutMills = 8000;
		// Blocking form: it runs the callback create and waits on this future for up to the
		// connect timeout.
		final DefaultOperationFuture<TCPConnection> future = new DefaultOperationFuture<TCPConnection>(timeoutObjectPool);
		create(remoteAddress, localAddress, new ObjectCreateCallback<TCPConnection>()
		{
			@Override
			public void createSuccess(TCPConnection e)
			{
				// setResult fails when the caller has already cancelled the future after its wait
				// timed out; the late connection is then closed so nothing keeps it open.
				boolean set = future.setResult(e);
				if (!set && (future.isCancelled() || future.getException() != null))
				{
					try
					{
						e.close();
					} catch (IOException ex)
					{
						logger.log(Level.SEVERE, "", ex);
					}
				}
			}

			@Override
			public void onException(Throwable ex)
			{
				future.setException(ex);
			}
		}, connectTimeoutMills, conectParameter);
		try
		{
			TCPConnection c = null;
			try
			{
				c = future.get(connectTimeoutMills, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e)
			{
				// 超时: 下面取消future, 迟到的连接在createSuccess中关闭
			}
			if (c != null)
				return c;
			// A successful cancel means no result ever arrived, so a timeout is thrown. If cancel
			// fails, the future completed in the meantime, so its exception or result is used
			// instead.
			if (future.cancel(true))
				throw new TimeoutException("get connection timeout!");
			if (future.getException() != null)
				throw future.getException();
			if (future.getResult() == null)
				throw new TimeoutException("get connection timeout!");
			return future.getResult();
		} catch (Throwable e1)
		{
			// Every failure, including TimeoutException, reaches the caller as an IOException.
			if (e1 instanceof IOException)
				throw (IOException) e1;
			throw new IOException(e1.getMessage(), e1);
		}
	}
	/**
	 * Mixed into every PoolKey so that keys from different factory instances sharing one timeout
	 * pool never match.
	 */
	private int getOwnerHash()
	{
		return hashCode();
	}
	/**
	 * Connections are polled from the head. A non-null removeObject means the idle timeout had not
	 * yet fired, so this caller now owns the connection. A null result means the timeout already
	 * took it, so it is skipped. If the pool runs out, a new connection is created in blocking
	 * mode with no local address. The result is always wrapped in a new proxy.
	 */
	@Override
	public TCPConnection acquireConnectionFromPool(SocketAddress remoteAddress, int connectTimeoutMills) throws IOException
	{
		if(remoteAddress == null)
		{
			remoteAddress = defaultRemoteAddress;
			if (remoteAddress == null)
				throw new NullPointerException("remoteAddress is null!");
		}
		if (connectTimeoutMills <= 0)
			connectTimeoutMills = 8000;
		
		ConnectionPool pool0 = connectionPoolMap.get(remoteAddress);
		TCPConnection conn = null;
		if(pool0 != null)
		{
			pool0.updateUseTimeMills();
			TCPConnection conn1 = null;
			// skip pooled connections whose idle timeout already fired
			while((conn1 = pool0.pollFirst()) != null)
			{
				Object obj = this.timeoutObjectPool.removeObject(new PoolKey(conn1,getOwnerHash()));
				if(obj != null)
					break;
			}
			if(conn1 == null)
				conn = create(remoteAddress,null, connectTimeoutMills, null);
			else
				conn = conn1;
		}else
		{
			conn = create(remoteAddress,null, connectTimeoutMills, null);
		}
		
		return new DefaultTcpConnectionProxy(conn);
	}
	public static void checkConnection(String actionName, final TCPConnection conn, final Callback<Map<String, Object>, Object> callback)
	{
		// Uses a default wait of 5000 ms.
		checkConnection(actionName, conn, callback, 5000l);
	}
	/**
	 * Sends the named action with the headers cst (System time) and rct (FrameworkUtil time), and
	 * expects the reply to carry sst, cst and rct. A header that is missing or not a number makes
	 * Long.valueOf throw NumberFormatException, which goes to onException along with send failures
	 * and wait timeouts. A timeout of zero or less becomes 5000 ms.
	 */
	public static void checkConnection(String actionName, final TCPConnection conn, final Callback<Map<String, Object>, Object> callback, long timeoutMills)
	{
		try
		{
			RequestSender request = conn.createRequest();
			request.setRequestActionName(actionName);
			request.setHeader("cst", String.valueOf(System.currentTimeMillis()));
			request.setHeader("rct", String.valueOf(FrameworkUtil.currentTimeMillis()));
			final long timeoutMills0 = timeoutMills<=0l?5000l:timeoutMills;
			request.doRequest(new SendCallback()
			{
				@Override
				public void onException(Throwable exception)
				{
					callback.onException(exception);
				}
				@Override
				public void onCompleted()
				{
				}
			}, new ReceiveCallback()
			{
				@Override
				public void onWaitTimeout() throws Exception
				{
					callback.onException(new TimeoutException("wait heartbeat response timeout~"));
				}
				@Override
				public long getWaitTimeoutMills()
				{
					return timeoutMills0;
				}

				@Override
				public void doReceiver(Receiver receiver, int sendId) throws Exception
				{
					try
					{
						Long sst = Long.valueOf(receiver.getHeaderValue("sst"));
						Long cst = Long.valueOf(receiver.getHeaderValue("cst"));
						Long rct = Long.valueOf(receiver.getHeaderValue("rct"));
						Map<String, Object> callp = new HashMap();
						callp.put("testResult", Boolean.TRUE);
						callp.put("remoteTimeMill", sst);
						callp.put("localSendTimeMill", cst);
						callp.put("localsendNanoTimeMill", rct);
						callback.callback(callp);
					} catch (Exception ex)
					{
						callback.onException(ex);
					}
				}
			});
		} catch (Exception ex)
		{
			callback.onException(ex);
		}
	}
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception
	{
		// Only logs. The session is not closed here.
		logger.log(Level.SEVERE, "出现一个TCP通信异常", cause);
	}
	/**
	 * Lends out one underlying connection. It listens for that connection closing, so if the
	 * connection dies the proxy marks itself closed and fires its own listeners without returning
	 * it to the pool.
	 */
	private class DefaultTcpConnectionProxy implements TCPConnection, TCPConnection.ConnectionCloseListener
	{
		private AtomicBoolean closed = new AtomicBoolean(false);
		TCPConnection conn;
		SocketAddress remoteAddress;
		SocketAddress localAddress;
		ConcurrentLinkedQueue<TCPConnection.ConnectionCloseListener> closeListeners;
		DefaultTcpConnectionProxy(TCPConnection conn)
		{
			this.conn = conn;
			this.conn.addConnectionCloseListener(this);
			this.remoteAddress = conn.getRemoteAddress();
			this.localAddress = conn.getLocalAddress();
		}
		@Override
		public RequestSender createRequest() throws IOException
		{
			if(closed.get())
				throw new IllegalStateException("connection is closed!");
			return conn.createRequest();
		}

		// Closing the proxy checks the underlying connection with a heartbeat and returns it to the pool if it is still alive.
		@Override
		public void close() throws IOException
		{
			// compareAndSet makes only the first close act. The proxy stops listening to the
			// connection first, so closing the connection after a failed heartbeat does not
			// re-enter onClosed. The heartbeat runs asynchronously, while the proxy's own
			// listeners fire at once in the finally block whatever the heartbeat result.
			if(closed.compareAndSet(false, true))
			{
				TCPRemoteConnection conn1 = (TCPRemoteConnection)conn;
				conn1.removeConnectionCloseListener(this);
				try
				{
					if(conn1.isConnected() && !conn1.getTCPCommunicationHandle().getIoSession().isClosing())
					{
						checkConnection(TCPServerHeartbeatAction.ACTION_NAME, conn, new Callback<Map<String, Object>, Object>()
						{
							@Override
							public Object callback(Map<String, Object> param) throws Exception
							{
								recyle();
								return null;
							}
							@Override
							public void onException(Throwable ex)
							{
								try
								{
									try
									{
										// A failed heartbeat means the connection is not reused:
										// it is closed and the error is logged.
										conn.close();
									}finally
									{
										logger.log(Level.SEVERE, "check connection error!", ex);
									}
								} catch (Exception ex1)
								{
									logger.log(Level.SEVERE, "close conn error!", ex1);
								}
							}
						});
					}
				}finally
				{
					fireColseListener();
				}
			}
		}

		/**
		 * The state is checked again because the heartbeat reply arrives asynchronously. The
		 * connection enters the pool only if its five-minute idle entry was added; otherwise it is
		 * closed. When that idle timeout fires, the connection is taken out of its pool and
		 * closed.
		 */
		private void recyle()
		{
			final TCPRemoteConnection conn = (TCPRemoteConnection)DefaultTcpConnectionProxy.this.conn;
			if (conn.isConnected() && !conn.getTCPCommunicationHandle().getIoSession().isClosing())
			{
				if(timeoutObjectPool.addObject(new PoolKey(conn,getOwnerHash()), conn,new TimeoutObjectPool.TimeoutCallback()
				{
					@Override
					public void onTimeout(Object key, Object object) throws Exception
					{
						TCPRemoteConnection conn1 = (TCPRemoteConnection)object;
						try
						{
							ConnectionPool pool1 = connectionPoolMap.get(conn1.getRemoteAddress());
							if (pool1 != null)
								pool1.remove(conn1);
						} finally
						{
							conn1.close();
						}
					}
				}, 5 * 60, TimeUnit.SECONDS))
				{
					conn.clearActions();
					ConnectionPool pool = connectionPoolMap.get(conn.getRemoteAddress());
					if(pool == null)
					{
						pool = new ConnectionPool();
						// putIfAbsent keeps two threads returning connections to the same address
						// from installing different pools; the loser uses the existing one.
						ConnectionPool existing = connectionPoolMap.putIfAbsent(conn.getRemoteAddress(), pool);
						if(existing != null)
							pool = existing;
					}
					pool.updateUseTimeMills();
					pool.offerFirst(conn);
				}else
				{
					try
					{
						conn.close();
					}catch(Exception ex1)
					{
						logger.log(Level.SEVERE, "close conn error!", ex1);
					}
				}
			}
		}
		@Override
		public SocketAddress getRemoteAddress()
		{
			return remoteAddress;
		}

		@Override
		public SocketAddress getLocalAddress()
		{
			return localAddress;
		}

		/**
		 * Reflects only the proxy's own flag, not the socket state of the underlying connection.
		 */
		@Override
		public boolean isConnected()
		{
			return !closed.get();
		}

		/**
		 * After close, registration and removal calls throw IllegalStateException, while the
		 * getters below return null or an empty enumeration.
		 */
		@Override
		public void register(ServiceAction action)
		{
			if(closed.get())
				throw new IllegalStateException("connection is closed!");
				conn.register(action);
			
		}

		@Override
		public void unRegister(Class<?> actionClass)
		{
			if(closed.get())
				throw new IllegalStateException("connection is closed!");
			conn.unRegister(actionClass);
		}
		
		@Override
		public ServiceAction getAction(String actionName)
		{
			if(closed.get())
				return null;
			return conn.getAction(actionName);
			
		}

		@Override
		public void register(String actionName, ServiceAction action)
		{
			if(closed.get())
				throw new IllegalStateException("connection is closed!");
			conn.register(actionName, action);
		}

		@Override
		public void unRegister(String actionName)
		{
			if(closed.get())
				throw new IllegalStateException("connection is closed!");
			conn.unRegister(actionName);
		}

		@Override
		public Enumeration<String> getActionNames()
		{
			if(closed.get())
				return Collections.enumeration(new ArrayList<String>());
			return conn.getActionNames();
		}

		@Override
		public Map<String, String> getRemoteHostInfo()
		{
			if(closed.get())
				return null;
			return conn.getRemoteHostInfo();
		}
		/**
		 * Draining with poll removes each listener as it is called, so a listener is called at
		 * most once even if both close and onClosed fire.
		 */
		protected void fireColseListener()
		{
			if(closeListeners != null)
			{
				TCPConnection.ConnectionCloseListener l;
				while((l = closeListeners.poll()) != null)
				{
					try
					{
						l.onClosed(DefaultTcpConnectionProxy.this);
					} catch (Exception ex)
					{
						logger.log(Level.SEVERE, "callback ConnectionColseListener error!", ex);
					}
				}
			}
		}
		/**
		 * The queue is created under a lock with a second null check. A listener added after close
		 * is fired straight away.
		 */
		@Override
		public void addConnectionCloseListener(ConnectionCloseListener l)
		{
			if(l != null )
			{
				if(closeListeners == null)
				{
					synchronized (this)
					{
						if(closeListeners == null)
							closeListeners = new ConcurrentLinkedQueue<TCPConnection.ConnectionCloseListener>();
					}
				}
				closeListeners.add(l);
			}
			if(closed.get())
			{
				fireColseListener();
			}
		}
		@Override
		public void removeConnectionCloseListener(ConnectionCloseListener l)
		{
			if(closeListeners != null)
				closeListeners.remove(l);
		}
		@Override
		public Enumeration<ConnectionCloseListener> getConnectionCloseListeners()
		{
			return Collections.enumeration(closeListeners == null?new ArrayList<TCPConnection.ConnectionCloseListener>(0):closeListeners);
		}
		@Override
		public boolean containConnectionCloseListener(ConnectionCloseListener l)
		{
			return closeListeners == null?false:closeListeners.contains(l);
		}
		/**
		 * Called when the underlying connection closes. It marks the proxy closed without
		 * recycling anything.
		 */
		@Override
		public void onClosed(RemoteConnection connection)
		{
			if(closed.compareAndSet(false, true))
				fireColseListener();
		}
	}
	
	/**
	 * Key for a pooled connection's idle-timeout entry in the shared timeout pool. Equality is
	 * based on the connection, the owner hash and the class name, which is the same for every
	 * PoolKey.
	 */
	private static final class PoolKey
	{
		final TCPConnection connection;
		final String typeName;
		final int ownerHash;
		PoolKey(TCPConnection connection,int ownerHash)
		{
			this.connection = connection;
			this.typeName = getClass().getName();
			this.ownerHash = ownerHash;
		}
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((connection == null) ? 0 : connection.hashCode());
			result = prime * result + ownerHash;
			result = prime * result + ((typeName == null) ? 0 : typeName.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PoolKey other = (PoolKey) obj;
			if (connection == null)
			{
				if (other.connection != null)
					return false;
			} else if (!connection.equals(other.connection))
				return false;
			if (ownerHash != other.ownerHash)
				return false;
			if (typeName == null)
			{
				if (other.typeName != null)
					return false;
			} else if (!typeName.equals(other.typeName))
				return false;
			return true;
		}
		
	}
	/**
	 * Asynchronous form. A pooled connection is passed to the callback on the caller's thread.
	 * Otherwise a new connection is created with no local address, and the callback fires when it
	 * is ready, wrapped in a new proxy or reported as an exception.
	 */
	@Override
	public void acquireConnectionFromPool(SocketAddress remoteAddress,final ObjectCreateCallback<TCPConnection> callback, int connectTimeoutMills)
	{
		if(callback == null)
			throw new NullPointerException("callback is null!");
		if(remoteAddress == null)
		{
			remoteAddress = defaultRemoteAddress;
			if (remoteAddress == null)
				throw new NullPointerException("remoteAddress is null!");
		}
		if (connectTimeoutMills <= 0)
			connectTimeoutMills = 8000;
		ConnectionPool pool0 = connectionPoolMap.get(remoteAddress);
		TCPConnection conn = null;
		if(pool0 != null)
		{
			pool0.updateUseTimeMills();
			TCPConnection conn1 = null;
			while((conn1 = pool0.pollFirst()) != null)
			{
				Object obj = this.timeoutObjectPool.removeObject(new PoolKey(conn1,getOwnerHash()));
				if(obj != null)
					break;
			}
			if(conn1 == null)
			{
				conn = null;
			}
			else
				conn = conn1;
		}else
		{
			conn = null;
		}
		if(conn != null)
		{
			callback.createSuccess(new DefaultTcpConnectionProxy(conn));
		}else
		{
			create(remoteAddress,null, new ObjectCreateCallback<TCPConnection>()
			{
				@Override
				public void createSuccess(TCPConnection e)
				{
					callback.createSuccess(new DefaultTcpConnectionProxy(e));
				}
				
				@Override
				public void onException(Throwable ex)
				{
					callback.onException(ex);
				}
			}, connectTimeoutMills, null);
		}
	}
}
