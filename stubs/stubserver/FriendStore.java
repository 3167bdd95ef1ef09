// Stand-in for the chat server's friend relations (rosters): who is whose friend, in memory.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Thread-safe in-memory friend relations; a friendship is always both ways. */
public class FriendStore
{
	private final AccountStore accounts;
	private final Map<String, Set<String>> friends = new HashMap<>();

	FriendStore(AccountStore accounts)
	{
		this.accounts = accounts;
	}

	private Set<String> of(String uid)
	{
		return friends.computeIfAbsent(uid, k -> new LinkedHashSet<>());
	}

	/** Makes a and b friends of each other. */
	public synchronized void add(String a, String b)
	{
		of(a).add(b);
		of(b).add(a);
	}

	/** Ends the friendship of a and b. */
	public synchronized void remove(String a, String b)
	{
		of(a).remove(b);
		of(b).remove(a);
	}

	public synchronized boolean areFriends(String a, String b)
	{
		return of(a).contains(b);
	}

	/** uid's friends as a JSON array of users (public fields only). */
	public synchronized JsonArray list(String uid)
	{
		JsonArray arr = new JsonArray();
		for (String f : of(uid))
		{
			JsonObject u = accounts.publicUser(f);
			if (u != null)
				accounts.sns.decorate(uid, u); // remark etc. as uid set them
			if (u != null)
				arr.add(u);
		}
		return arr;
	}
}
