// Stand-in for the chat server's friend remarks, user search, mail invitations and group management
// (processors 1850 friends / 1851 groups), with the IM notices the group changes push to the members.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Thread-safe; every reply is a DataFromServer JSON object. */
public class SnsStore
{
	/** No second group from the same user within this time (reply "10001"). */
	static final long CREATE_GROUP_INTERVAL_MS = 10_000;

	private final AccountStore accounts;
	/** "me|friend" -> {remark, mobile, description} as me sees friend. */
	private final Map<String, String[]> remarks = new java.util.concurrent.ConcurrentHashMap<>();
	/** uid -> time of its last created group. */
	private final Map<String, Long> lastCreate = new HashMap<>();
	/** Mail invitations sent: {mail, inviter uid}. */
	private final List<String[]> invitations = new ArrayList<>();

	SnsStore(AccountStore accounts)
	{
		this.accounts = accounts;
	}

	/** Adds friendRemark, friendMobileNum and friendMoreDesc as me has set them for the friend u (takes no lock). */
	public void decorate(String me, JsonObject u)
	{
		String[] r = remarks.get(me + "|" + RestHandler.str(u.get("user_uid")));
		if (r == null)
			return;
		u.addProperty("friendRemark", r[0]);
		u.addProperty("friendMobileNum", r[1]);
		u.addProperty("friendMoreDesc", r[2]);
	}

	/** The mail invitations sent so far, as {mail, inviter uid}. */
	public synchronized List<String[]> invitations()
	{
		return new ArrayList<>(invitations);
	}

	private static JsonObject obj(String newData)
	{
		return JsonParser.parseString(newData).getAsJsonObject();
	}

	private static String s(JsonObject d, String key)
	{
		return RestHandler.str(d.get(key));
	}

	private String nick(String uid)
	{
		JsonObject u = accounts.publicUser(uid);
		return u == null ? uid : RestHandler.str(u.get("nickname"));
	}

	/** Tells uid (typeu 46) that inviter put it into the group: the group as uid sees it, with initveBeNickName. */
	private void invited(ImHub im, String uid, String gid, String inviter)
	{
		JsonObject g = accounts.groups.info(gid, uid);
		g.addProperty("initveBeNickName", nick(inviter));
		im.deliver("0", uid, g.toString(), null, 46, false);
	}

	/** Sends uid a system line of the group (typeu 47 a notice, 48 uid was removed), as a group message body. */
	private static void line(ImHub im, String uid, int typeu, String gid, String text)
	{
		JsonObject b = new JsonObject();
		b.addProperty("ty", 90);
		b.addProperty("f", "0");
		b.addProperty("nickName", "");
		b.addProperty("t", gid);
		b.addProperty("m", text);
		im.deliver("0", uid, b.toString(), null, typeu, false);
	}

	/** Sends the line (typeu 47) to every member of the group but those in except. */
	private void lineToMembers(ImHub im, String gid, List<String> except, String text)
	{
		for (String uid : accounts.groups.members(gid))
			if (!except.contains(uid))
				line(im, uid, 47, gid, text);
	}

