// Stand-in for the chat server's friend commands sent over IM to the server ("0").
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * typeu 5: add-friend request {localUserUid, friendUserUid, desc}: kept as pending and passed to the
 * friend as typeu 7 (the requester, ex1 = note, ex10 = time). typeu 8: accept {localUserUid,
 * srcUserUid}: both become friends, each gets the other as typeu 10. typeu 9: refuse: the requester
 * gets the refuser as typeu 12. Commands from someone other than the sender's own uid are ignored.
 */
final class FriendCommands
{
	private FriendCommands()
	{
	}

	static void handle(ImHub im, AccountStore accounts, String from, int typeu, String data)
	{
		JsonObject d;
		try
		{
			d = JsonParser.parseString(data).getAsJsonObject();
		}
		catch (RuntimeException e)
		{
			return; // not a command body: dropped
		}
		if (!from.equals(RestHandler.str(d.get("localUserUid"))))
			return;
		if (typeu == 5)
		{
			String to = RestHandler.str(d.get("friendUserUid"));
			JsonObject requester = accounts.publicUser(from);
			if (to == null || to.equals(from) || accounts.publicUser(to) == null || accounts.friends.areFriends(from, to))
				return;
			accounts.requests.add(from, to, RestHandler.str(d.get("desc")));
			requester.addProperty("ex1", RestHandler.str(d.get("desc")));
			requester.addProperty("ex10", String.valueOf(System.currentTimeMillis()));
			im.deliver("0", to, requester.toString(), null, 7, false);
		}
		else
		{
			String src = RestHandler.str(d.get("srcUserUid"));
			if (src == null || !accounts.requests.remove(src, from))
				return; // no such pending request
			if (typeu == 8)
			{
				accounts.friends.add(src, from);
				im.deliver("0", src, accounts.publicUser(from).toString(), null, 10, false);
				im.deliver("0", from, accounts.publicUser(src).toString(), null, 10, false);
			}
			else
				im.deliver("0", src, accounts.publicUser(from).toString(), null, 12, false);
		}
	}
}
