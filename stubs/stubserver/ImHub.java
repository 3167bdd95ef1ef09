// Stand-in for the chat server's IM side: line-delimited JSON over TCP, one thread per connection.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class ImHub
{
	private final ServerSocket server;
	private final AccountStore accounts;
	/** uid -> its logged-in connection. */
	private final Map<String, Conn> online = new ConcurrentHashMap<>();
	/** Every open connection, logged in or not (closed on stop). */
	private final Set<Conn> all = ConcurrentHashMap.newKeySet();
	/** uid -> packets kept while it was offline. */
	private final Map<String, List<Map<String, Object>>> offline = new HashMap<>();

	ImHub(ServerSocket server, AccountStore accounts)
	{
		this.server = server;
		this.accounts = accounts;
		accounts.isOnline = online::containsKey;
		Thread t = new Thread(this::acceptLoop, "im-accept");
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop()
	{
		while (!server.isClosed())
		{
			try
			{
				Conn c = new Conn(server.accept());
				all.add(c);
				Thread t = new Thread(c::run, "im-conn");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				// closed by stop(), or a failed accept: the loop condition decides
			}
		}
	}

	/** Closes uid's connection, if any (HTTP logout). */
	void drop(String uid)
	{
		Conn c = online.remove(uid);
		if (c != null)
			c.close();
	}

	/** Sends a data packet from -> to when to is online, else keeps it for to's next offline fetch. */
	void deliver(String from, String to, String data, String fp, int typeu, boolean qos)
	{
		JsonObject d = frame("data");
		d.addProperty("from", from);
		d.addProperty("data", data);
		d.addProperty("fp", fp);
		d.addProperty("typeu", typeu);
		d.addProperty("qos", qos);
		Conn target = online.get(to);
		if (target == null || !target.send(d))
		{
			Map<String, Object> kept = new LinkedHashMap<>();
			kept.put("from", from);
			kept.put("to", to);
			kept.put("data", data);
			kept.put("fp", fp);
			kept.put("typeu", typeu);
			kept.put("qos", qos);
			kept.put("time", System.currentTimeMillis());
			synchronized (offline)
			{
				offline.computeIfAbsent(to, k -> new ArrayList<>()).add(kept);
			}
		}
	}

	/** Tells uid's online friends that uid came online (typeu 1) or went offline (typeu 2); nothing is kept. */
	void notifyPresence(String uid, boolean on)
	{
		for (com.google.gson.JsonElement e : accounts.friends.list(uid))
		{
			Conn c = online.get(RestHandler.str(e.getAsJsonObject().get("user_uid")));
			if (c == null)
				continue;
			JsonObject d = frame("data");
			d.addProperty("from", "0");
			d.addProperty("data", uid);
			d.addProperty("typeu", on ? 1 : 2);
			d.addProperty("qos", false);
			c.send(d);
		}
	}

	/** The uids logged in now. */
	java.util.Set<String> onlineUids()
	{
		return online.keySet();
	}

	/** Removes and returns the packets kept for uid that match which; the others stay. */
	List<Map<String, Object>> takeOffline(String uid, java.util.function.Predicate<Map<String, Object>> which)
	{
		List<Map<String, Object>> taken = new ArrayList<>();
		synchronized (offline)
		{
			List<Map<String, Object>> l = offline.get(uid);
			if (l != null)
			{
				for (java.util.Iterator<Map<String, Object>> it = l.iterator(); it.hasNext(); )
				{
					Map<String, Object> p = it.next();
					if (which.test(p))
					{
						taken.add(p);
						it.remove();
					}
				}
			}
		}
		return taken;
	}

	List<Map<String, Object>> takeOffline(String uid)
	{
		synchronized (offline)
		{
			List<Map<String, Object>> l = offline.remove(uid);
			return l == null ? new ArrayList<>() : l;
		}
	}

	void stop()
	{
		try { server.close(); } catch (IOException ignored) { }
		for (Conn c : all)
			c.close();
		online.clear();
	}

	private static JsonObject frame(String kind)
	{
		JsonObject o = new JsonObject();
		o.addProperty("t", kind);
		return o;
	}

	private final class Conn
	{
		private final Socket socket;
		private final Writer out;
		private String uid; // set once the login frame was accepted

		Conn(Socket socket) throws IOException
		{
			this.socket = socket;
			this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
		}

		/** Writes one frame; false when the connection is gone. */
		synchronized boolean send(JsonObject frame)
		{
			try
			{
				out.write(frame.toString());
				out.write('\n');
				out.flush();
				return true;
			}
			catch (IOException e)
			{
				return false;
			}
		}

		void close()
		{
			try { socket.close(); } catch (IOException ignored) { }
		}

		void run()
		{
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)))
			{
				String line;
				while ((line = in.readLine()) != null)
				{
					boolean goOn;
					try
					{
						goOn = handle(JsonParser.parseString(line).getAsJsonObject());
					}
					catch (RuntimeException e)
					{
						continue; // not a JSON object, or mistyped fields: skip the frame
					}
					if (!goOn)
						break;
				}
			}
			catch (IOException e)
			{
				// client went away abruptly: same as a close
			}
			finally
			{
				close();
				all.remove(this);
				if (uid != null && online.remove(uid, this))
					notifyPresence(uid, false); // friends see uid go offline
			}
		}

		/** Handles one frame; false ends the connection. */
		private boolean handle(JsonObject f)
		{
			String kind = RestHandler.str(f.get("t"));
			if ("logout".equals(kind))
				return false;
			if ("login".equals(kind))
			{
				String u = RestHandler.str(f.get("uid"));
				JsonObject r = frame("login_result");
				if (uid != null || !accounts.checkToken(u, RestHandler.str(f.get("token"))))
				{
					r.addProperty("code", 1025);
					send(r);
					return false;
				}
				uid = u;
				Conn old = online.put(uid, this);
				if (old != null && old != this)
				{
					JsonObject k = frame("kickout");
					k.addProperty("code", 1);
					k.addProperty("reason", "duplicate login");
					old.send(k);
					old.close();
				}
				r.addProperty("code", 0);
				send(r);
				notifyPresence(uid, true); // friends see uid come online
				return true;
			}
			if ("data".equals(kind) && uid != null)
			{
				relay(f);
				return true;
			}
			return true; // unknown frame, or data before login: ignored
		}

		private void relay(JsonObject f)
		{
			String to = RestHandler.str(f.get("to"));
			String fp = RestHandler.str(f.get("fp"));
			boolean qos = f.has("qos") && f.get("qos").getAsBoolean();
			int typeu = f.has("typeu") ? f.get("typeu").getAsInt() : -1;
			String data = RestHandler.str(f.get("data"));
			if (to != null && !"0".equals(to))
				deliver(uid, to, data, fp, typeu, qos);
			else if ("0".equals(to) && (typeu == 42 || typeu == 44)) // stranger / group message
				ChatRelay.relay(ImHub.this, accounts, uid, typeu, data, fp);
			else if ("0".equals(to) && (typeu == 5 || typeu == 8 || typeu == 9)) // friend request / accept / refuse
				FriendCommands.handle(ImHub.this, accounts, uid, typeu, data);
			if (qos)
			{
				JsonObject a = frame("ack");
				a.addProperty("fp", fp);
				send(a);
			}
		}
	}
}