	/** what = processor * 10 + action; group changes are told to the members concerned through im. */
	synchronized JsonObject handle(ImHub im, int what, String newData)
	{
		JsonObject d = obj(newData);
		switch (what)
		{
			case 18501: // friend remark, mobile, description: "1" saved, "0" not friends
			{
				String me = s(d, "my_uid"), friend = s(d, "friend_uid");
				if (me == null || friend == null || !accounts.friends.areFriends(me, friend))
					return RestHandler.reply(true, "0");
				remarks.put(me + "|" + friend, new String[]{s(d, "remark"), s(d, "mobile"), s(d, "desc")});
				return RestHandler.reply(true, "1");
			}
			case 18502: // user search: uid or mail equal to value, or nickname containing it (not me), at most 50; my friends with my remarks
			{
				String me = s(d, "my_uid"), value = s(d, "value");
				JsonArray arr = new JsonArray();
				String v = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
				if (v.isEmpty())
					return RestHandler.reply(true, arr.toString());
				for (String uid : accounts.uids())
				{
					JsonObject u = accounts.publicUser(uid);
					String nick = RestHandler.str(u.get("nickname")), mail = RestHandler.str(u.get("user_mail"));
					boolean hit = uid.equals(v) || v.equals(mail == null ? null : mail.toLowerCase(Locale.ROOT))
							|| (nick != null && nick.toLowerCase(Locale.ROOT).contains(v));
					if (hit && me != null && accounts.friends.areFriends(me, uid))
						decorate(me, u);
					if (hit && !uid.equals(me) && arr.size() < 50)
						arr.add(u);
				}
				return RestHandler.reply(true, arr.toString());
			}
			case 18503: // invite by mail: "1" recorded
			{
				String mail = s(d, "mail");
				if (mail == null || !mail.contains("@"))
					return RestHandler.reply(false, "bad mail");
				invitations.add(new String[]{mail, s(d, "my_uid")});
				return RestHandler.reply(true, "1");
			}
			case 18511: // create a group of the creator and the members: the group JSON, or "10001" within 10 s
			{
				String me = s(d, "my_uid");
				if (accounts.publicUser(me) == null)
					return RestHandler.reply(false, "unknown user");
				Long last = lastCreate.get(me);
				long now = System.currentTimeMillis();
				if (last != null && now - last < CREATE_GROUP_INTERVAL_MS)
					return RestHandler.reply(true, "10001");
				lastCreate.put(me, now);
				List<String> uids = new ArrayList<>();
				StringBuilder name = new StringBuilder();
				for (JsonElement e : d.getAsJsonArray("members"))
				{
					String uid = RestHandler.str(e.getAsJsonObject().get("user_uid"));
					JsonObject u = accounts.publicUser(uid);
					if (u == null || uids.contains(uid))
						continue;
					uids.add(uid);
					if (uids.size() <= 3)
						name.append(name.length() == 0 ? "" : "、").append(RestHandler.str(u.get("nickname")));
				}
				String gid = accounts.groups.create(me, name.length() == 0 ? "群聊" : name.toString());
				for (String uid : uids)
					accounts.groups.join(gid, uid);
				for (String uid : uids)
					if (!uid.equals(me))
						invited(im, uid, gid, me);
				return RestHandler.reply(true, accounts.groups.info(gid, me).toString());
			}
			case 18512: // members of gid
			{
				String gid = s(d, "gid");
				JsonArray arr = new JsonArray();
				for (String uid : accounts.groups.members(gid))
				{
					JsonObject u = accounts.publicUser(uid);
					if (u == null)
						continue;
					JsonObject m = new JsonObject();
					m.addProperty("g_id", gid);
					m.addProperty("user_uid", uid);
					m.addProperty("nickname", RestHandler.str(u.get("nickname")));
					arr.add(m);
				}
				return RestHandler.reply(true, arr.toString());
			}
			case 18513: // remove members (owner only): "1"
			case 18514: // invite members (any member): "1"
			{
				String me = s(d, "my_uid"), gid = s(d, "gid");
				boolean remove = what == 18513;
				if (!accounts.groups.isMember(gid, me) || (remove && !me.equals(accounts.groups.owner(gid))))
					return RestHandler.reply(true, "0");
				List<String> changed = new ArrayList<>();
				StringBuilder names = new StringBuilder();
				for (JsonElement row : d.getAsJsonArray("members"))
				{
					String uid = RestHandler.str(row.getAsJsonArray().get(1));
					if (remove && !me.equals(uid) && accounts.groups.isMember(gid, uid))
						accounts.groups.leave(gid, uid);
					else if (!remove && accounts.publicUser(uid) != null && !accounts.groups.isMember(gid, uid))
						accounts.groups.join(gid, uid);
					else
						continue;
					changed.add(uid);
					names.append(names.length() == 0 ? "" : "、").append(nick(uid));
				}
				for (String uid : changed)
					if (remove)
						line(im, uid, 48, gid, "你已被\"" + nick(me) + "\"移出群聊");
					else
						invited(im, uid, gid, me);
				changed.add(me);
				if (changed.size() > 1)
					lineToMembers(im, gid, changed, "\"" + nick(me) + (remove ? "\"将\"" + names + "\"移出了群聊" : "\"邀请\"" + names + "\"加入了群聊"));
				return RestHandler.reply(true, "1");
			}
			case 18515: // transfer ownership: "1" done, "2" I am not the owner, "3" the target is not a member
			{
				String me = s(d, "my_uid"), to = s(d, "new_owner_uid"), gid = s(d, "gid");
				if (me == null || !me.equals(accounts.groups.owner(gid)))
					return RestHandler.reply(true, "2");
				if (!accounts.groups.isMember(gid, to))
					return RestHandler.reply(true, "3");
				accounts.groups.setOwner(gid, to);
				lineToMembers(im, gid, List.of(me), "\"" + nick(to) + "\"已成为新群主");
				return RestHandler.reply(true, "1");
			}
			case 18516: // join through a shared code: every row is [gid, uid, nickname]; "1" joined
			{
				String gid = s(d, "gid");
				if (accounts.groups.info(gid, null) == null)
					return RestHandler.reply(true, "0");
				List<String> joined = new ArrayList<>();
				for (JsonElement row : d.getAsJsonArray("members"))
				{
					String uid = RestHandler.str(row.getAsJsonArray().get(1));
					if (accounts.publicUser(uid) != null && !accounts.groups.isMember(gid, uid))
						joined.add(uid);
					if (accounts.publicUser(uid) != null)
						accounts.groups.join(gid, uid);
				}
				for (String uid : joined)
					lineToMembers(im, gid, joined, "\"" + nick(uid) + "\"加入了群聊");
				return RestHandler.reply(true, "1");
			}
			default:
				return RestHandler.reply(false, "unknown request");
		}
	}
}
