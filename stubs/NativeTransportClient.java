/*
 * 替身(stand-in): 启动并调用 NativeTransport 的外部程序不在本代码树中, 由这个小客户端代替.
 * 它用项目自己的客户端类发送一个请求(给定的头), 打印响应的全部头, 或者没有响应.
 * 用法: java -cp "target/jar/*" stubs/NativeTransportClient.java PORT ACTION [name=value ...]
 */
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.TCPConnection;
import com.brasavo.framework.communication.tcp.CommonTCPCommunicationHandleFactory;
import com.brasavo.framework.communication.tcp.DefaultTcpConnectContext;
import com.brasavo.framework.communication.tcp.TCPConnectionFactoryCreator;
import com.brasavo.framework.impl.MappedTimeoutObjectPool;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;

public class NativeTransportClient {

	public static void main(String[] args) throws Exception {
		TCPConnectionFactoryCreator creator = new TCPConnectionFactoryCreator(new DefaultTcpConnectContext(),
				new InetSocketAddress("localhost", Integer.parseInt(args[0])), new MappedTimeoutObjectPool(),
				new CommonTCPCommunicationHandleFactory(null));
		TCPConnection conn = creator.acquireConnectionFromPool(null, 5000);
		RequestSender sender = conn.createRequest();
		sender.setRequestActionName(args[1]);
		for (int i = 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			sender.setHeader(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		final CountDownLatch done = new CountDownLatch(1);
		sender.doRequest(null, new ReceiveCallback() {
			@Override
			public void doReceiver(Receiver receiver, int sendId) {
				Enumeration<String> names = receiver.getHeaderNames();
				while (names.hasMoreElements()) {
					String name = names.nextElement();
					for (String value : receiver.getHeaderValues(name)) {
						System.out.println(name + "=" + value);
					}
				}
				done.countDown();
			}

			@Override
			public void onWaitTimeout() {
				System.out.println("没有响应");
				done.countDown();
			}

			@Override
			public long getWaitTimeoutMills() {
				return 5000;
			}
		});
		done.await();
		System.exit(0);
	}
}
