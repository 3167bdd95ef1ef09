// Stand-in for the chat server's relay of messages sent to the server ("0"): stranger and group chat.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class ChatRelay
{
	/** The world channel: every user is in it; only online users get its messages. */
	static final String WORLD_GID = "-1";

	private ChatRelay()
	{
	}

	/**
	 * typeu 42: a stranger message, the body's "t" is the receiver; it gets it as typeu 43.
	 * typeu 44: a group message, the body's "t" is the group; every other member gets it as typeu 45,
	 * if the sender is a member (world channel: every other online user).
	 */
	static void relay(ImHub im, AccountStore accounts, String from, int typeu, String data, String fp)
	{
		JsonObject body;
		try
		{
			body = JsonParser.parseString(data).getAsJsonObject();
		}
		catch (RuntimeException e)
		{
			return; // not a message body: dropped
		}
		String to = RestHandler.str(body.get("t"));
		if (to == null)
			return;
		if (typeu == 42)
		{
			if (!to.equals(from))
				im.deliver(from, to, data, fp, 43, true);
		}
		else if (WORLD_GID.equals(to))
		{
			for (String uid : im.onlineUids())
				if (!uid.equals(from))
					im.deliver(from, uid, data, fp, 45, true);
		}
		else if (accounts.groups.isMember(to, from))
		{
			for (String uid : accounts.groups.members(to))
				if (!uid.equals(from))
					im.deliver(from, uid, data, fp, 45, true);
		}
	}
}
