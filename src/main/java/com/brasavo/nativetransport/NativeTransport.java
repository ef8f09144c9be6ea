/*
 * Starts a local TCP service process. It appends jars from a home "jar" directory to the system
 * class path, builds guarded thread pools and publishes them through TransportUtil, registers the
 * class-load and exit actions, and binds a TCP server. A scheduled task closes the process after
 * five consecutive checks find no client, and startApp also shows a tray icon. close() is the
 * single shutdown path: it sets canClose, which the pool overrides require before they will shut
 * down.
 */
package com.brasavo.nativetransport;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.protocol.Client;
import com.brasavo.framework.communication.protocol.hmp.HMPClientManager;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;
import com.brasavo.framework.communication.tcp.CommonTCPCommunicationHandleFactory;
import com.brasavo.framework.communication.tcp.DefaultTcpNetworkHandler;
import com.brasavo.framework.communication.tcp.TCPCommunicationHandleFactory;
import com.brasavo.framework.communication.tcp.TCPServer;
import com.brasavo.framework.communication.tcp.TcpNetworkHandler;
import com.brasavo.framework.impl.DefaultKeyManager;
import com.brasavo.framework.impl.HashTimeoutObjectPool;
import com.brasavo.framework.impl.MappedTimeoutObjectPool;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.SwingUtilities;

public class NativeTransport {

	private static ExecutorService executorService;
	private static ScheduledExecutorService scheduledExecutorService;
	private static HashTimeoutObjectPool timeoutObjectPool;
	private static AtomicLong sequence = new AtomicLong(0);
	/**
	 * Set only by close(). Until then the shutdown overrides on the pool and executors from init()
	 * throw IllegalStateException.
	 */
	private static boolean canClose;

	private static TCPServer tcpServer;
	private static ScheduledFuture<?> checkClientFuture;

	public static void main(String[] args) {

		try {
			int acceptTcpPort = 48036;
			boolean startApp = false;

			if (args != null && args.length > 0) {

				final String PARAM_startApp = "startApp";
				final String PARAM_port = "port_";
				// "startApp" turns on the tray icon and "port_<n>" sets the listen port; for
				// example, "port_5000" gives 5000. Other arguments are ignored and a later port
				// wins. A non-numeric port throws NumberFormatException into the outer catch,
				// which exits with -1.
				for (String s : args) {
					if (s == null || s.length() == 0) {
						continue;
					}
					if (PARAM_startApp.equals(s)) {
						startApp = true;
						continue;
					}
					if (s.startsWith(PARAM_port)) {
						acceptTcpPort = Integer.parseInt(s.substring(PARAM_port.length()));
						continue;
					}
				}
			}

			loadJars();
			System.out.println("加载jar成功");

			// Must run before the scheduling below, which uses the scheduledExecutorService that
			// init() creates.
			init();

			HMPServiceActionManager serviceActionManager = new HMPServiceActionManager();
			// 动态类加载服务
			serviceActionManager.register(NativeClassLoadAction.PATH, new NativeClassLoadAction());
			// 退出系统服务
			serviceActionManager.register(ExitSystemAction.PATH, new ExitSystemAction());

			DefaultKeyManager keymanger = new DefaultKeyManager();
			TransportUtil.setKeyManager(keymanger);
			TransportUtil.setServiceActionManager(serviceActionManager);
			final HMPClientManager clientManager = new HMPClientManager();
			TransportUtil.setTCPClientManager(clientManager);

			System.out.println("准备启动服务");

			// This local shadows the static field. The handler gets this mapped pool, while the
			// hash pool from init() is the one TransportUtil hands out and close() shuts.
			TimeoutObjectPool timeoutObjectPool = new MappedTimeoutObjectPool();
			TCPCommunicationHandleFactory fac = new CommonTCPCommunicationHandleFactory(null);
			// 经Object转换: 校验本类时不必加载TcpNetworkHandler的父接口(MINA的IoHandler), MINA的jar由loadJars加载
			TcpNetworkHandler tcpNetworkHandler = (TcpNetworkHandler) (Object) new DefaultTcpNetworkHandler(acceptTcpPort, clientManager, timeoutObjectPool, fac, serviceActionManager);

			tcpServer = new TCPServer();
			tcpServer.bind(tcpNetworkHandler);

			// 每隔两秒钟检查一次链接数量，如果为0就退出
			checkClientFuture = scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
				// Reset by any check that sees a client, so only consecutive empty checks count
				// toward the limit of five.
				int idleCount = 0;

				@Override
				public void run() {
					Enumeration<Client> cl = clientManager.getClients();
					boolean havClient = false;
					if (cl != null) {
						while (cl.hasMoreElements()) {
							if (cl.nextElement() != null) {
								havClient = true;
								break;
							}
						}
					}
					if (havClient) {
						idleCount = 0;
					} else {
						idleCount++;
						// 如果10s都没有就退出
						if (idleCount >= 5) {
							NativeTransport.close();
						}
					}
				}
			}, 2, 2, TimeUnit.SECONDS);

