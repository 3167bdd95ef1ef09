// Stand-in for the outside IM SDK's client: talks line-delimited JSON over TCP to the chat server stand-in.
package imclient;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import imevent.ConnectionEventListener;
import imevent.MessageEventListener;
import imevent.MessageQoSEventListener;

import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** IM client. Listener calls are posted to the main thread. */
public class ImClient
{
	private static final ImClient INSTANCE = new ImClient();

	private volatile MessageEventListener messageListener;
	private volatile ConnectionEventListener connectionListener;
	private volatile MessageQoSEventListener qosListener;
	/** A QoS packet not acknowledged within this time is reported lost. */
	private static final long ACK_TIMEOUT_MS = 15000;
	private volatile Conn current;
	/** qos fingerprints sent and not yet acknowledged. */
	private final Set<String> pending = ConcurrentHashMap.newKeySet();
	/** The last 1000 acknowledged fingerprints. */
	private final Set<String> acked = Collections.newSetFromMap(Collections.synchronizedMap(
			new LinkedHashMap<String, Boolean>() {
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, Boolean> e) { return size() > 1000; }
			}));

	public static ImClient getInstance() { return INSTANCE; }

	/** Listener calls reach the app on its main thread, as an Android IM SDK delivers them. */
	private static void deliver(Runnable call)
	{
		new android.os.Handler(android.os.Looper.getMainLooper()).post(call);
	}

	/** For tests that need more than one client in one JVM; the app uses getInstance(). */
	public ImClient() { }

	public void setMessageEventListener(MessageEventListener l) { messageListener = l; }

	public void setConnectionEventListener(ConnectionEventListener l) { connectionListener = l; }

	public void setMessageQoSEventListener(MessageQoSEventListener l) { qosListener = l; }

	/** Connects on a background thread and logs in; the result reaches onLoginResult (-1 = connection failed). */
	public void login(String host, int port, String uid, String token)
	{
		close(current); // a new login replaces any earlier connection, silently
		Conn c = new Conn();
		current = c;
		Thread t = new Thread(() -> c.run(host, port, uid, token), "im-client-reader");
		t.setDaemon(true);
		t.start();
	}

	/** 0 = written to the open connection; 1 = not logged in; 2 = the write failed. */
	public int send(String toUid, String data, boolean qos, String fingerPrint, int typeu)
	{
		Conn c = current;
		if (c == null || !c.loggedIn)
			return 1;
		JsonObject f = frame("data");
		f.addProperty("to", toUid);
		f.addProperty("data", data);
		f.addProperty("qos", qos);
		f.addProperty("fp", fingerPrint);
		f.addProperty("typeu", typeu);
		if (qos && fingerPrint != null)
			pending.add(fingerPrint); // before writing: the ack may come back before write returns
		if (c.write(f))
		{
			if (qos && fingerPrint != null)
				new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
					MessageQoSEventListener l = qosListener;
					if (pending.remove(fingerPrint) && l != null)
						l.messagesLost(fingerPrint);
				}, ACK_TIMEOUT_MS);
			return 0;
		}
		if (fingerPrint != null)
			pending.remove(fingerPrint);
		return 2;
	}

	public boolean isAcked(String fp) { return fp != null && acked.contains(fp); }

	/** Sends logout and closes; no onDisconnected for this. */
	public void logout()
	{
		Conn c = current;
		if (c == null)
			return;
		c.closing = true;
		c.write(frame("logout"));
		close(c);
	}

	public boolean isLoggedIn()
	{
		Conn c = current;
		return c != null && c.loggedIn;
	}

	/** The uid of the current login, or null. */
	public String getLoginUid()
	{
		Conn c = current;
		return c != null && c.loggedIn ? c.uid : null;
	}

	private void close(Conn c)
	{
		if (c == null)
			return;
		c.closing = true;
		c.loggedIn = false;
		c.closeSocket();
		if (current == c)
			current = null;
	}

	private static JsonObject frame(String kind)
	{
		JsonObject o = new JsonObject();
		o.addProperty("t", kind);
		return o;
	}

	private static String str(JsonObject f, String name)
	{
		JsonElement e = f.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/** One connection and its reader. */
	private final class Conn
	{
		private volatile Socket socket;
		private Writer out;
		volatile String uid;
		volatile boolean loggedIn;
		/** Set for a deliberate close (logout, kick-out, refused login, replaced): no callback then. */
		volatile boolean closing;

		synchronized boolean write(JsonObject f)
		{
			if (out == null)
				return false;
			try
			{
				out.write(f.toString());
				out.write('\n');
				out.flush();
				return true;
			}
			catch (IOException e)
			{
				return false;
			}
		}

		void closeSocket()
		{
			Socket s = socket;
			if (s != null)
				try { s.close(); } catch (IOException ignored) { }
		}

		void run(String host, int port, String uid, String token)
		{
			boolean answered = false; // login_result seen
			try
			{
				Socket s = new Socket();
				socket = s;
				if (closing) // closed while starting
				{
					closeSocket();
					return;
				}
				s.connect(new InetSocketAddress(host, port), 10000);
				synchronized (this)
				{
					out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
				}
				JsonObject login = frame("login");
				login.addProperty("uid", uid);
				login.addProperty("token", token);
				if (!write(login))
					throw new IOException("login write failed");
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null)
				{
					JsonObject f;
					try
					{
						f = JsonParser.parseString(line).getAsJsonObject();
					}
					catch (RuntimeException e)
					{
						continue; // not a JSON object: skip
					}
					String kind = str(f, "t");
					if ("login_result".equals(kind))
					{
						answered = true;
						int code = f.has("code") ? f.get("code").getAsInt() : -1;
						if (code == 0)
						{
							Conn.this.uid = uid;
							loggedIn = true;
						}
						else
							closing = true; // the server closes after a refusal
						ConnectionEventListener l = connectionListener;
						if (l != null)
							deliver(() -> l.onLoginResult(code));
						if (code != 0)
							break;
					}
					else if ("data".equals(kind))
					{
						MessageEventListener l = messageListener;
						String fp = str(f, "fp"), from = str(f, "from"), data = str(f, "data");
						int typeu = f.has("typeu") ? f.get("typeu").getAsInt() : -1;
						if (l != null)
							deliver(() -> l.onMessageReceived(fp, from, data, typeu));
					}
					else if ("ack".equals(kind))
					{
						String fp = str(f, "fp");
						if (fp != null)
						{
							pending.remove(fp);
							acked.add(fp);
							MessageQoSEventListener l = qosListener;
							if (l != null)
								deliver(() -> l.messagesBeReceived(fp));
						}
					}
					else if ("kickout".equals(kind))
					{
						closing = true; // closed below, without onDisconnected
						loggedIn = false;
						ConnectionEventListener l = connectionListener;
						if (l != null)
						{
							PKickoutInfo info = new PKickoutInfo(f.has("code") ? f.get("code").getAsInt() : 0, str(f, "reason"));
							deliver(() -> l.onKickout(info));
						}
						break;
					}
				}
			}
			catch (IOException | RuntimeException e)
			{
				// connection failed or dropped: reported below unless closed on purpose
			}
			boolean deliberate = closing;
			close(this);
			if (deliberate)
				return;
			ConnectionEventListener l = connectionListener;
			if (l == null)
				return;
			if (answered)
				deliver(() -> l.onDisconnected(-1));
			else
				deliver(() -> l.onLoginResult(-1));
		}
	}
}
