// Stand-in for the chat server the app talks to: HTTP (/rest_post) and IM (line-delimited JSON over TCP)
// in one JVM on loopback, with in-memory state. Run: java stubserver.ChatServer [httpPort, default 8090].
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatServer
{
	private final AccountStore accounts = new AccountStore();
	private final HttpServer http;
	private final ExecutorService pool;
	private final ImHub im;
	private final int imPort;

	private ChatServer(int httpPort) throws IOException
	{
		InetAddress lo = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		ServerSocket imSocket;
		try
		{
			imSocket = new ServerSocket(httpPort + 1, 50, lo);
		}
		catch (IOException e)
		{
			http.stop(0); // release the HTTP port bound above
			throw e;
		}
		imPort = imSocket.getLocalPort();
		im = new ImHub(imSocket, accounts);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "http");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/rest_post", new RestHandler(accounts, im));
		http.createContext("/MyController", accounts.mall.handler());
		http.createContext("/images/", accounts.mall.pictureHandler()); // the shop's pictures
		http.createContext("/apk/", accounts.profiles.apkHandler()); // published client versions
		accounts.files.install(http); // binary and large-file up/downloads
		http.start();
	}

	/** Starts on 127.0.0.1 with IM on httpPort + 1; httpPort 0 picks a free pair of ports. */
	public static ChatServer start(int httpPort)
	{
		for (int attempt = 0; ; attempt++)
		{
			int port = httpPort;
			try
			{
				if (port == 0)
					try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
					{
						port = probe.getLocalPort();
					}
				return new ChatServer(port);
			}
			catch (IOException e)
			{
				if (httpPort != 0 || attempt >= 20)
					throw new UncheckedIOException(e);
			}
		}
	}

	/** The server's accounts (and through them its friend relations and groups), for tests. */
	public AccountStore accounts() { return accounts; }

	public int httpPort() { return http.getAddress().getPort(); }

	public int imPort() { return imPort; }

	/** "127.0.0.1:<httpPort>" */
	public String address() { return "127.0.0.1:" + httpPort(); }

	/** The email of the last accepted password-reset request, or null. */
	public String lastResetRequest() { return accounts.lastResetRequest(); }

	/** Removes and returns the packets kept for uid while it was offline (empty list if none). */
	public List<Map<String, Object>> takeOffline(String uid) { return im.takeOffline(uid); }

	public void stop()
	{
		http.stop(0);
		pool.shutdownNow();
		im.stop();
	}

	public static void main(String[] args) throws InterruptedException
	{
		ChatServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("chat server stand-in: http " + s.address() + ", im 127.0.0.1:" + s.imPort());
		new CountDownLatch(1).await(); // until killed
	}
}