			if (startApp) {
				try {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							new App();
						}
					});
				} catch (Exception e) {
				}
			}

			System.out.println("服务已启动");

		} catch (Throwable ex) {
			try {
				System.err.println("启动程序异常");
				ex.printStackTrace();
			} finally {
				System.exit(-1);
			}
		}
	}

	private static void loadJars() throws Exception {

		// When running from a classes directory rather than a jar, no extra jars are loaded.
		if (!isJar()) {
			return;
		}

		File jarFile = new File(PathFinder.findHomeDir(), "jar");
		if (!jarFile.exists() || !jarFile.isDirectory()) {
			return;
		}

		final Collection<URL> jarURL = new ArrayList<URL>();

		// The filter only collects URLs into jarURL and always returns false, so the array
		// listFiles returns is empty and unused. Jars whose names start with NativeTransport or
		// NativeStart are left out.
		jarFile.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {

				if (file.isFile()) {
					String fileName = file.getName();

					if (fileName.endsWith(".jar")) {
						if (!fileName.startsWith("NativeTransport") && !fileName.startsWith("NativeStart")) {
							try {
								jarURL.add(file.toURI().toURL());
							} catch (MalformedURLException e) {
								e.printStackTrace();
							}
						}
					}
				}

				return false;
			}
		});

		if (!jarURL.isEmpty()) {
			loadJarOrClass(jarURL);
		}
	}

	/**
	 * 把给定URL添加到系统classLoader中
	 * 
	 * @param urlset
	 * @throws Exception
	 */
	public static void loadJarOrClass(Collection<URL> urlset) throws Exception {
		Method addURLMethod = null;
		ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
		// Java 9+ 的系统classLoader不是URLClassLoader, 改用其 appendToClassPathForInstrumentation(需要 Add-Opens: java.base/jdk.internal.loader)
		boolean isURLClassLoader = systemClassLoader instanceof URLClassLoader;

		if (isURLClassLoader) {
			addURLMethod = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
		} else {
			addURLMethod = systemClassLoader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
		}
		addURLMethod.setAccessible(true);

		// Each entry is passed as a URL to addURL, or converted to a file path string for the
		// other method; that conversion requires a file: URL.
		for (URL url : urlset) {
			addURLMethod.invoke(systemClassLoader, isURLClassLoader ? url : new File(url.toURI()).getPath());
		}
	}

	private static void init() throws Exception {

		// Core size zero with a SynchronousQueue means each task reuses an idle thread or starts a
		// new one, with no upper bound. Idle threads end after 60 seconds.
		executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				// The sequence is shared with the scheduled pool, so names run in creation order
				// across both, e.g. native-work-thread1, then native-scheduled-thread2.
				return new Thread(r, new StringBuilder("native-work-thread").append(sequence.incrementAndGet()).toString());
			}
		}) {
			// Refuses shutdown until close() has set canClose, so code holding this pool through
			// TransportUtil cannot stop it.
			@Override
			public void shutdown() {
				if (canClose) {
					super.shutdown();
				} else {
					throw new IllegalStateException("Can not be closed by an external program!");
				}
			}

			@Override
			public List<Runnable> shutdownNow() {
				if (canClose) {
					return super.shutdownNow();
				} else {
					throw new IllegalStateException("Can not be closed by an external program!");
				}
			}
		};

		TransportUtil.setWorkThreadPool(executorService);

		scheduledExecutorService = new ScheduledThreadPoolExecutor(5, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, new StringBuilder("native-scheduled-thread").append(sequence.incrementAndGet()).toString());
			}
		}) {
			@Override
			public void shutdown() {
				if (canClose) {
					super.shutdown();
				} else {
					throw new IllegalStateException("Can not be closed by an external program!");
				}
			}

			@Override
			public List<Runnable> shutdownNow() {
				if (canClose) {
					return super.shutdownNow();
				} else {
					throw new IllegalStateException("Can not be closed by an external program!");
				}
			}
		};

		TransportUtil.setScheduledExecutorService(scheduledExecutorService);

		timeoutObjectPool = new HashTimeoutObjectPool(3, executorService) {
			@Override
			public void close() {
				if (canClose) {
					super.close();
				} else {
					throw new IllegalStateException("Can not be closed by an external program!");
				}
			}
		};

		TransportUtil.setTimeoutObjectPool(timeoutObjectPool);
	}

	public static boolean isJar() {

		// True only when TransportUtil's code source location ends in ".jar". A missing domain,
		// source or location counts as not a jar.
		ProtectionDomain pd = TransportUtil.class.getProtectionDomain();
		if (pd == null) {
			return false;
		}
		CodeSource cs = pd.getCodeSource();
		if (cs == null) {
			return false;
		}
		URL url = cs.getLocation();
		if (url == null) {
			return false;
		}
		String result = url.toString();
		return result.endsWith(".jar");
	}

	public static void close() {

		// 启动一个5s的退出线程
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(5 * 1000L);
					TransportUtil.getLog().error("关闭程序5s超时,强制退出!");
				} catch (InterruptedException e) {
				}
				System.exit(0);
			}
		}).start();

		// Must be set before the shutdown calls below, which the guarded overrides would otherwise
		// reject.
		canClose = true;

		Enumeration<TransportCloseListener> l = TransportUtil.getTransportCloseListeners();
		while (l.hasMoreElements()) {
			// A failing listener is logged and the remaining listeners still run.
			try {
				l.nextElement().onClose();
			} catch (Throwable e) {
				TransportUtil.getLog().error("", e);
			}
		}

		if (checkClientFuture != null) {
			checkClientFuture.cancel(true);
		}
		if (tcpServer != null) {
			tcpServer.close();
		}

		if (timeoutObjectPool != null) {
			timeoutObjectPool.close();
		}

		if (executorService != null) {
			// shutdown stops new tasks, then shutdownNow interrupts running ones and drops queued
			// ones.
			executorService.shutdown();
			executorService.shutdownNow();
		}

		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
			scheduledExecutorService.shutdownNow();
		}

		System.out.println("exit1bcdefg124678g466ghd1");
		System.exit(0);
	}
}
