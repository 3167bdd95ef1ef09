// Stand-in for the chat server's offline-data and lookup requests (processors 1820/1821).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

/** Offline chat messages and friend requests, user/group lookup, friend deletion. */
final class LookupHandler
{
	/** IM packet kinds that are chat messages: 3 friend, 43 stranger, 45 group. */
	private static final int FRIEND = 3, GUEST = 43, GROUP = 45;

	private LookupHandler()
	{
	}

	/** what = processor * 10 + action */
	static JsonObject handle(AccountStore accounts, ImHub im, int what, String newData)
	{
		switch (what)
		{
			case 18201: // offline chat messages of user_uid (only from from_user_uid when given)
			{
				JsonObject d = JsonParser.parseString(newData).getAsJsonObject();
				String uid = RestHandler.str(d.get("user_uid")), from = RestHandler.str(d.get("from_user_uid"));
				List<Map<String, Object>> kept = im.takeOffline(uid, p -> isChat(p) && (from == null || from.equals(p.get("from"))));
				JsonArray arr = new JsonArray();
				for (Map<String, Object> p : kept)
					arr.add(toOfflineMessage(accounts, p));
				return RestHandler.reply(true, arr.toString());
			}
			case 18202: // pending friend requests to uid
				return RestHandler.reply(true, accounts.requests.pending(newData.trim()).toString());
			case 18211: // user by mail or uid (with my_uid's remarks when a friend of my_uid); null return value when not found
			{
				JsonObject d = JsonParser.parseString(newData).getAsJsonObject();
				String uid = "1".equals(RestHandler.str(d.get("by_mail")))
						? accounts.uidByMail(RestHandler.str(d.get("mail"))) : RestHandler.str(d.get("uid"));
				JsonObject u = accounts.publicUser(uid == null ? null : uid.trim());
				String me = RestHandler.str(d.get("my_uid"));
				if (u != null && me != null && accounts.friends.areFriends(me, RestHandler.str(u.get("user_uid"))))
					accounts.sns.decorate(me, u);
				return RestHandler.reply(true, u == null ? null : u.toString());
			}
			case 18212: // group info as seen by my_uid; null return value when the group does not exist
			{
				JsonObject d = JsonParser.parseString(newData).getAsJsonObject();
				JsonObject g = accounts.groups.info(RestHandler.str(d.get("gid")), RestHandler.str(d.get("my_uid")));
				return RestHandler.reply(true, g == null ? null : g.toString());
			}
			case 18213: // delete friend (both ways)
			{
				JsonObject d = JsonParser.parseString(newData).getAsJsonObject();
				String me = RestHandler.str(d.get("my_uid")), friend = RestHandler.str(d.get("friend_uid"));
				if (me == null || friend == null || !accounts.friends.areFriends(me, friend))
					return RestHandler.reply(false, "not friends");
				accounts.friends.remove(me, friend);
				return RestHandler.reply(true, "1");
			}
			default:
				return RestHandler.reply(false, "unknown request");
		}
	}

	private static boolean isChat(Map<String, Object> p)
	{
		Object t = p.get("typeu");
		return t instanceof Integer && ((Integer) t == FRIEND || (Integer) t == GUEST || (Integer) t == GROUP);
	}

	/** A kept packet (its data is the message body JSON: ty, f, t, m, ...) as an offline message row. */
	private static JsonObject toOfflineMessage(AccountStore accounts, Map<String, Object> p)
	{
		int typeu = (Integer) p.get("typeu");
		JsonObject body = JsonParser.parseString(String.valueOf(p.get("data"))).getAsJsonObject();
		JsonObject o = new JsonObject();
		o.addProperty("chat_type", typeu == GROUP ? "2" : typeu == GUEST ? "1" : "0");
		o.addProperty("msg_type", body.has("ty") ? body.get("ty").getAsInt() : 0);
		o.addProperty("user_uid", RestHandler.str(body.get("f")));
		o.addProperty("nickName", RestHandler.str(body.get("nickName")));
		o.addProperty("friend_user_uid", typeu == GROUP ? null : RestHandler.str(body.get("t")));
		o.addProperty("group_id", typeu == GROUP ? RestHandler.str(body.get("t")) : null);
		JsonObject group = typeu == GROUP ? accounts.groups.info(RestHandler.str(body.get("t")), String.valueOf(p.get("to"))) : null;
		o.addProperty("group_name", group == null ? null : RestHandler.str(group.get("g_name")));
		o.addProperty("msg_content", RestHandler.str(body.get("m")));
		o.addProperty("msg_content2", String.valueOf(p.get("fp")));
		o.addProperty("parent_fp", RestHandler.str(body.get("parentFp")));
		if (body.has("at") && body.get("at").isJsonArray())
			o.add("be_at", body.get("at"));
		o.addProperty("history_time2", String.valueOf(p.get("time")));
		for (Map.Entry<String, com.google.gson.JsonElement> e : body.entrySet())
			if (e.getKey().startsWith("quote_")) // the quoted message, if any
				o.add(e.getKey(), e.getValue());
		return o;
	}
}
