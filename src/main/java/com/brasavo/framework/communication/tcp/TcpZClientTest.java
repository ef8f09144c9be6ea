/*
 * Load-tests a TCP request/response round trip against a server at the default host and port. main
 * builds one shared connection factory, starts 20 Task loops on a five-thread scheduler, and
 * prints session and pool counts every ten seconds. Each Task borrows a pooled connection and
 * sends a random-length slice of random bytes to "/serverTest" with a unique header. It then
 * checks that the reply echoes both, closes the connection and reschedules itself. The class also
 * serves "/clientTest" on those connections by echoing each request back.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.FrameworkUtil;
import com.brasavo.framework.ObjectCreateCallback;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.CommunicationConstants;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.TCPConnection;
import com.brasavo.framework.impl.MappedTimeoutObjectPool;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TcpZClientTest implements ServiceAction
{
	static final Logger logger = Logger.getLogger(TcpZClientTest.class.getName());

	public static void main(String[] args) throws Exception
	{
		InetSocketAddress serverAddress = new InetSocketAddress(CommunicationConstants.DEFAULT_SERVER_HOSET, CommunicationConstants.DEFAULT_ACCEPT_TCP_PORT);

		TimeoutObjectPool timeoutObjectPool = new MappedTimeoutObjectPool();
		TcpConnectContext context = new DefaultTcpConnectContext();
		TCPCommunicationHandleFactory fac = new DefaultTCPCommunicationHandleFactory(null);
		// The single creator is shared by every Task and by the monitor, so the counts printed
		// below describe the same pool the tasks draw from.
		final TCPConnectionFactoryCreator creator = new TCPConnectionFactoryCreator(context, serverAddress, timeoutObjectPool, fac);

		final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(5);

		int threadCount = 20;
		for (int i = 0; i < threadCount; i++)
		{
			// Each Task first runs after five seconds, and afterwards reschedules itself from
			// doFinish, so it keeps looping as long as each round ends there.
			scheduledExecutorService.schedule(new Task(creator, scheduledExecutorService), 5, TimeUnit.SECONDS);
		}

		scheduledExecutorService.scheduleWithFixedDelay(new Runnable()
		{
			@Override
			public void run()
			{
				int sessionSize = creator.getAllSessionSize();
				int poolSize = creator.getPoolConnectionSize(serverAddress);
				System.out.println(new StringBuilder("IOSession.Size:").append(sessionSize).append(" connection pool size:").append(poolSize).toString());
			}
		}, 10, 10, TimeUnit.SECONDS);

	}

	/**
	 * One client loop; its flag lets an instance run one round at a time, and its buffer and
	 * Random are reused across rounds.
	 */
	static class Task implements Runnable
	{
		TCPConnectionFactoryCreator creator;
		Random r = new Random();
		/**
		 * True when no round is in flight; it starts true so the first run proceeds.
		 */
		AtomicBoolean finish = new AtomicBoolean(true);
		byte[] bytes = new byte[102400];
		ScheduledExecutorService scheduledExecutorService;

		public Task(TCPConnectionFactoryCreator creator, ScheduledExecutorService scheduledExecutorService)
		{
			this.creator = creator;
			this.scheduledExecutorService = scheduledExecutorService;
		}

		/**
		 * Ends a round: marks the task idle and closes any connection it got. The reschedule sits
		 * in finally so that a failed close still leads to another round.
		 */
		void doFinish(TCPConnection conn)
		{
			try
			{
				finish.set(true);
				try
				{
					if (conn != null)
						conn.close();
				}
				catch (IOException e2)
				{
					logger.log(Level.SEVERE, "关闭连接失败", e2);
				}
			}
			finally
			{
				// For example, nextInt() = -12345 gives 12345 % 10000 = 2345 ms before the next
				// run.
				scheduledExecutorService.schedule(this, Math.abs(r.nextInt()) % 10000, TimeUnit.MILLISECONDS);
			}
		}

		@Override
		public void run()
		{
			try
			{
				// Only one caller can flip the flag from true to false, so a run that lands while
				// a round is in flight does nothing.
				if (finish.compareAndSet(true, false))
				{
					r.nextBytes(bytes);
					final long t1 = FrameworkUtil.currentTimeMillis();
					// The callback drives the rest of the round: acquire failure, send failure,
					// timeout and a received reply each end in doFinish.
					creator.acquireConnectionFromPool(null, new ObjectCreateCallback<TCPConnection>()
					{
						@Override
						public void onException(Throwable ex)
						{
							doFinish(null);
							logger.log(Level.SEVERE,"获取连接失败",ex);
						}

						@Override
						public void createSuccess(final TCPConnection conn)
						{
							try
							{
								final long t2 = FrameworkUtil.currentTimeMillis();
								System.out.println(new StringBuilder("成功获取连接耗时:").append(t2 - t1).append("毫秒").toString());

								// Checking first keeps a reused pooled connection from getting the
								// handler registered twice.
								if (conn.getAction("/clientTest") == null)
								{
									conn.register("/clientTest", new TcpZClientTest());
								}

								RequestSender sender = conn.createRequest();
								// For example, nextInt() = 250000 gives 250000 % 102400 = 45200
								// bytes sent from the start of the buffer.
								final int length = Math.abs(r.nextInt()) % bytes.length;

								// Nano time plus a random int tags this request; the reply must
								// carry it back in the clientNano header.
								final String sendNano = new StringBuilder(String.valueOf(System.nanoTime())).append("_").append(r.nextInt()).toString();
								sender.setRequestActionName("/serverTest");
								sender.setHeader("clientNano", sendNano);

								sender.setSendData(bytes, 0, length);
								sender.setNeedEncrypt(true);

								sender.doRequest(new SendCallback()
								{
									@Override
									public void onException(Throwable exception)
									{
										doFinish(conn);
										logger.log(Level.SEVERE,"发送失败",exception);
									}

									@Override
									public void onCompleted()
									{
										long t3 = FrameworkUtil.currentTimeMillis();
										System.out.println(new StringBuilder("发送成功耗时:").append(t3 - t2).append("毫秒").toString());
									}
								}, new ReceiveCallback()
								{
									@Override
									public void onWaitTimeout() throws Exception
									{
										doFinish(conn);
										logger.log(Level.SEVERE,"等待服务器响应超时");
									}

									@Override
									public long getWaitTimeoutMills()
									{
										return 5000;
									}

									@Override
									public void doReceiver(Receiver receiver, int sendId) throws Exception
									{
										try
										{
											long t4 = FrameworkUtil.currentTimeMillis();
											// Success needs all three: the body matches the sent
											// slice byte for byte, header xx is exactly
											// servrResponse, and clientNano matches this request's
											// tag.
											if (xequals(bytes, 0, length, receiver.getData(), receiver.getDataOffset(), receiver.getDataLength()) && "servrResponse".equals(receiver.getHeaderValue("xx")) && sendNano.equals(receiver.getHeaderValue("clientNano")))
											{
												System.out.println(new StringBuilder("测试成功! 数据长度:").append(receiver.getDataLength()).append(" 发送到等待耗时:").append(t4 - t2).append("毫秒。").append(" 从连接算耗时:").append(t4 - t1).append("毫秒。").toString());
											}
											else
											{
												System.err.println("测试失败，数据不一致!");
											}

										}
										finally
										{
											doFinish(conn);
										}
									}
								});
							}
							catch (Exception e1)
							{
								logger.log(Level.SEVERE, "发送失败", e1);
								doFinish(conn);
							}
						}
					}, 6000);
				}
			}
			catch (Exception ex)
			{
				doFinish(null);
				logger.log(Level.SEVERE, "", ex);
			}
		}
	}

	/**
	 * Compares a1 from a1offset with a2 from a2offset over equal lengths. The same array
	 * reference, or two zero lengths, counts as equal before any null check. Example: a1 {9,4,7},
	 * offset 1, length 2 against a2 {4,7}, offset 0, length 2 matches.
	 */
	public static boolean xequals(byte a1[], int a1offset, int a1length, byte a2[], int a2offset, int a2length)
	{
		if (a1 == a2)
			return true;

		if (a1length == 0 && a2length == 0)
			return true;

		if (a1 == null || a2 == null)
		{
			return false;
		}

		if (a1length != a2length)
		{
			return false;
		}

		final int end1 = a1offset + a1length;
		for (int i = a1offset, j = a2offset; i < end1; i++, j++)
		{
			if (a1[i] != a2[j])
				return false;
		}
		return true;
	}

	@Override
	public void service(Receiver request) throws Exception
	{
		// The response carries header cc=clientResponse, then a copy of every request header, and
		// the request's own body.
		ResponseSender response = request.createResponse();
		response.addHeader("cc", "clientResponse");
		Enumeration<String> res = request.getHeaderNames();
		while (res.hasMoreElements())
		{
			String name = res.nextElement();
			response.addHeader(name, request.getHeaderValue(name));
		}

		response.setSendData(request.getData(), request.getDataOffset(), request.getDataLength());
		
		// No receive callback is given; a failed send is only logged.
		response.doResponse(new SendCallback()
		{
			@Override
			public void onException(Throwable exception)
			{
				logger.log(Level.SEVERE, "发送客户端响应服务器端数据失败!", exception);
			}

			@Override
			public void onCompleted()
			{
			}		
		}, null);
	}

}
