// Stand-in for the chat server's pending add-friend requests (kept until accepted or refused).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Thread-safe in-memory add-friend requests: who asked whom, with a note and a time. */
public class FriendRequestStore
{
	private static final class Request
	{
		String from, to, note;
		long time;
	}

	private final AccountStore accounts;
	private final List<Request> requests = new ArrayList<>();

	FriendRequestStore(AccountStore accounts)
	{
		this.accounts = accounts;
	}

	/** Records (or renews) from's request to to. */
	public synchronized void add(String from, String to, String note)
	{
		remove(from, to);
		Request r = new Request();
		r.from = from;
		r.to = to;
		r.note = note;
		r.time = System.currentTimeMillis();
		requests.add(r);
	}

	/** Drops from's request to to (answered); false when there was none. */
	public synchronized boolean remove(String from, String to)
	{
		return requests.removeIf(r -> r.from.equals(from) && r.to.equals(to));
	}

	/** The requests to uid, newest first, as users with ex1 = note and ex10 = time in ms. */
	public synchronized JsonArray pending(String uid)
	{
		JsonArray arr = new JsonArray();
		for (int i = requests.size() - 1; i >= 0; i--)
		{
			Request r = requests.get(i);
			JsonObject u = r.to.equals(uid) ? accounts.publicUser(r.from) : null;
			if (u == null)
				continue;
			u.addProperty("ex1", r.note);
			u.addProperty("ex10", String.valueOf(r.time));
			arr.add(u);
		}
		return arr;
	}
}
